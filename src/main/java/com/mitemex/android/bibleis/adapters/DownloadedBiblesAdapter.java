/*
 * Backs a list of downloaded Bibles, where each row is a map: version_name and version_code fill
 * two text views, and init_dam_id and dam_id_root drive clicks, the details screen and cover art.
 * getView wires per-row listeners that hand the row's id and position to caller-supplied callback
 * objects by setting their fields and then calling run. In edit mode each row shows a checkbox
 * driven by a set of selected positions. deleteSelectedWarning asks for confirmation, then starts
 * one background deletion per selected position and reports start and end through the progress
 * callback. Cover art is read from the image cache, requested from the cache service when a URL
 * exists but is not cached, or fetched by a cover-art task when no URL exists; a finished request
 * refreshes the list.
 */
package com.mitemex.android.bibleis.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.VersionDetailsActivity;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.services.CacheImagesService;
import com.mitemex.android.bibleis.tasks.GetCoverArtImagesTask;
import com.mitemex.android.bibleis.utils.AlertDialogStatic;
import com.mitemex.android.bibleis.utils.AudioDownloads;
import com.mitemex.android.bibleis.utils.GlobalResources;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DownloadedBiblesAdapter extends SimpleAdapter {
	
	private Context m_context = null;
	
	// interface for a callback to be used when an item in the list is clicked
	private ItemClickCallback m_item_click_callback = null;
	private LongClickCallback m_long_click_callback = null;
	private ProgressCallback m_progress_callback = null;
	private Set<String> m_requested_art_update = null;
	
	/**
	 * Base click callback: the adapter sets the row's init_dam_id and position, then calls run, so
	 * subclasses override run and read the protected fields.
	 */
	public static class ItemClickCallback implements Runnable {
		protected String m_dam_id = null;
		protected int m_position = -1;
		public ItemClickCallback() {}
		public void setDamId(String dam_id) { m_dam_id = dam_id; }
		public void setPosition(int position) { m_position = position; }
		public void run() {}
	}

	/**
	 * Only the position is set before run; m_dam_id keeps whatever value a subclass gives it.
	 */
	public static class LongClickCallback implements Runnable {
		protected String m_dam_id = null;
		protected int m_position = -1;
		public LongClickCallback() {}
		public void setPosition(int position) { m_position = position; }
		public void run() {}
	}

	/**
	 * The adapter sets the running flag right before each run call, true when a deletion starts
	 * and false when it ends, so run can read isRunning() to decide what to show.
	 */
	public static class ProgressCallback implements Runnable {
		private boolean m_running = false;
		public ProgressCallback() {}
		public void isRunning(boolean b) { m_running = b; }
		public void run() {}
		public boolean isRunning() { return m_running; }
	}

	/**
	 * Holds list positions, not ids, and is created lazily on the first select or unselect;
	 * isSelected and getNSelected treat a null set as empty.
	 */
	private Set<Integer> m_selected = null;
	private Runnable m_update_callback = null;
	private int m_popup_position = -1;

	public DownloadedBiblesAdapter(Context _this, List<? extends Map<String, ?>> data, int resource,
								   ItemClickCallback item_click_callback, LongClickCallback long_click_callback) {
		super(_this, data, resource, new String[] { "version_name", "version_code" },
									 new int[] { R.id.version_title, R.id.abbreviation} );
		m_requested_art_update = new TreeSet<>();
		m_context = _this;
		m_item_click_callback = item_click_callback;
		m_long_click_callback = long_click_callback;
	}
	
	/**
	 * Returns null for any item that is not a Map.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getItemMap(int position) {
		Map<String, Object> item = null;
		Object o = getItem(position);
		if(o instanceof Map) {
			try { item = (Map<String, Object>)o; }
			catch (Exception e) { 
				e.printStackTrace();
				item = null;
			}
		}
		else
			item = null;
		return item;
	}
	
	/**
	 * Read only in getView; setting it does not refresh the list, so callers must call
	 * notifyDataSetChanged for rows to redraw.
	 */
	private boolean m_edit_mode = false;
	
	/**
	 * Sets the edit mode to be on or off
	 */
	public void setEditMode(boolean b) { m_edit_mode = b; }

	/**
	 * Selects all the Bibles in the series
	 */
	public void selectAll() {
		// selectItem does not notify, so the list is refreshed once after every position has been
		// added.
		for(int j = 0, count = getCount(); j < count; j++) {
			selectItem(j);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Method to select a given item
	 */
	public void selectItem(int i) {
		if(m_selected == null)
			m_selected = new TreeSet<>();
		m_selected.add(i);
	}

	/**
	 * Method to un-select a given item
	 */
	public void unselectItem(int i) {
		if(m_selected == null)
			m_selected = new TreeSet<>();
		m_selected.remove(i);
	}

	/**
	 * toggle selected staxate of Bible at this position
	 */
	public void toggleSelected(int i) {
		if(isSelected(i))
			unselectItem(i);
		else selectItem(i);
	}

	/**
	 * Method to retrieve information if a given item is selected or not
	 */
	public boolean isSelected(int i) {
		if(m_selected != null)
			return m_selected.contains(i);
		else return false;
	}

	public int getNSelected() {
		if(m_selected != null)
			return m_selected.size();
		else return 0;
	}

	/**
	 * Each selected position starts its own DeleteBibleTask with a one-element array holding its
	 * dam_id_root; for example, positions {0, 3} start two tasks. The set is cleared as soon as
	 * the tasks are started, not when they finish.
	 */
	private void deleteSelectedBibles() {
		if(m_selected != null && m_context != null) {
			for(Integer i : m_selected) {
				ArrayList<String> d = new ArrayList<>();
				d.add(getDamIdRoot(i));
				new DeleteBibleTask().execute(d.toArray(new String[0]));
			}
			m_selected.clear();
		}
	}
	
	/**
	 * Triggers a warning or alert dialog for deleting a Bible in a series
	 */
	public void deleteSelectedWarning(final Runnable update_callback) {
		if(m_context != null) {
		    // Deletion runs only from the confirm button, which then runs update_callback. Cancel
		    // leaves the selection as it is.
		    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteSelectedBibles();
					update_callback.run();
					dialog.dismiss();
				}
			};
			AlertDialogStatic.showTwoButtonAlertDialogWithCallback(
					m_context, m_context.getString(R.string.delete_selected), m_context.getString(R.string.confirm_delete_selected),
					m_context.getString(R.string.delete), m_context.getString(R.string.common_btn_cancel), listener);
		}
	}
	
	private boolean m_downloads = false;
	private boolean m_onboarding = false;
	
	public void setDownloadsMode(boolean b) {
		m_downloads = b;
	}
	
	/**
	 * Updates the <code>ImageView</code> of the list item
	 * with new <code>file_thumbnail</code> if needed
	 */
	public void updateCoverArt(String bible_id) {
		if(bible_id != null && m_context != null) {
			// The size argument is passed as the string "2", the same size getView passes to
			// getCoverArtUrl.
			new GetCoverArtImagesTask(m_context, new CacheImageCallback()).execute(bible_id, "2");
			// Recording the requested id lets getView avoid repeating the same request while the
			// list redraws.
			m_requested_art_update.add(bible_id);			
		}
	}

	private class CacheImageCallback extends ResultReceiver {
		/**
		 * new Handler() binds to the looper of the thread that creates it; instances are built
		 * from getView and updateCoverArt, so results are delivered on that thread.
		 */
		public CacheImageCallback() { super(new Handler()); }
		@Override
		protected void onReceiveResult(int resultCode, Bundle data) {
			// Only result code 200 triggers a redraw, which makes getView read the newly cached or
			// updated art.
			if(resultCode == 200) {
				notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Retrieving the initial DAM ID from the list of Bibles of a series
	 */
	public String getInitDamId(int i) {
		// Returns null when the key is absent or its value is not a String.
		String id = null;
		Map<String, Object> item = getItemMap(i);
		if(item.containsKey("init_dam_id")) {
			try { id = (String)item.get("init_dam_id"); }
			catch(Exception e) {}
		}
		return id;
	}

	/**
	 * Retrieving the text DAM ID associated with the Bible seresv
	 */
	public String getDamIdRoot(int i) {
		// Like getInitDamId, a missing key or a non-String value leaves the result null.
		String dam_id = null;
		Map<String, Object> item = getItemMap(i);
		if(item.containsKey("dam_id_root")) {
			try {
				dam_id = (String)item.get("dam_id_root");
			}
			catch(Exception e) {}
		}
		return dam_id;
		
	}

	public void setProgressCallback(ProgressCallback progress_callback) {
		m_progress_callback = progress_callback;
	}

	/**
	 * AsyncTask to delete the selected Bibles from a series
	 */
	private class DeleteBibleTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			// For each id, audio downloads are removed first and then the stored verses.
			if(params != null && params.length > 0)
				for(String bible : params) {
					AudioDownloads.deleteAudioDownloads(m_context, bible);
					DBContent.deleteVerses(m_context, bible);
				}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// onPreExecute and onPostExecute run on the UI thread, so the callback may touch
			// views.
			if(m_progress_callback != null) {
				m_progress_callback.isRunning(true);
				m_progress_callback.run();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			if(m_progress_callback != null) {
				m_progress_callback.isRunning(false);
				m_progress_callback.run();
			}
		}

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// super.getView binds version_name and version_code to their text views, possibly reusing
		// convertView.
		final View v = super.getView(position, convertView, parent);
		
		
		if(v != null && m_context != null) {
			final String damId = getInitDamId(position);
			final String bible_id = getDamIdRoot(position);
			v.setBackgroundResource(R.drawable.transparent_button_selector);
			
			// Rows missing either id keep only the background, with no listeners, indicator or
			// icon set here.
			if(damId != null && bible_id != null) {
				
				// proper treatment for click depending on edit mode
				if(m_edit_mode)
					v.setClickable(false);
				else {
					v.setClickable(true);
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(m_item_click_callback != null) {
								m_item_click_callback.setDamId(damId);
								m_item_click_callback.setPosition(position);
								m_item_click_callback.run();
							}
						}
					});
					v.setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							if(m_long_click_callback != null) {
								m_long_click_callback.setPosition(position);
								m_long_click_callback.run();
							}
							// Returning false leaves the long press unconsumed.
							return false;
						}
					});
				}
	
				ImageButton rectangle_button = (ImageButton) v.findViewById(R.id.rectangle);
				rectangle_button.setVisibility(m_edit_mode ? View.GONE : View.VISIBLE);
				if(rectangle_button != null) {
					rectangle_button.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							//Navigating to volume details screen
							Intent intent = new Intent(m_context, VersionDetailsActivity.class);
							// Both flags are read from the adapter fields when the button is
							// clicked, not when the row is bound.
							intent.putExtra("from_downloads", m_downloads);
							intent.putExtra("from_onboarding", m_onboarding);

							intent.putExtra("dam_id", damId);
							((Activity) m_context).startActivity(intent);
						}
					});
				}
				
				ImageView selected_indicator = (ImageView)v.findViewById(R.id.selected_indicator);
				selected_indicator.setVisibility(m_edit_mode ? View.VISIBLE : View.GONE);
				// The checkbox image reflects m_selected at bind time, so a change in selection
				// shows only after the list redraws.
				if(m_edit_mode)
					selected_indicator.setImageResource(isSelected(position) ? 
							R.drawable.ic_checkbox_marked_outline : R.drawable.ic_checkbox_blank_outline);
				
				// A length above 2 guarantees that the three-character prefix taken below exists.
				if(bible_id != null && bible_id.length() > 2 && m_context != null) {
					String url = DBContent.getCoverArtUrl(m_context, bible_id, 2);
					ImageView icon = (ImageView) v.findViewById(R.id.icon);
					if(icon != null) {
						// When there is no URL at all, cover art is requested only once per
						// three-character prefix of bible_id: for a six-character id, its first
						// three characters are passed to updateCoverArt, which records that prefix
						// in m_requested_art_update.
						if(url != null) {
							if(url.equals("none")) // Check if the previous attempt to retrieve a cover failed
								icon.setImageResource(R.drawable.default_version_thumbnail);
							else {
								// The default thumbnail is set first, so the row still shows an
								// image if reading the cached bitmap throws.
								if(GlobalResources.IsImageCached(url, m_context)) { // check if the cover image is cached
									icon.setImageResource(R.drawable.default_version_thumbnail);
									try { icon.setImageBitmap(GlobalResources.GetCachedImage(url, m_context)); }
									catch (MalformedURLException e) { e.printStackTrace(); }
									catch (IOException e) { e.printStackTrace(); }
									catch (InterruptedException e) { e.printStackTrace(); }
								}
								else // Request caching the cover image so that it can be retrieved the next time we access this
									CacheImagesService.cacheImage(m_context, url, new CacheImageCallback(), true);
							}
						}
						else if(!m_requested_art_update.contains(bible_id.substring(0, 3))) {
							// This is a case when the image doesn't even have an uri
							updateCoverArt(bible_id.substring(0, 3));
						}
					}
				}
			}
		}
		// Returned even when m_context is null, in which case only the base SimpleAdapter binding
		// has been applied.
		return v;
	}
	
}
