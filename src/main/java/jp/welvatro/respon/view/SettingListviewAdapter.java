/*
 * Renders a settings list where each SettingItemData becomes one of several row kinds, chosen in
 * getView from the item's flags. Items flagged isSep2 use the separator layout as either a
 * highlighted title row or a checkbox row. Items flagged isSep use a plain separator, and one
 * named item gets a debug layout. All other items become normal rows from the resId layout,
 * showing name, value, an optional divider image and an optional coloured second value. Only
 * normal-layout views are recycled through a ViewHolder tag; separator and debug rows are inflated
 * anew on every call.
 */
package jp.welvatro.respon.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.welvatro.respon.R;

public 	class SettingListviewAdapter extends ArrayAdapter<SettingItemData> implements SectionIndexer {
	
	/**
	 * Caches the name and value TextViews of a normal-layout row so a recycled view skips
	 * findViewById; textView_value stays null when the layout has no value view.
	 */
	static class ViewHolder {
		TextView textView_name;
		TextView textView_value;
	}

	Context ctx;
	
	/**
     *  Layout id for the separator list item
     */ 
	private int separetorResourceId = R.layout.setting_listview_sep;
	/**
	 * We'll need an inflater
	 */
	private LayoutInflater layoutInflater_;

	/**
	 * Sorted snapshot of indexer's keys taken in the constructor; later changes to indexer do not
	 * reach this array.
	 */
	private String[] sections;
	private HashMap<String, Integer> indexer = new HashMap<String, Integer>();
	
	
	/**
	 * Layout resource for normal rows, also compared against a recycled view's id to decide
	 * whether it can be reused.
	 */
	private int resId = 0;
	
	// show the name of the first row in red
	private boolean _topRedF = false;
	
	public SettingListviewAdapter(Context context, int textViewResourceId, List<SettingItemData> objects) {
		super(context, textViewResourceId, objects);
		
		ctx = context;
		layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		resId = textViewResourceId;
		
		// Copies and sorts the map keys into sections, so getSections returns them in alphabetical
		// order.
		ArrayList<String> zected = new ArrayList<String>(indexer.keySet());
		Collections.sort (zected); //alphabetical sort
		sections = new String[zected.size()];
		zected.toArray (sections);
	}
	
