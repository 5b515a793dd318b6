/*
 * Gives preference screens the same custom two-line action-bar title. Each setContentView overload
 * installs the layout through the superclass, then inflates the title view, keeps its two text
 * views and sets it as the custom view with a default title. The getters and setters need a prior
 * setContentView call.
 */
package rs.in.zoltanf.info01.lib.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import rs.in.zoltanf.info01.lib.R;

public class BasePreferenceActivity extends SherlockPreferenceActivity
{
	private TextView actionBarTitle;
	private TextView actionBarSubTitle;
	
	/**
	 * A new custom view is built on every call, so calling setContentView again drops any title
	 * set earlier and restores the default.
	 */
	private void initActionBarCustomView()
	{
		LayoutInflater inflator = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.actionbar_customtitle , null);
	    actionBarTitle = (TextView)v.findViewById(R.id.txtTitle);
	    actionBarSubTitle = (TextView)v.findViewById(R.id.txtSubTitle);
	    getSupportActionBar().setCustomView(v);
	    setActionBarTitle("Podešavanja");
	}
	
	@Override
	public void setContentView(final int layoutId) 
	{
	    super.setContentView(layoutId);
	    initActionBarCustomView();
	}
	
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		initActionBarCustomView();
	}
	
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		initActionBarCustomView();
	}
	
	
	public String getActionBarTitle()
	{
		// The cast assumes the text was set as a plain String, as setActionBarTitle does.
		return (String) actionBarTitle.getText(); 
	}
	
	public String getActionBarSubTitle()
	{
		return (String) actionBarSubTitle.getText();
	}
	
	public void setActionBarTitle(String actionBarTitle)
	{
		setActionBarTitle(actionBarTitle, "");
	}
	
	/**
	 * The subtitle must not be null; an empty one is cleared and hidden with GONE, so the title
	 * takes the freed space.
	 */
	public void setActionBarTitle(String actionBarTitle, String actionBarSubTitle)
	{
		this.actionBarTitle.setText(actionBarTitle);
		if(actionBarSubTitle.length() != 0) {
			this.actionBarSubTitle.setText(actionBarSubTitle);
			this.actionBarSubTitle.setVisibility(View.VISIBLE);
		} else {
			this.actionBarSubTitle.setText("");
			this.actionBarSubTitle.setVisibility(View.GONE);
		}
		
	}
}
