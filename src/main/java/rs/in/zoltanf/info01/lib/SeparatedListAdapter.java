/*
 * Merges several adapters into one list in which each section is preceded by a header row.
 * addSection appends the title to the header adapter and maps it to its adapter in insertion
 * order. Position lookups walk the sections in that order, treating each as one header slot plus
 * its adapter's count, and subtract that size until the position falls inside a section. View type
 * 0 is reserved for headers, and each section's own types are shifted past those of earlier
 * sections.
 */
package rs.in.zoltanf.info01.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

public class SeparatedListAdapter extends BaseAdapter {
	public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
	public final ArrayAdapter<String> headers;
	public final static int TYPE_SECTION_HEADER = 0;
	public SeparatedListAdapter(Context context) {
	    // Header rows show the title and take their text and divider colours from
	    // AppSettings.appKind; for any other kind the layout's own colours remain.
	    headers = new ArrayAdapter<String>(context, R.layout.row_header)
	    {

	    	@Override
	    	public View getView(final int position, View convertView, ViewGroup parent) {
	    	   View rowView=convertView;
	    	   LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	   if (convertView==null)
	    	      rowView = inflater.inflate(R.layout.row_header, null);
	    	   TextView tv = (TextView)rowView.findViewById(R.id.list_header_title);
	    	   tv.setText(getItem(position));
               ImageView img =(ImageView)rowView.findViewById(R.id.list_header_bottom_line);
               if (AppSettings.appKind == AppSettings.APP_INFO01)
               {
                   tv.setTextColor(context.getResources().getColor(R.color.info01_listheader_text));
                   img.setBackgroundColor(context.getResources().getColor(R.color.info01_listheader_divider));
               }
               else
                   if (AppSettings.appKind == AppSettings.APP_INFOLITE01)
                   {
                       tv.setTextColor(context.getResources().getColor(R.color.infolite01_listheader_text));
                       img.setBackgroundColor(context.getResources().getColor(R.color.infolite01_listheader_divider));
                   }
	    	   return rowView;
	    	}
	    };

	}
	public void addSection(String section, Adapter adapter) {
	    headers.add(section);
	    sections.put(section, adapter);
	}
	public Object getItem(int position) {
	    for(Object section : this.sections.keySet()) {
	        Adapter adapter = sections.get(section);
	        // Example: section A has 2 items and section B has 3. Position 0 is A's header, 1 and
	        // 2 are A's items 0 and 1, and 3 becomes 0 after subtracting 3, giving B's header.
	        int size = adapter.getCount() + 1;
	        // check if position inside this section
	        if(position == 0) return section;
	        if(position < size) return adapter.getItem(position - 1);
	        // otherwise jump into next section
	        position -= size;
		}
	    // A position past the last section yields null.
	    return null;
	}
	public int getCount() {
	    // total together all sections, plus one for each section header
		int total = 0;
		// If an inner adapter throws, the sum counted so far is returned instead.
		try {
			for(Adapter adapter : sections.values())
				total += adapter.getCount() + 1;
			return total;
		} catch (Exception e) {
			return total;
		}
	}
	@Override
	public int getViewTypeCount() {
	    // assume that headers count as one, then total all sections
	    int total = 1;
	    for(Adapter adapter : sections.values())
	        total += adapter.getViewTypeCount();
	    return total;
	}
	@Override
	public int getItemViewType(int position) {
	    // Example: if A has 2 view types and B has 1, A's rows get types 1 and 2, and B's rows get
	    // 3; getViewTypeCount then reports 4.
	    int type = 1;
	    for(Object section : this.sections.keySet()) {
	        Adapter adapter = sections.get(section);
	        int size = adapter.getCount() + 1;
	        // check if position inside this section
	        if(position == 0) return TYPE_SECTION_HEADER;
	        if(position < size) return type + adapter.getItemViewType(position - 1);
	        // otherwise jump into next section
	        position -= size;
	        type += adapter.getViewTypeCount();
		}
	    // A position beyond all sections gets -1.
	    return -1;
	}
	public boolean areAllItemsSelectable() {
	    return false;
	}
	@Override
	public boolean isEnabled(int position) {
	    // Only header rows have type 0, so they can't be clicked.
	    return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    int sectionnum = 0;
	    for(Object section : this.sections.keySet()) {
	        Adapter adapter = sections.get(section);
	        int size = adapter.getCount() + 1;
	        // check if position inside this section
	        if(position == 0) return headers.getView(sectionnum, convertView, parent);
	        if(position < size) return adapter.getView(position - 1, convertView, parent);
	        // otherwise jump into next section
	        position -= size;
	        sectionnum++;
	    }
	    return null;
	}
	@Override
	public long getItemId(int position) {
	    // The id is simply the flat list position.
	    return position;
	}
}
