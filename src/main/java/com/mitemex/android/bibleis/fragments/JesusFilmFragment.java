/*
 * Shows a list of film videos for a chosen language, reading them from the local database and
 * downloading them from the server when the stored set is incomplete. The lang_code in the
 * fragment's arguments, with a saved preference as fallback, picks the language. FillVideoListTask
 * turns that code into a JFV dam id and sends rows to the UI thread through progress updates,
 * which append them to the shared m_video_data list. Picking a language from the menu opens a
 * picker activity; its result resets the list and reruns the task. Static helpers fetch Dratevan
 * asset details, refresh stored videos over REST, and size list images from the view or screen
 * width.
 */
package com.mitemex.android.bibleis.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.JesusFilmInfoActivity;
import com.mitemex.android.bibleis.activity.JesusFilmLanguagesActivity;
import com.mitemex.android.bibleis.adapters.JesusFilmAdapter;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Language;
import com.mitemex.android.bibleis.dataclasses.Video;
import com.mitemex.android.bibleis.dataclasses.Volume;
import com.mitemex.android.bibleis.utils.DrateVanUtilities;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.mitemex.android.bibleis.utils.RestClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JesusFilmFragment extends BaseFragment implements View.OnClickListener
{
	/**
	 * Backing list shared with m_adapter. Only onProgressUpdate, onActivityResult and the
	 * UI-thread callbacks change it; the background work hands rows over through publishProgress
	 * instead of touching it.
	 */
	private ArrayList<Map<String, Object>> m_video_data = new ArrayList<Map<String, Object>>();
	
	private JesusFilmAdapter m_adapter = null;
	/**
	 * Holds the fragment arguments, whose lang_code entry is the current language. Both the task
	 * and onActivityResult write to it, so later runs and selectLanguage see the latest choice.
	 */
	private Bundle m_args = null;
	/**
	 * Filled in onPreExecute from the database. While it is null, the language menu item stays
	 * hidden.
	 */
	private String m_language_name = null;
	
	public JesusFilmFragment() {
	}
	
	public static JesusFilmFragment newInstance()
	{
		JesusFilmFragment fragment = new JesusFilmFragment();
		
		Bundle args = new Bundle();
		// Takes the first three characters of the default code ("ENG"). Three characters is the
		// minimum length the task accepts as a language code.
		args.putString("lang_code", "ENGESVN2ET".substring(0, 3));
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		setHasOptionsMenu(true);
		// The arguments are read here, but the list is not filled until onActivityCreated, once
		// the activity exists to look up views and check connectivity.
		View view = inflater.inflate(R.layout.jf_fragment, null);
		m_args = getArguments();

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	
		View view = getView();
		if (view != null) {
			
			// Only attempt to load the video information if network connectivity is available
			if (GlobalResources.checkForNetworkConnectivity(getActivity()))
			{
				// true makes doInBackground load or download the videos; the later call from
				// onConfigurationChanged passes false and only redoes the UI setup in
				// onPreExecute.
				new FillVideoListTask().execute(new Boolean[] {true});
			} else {
				// Display a message about how connectivity is required
				RelativeLayout llMessage = (RelativeLayout) view.findViewById(R.id.llMessage);
				TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
				TextView txtSubtitle = (TextView) view.findViewById(R.id.txtSubtitle);
				ImageView globe = (ImageView) view.findViewById(R.id.globe);
				
				ListView listVideos = (ListView) view.findViewById(R.id.listVideos);
				
				if (llMessage != null && globe != null && listVideos != null && txtTitle != null && txtSubtitle != null) {
					llMessage.setVisibility(View.VISIBLE);
					listVideos.setVisibility(View.GONE);
					globe.setImageResource(R.drawable.jesus_film_nonetwork);
					txtTitle.setVisibility(View.INVISIBLE);
					txtSubtitle.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		setTitle(R.string.title_jesus_film);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.jesusfilm, menu);
		
		MenuItem languageItem = menu.findItem(R.id.language);
		MenuItem infoItem = menu.findItem(R.id.action_jesus_film_info);
		
		// Check if the drawer is open, and don't show the info icon or language if it is
		boolean drawer_open = isDrawerOpen();
		// The language item also needs a loaded language name. When onPreExecute sets one it
		// invalidates the menu, which calls this method again.
		languageItem.setVisible(drawer_open == false && m_language_name != null);
		
		View languageView = languageItem.getActionView();
		
		if (languageView != null)
		{
			// A click on the custom action view reaches onClick, not onOptionsItemSelected, so the
			// fragment listens on the view itself.
			languageView.setOnClickListener(this);
			
			TextView txtLanguage = (TextView) languageView.findViewById(R.id.txtLanguage);
			if (txtLanguage != null) {
				txtLanguage.setText(m_language_name);
			}
		}
		
		infoItem.setVisible(drawer_open == false);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Load the Jesus Film Project information
		if (item.getItemId() == R.id.action_jesus_film_info) {
			loadInfo();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// false skips the database and network work. onPreExecute still reattaches the adapter and
		// recomputes column counts for the new screen shape.
		new FillVideoListTask().execute(new Boolean[] {false});
	}
	
	private void setCinematicSize()
	{
		View view = getView();
		if (view == null) return;
		
		// Set cinematic width
		final ListView listVideos = (ListView) view.findViewById(R.id.listVideos);
		if (listVideos != null)
		{
			// The list has no width until it is laid out, so sizing waits for the first layout
			// pass. The listener then removes itself so the adapter is sized only once.
			listVideos.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout()
				{
					// The list's own width drives the image size, e.g. 1080 px wide gives a height
					// of round(1080/2.13) = 507.
					m_adapter.setCinematicSize(calculateCinematicSize(getActivity(), listVideos));
					m_adapter.setNColumns();
					listVideos.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Get the language that was selected from the language list
		if (requestCode == 702 && resultCode == Activity.RESULT_OK && data != null)
		{
			String lang_code = data.getStringExtra("lang_code");
			FragmentActivity activity = getActivity();
			
			if (lang_code != null && activity != null)
			{
				if (m_args != null) {
					// The choice is saved in both places: the arguments drive this fragment's next
					// task run, and the preference is read in onPreExecute when the arguments lack
					// a lang_code.
					m_args.putString("lang_code", lang_code);
				}
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("jesus_film_language", lang_code);
				editor.commit();
				
				// Clean up the old video list
				m_video_data = new ArrayList<Map<String, Object>>();
				// A fresh list and adapter keep rows of the old language out of the new list.
				// onPreExecute then attaches this adapter.
				m_adapter = new JesusFilmAdapter(activity, m_video_data);
				new FillVideoListTask().execute(new Boolean[] {true});
			}
		}
	}
	
	/**
	 * Loads videos for the current language on a background thread. The Object progress values act
	 * as commands: a Map appends a row, TRUE clears the list, a String dam id swaps in a new
	 * adapter, and no value just refreshes.
	 */
	private class FillVideoListTask extends AsyncTask<Boolean, Object, Void>
	{
		@Override
		protected Void doInBackground(Boolean ... params)
		{
			FragmentActivity activity = getActivity();
			
			if (activity == null || params == null || params.length <= 0) return null;
			
			// params was checked just above, so this is params[0].
			boolean checkForUpdates = (params != null && params.length > 0) ? params[0] : false;
			String lang_code = null;
			
			if (m_args == null) {
				m_args = new Bundle();
			} else {
				lang_code = m_args.getString("lang_code");
			}
			
			// A missing or short code falls back to the default first three characters. It is
			// written back so later reads of the arguments agree.
			if (lang_code == null || lang_code.length() < 3)
			{
				lang_code = "ENGESVN2ET".substring(0, 3);
				m_args.putString("lang_code", lang_code);
			}
			
			
			if (checkForUpdates && lang_code != null && lang_code.length() > 2)
			{
				DBContent.updateJesusFilmLanguageLastOpened(activity, lang_code);
				
				// Builds the dam id from the language code by setting version JFV, edition S,
				// media type 2 and media code DV in turn.
				String dam_id = Volume.setVersionCodeForDamId(lang_code, "JFV");
				dam_id = Volume.setEditionForDamId(dam_id, "S");
				dam_id = Volume.setMediaTypeCodeForDamId(dam_id, "2");
				dam_id = Volume.setMediaCodeForDamId(dam_id, "DV");
				
				// See if there are any existing video records to display
				boolean haveData = getVideoList(dam_id, null, null);
				
				// If we don't have data stored for the jesus film project videos, then download it
				// from the server.
				if (!haveData) {
					updateVideos(activity, dam_id, null, null);
					// Clears the rows already shown by the first read, so the reload below does
					// not duplicate them.
					publishProgress(Boolean.TRUE);
					getVideoList(dam_id, null, null);
				}
				
				// Sent last, so onProgressUpdate installs a new adapter bound to this dam id over
				// the same filled list.
				publishProgress(dam_id);
			}
			
			return null;
		}
		
		/**
		 * Reads stored videos for dam_id and publishes each as a row map with title, reference
		 * subtitle, path, ids, order and, when box art exists, a cinematic URL. Returns true only
		 * when the conditions noted inside hold; book_code and chapter are not used.
		 */
		protected boolean getVideoList(String dam_id, String book_code, Integer chapter)
		{
			boolean haveCompleteData = false;
			
			try {
				FragmentActivity activity = getActivity();
				if (activity == null) return false;
				
				// Book names are used to format each video's reference subtitle.
				Map<String, String> book_names = DBContent.getNearestBookNames(activity, dam_id);
				
				if (m_adapter != null) {
					m_adapter.setDamId(dam_id);
				}
				
				Cursor videos = DBContent.getVideoCursorByDamId(activity, dam_id);
				
				if (videos != null)
				{
					// Data counts as complete only if the cursor has at least one row and every
					// non-null video has Dratevan info and a non-empty dam_id. Otherwise the
					// caller downloads from the server.
					boolean complete = (videos.getCount() > 0);
					
					while (videos.moveToNext())
					{
						Video video = DBContent.getVideoFromCursor(videos);
						
						if (video != null)
						{
							complete = (complete && video.hasDratevanInfo());
							complete = complete && (video.dam_id != null && !video.dam_id.equals(""));
							
							String references = video.getReferencesString(activity, book_names);
							String cinematic_url = null;
							
							Map<String, Object> row = new HashMap<String, Object>();
							
							row.put("title", video.title);
							row.put("subtitle", references);
							row.put("path", video.path);
							row.put("dam_id", video.dam_id);
							row.put("ref_id", video.dratevan_ref_id);
							row.put("segment_order", video.segment_order);
							
							if (video.dratevan_boxart_urls != null)
							{
								cinematic_url = video.getCinematicUrl();
								row.put("cinematic_url", cinematic_url);
							}
							
							publishProgress(row);
						}
					}
					
					videos.close();
					haveCompleteData = complete;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			
			return haveCompleteData;
		}
		
		/**
		 * Runs on the UI thread before the background work. It makes sure an adapter is attached,
		 * sizes it, and resolves the language name used by the menu.
		 */
		@Override
		protected void onPreExecute()
		{
			Activity activity = getActivity();
			if (activity == null) return;
			
			isInProgress(true);
			
			ListView listVideos = (ListView) activity.findViewById(R.id.listVideos);
			if (listVideos != null)
			{
				if (m_adapter == null) {
					m_adapter = new JesusFilmAdapter(activity, m_video_data);
				}
				
				// Sizing the images needs a layout pass only when the list is empty; with rows
				// already present, only the column count is recomputed.
				if (m_video_data == null || m_video_data.isEmpty()) {
					setCinematicSize();
				} else {
					m_adapter.setNColumns();
				}
				
				listVideos.setAdapter(m_adapter);
			}
			
			// Determine the language to show
			String lang_code = null;
			if (m_args != null) {
				lang_code = m_args.getString("lang_code");
				
				// The arguments may lack lang_code; the saved preference is then used, and even a
				// null from it is stored back.
				if (lang_code == null)
				{
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
					
					lang_code = prefs.getString("jesus_film_language", null);
					m_args.putString("lang_code", lang_code);
				}
			}
			
			// The default code is used here only for the name lookup and page tracking;
			// doInBackground writes its own default into the arguments.
			if (lang_code == null) {
				lang_code = "ENGESVN2ET".substring(0, 3);
			}
			
			Language language = DBContent.getLanguageFromLangCode(activity, lang_code);
			
			if (language != null && language.language_name != null)
			{
				m_language_name = language.language_name;
				supportInvalidateOptionsMenu();
			}
			
			trackPageView("jesus_film", "language", lang_code);
		}
		
		@Override
		protected void onProgressUpdate(Object ... video)
		{
			Activity activity = getActivity();
			if (activity == null) return;
			
			ListView listVideos = (ListView) activity.findViewById(R.id.listVideos);
			
			if (listVideos == null) return;
			
			// A call with no values, or with an empty array, only refreshes the adapter.
			if (video == null || video.length == 0) {
				m_adapter.notifyDataSetChanged();
			} else {
				if (m_adapter != null)
				{
					// A String is the final dam id. Rebuilding the adapter resets its dam id and
					// rebinds the list to the same m_video_data.
					if (video[0] instanceof String)
					{
						m_adapter = new JesusFilmAdapter(activity, m_video_data);
						m_adapter.setDamId((String) video[0]);
						listVideos.setAdapter(m_adapter);
					} else if (video[0] instanceof Boolean) {
						m_video_data.clear();
						m_adapter.notifyDataSetChanged();
					} else if (video[0] instanceof Map) {
                        @SuppressWarnings("unchecked")
						Map<String, Object> row = (Map<String, Object>) video[0];
						m_video_data.add(row);
						m_adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			Activity activity = getActivity();
			if (activity != null)
			{
				ListView listVideos = (ListView) activity.findViewById(R.id.listVideos);
				View view = activity.findViewById(R.id.llMessage);
				
				if (listVideos != null && view != null)
				{
					// An empty result shows the message panel instead of the list; its look
					// depends on connectivity at this point.
					view.setVisibility(m_video_data.isEmpty() ? View.VISIBLE : View.GONE);
					listVideos.setVisibility(m_video_data.isEmpty() ? View.GONE : View.VISIBLE);
					
					if (m_video_data.isEmpty())
					{
						TextView txtTitle = (TextView) activity.findViewById(R.id.txtTitle);
						TextView txtSubtitle = (TextView) activity.findViewById(R.id.txtSubtitle);
						ImageView globe = (ImageView) activity.findViewById(R.id.globe);
						
						if (globe != null && txtTitle != null && txtSubtitle != null)
						{
							// With a network, an empty list shows the globe with title and
							// subtitle; without one, it shows the no-network image and hides both
							// texts.
							if (GlobalResources.checkForNetworkConnectivity(activity))
							{
								globe.setImageResource(R.drawable.globe);
								txtTitle.setVisibility(View.VISIBLE);
								txtSubtitle.setVisibility(View.VISIBLE);
							} else {
								globe.setImageResource(R.drawable.jesus_film_nonetwork);
								txtTitle.setVisibility(View.INVISIBLE);
								txtSubtitle.setVisibility(View.INVISIBLE);
							}
						}
					}
				}
			}
			
			// Paired with the isInProgress(true) in onPreExecute. It runs even if the activity is
			// gone.
			isInProgress(false);
		}
	}
	
	/**
	 * This fetches Dratevan details off the UI thread and then runs the callback with the updated
	 * video. The callback runs whenever context is non-null, even if no URLs were set.
	 */
	public static void getDratevanVideoInfo(final Context context, final Video video, final DratevanCallback call)
	{
		GlobalResources.executeThreads(new AsyncTask<Video, Void, Video>() {
			@Override
			protected Video doInBackground(Video ... videos)
			{
				if (context == null || videos == null || videos.length <= 0) return null;
				
				Video video = videos[0];
				
				// Fills in the URL fields of the passed Video, so the same object goes on to the
				// callback.
				getDratevanVideoInfo(context, video);
				
				return video;
			}
			
			@Override
			protected void onPostExecute(Video video)
			{
				if (video != null && call != null) {
					call.setVideo(video);
					// Posts the callback through the activity when there is one; for any other
					// context it runs directly on the current thread.
					if (context instanceof Activity) {
						((Activity) context).runOnUiThread(call);
					} else {
						call.run();
					}
				}
			}
		}, video);
	}
	
	/**
	 * Blocking version: it fetches asset details for the video's Dratevan ref id and sets its
	 * video and box-art URLs. Returns true only when details were found and both setters finished
	 * without an exception; errors are printed and swallowed.
	 */
	public static boolean getDratevanVideoInfo(Context context, Video video)
	{
		// Without an Dratevan ref id, no request is made.
		if (video == null || video.dratevan_ref_id == null) return false;
		
		boolean setUrls = false;
		
		JSONObject asset_details = DrateVanUtilities.getAssetDetails(context, video.dratevan_ref_id);
		
		if (asset_details != null)
		{
			// Get the URLs for the video file
			try {
				video.setVideoUrls(DrateVanUtilities.getPlayerCodes(asset_details));
				video.setBoxArtUrls(DrateVanUtilities.getBoxArtURLs(asset_details));
				setUrls = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return setUrls;
	}
	
	public static void updateAllVideos(Context context)
	{
		// Get the dam_id of all the jesus film videos we have
		ArrayList<String> dam_ids = new ArrayList<>(DBContent.getJesusFilmDamIds(context));
		
		for (String dam_id: dam_ids)
		{
			updateVideos(context, dam_id, null, null);
		}
	}
	
	/**
	 * Downloads video records for dam_id and stores them. It returns false without a network
	 * connection, and true once storage has run, even if the Dratevan step below failed. JFV ids
	 * skip the location lookup; other ids need a location built from the first videolocation
	 * entry.
	 */
	public static boolean updateVideos(Context context, String dam_id, String reference, Integer section_num)
	{
		if (GlobalResources.checkForNetworkConnectivity(context) == false) return false;
		
		boolean completed = false;
		
		boolean is_jesus_film_project = Volume.getVersionCodeFromDamId(dam_id).equals("JFV");
		JSONArray vidLocations = (is_jesus_film_project ? null : RestClient.DBTGet(context, "video/videolocation", null, null));
		String vidLocation = null;
		
		// The jesus film project doesn't use a video location
		if (vidLocations != null && vidLocations.size() > 0)
		{
			JSONObject location = (JSONObject) vidLocations.get(0);
			
			if (location.containsKey("protocol") && location.containsKey("server"))
			{
				vidLocation = location.getString("protocol") + "://" + location.getString("server") + "/";
			}
		}
		
		if (is_jesus_film_project || vidLocation != null)
		{
			String store_dam_id = null;
			
			ArrayList<String> fields = new ArrayList<String>();
			fields.add("dam_id");
			fields.add("encoding");
			fields.add("resolution");
			
			// book_id and chapter_id are added only when both reference and section_num are given,
			// keeping fields and values in step.
			if (reference != null && section_num != null) {
				fields.add("book_id");
				fields.add("chapter_id");
			}
			
			ArrayList<String> values = new ArrayList<String>();
			values.add(dam_id);
			values.add("mp4");
			values.add("med");
			
			if (reference != null && section_num != null) {
				values.add(reference);
				values.add(String.valueOf(section_num));
			} else {
				// store_dam_id is passed to storeVideos only for whole-volume requests, not for a
				// single book and chapter.
				store_dam_id = dam_id; 
			}

			String[] fields0 = fields.toArray(new String[] {});
			String[] values0 = values.toArray(new String[] {});
			
			JSONArray response = (is_jesus_film_project ? RestClient.DBTGet(context, "video/jesusfilm", fields0, values0) : RestClient.DBTGet(context, "video/videopath", fields0, values0));
			
			DBContent.storeVideos(context, dam_id, vidLocation, response, store_dam_id);
			
			// Only a whole-volume JFV request stores an extra summary record from Dratevan: the
			// full film with segment_order -1. Its update time is marked after it is stored.
			if ((reference == null || section_num == null) && is_jesus_film_project)
			{
				// Get general information about the jesus film project from dratevan
				try {
					String lang_id = DrateVanUtilities.getDratevanLangId(context, dam_id);
					String ref_id = DrateVanUtilities.getJesusVideoRefId(lang_id);
					
					JSONObject jf_asset = DrateVanUtilities.getAssetDetails(context, ref_id);
					
					if (jf_asset == null || jf_asset.isEmpty()) {
						// If there is no jesus film information in the specified language, fall back to language id 529
						ref_id = DrateVanUtilities.getJesusVideoRefId("529");
						jf_asset = DrateVanUtilities.getAssetDetails(context, ref_id);
					}
					
					Video video = new Video();
					
					video.title = jf_asset.getString("name");
					// length arrives as a string; a bad value throws, and the catch below skips
					// storing the summary record.
					video.length = Long.valueOf(jf_asset.getString("length"));
					video.segment_order = -1;
					video.dratevan_ref_id = ref_id;
					video.dratevan_lang_id = lang_id;
					video.dam_id = dam_id;
					
					DBContent.storeVideo(context, video);
					DBContent.markUpdateTime(context, "jesus_film", dam_id);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			completed = true;
		}
		
		return completed;
	}
	
	public static int[] calculateCinematicSize(Activity activity)
	{
		return calculateCinematicSize(activity, null);
	}
	
	/**
	 * Returns {width, height} for list images. Without an activity it returns 480 by 225. Without
	 * a view it uses the smaller screen side, e.g. 720 by 1280 gives 720 wide and round(720/2.13)
	 * = 338 high.
	 */
	public static int[] calculateCinematicSize(Activity activity, View view)
	{
		int[] calculated_size = { 480, 225 };
		
		if (activity != null)
		{
			calculated_size = new int[2];
			
			if (view == null) {
				Display display = activity.getWindowManager().getDefaultDisplay();
				int display_width = display.getWidth();
				int display_height = display.getHeight();
				
				if (display_height > display_width) {
					calculated_size[0] = display_width;
				} else {
					calculated_size[0] = display_height;
				}
			} else {
				// Before layout this width can be 0, which is why setCinematicSize waits for a
				// layout pass.
				calculated_size[0] = view.getWidth();
			}

			calculated_size[1] = Math.round(calculated_size[0]/2.13f);
		}
		
		return calculated_size;
	}
	
	private void loadInfo()
	{
		Activity activity = getActivity();
		
		if (activity != null) {
			trackPageView("jesus_film_info");
			Intent intent = new Intent(activity, JesusFilmInfoActivity.class);
			startActivity(intent);
		}
	}
	
	private void selectLanguage()
	{
		FragmentActivity activity = getActivity();
		
		if (activity != null)
		{
			String lang_code = null;
			
			if (m_args != null) {
				lang_code = m_args.getString("lang_code");
			}
			
			Intent intent = new Intent(activity, JesusFilmLanguagesActivity.class);
			
			// Passes the current code so the picker can show it; the result comes back in
			// onActivityResult under request code 702.
			if (lang_code != null) {
				intent.putExtra("lang_code", lang_code);
			}
			
			startActivityForResult(intent, 702);
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.action_language) {
			selectLanguage();
		}
	}
	
	/**
	 * Receives the Video filled by the asynchronous getDratevanVideoInfo. setVideo is called
	 * before run, so an overriding run can read m_video; the base run does nothing.
	 */
	public static class DratevanCallback implements Runnable
	{
		protected Video m_video = null;
		
		public void setVideo(Video video)
		{
			m_video = video;
		}
		
		public void run()
		{
		};
	}
}