	public SettingListviewAdapter(Context context, int textViewResourceId, List<SettingItemData> objects ,boolean topRed) {
		super(context, textViewResourceId, objects);

		ctx = context;
		layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		resId = textViewResourceId;
		
		ArrayList<String> zected = new ArrayList<String>(indexer.keySet());
		Collections.sort (zected); //alphabetical sort
		sections = new String[zected.size()];
		zected.toArray (sections);
		
		// Only this constructor sets the flag; the other leaves the first row's name in its normal
		// colour.
		_topRedF = topRed;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		SettingItemData item = getItem(position);
		
		Resources res = ctx.getResources();
		
		View view = null;
		ViewHolder holder;
		
		// A recycled view is reused only when its id equals resId; otherwise a fresh normal row is
		// inflated and its holder attached as the tag.
		if (convertView != null && convertView.getId() == resId) {
			view = convertView;
			holder = (ViewHolder)view.getTag();
		}else{
			view = layoutInflater_.inflate(this.resId,null);

		    holder = new ViewHolder();
			holder.textView_name = (TextView)view.findViewById(R.id.listview_item_name);
			if (view.findViewById(R.id.listview_item_value) != null) {
				holder.textView_value = (TextView)view.findViewById(R.id.listview_item_value);
			}
		    
		    view.setTag(holder);
		  }
		
		Log.d("", "viewCreate..." + position);
		// isSep2 is checked before isSep, so an item with both flags is drawn as a title or
		// checkbox row.
		if (!this.isEnabled2(position)) {
			view = layoutInflater_.inflate(separetorResourceId,null);
			
			TextView tw = (TextView)view.findViewById(R.id.listView_sep_name);
			tw.setText(item.name);
				
			if (isTitleFlag(position)) {
				tw.setText("" +  item.name);
				tw.setTextColor(res.getColor(R.color.asAccountTextColor_setting));
				view.setBackgroundColor(Color.parseColor("#face20"));
			} else {
				// A checkbox row needs the separator layout to contain listView_sep_check; without
				// it the row shows just the name in listView_sep_name.
				if (isCheckFlag(position)) {
					CheckBox cb = (CheckBox)view.findViewById(R.id.listView_sep_check);				
					if (cb != null) {
						// The checkbox row hides the single name view and shows name2 and value
						// instead, so those two texts sit beside the checkbox.
						tw.setVisibility(View.GONE);
						cb.setVisibility(View.VISIBLE);
						
						tw = (TextView)view.findViewById(R.id.listView_sep_name2);
						tw.setVisibility(View.VISIBLE);
						tw.setText(item.name);
						
						TextView tw2 = (TextView)view.findViewById(R.id.listView_sep_value);
						tw2.setText(item.value);
						tw2.setVisibility(View.VISIBLE);
						
						// isActive decides both the checked state and the highlight; setCheckBox
						// changes it, and the change shows the next time this row is rendered.
						if (isActiveFlag(position)) {
							view.setBackgroundColor(Color.parseColor("#face20"));
							tw.setTextColor(res.getColor(R.color.asListViewSepNameSelectTextColor_setting));
							cb.setChecked(true);
							tw2.setTextColor(res.getColor(R.color.asListViewSepNameSelectTextColor_setting));
						}else{
							view.setBackgroundColor(res.getColor(R.color.asListViewWhiteColor_setting));
							cb.setChecked(false);
						}
					}
				}
			}
		} else {
			if (!this.isEnabled(position)) {
				view = layoutInflater_.inflate(separetorResourceId,null);

				TextView tw = (TextView)view.findViewById(R.id.listView_sep_name);
				tw.setText(item.name);
				view.setBackgroundColor(res.getColor(R.color.asListViewWhiteColor_setting));				
			} else {
				if (item.name.equals("icon image test")) {
					/**
					 * For test
					 */

					view = layoutInflater_.inflate(R.layout.setting_listview_sep_debug,null);

					TextView tw = (TextView)view.findViewById(R.id.listView_sep_name);
					tw.setText(item.name);
					view.setBackgroundColor(res.getColor(R.color.asListViewWhiteColor_setting));				
				}else
				{
					// Non-empty names get one leading space, e.g. "Sound" is shown as " Sound".
					if(item.name.equals("")){
						holder.textView_name.setText(item.name);
					}else{
						holder.textView_name.setText(" " + item.name);
					}
					// isLineType 1 reveals listview_line1 and 2 reveals listview_line2; any other
					// value shows neither.
					if(isLineFlag(position) == 1) {
						ImageView v = (ImageView) view.findViewById(R.id.listview_line1);
						v.setVisibility(View.VISIBLE);
					}else if(isLineFlag(position) == 2) {
						ImageView v = (ImageView) view.findViewById(R.id.listview_line2);
						v.setVisibility(View.VISIBLE);
					}
					holder.textView_value.setText(item.value);
		    		// For this sentinel name the label is blanked and only the value is shown, in
		    		// a fixed orange.
		    		if(item.name.equals("open_welvatro_none_name"))
		    		{
		    			holder.textView_name.setText("");
						holder.textView_value.setTextColor(Color.parseColor("#ffb000"));
		    		}
		    		else
		    		{
		    			// With _topRedF set, only row 0 gets a red name.
		    			if(_topRedF == true && position == 0)
		    			{
		    				holder.textView_name.setTextColor(Color.parseColor("#ff0000"));
		    			}
		    		}
		    		// Exceptions raised in this block are caught and ignored, so the row is still
		    		// returned as built so far.
		    		try
		    		{
		    			TextView textView_value2 = (TextView) view.findViewById(R.id.listview_item_value2);
		    			if(textView_value2 != null)
		    			{
		    				textView_value2.setVisibility(View.GONE);
		    				// value2 is hidden first and shown only when non-null and non-empty;
		    				// value2F picks the OK colour, otherwise the NG colour.
		    				if(item.value2 != null && !item.value2.equals(""))
		    				{
		    					textView_value2.setVisibility(View.VISIBLE);
		    					textView_value2.setText(item.value2);
		    					if(item.value2F)
		    					{
		    						textView_value2.setTextColor(res.getColor(R.color.asSettingHistoryOKColor));
		    					}
		    					else
		    					{
		    						textView_value2.setTextColor(res.getColor(R.color.asSettingHistoryNGColor));
		    					}
		    				}
		    			}
		    			// value2F with an empty value2 instead colours the main value with the
		    			// link colour.
		    			if(item.value2F && item.value2.equals(""))
						{
							holder.textView_value.setTextColor(res.getColor(R.color.asSettingHistoryLinkColor));
						}
		    		}
		    		catch(Exception ex)
		    		{
		    			
		    		}
				}
			}
		}
		return view;
	}
	
	/**
	 * ListView treats rows for which this returns false as not clickable; here that is every isSep
	 * item.
	 */
	@Override
	public boolean isEnabled(int position) {
		SettingItemData item  = getItem(position);
		
		if (item.isSep) {
			return !item.isSep;
		} else{
			return true;
		}
	}
	
	/**
	 * Not an ArrayAdapter override, so ListView never calls it; getView uses it to route isSep2
	 * items to the title or checkbox layouts.
	 */
	public boolean isEnabled2(int position) {
		SettingItemData item  = getItem(position);
		
		if (item.isSep2) {
			return !item.isSep2;
		} else{
			return true;
		}
	}
	@Override
	public int getPositionForSection(int section) {
		// Maps a section index to its list position through the key at sections[section]; the
		// Integer is unboxed on return.
		return indexer.get(sections[section]);
	}

	@Override
	public int getSectionForPosition(int position) {
		return 1;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}
	
	public boolean isActiveFlag(int index) {
		SettingItemData item  = getItem(index);
		if (item.isActive) return true;
		return false;
	}
	
	public int isLineFlag(int index) {
		SettingItemData item  = getItem(index);
		return item.isLineType;
	}
	
	public boolean isTitleFlag(int index) {
		SettingItemData item  = getItem(index);
		if (item.isTitle) return true;
		return false;
	}
	
	public boolean isCheckFlag(int index) {
		SettingItemData item  = getItem(index);

		if (item.checkMark) return true;
		return false;
	}
	
    /** Check the list item */
    public void setCheckBox(int index, Boolean check) {
    	// Changes only the item's isActive field; the row's look changes on its next render
    	// through getView.
    	SettingItemData item  = getItem(index);
    	item.isActive = check;
	}

}
