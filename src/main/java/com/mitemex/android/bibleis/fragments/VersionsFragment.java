/*
 * Lists the Bible versions available for one language in a ListView, optionally preceded by a
 * section of recently opened volumes, and opens the version the user taps. The fragment arguments
 * choose the language, whether the recent section shows, and where a tap goes: finishing
 * onboarding, handing off to the chapter download screen, or loading a chapter in the reader.
 * ShowVersionsListTask builds the adapter and its row maps off the UI thread. The shared
 * m_bibles_adapter field is both the list's adapter and the sign that the list is already built. A
 * long press starts an action mode for selecting and removing recent entries, and closing that
 * mode throws the adapter away and rebuilds the list.
 */
package com.mitemex.android.bibleis.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.DownloadChaptersActivity;
import com.mitemex.android.bibleis.adapters.BiblesAdapter;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Book;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.dataclasses.Language;
import com.mitemex.android.bibleis.dataclasses.Volume;
import com.mitemex.android.bibleis.datatables.TableFonts;
import com.mitemex.android.bibleis.utils.AlertDialogStatic;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.mitemex.android.bibleis.utils.VolumeComparator;
import com.mitemex.android.bibleis.utils.VolumeComparatorRecent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VersionsFragment extends BaseFragment implements AbsListView.OnScrollListener {
	/**
	 * Holds the last list-building task so that showVersionsList never starts a second one while
	 * it is still running.
	 */
	private ShowVersionsListTask m_versions_task = null;
	/**
	 * Null means the list has not been built yet. doInBackground builds only when this is null,
	 * and onDestroyActionMode nulls it to force a rebuild with no selections.
	 */
	private BiblesAdapter m_bibles_adapter = null;
	private Language m_language = null;
	/**
	 * Non-null only while the edit action mode is open. The long-press callback starts a new mode
	 * only when this is null, so repeated long presses don't stack modes.
	 */
	private ActionMode m_action_mode = null;
	/**
	 * Read from the arguments in onCreate. loadVersion checks this flag before m_downloads, so
	 * onboarding wins if both are set.
	 */
	private boolean m_onboarding = false;
	private boolean m_downloads = false;
	
	/**
	 * The progress type is Boolean. A publish with one value shows or hides the loading overlay,
	 * and a publish with no values just refreshes the adapter.
	 */
	private class ShowVersionsListTask extends AsyncTask<Void, Boolean, Integer> {
		private boolean m_edit_mode = false;
		/**
		 * These three strings are filled in onPreExecute on the UI thread, before doInBackground
		 * reads them. They stay null if that has not happened.
		 */
		private String m_recent_versions = null;
		private String m_versions = null;
		private String m_selected = null;
		
		public ShowVersionsListTask(boolean edit_mode) {
			m_edit_mode = edit_mode;
		}
		
		@Override
		protected Integer doInBackground(Void... unused) {
			// If the fragment is detached, getActivity is null, nothing is built, and
			// onPostExecute later attaches whatever adapter already exists.
			FragmentActivity activity = getActivity();
			
			if (activity != null) {
				if (m_bibles_adapter == null && m_language != null) {
					List<Map<String, Object>> version_maps = new ArrayList<Map<String, Object>>();
					// The adapter wraps version_maps itself, so maps appended below show up in the
					// list on the next notifyDataSetChanged.
					m_bibles_adapter = new BiblesAdapter(activity, version_maps);
					m_bibles_adapter.setLanguage(m_language);
					m_bibles_adapter.setEditMode(m_edit_mode);
					
					// In edit mode a tap toggles the row and retitles the action mode with the
					// count, for example 3 selected rows give "3 " followed by the selected label.
					// Outside edit mode a row with a dam id opens that version through
					// loadVersion.
					m_bibles_adapter.setItemClickCallback(new BiblesAdapter.ItemClickCallback() {
						@Override
						public void run() {
							if (m_bibles_adapter.getEditMode()) {
								m_bibles_adapter.toggleSelected(m_position);
								if (m_action_mode != null && m_selected != null) {
									m_action_mode.setTitle(m_bibles_adapter.getNSelected() + " " + m_selected);
								}
								m_bibles_adapter.notifyDataSetChanged();
							} else if (m_dam_id != null) {
								loadVersion(m_dam_id);
							}
						}
					});
					
					// A long press enters edit mode, starting the action mode and selecting the
					// pressed row. It only does this when no mode is open and the fragment is
					// still attached.
					m_bibles_adapter.setItemLongClickCallback(new BiblesAdapter.ItemLongClickCallback() {
						@Override
						public void run() {
							FragmentActivity activity = getActivity();
							
							if (m_action_mode == null && activity != null) {
								m_action_mode = activity.startActionMode(m_edit_mode_callback);
								if (m_bibles_adapter != null) {
									m_bibles_adapter.setEditMode(true);
									m_bibles_adapter.toggleSelected(m_position);
									if (m_action_mode != null && m_selected != null) {
										m_action_mode.setTitle(m_bibles_adapter.getNSelected() + " " + m_selected);
									}
									m_bibles_adapter.notifyDataSetChanged();								
								}
							}
						}
					});
					
					// version_maps was just created empty, so this always passes true and shows
					// the loading overlay while rows are read.
					publishProgress((version_maps == null || version_maps.isEmpty()));
					
					// Defaults to true when the argument is missing, and onPostExecute repeats the
					// same check to size the header area.
					boolean show_recent_bibles = true;
					Bundle arguments = getArguments();

					if (arguments != null) {
						if (arguments.containsKey("show_recent_bibles")) {
							show_recent_bibles = arguments.getBoolean("show_recent_bibles");
						}
					}
					
					// The recent header and rows are added only when recent volumes exist. The
					// language header, made of the language name plus the versions label, is added
					// whenever the recent section is enabled.
					if (show_recent_bibles) {
						ArrayList<Volume> recent_volumes = DBContent.getRecentVolumes(activity);
						
						if (recent_volumes != null && recent_volumes.size() > 0) {
							if (m_recent_versions != null) {
								addSeparatorToList(version_maps, m_recent_versions);
							}
							addVolumesToList(version_maps, recent_volumes, true);
						}
						if (m_versions != null) {
							addSeparatorToList(version_maps, m_language.language_name + " " + m_versions);
						}
					}
					
					// The full version list for the language follows any recent rows in the same
					// list, sorted by VolumeComparator.
					ArrayList<Volume> volumes = DBContent.getVolumes(activity, m_language.language_code);
					addVolumesToList(version_maps, volumes);
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {	
			isInProgress(true);
			
			// Resource strings are read here on the UI thread and cached in the task's fields for
			// use in doInBackground.
			m_recent_versions = getString(R.string.recent_selections);
			m_versions = getString(2131558981);
			m_selected = getString(R.string.selected);
			
			View view = getView();
			
			if (view != null) {
				TextView section_tv = (TextView) view.findViewById(R.id.list_section);
				
				if (section_tv != null) {
					section_tv.setText(R.string.recent_selections);
				}
			}
		}
		
		@Override
		protected void onProgressUpdate(Boolean... show_progress) {
			if (show_progress != null && show_progress.length > 0) {
				View view = getView();
				
				if (view != null) {
					boolean progress_visible = show_progress[0];
					RelativeLayout progress_rl = (RelativeLayout) view.findViewById(R.id.progress_content_wrapper);

					if (progress_rl != null) {
						progress_rl.setVisibility((progress_visible? View.VISIBLE : View.GONE));
					}
				}				
			} else {
				if (m_bibles_adapter != null) {
					m_bibles_adapter.notifyDataSetChanged();
				}				
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Hides the overlay, shows the recent header area only when recent bibles are enabled,
			// resets the section label, and attaches the adapter. All of this is skipped if the
			// view is gone, but the busy state is still cleared.
			View v = getView();

			if (v != null) {
				RelativeLayout progress_rl = (RelativeLayout) v.findViewById(R.id.progress_content_wrapper);

				if (progress_rl != null) {
					progress_rl.setVisibility(View.GONE);
				}
				
				boolean show_recent_bibles = true;
				Bundle arguments = getArguments();

				if (arguments != null) {
					if (arguments.containsKey("show_recent_bibles")) {
						show_recent_bibles = arguments.getBoolean("show_recent_bibles");
					}
				}
				
				RelativeLayout recent_rl = (RelativeLayout) v.findViewById(R.id.recent_selections_contents);
				
				if (recent_rl != null) {
					recent_rl.setVisibility((show_recent_bibles? View.VISIBLE : View.GONE));
				}
				
				TextView section_tv = (TextView) v.findViewById(R.id.list_section);
				
				if (section_tv != null) {
					section_tv.setText(R.string.recent_selections);
				}

				ListView lv = (ListView) v.findViewById(R.id.list);
				
				if (lv != null) {
					if (show_recent_bibles) {
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lv.getLayoutParams();
						lp.setMargins(0, 0, 0, 0);
						lv.setLayoutParams(lp);
					}
					// The adapter is attached to the ListView only here, after every row map has
					// been added.
					lv.setAdapter(m_bibles_adapter);
				}
			}
			
			isInProgress(false);
		}
		
		/**
		 * Separator rows carry only a name and the separator flag, with no dam_id or version keys.
		 */
		private void addSeparatorToList(List<Map<String, Object>> version_maps, String display_name) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("name", display_name);
			m.put("separator", true);
			version_maps.add(m);
		}

		private void addVolumesToList(List<Map<String, Object>> version_maps, ArrayList<Volume> volumes) {
			addVolumesToList(version_maps, volumes, false);
		}
		
		/**
		 * Sorts the caller's list in place before copying it into row maps. Recent volumes use the
		 * recent comparator and all others use VolumeComparator.
		 */
		private void addVolumesToList(List<Map<String, Object>> version_maps, ArrayList<Volume> volumes, boolean is_recent) {
			if (volumes != null && m_bibles_adapter != null) {
				if (is_recent) {
					Collections.sort(volumes, new VolumeComparatorRecent());
				} else {
					Collections.sort(volumes, new VolumeComparator());
				}
				
				// n counts every volume, skipped ones included, so a progress refresh is published
				// at the volumes with index 0, 5, 10 and so on.
				int n = 0;
				for (Volume v : volumes) {
					String version_code = v.getVersionCode();
					
					// Volumes with no version code, or with the code "JFV", get no row.
					if (version_code != null && !version_code.equals("JFV")) {
						Map<String, Object> m = new HashMap<String, Object>();
						String dam_id = v.getInitialDamId();
						
						// update to get PT even if not selected
						if (v.hasPTScripture()) {
							// Picks the first id whose seventh character is 'P', so each id here
							// must have at least seven characters. If none matches, the initial
							// dam id is kept.
							for (String did : v.getDamIds()) {
								if (did.charAt(6) == 'P') {
									dam_id = did;
									break;
								}
							}
						}
						
						m.put("dam_id", dam_id);
						m.put("dam_id_root", v.getVolumeCode());
						m.put("name", v.getDisplayName());
						m.put("version", version_code);
						m.put("recent", is_recent);
						m.put("separator", false);

						// Encodes which audio parts exist as letters in fixed order. For example,
						// OT and NT audio without P gives "ON", and no audio gives an empty
						// string. The text flags below follow the same scheme.
						StringBuilder sb = new StringBuilder();
						if (v.hasOTAudio()) sb.append("O");
						if (v.hasNTAudio()) sb.append("N");
						if (v.hasPTAudio()) sb.append("P");
						m.put("audio", sb.toString());
						
						sb = new StringBuilder();
						if (v.hasOTScripture()) sb.append("O");
						if (v.hasNTScripture()) sb.append("N");
						if (v.hasPTScripture()) sb.append("P");
						m.put("text", sb.toString());
						
						version_maps.add(m);
						m_bibles_adapter.notifyDataSetChanged();
					}
					
					if (n % 5 == 0) {
						publishProgress();
					}
					n++;
				}
			}
		}
	}
	
	public static VersionsFragment newInstance(String lang_code, String country_code, boolean show_recent_bibles, boolean onboarding, boolean downloads) {
		return newInstance(lang_code, country_code, show_recent_bibles, onboarding, downloads, false);
	}
	
	/**
	 * Arguments are attached only when lang_code is non-null. Without them getLanguage returns
	 * null and no list is built, though the title still falls back to the plain label.
	 */
	public static VersionsFragment newInstance(String lang_code, String country_code, boolean show_recent_bibles, boolean onboarding, boolean downloads, boolean show_language) {
		VersionsFragment fragment = new VersionsFragment();
		
		if (lang_code != null) {
			Bundle args = new Bundle();
			args.putString("lang_code", lang_code);
			args.putString("country_code", country_code);
			args.putBoolean("show_recent_bibles", show_recent_bibles);
			args.putBoolean("from_onboarding", onboarding);
			args.putBoolean("from_downloads", downloads);
			args.putBoolean("language_in_title", show_language);
			fragment.setArguments(args);
		}
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle arguments = getArguments();
		if (arguments != null) {
			// Both flags default to false, which sends taps to the regular reader path in
			// loadVersion.
			m_onboarding = arguments.getBoolean("from_onboarding", false);
			m_downloads = arguments.getBoolean("from_downloads", false);
		}
		// Looked up once here and reused by the list task and the title. It stays null if the
		// fragment has no activity or arguments yet.
		m_language = getLanguage();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);
		
		View v =  inflater.inflate(R.layout.list_twolines_content, container, false);
		
		ListView lv = (ListView) v.findViewById(R.id.list);
		if (lv != null) {
			// The scroll listener keeps the floating section label in step with the first visible
			// row.
			lv.setOnScrollListener(this);
		}
		
		Bundle args = getArguments();
		boolean language_in_title = false;
		if (args != null) {
			language_in_title = args.getBoolean("language_in_title", false);
		}
		
		// With language_in_title set and no language found, no title is set at all.
		if (language_in_title) {
			if (m_language != null) {
				setTitle(m_language.getDisplayName() + " " + getString(2131558484));
			}
		} else {
			setTitle(2131558484);			
		}
		
		return v;
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		// Starts the list only after the activity exists, since the task needs getActivity and the
		// view.
		showVersionsList();
	}
	
	private void showVersionsList() {
		showVersionsList(false);
	}
	
	/**
	 * A call made while a task is still running is ignored, including its edit_mode value.
	 */
	private void showVersionsList(boolean edit_mode) {
		if (m_versions_task == null || m_versions_task.getStatus() == AsyncTask.Status.FINISHED) {
			m_versions_task = new ShowVersionsListTask(edit_mode);
			m_versions_task.execute();
		}
	}
	
	private Language getLanguage() {
		Language language = null;
		Bundle arguments = getArguments();
		FragmentActivity activity = getActivity();
		
		if (activity != null && arguments != null) {
			String lang_code = arguments.getString("lang_code");
			
			String default_lang_code = "ENGESVN2ET";
			if (lang_code == null) {
				// Without a lang_code argument, the first three characters of the fixed default
				// code are used as the language family code.
				lang_code = default_lang_code.substring(0, 3);
			}
			
			language = DBContent.getLanguageFromLangFamilyCode(activity, lang_code);
		}
		
		return language;
	}
	
	private void confirmRemoveRecentVolumes() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeRecentVolumes();
			}
		};
		
		// The message is chosen by how many rows are selected: exactly one, or none, uses the
		// first string and more than one uses the second.
		if (m_bibles_adapter != null) {
			int n_removed = m_bibles_adapter.getNSelected();
			String remove_bibles_txt = getString(2131558864);
			
			if (n_removed > 1) {
				remove_bibles_txt = getString(2131558865);
			}

			// An empty title is passed, so the dialog shows only the message and the Remove and
			// Cancel buttons.
			AlertDialogStatic.showTwoButtonAlertDialogWithCallback(getActivity(), "", 
					remove_bibles_txt, getString(R.string.remove), getString(R.string.cancel), 
					listener);			
		}
	}
	
	private void removeRecentVolumes() {
		if (m_bibles_adapter != null) {
			// Copies the selection before iterating so the database loop does not walk the
			// adapter's own collection.
			ArrayList<String> versions = new ArrayList<>(m_bibles_adapter.getSelected());
			
			for (String version : versions) {
				DBContent.removeVolumeLastOpened(getActivity(), version);
			}
			
			// Finishing the mode fires onDestroyActionMode, which drops the adapter and rebuilds
			// the list without the removed entries.
			if (m_action_mode != null) {
				m_action_mode.finish();
			}
		}
	}
	
	private ActionMode.Callback m_edit_mode_callback = new ActionMode.Callback() {
		@Override
		public void onDestroyActionMode(final ActionMode action_mode) {		
			// Clearing the adapter makes showVersionsList build a fresh one in normal mode with
			// every selection cleared.
			m_action_mode = null;
			if (m_bibles_adapter != null) {
				m_bibles_adapter = null;
			}
			showVersionsList(false);
		}
		
		@Override
		public boolean onCreateActionMode(final ActionMode action_mode, final Menu menu) {
			action_mode.getMenuInflater().inflate(R.menu.recents_edit_mode, menu);
			return true;
		}
		
		@Override
		public boolean onPrepareActionMode(final ActionMode action_mode, final Menu menu) {
			return true;
		}
		
		@Override
		public boolean onActionItemClicked(final ActionMode action_mode, final MenuItem menu_item) {			
			switch (menu_item.getItemId()) {
			case R.id.remove:
				confirmRemoveRecentVolumes();
				break;
			case R.id.select_all:
				if (m_bibles_adapter != null) {
					// Select all updates the title count here. Unlike the tap callback, it does
					// not call notifyDataSetChanged itself.
					m_bibles_adapter.selectAll();
					if (m_action_mode != null) {
						m_action_mode.setTitle(m_bibles_adapter.getNSelected() + " " + getString(R.string.selected));
					}
				}
				break;
			}
			// Returns false for every item, including the two it handles.
			return false;
		}
	};

	/**
	 * Routes a chosen dam id three ways: onboarding may prompt or set a default chapter and
	 * finish, downloads hands off to DownloadChaptersActivity, and otherwise LoadVersionTask opens
	 * a chapter.
	 */
	public void loadVersion(String item) {
		final String dam_id = item;
		FragmentActivity activity = getActivity();
		
		if (m_onboarding) {
			if (activity != null) {
				int fontStatus = TableFonts.checkFont(getActivity(), dam_id);
				// The dialog path is taken only when checkFont returns 0 and the network is
				// reachable. Otherwise onboarding ends right away.
				if (fontStatus == 0 && GlobalResources.checkForNetworkConnectivity(getActivity())) {
					// The chapter passed to the dialog has no book and chapter number -1, so it
					// identifies only the volume.
					Chapter chapter = new Chapter(dam_id, null, -1);
					String title = getResources().getString(2131558624);
					String message = getResources().getString(2131558672);
					String positive = getResources().getString(R.string.ok);
					String negative = getResources().getString(R.string.no_thanks);
					CustomDialog.showDialog(getFragmentManager(), title, message, positive, negative, m_onboarding, chapter);
				} else {
					// Leave onboarding: set the volume's first chapter as default, then return the volume
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
					SharedPreferences.Editor prefs_editor = settings.edit();
					// The flag is committed synchronously, so onboarding is already switched off
					// before the background work starts.
					prefs_editor.putBoolean("show_onboarding", false);
					prefs_editor.commit();

					(new AsyncTask<String, Void, String>() {
						@Override
						protected void onPreExecute() {
							isInProgress(true);
						}
						
						@Override
						protected String doInBackground(String... args) {
							FragmentActivity activity = getActivity();
							String dam_id = null;
							
				    		if (activity != null && args != null && args.length > 0) {
				    			dam_id = args[0];
				    			// Books and then the first book's chapters are fetched if absent,
				    			// so getFirstBook and getFirstChapter have rows to read.
				    			DBContent.getBooksIfNotDownloaded(activity, dam_id);
								Book book = DBContent.getFirstBook(activity, dam_id);
								
								if (book != null && book.book_id != null) {
									DBContent.getChaptersIfNotDownloaded(activity, dam_id, book.book_id);
									Chapter chapter = DBContent.getFirstChapter(activity, book);
									if(chapter != null) {
										GlobalResources.setDefaultChapter(activity, chapter);
									}
							    }
				    		}
				    		// The dam id is returned even when no book is found, so the activity
				    		// still finishes with RESULT_OK and that id.
				    		return dam_id;
						}

				        @Override
				        protected void onPostExecute(String dam_id) {
							Activity activity = getActivity();
							if(dam_id != null) {
								if(activity != null) {
									Intent result_intent = new Intent();
									result_intent.putExtra("dam_id", dam_id);
									activity.setResult(Activity.RESULT_OK, result_intent);
									activity.finish();
								}
							}
							isInProgress(false);
				        }
			        }).execute(dam_id);
				}
			}
		} else if (m_downloads) {
			if (activity != null && dam_id != null) {
	    		Intent intent = new Intent(activity, DownloadChaptersActivity.class);
	    		intent.putExtra("dam_id", dam_id);
	    		// The new screen is started before this activity finishes, so the user lands on
	    		// the download screen.
	    		startActivity(intent);			
				activity.finish();
			}
		} else {
			(new LoadVersionTask()).execute(dam_id);
		}
	}
	
	/**
	 * Looks for a chapter in the chosen volume at the same book and chapter as the stored default.
	 * It falls back to the first chapter of that book, or of the volume's first book if that book
	 * is missing.
	 */
	private class LoadVersionTask extends AsyncTask<String, Void, Chapter> {
		@Override
		protected void onPreExecute() {
			isInProgress(true);
		}
		
		@Override
		protected Chapter doInBackground(String... args) {
			FragmentActivity activity = getActivity();
			Chapter chapter = null;
			
    		if (activity != null && args != null && args.length > 0) {
    			String dam_id = args[0];
    			Chapter default_chapter = GlobalResources.getDefaultChapter(activity);
    			
    			// Both branches run the same lookups, so rich-text and plain volumes are handled
    			// alike.
    			if (DBContent.isVolumeRichText(activity, dam_id)) {
        			DBContent.getBooksIfNotDownloaded(activity, dam_id);
        			Book book = DBContent.getBook(activity, dam_id, default_chapter.book_id);
        			if (book == null) {
        				book = DBContent.getFirstBook(activity, dam_id);
        			}
        			if (book != null) {
        				DBContent.getChaptersIfNotDownloaded(activity, dam_id, book.book_id);	
	        			if (default_chapter != null) {
	        				// Any failure to find the matching chapter is swallowed, and the
	        				// first-chapter fallback below is used instead.
	        				try {
	        					chapter = DBContent.getChapter(activity, dam_id, default_chapter.book_id, default_chapter.chapter_id);
	        				} catch (Exception e) {
	        				}
	        			}
	        			
	        			if (chapter == null) {
	        				chapter = DBContent.getFirstChapter(activity, book);
	        			}
        			}
    			} else {
        			DBContent.getBooksIfNotDownloaded(activity, dam_id);
        			Book book = DBContent.getBook(activity, dam_id, default_chapter.book_id);
        			if (book == null) {
        				book = DBContent.getFirstBook(activity, dam_id);
        			}
        			
        			if (book != null) {
        				DBContent.getChaptersIfNotDownloaded(activity, dam_id, book.book_id);	
        			
	        			if (default_chapter != null) {
	        				try {
	        					chapter = DBContent.getChapter(activity, dam_id, default_chapter.book_id, default_chapter.chapter_id);
	        				} catch (Exception e) {
	        				}
	        			}
	        			
	        			if (chapter == null) {
	        				chapter = DBContent.getFirstChapter(activity, book);
	        			}
        			}
    			}
    		}
    		
    		return chapter;
		}
		@Override
        protected void onPostExecute(Chapter chapter) {
			// Busy state is cleared before loading, and a null chapter simply leaves the user on
			// this list.
			isInProgress(false);
			
			if(chapter != null) {
				try {
					// Failures in recording the country, such as a missing arguments bundle, are
					// swallowed so the chapter still loads.
					String country_code = getArguments().getString("country_code");
					if(country_code != null) {
						DBContent.updateCountryLastOpened(getActivity(), country_code);
					}					
				} catch (Exception e) {}
				GlobalResources.loadChapter(getActivity(), chapter, null);
			}
        }
	}
	
	@Override
	public void isInProgress(boolean in_progress) {
		super.isInProgress(in_progress);
	
		View view = getView();
		
		if (view != null) {
			ListView lv = (ListView) view.findViewById(R.id.list);
		
			if (lv != null) {
				lv.setEnabled(! in_progress);
			}
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	{
		View v = getView();

		if (v != null && m_bibles_adapter != null) {
			TextView section_tv = (TextView) v.findViewById(R.id.list_section);		
			
			// The adapter maps the first visible row to its section name, so the label changes as
			// a separator scrolls past the top.
			String section_name = m_bibles_adapter.getSectionNameForItem(firstVisibleItem);
			
			if (section_tv != null) {
				section_tv.setText(section_name);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Either request code that returns RESULT_OK with an intent sends its dam_id through
		// loadVersion, the same as a tap.
		if (requestCode == 1201 || requestCode == 1301) {
			if (resultCode == Activity.RESULT_OK && intent != null) {
				String dam_id = intent.getStringExtra("dam_id");
				loadVersion(dam_id);
			}
		} 
	}
}
