/*
 * Turns a cursor of typed rows into a sectioned list. Rows whose type column is "CAT" open a new
 * section named by field1, and every other row becomes a two-field item of the current section.
 * The fields hold the section being collected while the constructor runs fillView. Each finished
 * section is handed to the base class as a SimpleAdapter with its header.
 */
package rs.in.zoltanf.info01.lib;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class InfoSeparatedListAdapter extends SeparatedListAdapter {

	/**
	 * Column positions are looked up by name; converted to strings, they also serve as the map
	 * keys for each item.
	 */
	private int mCOL_ITEMS_FIELD1;
	private int mCOL_ITEMS_FIELD2;
	private int mCOL_ITEMS_TYPE;

	String categoryName = "";
	List<Map<String,?>> categoryValues = null;
	Cursor cursor;
	Context context;

	public InfoSeparatedListAdapter(Context context, Cursor c) {
		super(context);
		this.context = context;
		this.cursor = c;
		fillView();
	}

	private void fillView() {

		mCOL_ITEMS_FIELD1	= cursor.getColumnIndex("field1");
		mCOL_ITEMS_FIELD2	= cursor.getColumnIndex("field2");
		mCOL_ITEMS_TYPE		= cursor.getColumnIndex("type");

		// Walks every row once from the first. An empty cursor leaves categoryValues null, so the
		// final addCategory adds nothing.
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			if (cursor.getString(mCOL_ITEMS_TYPE).compareTo("CAT") == 0) {
				// Adds the section collected so far before starting a new one. The first call
				// covers any rows that came before a CAT row; without such rows nothing is added.
				addCategory(categoryName, categoryValues);

				categoryName = cursor.getString(mCOL_ITEMS_FIELD1);
				categoryValues = new LinkedList<Map<String,?>>();

			} else {
				addCategoryValue(cursor.getString(mCOL_ITEMS_FIELD1), cursor.getString(mCOL_ITEMS_FIELD2));
			}
		}

		// Flushes the last section, which has no following CAT row to trigger it. A CAT row with
		// no items after it still yields a section, since its list is empty rather than null.
		addCategory(categoryName, categoryValues);
	}

	private void addCategory(String categoryName, List<Map<String, ?>> categoryValues) {
		if (categoryValues == null) return;
		// Rows before the first CAT row have no name, so they get a fixed heading. The from keys
		// match createItem's keys: with field1 at column 0 and field2 at column 1, both the maps
		// and the adapter use "0" and "1".
		addSection(categoryName == "" ? "PODACI O PAKETU" : categoryName,
				new SimpleAdapter(context, categoryValues, R.layout.row_overviewinfo,
						new String[] { String.valueOf(mCOL_ITEMS_FIELD1), String.valueOf(mCOL_ITEMS_FIELD2) }, 
						new int[] { R.id.txtField1, R.id.txtField2 }) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View row = super.getView(position, convertView, parent);
				        ImageView iv = (ImageView) row.findViewById(R.id.imgDivider);
				        // Hides the divider on each section's first row, so separators appear only
				        // between items.
				        if (position == 0) {
							iv.setVisibility(View.INVISIBLE);
						} else {
							iv.setVisibility(View.VISIBLE);
						}
				        return row;
					}
				}
				);
	}

	private void addCategoryValue(String title, String description) {
		// Covers item rows that come before any CAT row, when no list has been created yet.
		if (categoryValues == null) {
			categoryValues = new LinkedList<Map<String, ?>>();
		}
		categoryValues.add(createItem(title, description));
	}

	private Map<String, ?> createItem(String title, String caption) {
		Map<String, String> item = new HashMap<String, String>();
		item.put(String.valueOf(mCOL_ITEMS_FIELD1), title);
		item.put(String.valueOf(mCOL_ITEMS_FIELD2), caption);
		return item;
	}
}
