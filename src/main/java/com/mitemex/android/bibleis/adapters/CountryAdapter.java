/*
 * Builds a country list from CustomSimpleAdapter data, with disabled header rows (view type 0)
 * placed between country rows that show a name and a flag from the image cache. A tap goes to the
 * ItemClickCallback with the row's position and "country_code" when one is set. Without a
 * callback, a tap toggles selection in edit mode, or otherwise opens CountryLanguagesActivity for
 * that country. Selection is kept as row positions for rows flagged "recent", and getSelected maps
 * it back to country codes.
 */
package com.mitemex.android.bibleis.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.CountryLanguagesActivity;
import com.mitemex.android.bibleis.services.CacheImagesService;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class CountryAdapter extends CustomSimpleAdapter {

	/**
	 * Row positions, created lazily on the first select or unselect; getSelected turns them into
	 * country codes.
	 */
	private Set<Integer> m_selected = null;
	private Activity m_activity = null;
	private ItemClickCallback m_item_click_callback = null;
	private ItemLongClickCallback m_item_long_click_callback = null; 
	/**
	 * Set through fromDownloads; it is passed on to the language screen and makes the current
	 * activity finish after launching it.
	 */
	private boolean m_from_downloads = false;
	
	
	public CountryAdapter(Context context, List<? extends Map<String, ?>> data) {
		super(context, data, R.layout.list_item_country, new String[] { "name" }, new int[] { R.id.textCountryLanguage });
		if (context instanceof Activity) {
			m_activity = (Activity) context;
		}
	}

	public void setItemClickCallback(ItemClickCallback item_click_callback) {
		m_item_click_callback = item_click_callback;
	}
	
	public void setItemLongClickCallback(ItemLongClickCallback item_long_click_callback) {
		this.m_item_long_click_callback = item_long_click_callback;
	}
	
	/**
	 * Launches the language list for result with request code 1301, carrying the country code and
	 * the downloads flag; when the flag is set, the current activity finishes right after starting
	 * it.
	 */
	public void loadCountryLanguageList(String country_code) {
		if (m_activity != null) {
			Intent countryDetailIntent = new Intent(m_activity, CountryLanguagesActivity.class);
			countryDetailIntent.putExtra("country_code", country_code);
			countryDetailIntent.putExtra("from_downloads", m_from_downloads);
			m_activity.startActivityForResult(countryDetailIntent, 1301);
			if (m_from_downloads) {
				m_activity.finish();
			}
		}
	}
	
	/**
	 * Returning false makes the list consult isEnabled for each position, which turns off header
	 * rows.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != 0;
	}
	
	/**
	 * Base callback with an empty run; subclasses read m_position and m_country_code, which the
	 * adapter sets just before calling run.
	 */
	public static class ItemClickCallback implements Runnable {

		protected int m_position = -1;
		protected String m_country_code = null;
		
		public void setCountryCode(String country_code) {
			m_country_code = country_code;
		}

		@Override
		public void run() {
		}

		public void setPosition(int position) {
			m_position = position;
		}
	}
	
	public static class ItemLongClickCallback implements Runnable {

		protected int m_position = -1;
		protected String m_country_code = null;
		
		public void setCountryCode(String country_code) {
			m_country_code = country_code;
		}

		@Override
		public void run() {
		}

		public void setPosition(int position) {
			m_position = position;
		}
	}
	
	public void fromDownloads(boolean from_downloads) {
		m_from_downloads = from_downloads;
	}
	
	/**
	 * Selects only recent rows, keeping earlier selections, then redraws the checkboxes.
	 */
	public void selectAll() {
		int n_items = getCount();
		for (int i = 0 ; i < n_items ; i++) {
			boolean recent = getBooleanValue(i, "recent");
			if (recent) {
				selectItem(i);
			}
		}
		notifyDataSetChanged();
	}
	
	public void selectItem(int i) {
		if (m_selected == null) {
			m_selected = new TreeSet<Integer>();
		}
		m_selected.add(i);
	}
	
	public void unselectItem(int i) {
		if (m_selected == null) {
			m_selected = new TreeSet<Integer>();
		}
		m_selected.remove(i);
	}
	
	public void toggleSelected(int i) {
		if (isSelected(i)) {
			unselectItem(i);
		} else {
			selectItem(i);
		}
	}
	
	public boolean isSelected(int i) {
		return ((m_selected != null) && (m_selected.contains(i)));
	}
	
	public int getNSelected() {
		int n_selected = 0;
		if (m_selected != null) {
			n_selected = m_selected.size();
		}
		return n_selected;
	}
	
	/**
	 * Maps each selected position to its "country_code"; the TreeSet sorts and deduplicates the
	 * codes, and the result is empty when nothing was selected.
	 */
	public Set<String> getSelected() {
		Set<String> selected = new TreeSet<String>();
		if (m_selected != null) {
			Integer[] m_selected_array = new Integer[m_selected.size()];
			m_selected.toArray(m_selected_array);
			for (Integer i : m_selected_array) {
				String the_country_code = getStringValue(i, "country_code");
				selected.add(the_country_code);
			}
		}
		return selected;
	}
		
	/**
	 * Returns null when the adapter was built without an Activity, since inflation and colors come
	 * from it. Headers are inflated fresh on each call, and the header at position 0 is always
	 * kept invisible while still holding its space.
	 */
	@SuppressLint("InflateParams")
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		if (m_activity != null) {
			int view_type = getItemViewType(position);
			if (view_type == 0) {
				view = m_activity.getLayoutInflater().inflate(R.layout.list_item_country_row, parent, false);
				if (view != null) {
					TextView text = (TextView) view.findViewById(R.id.textCountry);
					if (text != null) {
						text.setText(getStringValue(position, "name"));
					}
					if (position == 0) {
						view.setVisibility(View.INVISIBLE);
					} else {
						view.setVisibility(View.VISIBLE);
					}
				}
			} else {
				view = super.getView(position, convertView, parent);
				
				final String country_code = getStringValue(position, "country_code");
	
				TextView text = (TextView) view.findViewById(R.id.country_name);
				if (text != null) {
					text.setTextColor(m_activity.getResources().getColorStateList(R.color.language_textview_colorselector));
				}
				
				ImageView flag = (ImageView) view.findViewById(R.id.country_flag);
				if (flag != null) {
					// Cleared first so a recycled row does not show the previous country's flag
					// while this one is missing from the cache.
					flag.setImageBitmap(null);
					String url = getStringValue(position, "flag_url");
					if (url != null) {
						if (! GlobalResources.IsImageCached(url, m_activity)) {
							// Caching is requested with no callback, so nothing here triggers a
							// redraw; the flag appears the next time getView runs after the file
							// is cached.
							CacheImagesService.cacheImage(m_activity, url, null, false);
						} else {
							try {
								flag.setImageBitmap(GlobalResources.GetCachedImage(url,m_activity));
							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
				
				boolean recent = getBooleanValue(position, "recent");
	
				ImageView checkbox = (ImageView) view.findViewById(R.id.checkbox);
				// Click and long-press listeners are attached only when the row layout contains a
				// checkbox.
				if (checkbox != null) {
					if (getEditMode() && recent) {
						checkbox.setVisibility(View.VISIBLE);
						boolean is_checked = isSelected(position);
						checkbox.setImageResource(is_checked ? R.drawable.checkbox_on : R.drawable.checkbox_off);
					} else {
						checkbox.setVisibility(View.GONE);
					}
					
					// An installed callback takes the tap completely and gets the analytics event;
					// without one, edit mode toggles the row's selection and redraws, and normal
					// mode opens the language list.
					view.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (m_item_click_callback != null) {
								m_item_click_callback.setPosition(position);
								m_item_click_callback.setCountryCode(country_code);
								m_item_click_callback.run();
								Map<String, String> eventMap = new HashMap<String, String>();
								eventMap.put("countryId", country_code);
								eventMap.put("countryName", getStringValue(position, "name"));
								FlurryAgent.logEvent("BibleCountry", eventMap);
							} else {
								if (getEditMode()) {
									toggleSelected(position);
									notifyDataSetChanged();
								} else {
									loadCountryLanguageList(country_code);
								}
							}
						}
						
					});
					
					// Cleared before the recent check so a recycled view never keeps a long-press
					// handler from another row.
					view.setOnLongClickListener(null);
					if (recent) {
						view.setOnLongClickListener(new View.OnLongClickListener() {
		
							@Override
							public boolean onLongClick(View v) {
								if (m_item_long_click_callback != null) {
									m_item_long_click_callback.setPosition(position);
									m_item_long_click_callback.setCountryCode(country_code);
									m_item_long_click_callback.run();
								}
								// Returning false leaves the long press unconsumed, so the click
								// listener can also fire when the finger lifts.
								return false;
							}
							
						});
					}
				}
			}
			
		}
		return view;
    }

}
