/*
 * Lists the Bible volumes downloaded to the device and lets the user open one or select several
 * for deletion. Each resume starts GetDownloadedVolumesTask, which merges text and audio volumes
 * into one list of string-keyed maps in the background and then builds a DownloadedBiblesAdapter
 * wired to this fragment's click, long-click and progress callbacks. m_action_mode is the shared
 * switch between the two modes: while it is null a tap opens the volume's chapters, and while an
 * action mode is active a tap toggles selection. A first-visit tooltip stays visible until a
 * preference flag records that it was dismissed.
 */
package com.mitemex.android.bibleis.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.DownloadChaptersActivity;
import com.mitemex.android.bibleis.activity.LibraryActivity;
import com.mitemex.android.bibleis.adapters.DownloadedBiblesAdapter;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Volume;
import com.mitemex.android.bibleis.utils.AlertDialogStatic;
import com.mitemex.android.bibleis.utils.AudioDownloads;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Displays books that have been downloaded for the device
 * Optionally allows user to delete books
 */
public class DownloadsFragment extends BaseFragment implements View.OnClickListener{

	/**
	 * Rebuilt on every load and left null when a load yields no data, so every user checks it
	 * before use.
	 */
	private DownloadedBiblesAdapter m_adapter = null;
	/**
	 * Non-null only between a long press starting the selection action mode and
	 * onDestroyActionMode clearing it.
	 */
	private ActionMode m_action_mode = null;
	
	public static DownloadsFragment newInstance() {
		return new DownloadsFragment();
	}
	
	/**
	 * Inflates the downloads layout and sets up its click listeners
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Lets this fragment take part in the host's options menu, which the
		// supportInvalidateOptionsMenu calls below refresh.
		setHasOptionsMenu(true);
		
		// Inflated without a parent, so the root view's layout params from XML are not applied
		// against the container.
		View result = inflater.inflate(R.layout.fragment_downloaded_bibles, null);
		trackPageView("downloads_list");
		
		// Setup click listeners
		((RelativeLayout)result.findViewById(R.id.fragment_downloaded_bibles_first_time_tooltip)).setOnClickListener(this);
		((RelativeLayout)result.findViewById(R.id.activity_downloads_add_book)).setOnClickListener(this);
		((Button)result.findViewById(R.id.fragment_downloaded_bibles_add_book_button)).setOnClickListener(this);
		
		return result;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Show first time show text (here, once getView() has the view the tooltip is in)
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// A missing flag reads as false, so the tooltip appears on the first visit and keeps
			// appearing until finishTooltip writes true.
			if (!sp.getBoolean("tooltip_shown_downloads", false)) {
				showTooltip(true);
			}
		} catch(Exception e) {
			
		}
		// /downloads_list for Flurry
		FlurryAgent.logEvent("/downloads_list");
	}

	/**
	 * Sets the title of the screen.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Set title to Downloads
		setTitle(R.string.my_downloads);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume picks up downloads or deletions made in other activities since
		// the list was last built.
		new GetDownloadedVolumesTask().execute();
	}
	
	/**
	 * Sets whether our empty message should be visible or not
	 * @param is_empty	true if the message should display 
	 */
	private void isEmpty(boolean is_empty) {
		// With no view yet the visibility change is skipped, but the options menu is still
		// invalidated.
		View base = getView();
		if (base != null) {
			RelativeLayout content_empty_message = (RelativeLayout)base.findViewById(R.id.fragment_downloaded_bibles_empty_message);
			if (content_empty_message != null) {
				content_empty_message.setVisibility(is_empty ? View.VISIBLE : View.GONE);
			}
		}
		supportInvalidateOptionsMenu();
	}
	
