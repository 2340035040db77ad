package com.mitemex.android.bibleis.adapters;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * An extended simple adapter for using headers and listviews together 
 *
 */
public class CustomSimpleAdapter extends SimpleAdapter {
	
	/**
	 * Tells the adapter is we are in edit mode or not
	 */
	protected boolean m_edit_mode = false;
	
	public CustomSimpleAdapter(Context _this, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(_this, data, resource, from, to);
	}
	
	/**
	 * Retrieve the HashMap associated with the current item position
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> getItemMap(int position) {
		Map<String, Object> item = null;
		
		// If getItem throws or the item is not a Map, this returns null.
		try { item = (Map<String, Object>)getItem(position); }
		catch(Exception e) {}
		
		if(item instanceof Map<?, ?>) {
			try { item = (Map<String, Object>)item; }
			catch (Exception e) { e.printStackTrace(); }
		}
		else
			item = null;
		return item;
	}
	
	/**
	 * Tells the adapter that we want to use or not some specific layout
	 * particularities about edit mode
	 */
	public void setEditMode(boolean b) {
		m_edit_mode = b;
		// Redraws the rows so they follow the new edit mode.
		notifyDataSetChanged();
	}
	
	/**
	 * Retrieves information about the edit mode
	 */
	public boolean getEditMode() { return m_edit_mode; }

	/**
	 * Returns the section the specified item position belongs to
	 */
	public String getSectionNameForItem(int position) {
		String name = "";
		// Walks back from the position to the nearest row flagged "separator", stopping at row 0.
		// Example: with separators at rows 0 and 5, position 7 stops at 5. If no separator is
		// found, an empty string is returned.
		while(!getBooleanValue(position, "separator") && position > 0)
			position--;
		if(getBooleanValue(position, "separator"))
			name = getStringValue(position, "name");
		return name;
	}
	
	/**
	 * Retrieves the String value for the given item position and Map key
	 * @return the String retrieved or null if no value is associated with that key
	 */
	protected String getStringValue(int position, String key) {
		Map<String, Object> item = getItemMap(position);
		if(item != null && item.containsKey(key))
			try { return (String)item.get(key); }
			catch(Exception e) {}
		return null;
	}

	/**
	 * Retrieves the Boolean value for the given item position and Map key
	 * @return the Boolean value retrieved or false if no value is associated with that key
	 */
	protected boolean getBooleanValue(int position, String key) {
		Map<String, Object> item = getItemMap(position);
		// A missing key, a null value or a non-Boolean value all throw or fail inside the try, so
		// the result is false.
		if(item != null && item.containsKey(key))
			try { return (Boolean)item.get(key); }
			catch(Exception e) {}
		return false;
	}

	// Methods enabling the use of multiple different view types
	@Override
	public int getViewTypeCount() { return 2; } // number of different view types
	
	@Override
	public int getItemViewType(int position) { // number to associate the type of the positioned item
		// Separator rows are type 0 and all other rows are type 1. Both values must stay below
		// getViewTypeCount(), so a recycled view only goes to a row of the same kind.
		return getBooleanValue(position, "separator") ? 0 : 1;
	}
	
}
