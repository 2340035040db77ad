/*
 * Builds the rows of a Bible version list on top of CustomSimpleAdapter, mixing header rows (view
 * type 0) with version rows filled from each item's "version" and "name" values. A version row is
 * highlighted when its volume code matches the chapter saved in default shared preferences. In
 * edit mode, rows flagged "recent" show a checkbox, and each version row's info button gets an
 * enlarged tap area. Cover art comes from a local image cache; missing art is fetched in the
 * background, and a 200 result on CacheImageCallback calls notifyDataSetChanged so getView runs
 * again and finds the cached file. Selection is kept as a set of row positions that getSelected
 * maps back to "dam_id" values.
 */
package com.mitemex.android.bibleis.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.VersionDetailsActivity;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.dataclasses.Language;
import com.mitemex.android.bibleis.dataclasses.Volume;
import com.mitemex.android.bibleis.services.CacheImagesService;
import com.mitemex.android.bibleis.tasks.GetCoverArtImagesTask;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class BiblesAdapter extends CustomSimpleAdapter {

	/**
	 * Set only when the context passed in is an Activity; highlighting, width sizing, cover art
	 * and the info screen skip their work while it stays null, and getView falls back to the
	 * parent's inflater.
	 */
	private Activity m_activity = null;
	private Language m_language = null;
	
	private ItemClickCallback m_item_click_callback = null;
	private ItemLongClickCallback m_item_long_click_callback = null; 
		
	/**
	 * Volume code of the saved chapter, read once in the constructor; rows whose own volume code
	 * equals it are drawn highlighted.
	 */
	private String m_current_version = null;
	/**
	 * Roots (the first three characters of "dam_id_root") already handed to GetCoverArtImagesTask,
	 * so getView requests art for each root only once.
	 */
	private Set<String> m_requested_art_update = null;
	
	/**
	 * Row positions, not ids, created lazily on the first select or unselect; a position refers to
	 * whatever item sits at that index when it is read.
	 */
	private Set<Integer> m_selected = null;
	
	private boolean m_has_anchored_header = true; 
	
	/**
	 * Static, so the width computed by the latest adapter built with an Activity applies to every
	 * instance; 458 pixels is used until then.
	 */
	private static int m_item_width = 458;
	
	public BiblesAdapter(Context context, List<? extends Map<String, ?>> data) {
		
		super(context, data, R.layout.list_item_version_row, new String[] { "version", "name" }, new int[] {R.id.version, R.id.textVersionLanguage });
		
		m_requested_art_update = new TreeSet<String>();
		
		// Without an Activity there is no saved-chapter lookup and no width calculation, so no row
		// is highlighted and the default width stays.
		if (context instanceof Activity) {
			m_activity = (Activity) context;
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			String chapter_json = preferences.getString("chapter", null);
			if (chapter_json != null) {
				Chapter chapter = new Chapter(chapter_json);
				if (chapter != null) {
					// getView compares this against Volume.getVolumeCode of each row's "dam_id",
					// so both sides of the match go through the same conversion.
					m_current_version = Volume.getVolumeCode(chapter.dam_id);
				}
			}
			
			setItemWidth();
		}
	}

	public void setItemClickCallback(ItemClickCallback item_click_callback) {
		m_item_click_callback = item_click_callback;
	}
	
	public void setItemLongClickCallback(ItemLongClickCallback item_long_click_callback) {
		this.m_item_long_click_callback = item_long_click_callback;
	}
		
	/**
	 * Starts a cover-art task for one root with a CacheImageCallback, whose 200 result redraws the
	 * list, and records the root so getView does not ask for it again.
	 */
	public void updateCoverArt(String dam_id_root) {
		if (dam_id_root != null && m_activity != null) {
			GetCoverArtImagesTask cover_art_task = new GetCoverArtImagesTask(m_activity,  new CacheImageCallback());
			cover_art_task.execute(dam_id_root, "2");
			m_requested_art_update.add(dam_id_root);
		}
	}
	
	public void setLanguage(Language language) {
		m_language = language;
	}
	
	/**
	 * Adds only rows whose "recent" value is true, on top of any existing selection, then redraws
	 * so their checkboxes show as checked.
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
	
	/**
	 * Creates the set even when removing, so later calls never see null; removing a position that
	 * is not selected does nothing.
	 */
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
	 * Maps each selected position to its "dam_id"; the TreeSet returns the ids sorted and
	 * collapses rows that share an id, and the result is empty when nothing was selected.
	 */
	public Set<String> getSelected() {
		Set<String> selected = new TreeSet<String>();
		if (m_selected != null) {
			Integer[] m_selected_array = new Integer[m_selected.size()];
			m_selected.toArray(m_selected_array);
			for (Integer i : m_selected_array) {
				String the_dam_id = getStringValue(i, "dam_id");
				selected.add(the_dam_id);
			}
		}
		return selected;
	}
	
	/**
	 * Uses the shorter display side so the row width is the same in portrait and landscape, less a
	 * 12dp margin. Example: 1080x1920 at density 3.0 gives px12dp = 36 and m_item_width = 1080 -
	 * 36 = 1044; the same display turned to 1920x1080 also gives 1044.
	 */
	private void setItemWidth() {
		if (m_activity != null) {
			float scale = m_activity.getResources().getDisplayMetrics().density;
			int px12dp = Math.round(12 * scale);
			Display display = m_activity.getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();
			if (width < height) {
				m_item_width = width;
			} else {
				m_item_width = height;
			}
			m_item_width -= px12dp;
		}
	}
	
	/**
	 * Walks the row's view tree recursively and restyles each known child for the highlighted or
	 * normal state. An icon is drawn at full opacity (255) when the row's "audio" or "text" string
	 * contains the letter checked for that icon, and mostly transparent otherwise; a null string
	 * counts as not containing it.
	 */
	private void setItemHighlighted(ViewGroup root_view, String audio, String text, boolean is_highlighted) {
		if (root_view != null && m_activity != null) {
			// Only the version_row container gets the background swap and the fixed width; nested
			// groups reached through recursion keep theirs.
			if (root_view.getId() == R.id.version_row) {
				int id_resource_not_highlighted = R.drawable.version_list_item_background;
				int id_resource_highlighted = R.drawable.version_list_item_background_selected;
				root_view.setBackgroundResource(is_highlighted ? id_resource_highlighted : id_resource_not_highlighted);
				ViewGroup.LayoutParams lp = root_view.getLayoutParams();
				lp.width = m_item_width;
				root_view.setLayoutParams(lp);
			}
			int n_children = root_view.getChildCount();
			for (int i = 0 ; i < n_children ; i++) {
				View child = root_view.getChildAt(i);
				if (child.getId() == R.id.icon_audio_online_recent && child instanceof ImageView) {
					((ImageView) child).setImageResource(is_highlighted ? R.drawable.ic_online_highlighted : R.drawable.ic_online);
					if (audio != null && audio.contains("O")) {
						((ImageView) child).setAlpha(255);
					} else {
						((ImageView) child).setAlpha(is_highlighted ? 50 : 51);
					}
				} else if (child.getId() == R.id.icon_audio_download_recent && child instanceof ImageView) {
					((ImageView) child).setImageResource(is_highlighted ? R.drawable.ic_online_highlighted : R.drawable.ic_online);
					if (audio != null && audio.contains("N")) {
						((ImageView) child).setAlpha(255);
					} else {
						((ImageView) child).setAlpha(is_highlighted ? 50 : 51);
					}					
				} else if (child.getId() == R.id.icon_text_online_recent && child instanceof ImageView) {
					((ImageView) child).setImageResource(is_highlighted ? R.drawable.ic_online_text_highlighted : R.drawable.ic_online_text);
					if (text != null && text.contains("O")) {
						((ImageView) child).setAlpha(255);
					} else {
						((ImageView) child).setAlpha(is_highlighted ? 50 : 51);
					}
				} else if (child.getId() == R.id.icon_text_download_recent && child instanceof ImageView) {
					((ImageView) child).setImageResource(is_highlighted ? R.drawable.ic_online_text_highlighted : R.drawable.ic_online_text);
					if (text != null && text.contains("N")) {
						((ImageView) child).setAlpha(255);
					} else {
						((ImageView) child).setAlpha(is_highlighted ? 50 : 51);
					}
				} else if (child.getId() == R.id.button_version_info && child instanceof ImageButton) {
					((ImageButton) child).setImageResource(is_highlighted ? R.drawable.ic_button_play_selected : R.drawable.ic_button_play);
					((ImageButton) child).setBackgroundResource(is_highlighted ? R.drawable.mp3_play_button_selected : R.drawable.mp3_stop_button );
				} else if (child.getId() == R.id.icon_text_play_recent && child instanceof ImageView) {
					((ImageView) child).setImageResource(is_highlighted ? R.drawable.ic_online_text_highlighted : R.drawable.ic_online_text);
					if (text != null && text.contains("P")) {
						((ImageView) child).setAlpha(255);
					} else {
						((ImageView) child).setAlpha(is_highlighted ? 50 : 51);
					}
				} else if (child.getId() == R.id.icon_audio_play_recent && child instanceof ImageView) {
					((ImageView) child).setImageResource(is_highlighted ? R.drawable.ic_online_highlighted : R.drawable.ic_online);
					if (audio != null && audio.contains("P")) {
						((ImageView) child).setAlpha(255);
					} else {
						((ImageView) child).setAlpha(is_highlighted ? 50 : 51);
					}
				} else if (child instanceof TextView) {
					if (is_highlighted) {
						((TextView) child).setTextColor(m_activity.getResources().getColor(android.R.color.white));
					} else {
						if (child.getId() == R.id.textVersionLanguage) {
							((TextView) child).setTextColor(m_activity.getResources().getColorStateList(R.color.language_textview_colorselector));
						} else {
							((TextView) child).setTextColor(m_activity.getResources().getColorStateList(R.color.mp3_row_text_color_selector));
						}
					}
				} else if (child instanceof ViewGroup) {
					// Recursing lets icons and labels inside inner layouts get the same treatment
					// as direct children.
					setItemHighlighted((ViewGroup) child, audio, text, is_highlighted);
				} 
			}
		}
	}

	/**
	 * Base callback with an empty run; callers subclass it and read m_position and m_dam_id inside
	 * run, which the adapter sets just before each call.
	 */
	public static class ItemClickCallback implements Runnable {

		protected int m_position = -1;
		protected String m_dam_id = null;
		
		public void setDamId(String dam_id) {
			m_dam_id = dam_id;
		}

		@Override
		public void run() {
		}

		public void setPosition(int position) {
			m_position = position;
		}
	}
	
	/**
	 * Same contract as ItemClickCallback, but invoked only from long presses on recent rows.
	 */
	public static class ItemLongClickCallback implements Runnable {

		protected int m_position = -1;
		protected String m_dam_id = null;
		
		public void setDamId(String dam_id) {
			m_dam_id = dam_id;
		}

		@Override
		public void run() {
		}

		public void setPosition(int position) {
			m_position = position;
		}
	}
	
	/**
	 * Header rows (view type 0) are inflated fresh on every call and ignore convertView. Version
	 * rows reuse the superclass view, so every listener, visibility and click state below is
	 * reassigned on each call to overwrite what a recycled row left behind.
	 */
	@SuppressLint("InflateParams")
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
		int view_type = getItemViewType(position);
		View view = null;
		if (view_type == 0) {
			{
				LayoutInflater inflater = (m_activity != null) ? m_activity.getLayoutInflater() : LayoutInflater.from(parent.getContext());
				view = inflater.inflate(R.layout.list_item_country_row, parent, false);
				TextView text = (TextView) view.findViewById(R.id.textCountry);
				if (text != null) {
					text.setText(getStringValue(position, "name"));
				}
			}
			// INVISIBLE keeps the first header's space in the list without drawing it when the
			// anchored-header flag is set.
			if (m_has_anchored_header && position == 0) {
				view.setVisibility(View.INVISIBLE);
			} else {
				view.setVisibility(View.VISIBLE);
			}
		} else {
			view = super.getView(position, convertView, parent);

			boolean recent = getBooleanValue(position, "recent");

			ImageView checkbox = (ImageView) view.findViewById(R.id.checkbox);
			final ImageButton copyright_button = (ImageButton) view.findViewById(R.id.button_version_info);
			
			if (checkbox != null && copyright_button != null) {
				
				// Expand the area around the button that will respond to clicks.
				final View copyright_button_parent = (View) copyright_button.getParent(); 
				// Posted so it runs after layout, when getHitRect reports the button's laid-out
				// bounds. The hit rectangle grows by 60 pixels on each side, and each call
				// replaces the parent's previous delegate.
				copyright_button_parent.post(new Runnable() {
					@Override
					public void run() {
						Rect deltaRect = new Rect();
						copyright_button.getHitRect(deltaRect);
						deltaRect.left -= 60;
						deltaRect.right += 60;
						deltaRect.top -= 60;
						deltaRect.bottom += 60;
						copyright_button_parent.setTouchDelegate(new TouchDelegate(deltaRect, copyright_button));
					}
				});
				
				// In edit mode, recent rows swap the info button for a checkbox showing whether
				// the position is selected; other rows keep the button.
				if (getEditMode() && recent) {
					copyright_button.setVisibility(View.GONE);
					checkbox.setVisibility(View.VISIBLE);
					boolean is_checked = isSelected(position);
					checkbox.setImageResource(is_checked ? R.drawable.checkbox_on : R.drawable.checkbox_off);
				} else {
					copyright_button.setVisibility(View.VISIBLE);
					checkbox.setVisibility(View.GONE);
				}
				
				// The callback receives the position and "dam_id" before run, and the analytics
				// event is logged only when a callback is set, so a tap does nothing without one.
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (m_item_click_callback != null) {
							m_item_click_callback.setPosition(position);
							m_item_click_callback.setDamId(getStringValue(position, "dam_id"));
							m_item_click_callback.run();
							Map<String,String> eventMap = new HashMap<String, String>();
							eventMap.put("name", getStringValue(position,"name"));
							FlurryAgent.logEvent("BIBLE_SELECTED",eventMap);
						}
					}
					
				});

				// Non-recent rows clear the listener so a recycled view does not keep a long-press
				// handler from another row.
				if (recent) {
					view.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							if (m_item_long_click_callback != null) {
								m_item_long_click_callback.setPosition(position);
								m_item_long_click_callback.setDamId(getStringValue(position, "dam_id"));
								m_item_long_click_callback.run();
							}
							// Returning false leaves the long press unconsumed, so the row's click
							// listener can also fire when the finger lifts.
							return false;
						}
						
					});
				} else {
					view.setOnLongClickListener(null);
				}
			} 
			
			String version_code = Volume.getVolumeCode(getStringValue(position, "dam_id"));
			RelativeLayout row = (RelativeLayout) view.findViewById(R.id.version_row);
			// A row is highlighted only when both volume codes are non-null and equal; with no
			// saved chapter, every row stays plain.
			setItemHighlighted(row, getStringValue(position, "audio"), getStringValue(position, "text"), version_code != null && m_current_version != null && version_code.equals(m_current_version));
			
			String dam_id_root = getStringValue(position, "dam_id_root");
			if (copyright_button != null) {
				// Mirrors the checkbox branch above: while the button is hidden in edit mode, its
				// click handler is also cleared.
				if (getEditMode() && recent) {
					copyright_button.setClickable(false);
					copyright_button.setOnClickListener(null);
				} else {
					copyright_button.setClickable(true);
					copyright_button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (m_activity != null) {
								Intent intent = new Intent(m_activity, VersionDetailsActivity.class);
								intent.putExtra("dam_id", getStringValue(position, "dam_id"));
								m_activity.startActivity(intent);
							}
						}
					});
				}
			}
	
			// The length check guards the substring(0, 3) calls below.
			if (dam_id_root != null && dam_id_root.length() > 2 && m_activity != null) {
				String url = DBContent.getCoverArtUrl(m_activity, dam_id_root, 2);
				ImageView cover_art = (ImageView) view.findViewById(R.id.version_image);
				if (cover_art != null) {
					if (url != null) {
						// "none" is treated as having no art for this root, so the placeholder is
						// shown without fetching anything.
						if (url.equals("none")) {
							cover_art.setImageResource(R.drawable.cover_art_placeholder_large);
						} else {
							if (GlobalResources.IsImageCached(url,m_activity)) {
								// The placeholder is set first so the row still shows it if
								// reading the cached bitmap throws.
								cover_art.setImageResource(R.drawable.cover_art_placeholder_large);
								try {
									cover_art.setImageBitmap(GlobalResources.GetCachedImage(url,m_activity));
								} catch (MalformedURLException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								// Not cached yet: the download reports to a CacheImageCallback,
								// whose 200 result redraws the list so this branch finds the file
								// cached on the next pass.
								CacheImagesService.cacheImage(m_activity, url, new CacheImageCallback(), true);
							}
						}
					} else if (! m_requested_art_update.contains(dam_id_root.substring(0,3))) {
						updateCoverArt(dam_id_root.substring(0,3));
					}
				} 
			} 
		}
		return view;
    }
	
	/**
	 * new Handler() binds to the thread that constructs the receiver, so the redraw runs on that
	 * thread; any result code other than 200 is ignored.
	 */
	private class CacheImageCallback extends ResultReceiver {

		public CacheImageCallback() {
			super(new Handler());
		}
		
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			if (resultCode == 200) {
				notifyDataSetChanged();
			}
		}
	}
}