	/**
	 * Marks the tool tip as shown and hides it
	 */
	private void finishTooltip() {
		// Write the tool tip so that is doesn't appear again
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("tooltip_shown_downloads", true);
			// commit writes synchronously, so the flag is stored before the tooltip is hidden.
			editor.commit();
		} catch(Exception e) {
			
		}
		// Hide tooltip
		showTooltip(false);
	}
	
	/**
	 * Shows or hides the tool tip and its overlay
	 */
	private void showTooltip(boolean deleteMode) {
		View base = getView();
		if (base != null) {
			RelativeLayout overlay = (RelativeLayout)base.findViewById(R.id.fragment_downloaded_bibles_main_background_tinted_overlay);
			RelativeLayout tooltip = (RelativeLayout)base.findViewById(R.id.fragment_downloaded_bibles_first_time_tooltip);
			// Overlay and tooltip always change together; if either view is missing, neither is
			// touched.
			if (overlay != null && tooltip != null) {
				overlay.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
				tooltip.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
			}
		}
	}
	
	/**
	 * Starts the Library activity, flagged as opened from downloads
	 */
	private void selectDownload() {
		final FragmentActivity activity = getActivity();
		if(activity != null){
			// The network check runs here as well as in onClick because this method can also run
			// later, from the warning dialog's continue button, when the connection may have
			// changed.
			if(GlobalResources.checkNetworkWithError(activity)){
				Intent addBookActivity = new Intent(activity, LibraryActivity.class);
				// Tells LibraryActivity that it was opened from the downloads screen.
				addBookActivity.putExtra("from_downloads", true);
				startActivity(addBookActivity);
			}
		}
	}
	
	/**
	 * Shows the network warning dialog, continuing to the library when accepted
	 */
	protected void showNetworkWarning() {
		// Create the runnable
		Runnable runnable = new Runnable() {
			// Runs only if the user presses continue in the dialog; the string ids and trailing 1
			// match the arguments onClick passes to checkIfDialogShouldShow.
			@Override
			public void run() {
				// Do select download
				selectDownload();
			}
		};
		// Show the simple dialog
		AlertDialogStatic.showSimpleAlertDialogWithCheckbox(getActivity(), R.string.alert_warning, 
				R.string.alert_network_not_available, R.string.btn_continue, runnable, 1);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.activity_downloads_add_book:
				FragmentActivity activity = getActivity();
				if (activity != null) {
					if (GlobalResources.checkNetworkWithError(activity)) {
						// When checkIfDialogShouldShow returns true, the user sees the warning
						// first and reaches the library only through its continue button;
						// otherwise the library opens at once.
						boolean showWarning = AlertDialogStatic.checkIfDialogShouldShow(activity, 
								R.string.alert_warning, 
								R.string.alert_network_not_available, 1);
						
						if (showWarning) {
							// Show the network warning first
							showNetworkWarning();
						}
						else {
							// Directly goto library 
							selectDownload();
						}
					}
				}
				break;
			// Both the tooltip and the add-book button only dismiss the tooltip for good; the
			// library is opened only by the activity_downloads_add_book row.
			case R.id.fragment_downloaded_bibles_first_time_tooltip:
			case R.id.fragment_downloaded_bibles_add_book_button:
				finishTooltip();
				break;
		}
		
	}
	
	/**
	 * Gets the downloaded text and audio volumes
	 */
	private class GetDownloadedVolumesTask extends AsyncTask<Void,Void,List<Map<String,Object>>> {
		@Override
		protected List<Map<String,Object>> doInBackground(Void... params ) {
			// Returns null if the fragment has been detached, or if no text-volume set is
			// returned, and onPostExecute then leaves m_adapter null.
			FragmentActivity activity = getActivity();
			if(activity != null){				
				Set<Volume> text_volumes = DBContent.getDownloadedTextVolumes(activity);
				if(text_volumes != null) {
					Set<Volume> audio_volumes = AudioDownloads.getDownloadedAudioVolumes(activity);		
					// Audio volumes are added into the text set, so a volume that the Set counts
					// as equal appears once.
					text_volumes.addAll(audio_volumes);
					List<Map<String,Object>> result = new ArrayList<Map<String,Object>>();
					for(Volume volume : text_volumes) {
						if (volume != null) {
							// Each volume is flattened into a map holding its ids, names and
							// per-testament audio and text flags.
							Map<String,Object> data = new HashMap<String, Object>();
							data.put("init_dam_id", volume.getInitialDamId());
							data.put("nt_audio", volume.hasNTAudio());
							data.put("nt_text", volume.hasNTScripture());
							data.put("ot_audio", volume.hasOTAudio());
							data.put("ot_text", volume.hasOTScripture());
							data.put("pt_audio", volume.hasPTAudio());
							data.put("pt_text", volume.hasPTScripture());
							data.put("dam_id_root", volume.getVolumeCode());
							data.put("version_code", volume.getVersionCode());
							data.put("version_name", volume.getDisplayName());
							result.add(data);
						}
					}
					return result;
				}
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			// Shows the progress indicator until onPostExecute clears it, whether or not the load
			// produced data.
			isInProgress(true);
		}
		
		@Override
		protected void onPostExecute(List<Map<String,Object>> a_result) {
			// Cleared first so that a failed load leaves no stale adapter behind and isEmpty below
			// receives false.
			m_adapter = null;
			Activity activity = getActivity();
			if (activity != null && a_result != null) {
				ListView list_view = (ListView)activity.findViewById(R.id.activity_downloads_list);
				RelativeLayout content_empty_message = (RelativeLayout)activity.findViewById(R.id.activity_downloads_empty_message);
				RelativeLayout add_book_rl = (RelativeLayout)activity.findViewById(R.id.activity_downloads_add_book);
				if (list_view != null && content_empty_message != null && add_book_rl != null) {
					m_adapter = new DownloadedBiblesAdapter(activity, a_result, R.layout.fragment_downloaded_bibles_body, new ItemClickCallback(), new LongClickCallback());
					m_adapter.setProgressCallback(new ProgressCallback());
					m_adapter.setDownloadsMode(true);
					list_view.setAdapter(m_adapter);				
					// The empty message replaces the list and add-book row only when there are no
					// volumes and no network; for example, zero volumes while online still shows
					// the add-book row, so the user can download one.
					boolean show_empty = (m_adapter.getCount() == 0 && !GlobalResources.checkForNetworkConnectivity(activity));
					content_empty_message.setVisibility(show_empty ? View.VISIBLE : View.GONE);
					list_view.setVisibility(show_empty ? View.GONE : View.VISIBLE);
					add_book_rl.setVisibility(show_empty ? View.GONE : View.VISIBLE);
					// Invalidate the options menu
					supportInvalidateOptionsMenu();
				}
			}
			isInProgress(false);
			// Passes true only when an adapter was built and holds no rows; this drives the
			// fragment's own empty message, separate from the activity view handled above.
			isEmpty(m_adapter != null && m_adapter.isEmpty());
		}
	}

	private class ItemClickCallback extends DownloadedBiblesAdapter.ItemClickCallback {
		@Override
		public void run() {
			FragmentActivity activity = getActivity();
			// m_dam_id and m_position come from the base callback class; outside the action mode a
			// tap opens the chapter list for that dam id.
			if (m_action_mode == null) {
				if(m_dam_id != null && activity != null){
					Intent it = new Intent(activity, DownloadChaptersActivity.class);
			        it.putExtra("dam_id", m_dam_id);
			        startActivity(it);
				}
			}
		    else if (m_adapter != null && m_position >= 0) {
		    	m_adapter.toggleSelected(m_position);
		    	if (m_action_mode != null) {
		    		// The title reads as the current selection count followed by the localized
		    		// word, for example 3 selected.
		    		m_action_mode.setTitle(m_adapter.getNSelected() + " " + getString(R.string.selected));
		    	}
		    	m_adapter.notifyDataSetChanged();
		    }   
		}
	}
	
	private class LongClickCallback extends DownloadedBiblesAdapter.LongClickCallback {
		@Override
		public void run() {
			Activity activity = getActivity();
			// A long press while an action mode is already active is ignored, so one press starts
			// the mode and selects the pressed row.
			if (m_action_mode == null && activity != null ) {
				// startActionMode calls onCreateActionMode on m_edit_mode_callback to inflate the
				// select and delete menu.
				m_action_mode = activity.startActionMode(m_edit_mode_callback);
		        if (m_adapter != null) {
			    	m_adapter.setEditMode(true);
			    	m_adapter.toggleSelected(m_position);
			    	if (m_action_mode != null) {
			    		m_action_mode.setTitle(m_adapter.getNSelected() + " " + getString(R.string.selected));
			    	}
			    	m_adapter.notifyDataSetChanged();
		        }
		    }	
		}
	}

	private class ProgressCallback extends DownloadedBiblesAdapter.ProgressCallback {
		@Override
		public void run() {
			FragmentActivity activity = getActivity();
			if(activity != null) {
				// Work is posted to the UI thread so the view and adapter are touched there,
				// whatever thread calls run.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						View base = getView();
						if(base != null) {
							// isRunning comes from the base callback and sets the progress
							// indicator; the list is then reloaded to show the new state.
							isInProgress(isRunning());
							if (m_adapter != null) {
								m_adapter.setEditMode(false);
								m_adapter.notifyDataSetChanged();
							}
							new GetDownloadedVolumesTask().execute();
						}
					}
				});
			}
		}
	}
	
	private ActionMode.Callback m_edit_mode_callback = new ActionMode.Callback() {

		// Called when the action mode is destroyed
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the field returns taps to opening chapters, and edit mode is turned off so
			// the rows redraw without selection state.
			m_action_mode = null;
			if (m_adapter != null) {
		    	m_adapter.setEditMode(false);
		    	m_adapter.notifyDataSetChanged();
			}
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.fragment_downloads_action_mode, menu);
			return true;
		}
		
		// Called when the ActionBar item is clicked
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		    int id = item.getItemId();
			switch (id) {
			case R.id.fragment_downloaded_bibles_menu_action_mode_select:
				if(m_adapter != null){
					// After select-all the title is refreshed so the count matches the adapter.
					m_adapter.selectAll();
					if (m_action_mode != null) {
						m_action_mode.setTitle(m_adapter.getNSelected() + " " + getString(R.string.selected));
					}
				}
				break;
			case R.id.fragment_downloaded_bibles_menu_action_mode_delete:
				// Delete using the adapter's delete warning
				m_adapter.deleteSelectedWarning(new Runnable() {
					@Override
					public void run() {
						if (m_action_mode != null) {
							m_action_mode.finish();
							new GetDownloadedVolumesTask().execute();
						}
					}
				});
				break;
			default :
				break;
			}
			// Returns false for every item, including the two handled above.
			return false;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Nothing in the menu changes after creation, so preparation only reports true.
			return true;
		}
	};
	
}
