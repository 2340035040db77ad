/*
 * Lists the text editions of one volume, with each edition's download state, and lets the user
 * start downloads, open a downloaded text, or select finished downloads and delete them. The
 * volume comes from the "dam_id" argument and is loaded in onActivityCreated, which also binds
 * DownloadService and builds the adapter. The service's callback starts a repeating timer that
 * polls getCurrentDownloads and pushes each percentage into the adapter's progress map. Progress
 * follows one convention throughout: -1 means not started, 0–99 means in progress, and 100 or more
 * means finished. Download starts arrive as sticky EventBus events after the agreement screen,
 * using selectedDam saved across recreation.
 */
package com.mitemex.android.bibleis.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mitemex.android.bibleis.BibleIs;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.aidl.IDownloadActivityCallback;
import com.mitemex.android.bibleis.aidl.IDownloadService;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Book;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.dataclasses.EmailCaptureBody;
import com.mitemex.android.bibleis.dataclasses.Volume;
import com.mitemex.android.bibleis.event.DownloadAgreementAcceptedEvent;
import com.mitemex.android.bibleis.event.DownloadAgreementLoginEvent;
import com.mitemex.android.bibleis.services.DownloadService;
import com.mitemex.android.bibleis.utils.AccountInstance;
import com.mitemex.android.bibleis.utils.AlertDialogStatic;
import com.mitemex.android.bibleis.utils.GlobalResources;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DownloadTextFragment extends DownloadTabFragment {

	/**
	 * Set in onServiceConnected and cleared on disconnect or unbind, so every use is null-checked.
	 */
	private IDownloadService mDownloadService;
	/**
	 * Gates the long-press that enters edit mode. The existing-downloads check sets it to whether
	 * any text is fully downloaded, and a completed download sets it to true.
	 */
	private boolean m_enable_edit = true;

	/**
	 * Bundle key for selectedDam in the saved instance state. It is distinct from the "dam_id"
	 * argument key that names the volume.
	 */
	private static final String DAM_ID_KEY = "DAM_ID_KEY";

	@Override
	public void isInProgress(boolean in_progress) {
		super.isInProgress(in_progress);
		supportInvalidateOptionsMenu();
	}

	private CheckExistingDownloadsTask m_check_existing_downloads_task = null;
	private DownloadTextAdapter m_text_adapter = null;
	private Timer m_progress_watch_timer = null;
	/**
	 * Set by each startProgressWatcher call and cleared at the start of each poll. A watcher
	 * request that arrives during a poll therefore keeps the timer alive even when that poll sees
	 * no downloads.
	 */
	private boolean m_progress_watch_requested = false;
	/**
	 * Volume resolved from the "dam_id" argument. When it is null, the list, the edit mode and the
	 * existing-downloads check all do nothing.
	 */
	private Volume m_volume = null;
	private DownloadServiceConnection mConnection = null;
	/**
	 * Edition chosen on the last download-icon tap. It is read again when the agreement events
	 * arrive, so it survives recreation through onSaveInstanceState.
	 */
	private String selectedDam = "";

    public static DownloadTextFragment newInstance(String damId) {

        DownloadTextFragment f = new DownloadTextFragment();

        // Supply parameter input as an argument.
        Bundle args = new Bundle();
        // The key "dam_id" is what onActivityCreated reads to look up the volume.
        args.putString("dam_id", damId);
        f.setArguments(args);

        return f;
    }

	private void setEditMode(boolean edit_mode) {
		// Rebuilds the editions adapter so selection and progress start fresh, then reruns the
		// existing-downloads check with enable_edit true so the list refreshes once the progress
		// is reloaded.
		View view = DownloadTextFragment.this.getView();
		if (view != null && m_volume != null) {
			String reference_dam_id = m_volume.getInitialDamId();
			// The header uses characters 3 to 5 of the initial id, so ids of 6 or fewer characters
			// are skipped entirely. For example, an initial id "ABCDEFGH" in edit mode gives "DEF"
			// followed by the downloads string.
			if ((reference_dam_id != null) && (reference_dam_id.length() > 6)) {
				TextView m_table_header = (TextView)view.findViewById(R.id.download_table_header);
				if (m_table_header != null) {
					if (edit_mode) {
						m_table_header.setText(reference_dam_id.substring(3, 6) + " " + getString(R.string.downloads));
					} else {
						m_table_header.setText(R.string.editions);
					}
				}
				ListView list = (ListView)view.findViewById(R.id.downloaded_editions_list);
				if ((list != null) && (m_text_adapter != null)) {
					// This call replaces m_text_adapter, so the edit flag is set on the new
					// instance before it is attached.
					getNewTextAdapter(edit_mode);
					m_text_adapter.setEditMode(edit_mode);
					if (m_text_adapter != null) list.setAdapter(m_text_adapter);
					checkExistingDownloads(true);
				}
			}
		}
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			this.selectedDam = savedInstanceState.getString(DAM_ID_KEY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Both lists start with no adapter. The editions list only gets one in initList, after the
		// volume has been loaded in onActivityCreated.
		View v = inflater.inflate(R.layout.fragment_download_text, null);
		ListView view = (ListView)v.findViewById(R.id.downloaded_texts_list);
		if (view != null) view.setAdapter(null);
		view = (ListView)v.findViewById(R.id.downloaded_editions_list);
		if (view != null) view.setAdapter(null);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Binding happens here, once the activity exists, and is undone in onDestroy. The service
		// callback that starts progress polling is registered only once the connection succeeds.
		bindDownloadService();

		m_volume = null;

		Bundle data = getArguments();
		if (data != null) {
			m_volume = DBContent.getVolumeByDamId(getActivity(), data.getString("dam_id"));
		}

		initList();
	}

	@Override
	public void onResume() {
		super.onResume();

		ActionBar actionbar = getActivity().getActionBar();
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		if (!EventBus.getDefault().isRegistered(this)) {
			// Registering as sticky delivers any agreement event that was posted while this
			// fragment was paused or not yet shown.
			EventBus.getDefault().registerSticky(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinding unregisters the callback first, so the service stops calling in. The timer is
		// then cancelled so that no poll runs after destruction.
		unbindDownloadService();
		stopProgressWatcher();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(DAM_ID_KEY, this.selectedDam);
	}

	/*	------------------------
	 * 	Interface methods
	 * 	------------------------ */
	public void setTextDownloadProgress(final String dam_id, final Integer progress) {
		// Called both from background threads (the timer, the check task, service callbacks) and
		// from the main thread. The adapter update is therefore always posted to the UI thread,
		// and it is silently dropped once the fragment is detached.
		final Activity activity = this.getActivity();
		if (activity != null) activity.runOnUiThread(new Runnable() {
			public void run() {
				if (m_text_adapter != null) {
					m_text_adapter.setTextProgress(dam_id, progress);
					m_text_adapter.notifyDataSetChanged();
				}
			}
		});
	}

	public void onEventMainThread(DownloadAgreementAcceptedEvent event) {
		FragmentActivity activity = this.getActivity();
		// The sticky event is removed so it is not delivered again on the next onResume
		// registration.
		EventBus.getDefault().removeStickyEvent(event);
		if (activity != null) {
			// The edition comes from selectedDam, set when its download icon was tapped. The email
			// is captured and the row shown at 0% only if the service reports that the download
			// started.
			boolean download_started = DownloadService.startDownload(activity, this.selectedDam);
			if (download_started) {
				captureEmail();
				this.setTextDownloadProgress(this.selectedDam, 0);
				this.updateList();
			}
		}
	}

	public void onEventMainThread(DownloadAgreementLoginEvent event) {

		FragmentActivity activity = this.getActivity();
		// Removed for the same reason as the accepted event. The current back-stack entry is
		// popped, and the agreement screen is shown again for the same volume and edition.
		EventBus.getDefault().removeStickyEvent(event);
		if (activity != null) {
			ActionBar bar = activity.getActionBar();
			bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

			activity.getSupportFragmentManager().popBackStack();
			activity.getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
				.add(R.id.download_container, TextDownloadContractFragment.newInstance(m_volume, selectedDam))
				.addToBackStack(null)
				.commit();
		}
	}

	protected void downloadComplete(String dam_initials) {
		final Activity activity = this.getActivity();
		if (activity != null) {
			if (dam_initials != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// Posted to the UI thread because this method is reached from the service
						// callback. It re-enables the long-press into edit mode.
						m_enable_edit = true;
					}
				});
				// Only an id with no space is handled. For example, "ABC" gives one part and is
				// marked 100, while "A B" gives two parts and is ignored.
				String[] damId = dam_initials.split(" ");
				if (damId != null && damId.length == 1) {
					if (damId[0] != null) {
						setTextDownloadProgress(damId[0], 100);
						updateListFromBackgroundThread();
					}
				}
			}
		}
	}

	protected void downloadCanceled(String dam_initials) {
		if (dam_initials != null) {
			String[] damId = dam_initials.split(" ");
			if (damId != null && damId.length == 1) {
				if (damId[0] != null) {
					// A cancelled download goes back to -1, so the row shows the download icon
					// again.
					setTextDownloadProgress(damId[0], -1);
					updateListFromBackgroundThread();
				}
			}
		}
	}


	private void updateAllProgress() {
		// The service reference is copied locally because the connection callbacks can null the
		// field during this poll.
		final IDownloadService service = mDownloadService;
		if (service != null) {
			try {
				// Clearing the request flag before asking the service lets a startWatchingProgress
				// that arrives during the call keep the timer running.
				synchronized (this) { m_progress_watch_requested = false; }
				Map<String,Integer> progress = service.getCurrentDownloads();
				if (progress != null && !progress.isEmpty()) {
					Set<String> damids = progress.keySet();
					if (damids != null) {
						for (String dam_soon : damids) {
							if (dam_soon != null) {
								String[] damId = dam_soon.split(" ");
								if (damId != null && damId.length == 1) {
									if (damId[0] != null) {
										setTextDownloadProgress(damId[0], progress.get(dam_soon));
									}
								}
							}
						}
					}
					updateListFromBackgroundThread();
				} else {
					// With no downloads left, the timer stops unless another watch was requested
					// since this poll began.
					stopProgressWatcherUnlessRequested();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			// Without a bound service there is nothing to poll, so the timer is cancelled.
			stopProgressWatcher();
		}
	}

	private void bindDownloadService() {
    	Activity activity = this.getActivity();
    	if (activity != null) {
	    	Intent intent = new Intent(activity, DownloadService.class);
	    	// A single connection object is reused until unbind nulls it, so bind and unbind
	    	// always pass the same instance.
	    	if (mConnection == null) mConnection = new DownloadServiceConnection();
	        activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    	}
    }

 	private void unbindDownloadService() {
 		if (mDownloadService != null) {
 			try {
				mDownloadService.unregisterCallback(mActivityCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
 		}
		// Any exception from unbindService is swallowed, and the service reference is cleared
		// either way.
		try {
        	Activity activity = this.getActivity();
        	if (activity != null && mConnection != null) {
        		activity.unbindService(mConnection);
        		mConnection = null;
        	}
		} catch (Exception e) {
		}
        mDownloadService = null;
    }

	/**
	 * Synchronized with the stop methods so the timer field is never created and cancelled at
	 * once. A timer that is already running only gets its request flag refreshed.
	 */
	private synchronized void startProgressWatcher() {
		m_progress_watch_requested = true;
		if (m_progress_watch_timer == null) {
			m_progress_watch_timer = new Timer();
			if (m_progress_watch_timer != null) {
				m_progress_watch_timer.schedule(new TimerTask() {
					public void run() {
						updateAllProgress();
					}
				}, 10, 600);
			}
		}
	}

	private synchronized void stopProgressWatcherUnlessRequested() {
		if (!m_progress_watch_requested) stopProgressWatcher();
	}

	private synchronized void stopProgressWatcher() {
		if (m_progress_watch_timer != null) {
			m_progress_watch_timer.cancel();
			m_progress_watch_timer = null;
		}
	}

	/**
	 * The service calls into these methods, and each one routes to fragment methods that post
	 * their UI work through runOnUiThread. allDownloadsFinished does nothing; polling stops on its
	 * own once getCurrentDownloads comes back empty.
	 */
	private IDownloadActivityCallback mActivityCallback = new IDownloadActivityCallback.Stub() {
		public void startWatchingProgress() throws RemoteException { startProgressWatcher(); }
		public void downloadComplete(String dam_id) throws RemoteException { DownloadTextFragment.this.downloadComplete(dam_id); }
		public void downloadCanceled(String dam_id) throws RemoteException { DownloadTextFragment.this.downloadCanceled(dam_id); }
		public void allDownloadsFinished() throws RemoteException {}
	};

	private void updateListFromBackgroundThread() {
		final Activity activity = this.getActivity();
		if (activity != null) activity.runOnUiThread(new Runnable() {
			public void run() {
				updateList();
			}
		});
	}

	private void updateList() {
		if (m_text_adapter != null) m_text_adapter.notifyDataSetChanged();
	}

	/*
	 * ---------------------------------------
	 * Logic to handle if download is finished
	 * ---------------------------------------
	 */
	private void checkExistingDownloads() {
		checkExistingDownloads(false);
	}

	/**
	 * A new check starts only when none is running. A request made while one runs is not queued,
	 * so its enable_edit value is lost.
	 */
	private void checkExistingDownloads(boolean enable_edit) {
		if (m_check_existing_downloads_task == null || m_check_existing_downloads_task.getStatus() != AsyncTask.Status.RUNNING) {
			m_check_existing_downloads_task = new CheckExistingDownloadsTask();
			GlobalResources.executeThreads(m_check_existing_downloads_task, new Boolean[]{enable_edit});
		}
	}

	private class CheckExistingDownloadsTask extends AsyncTask<Boolean, Boolean, Boolean> {
		@Override
		protected Boolean doInBackground(Boolean... enable_edit_in) {
			// A missing argument is treated as false.
			boolean enable_edit = (enable_edit_in != null && enable_edit_in.length > 0) ? enable_edit_in[0] : false;
			boolean should_update = false;
			if (m_volume != null) {
				Set<String> text_files = m_volume.getDamIds("text");
				if (text_files != null) {
					for (String dam_id : text_files) {
						// This runs off the main thread and reads the database for each edition.
						// The resulting progress values reach the adapter through runOnUiThread
						// posts.
						int percentDownloaded = DBContent.getPercentTextDownloaded(getActivity(), dam_id);
						if(percentDownloaded < 100) {
							setTextDownloadProgress(dam_id, -1);
						} else {
							// Already downloaded
							setTextDownloadProgress(dam_id, 100);
							should_update = true;
						}
					}
				}
			}
			// Sent to onProgressUpdate on the main thread, where it becomes m_enable_edit. Edit
			// mode can then only be entered if at least one edition is fully downloaded.
			publishProgress(should_update);
			return enable_edit;
		}

		@Override
		protected void onProgressUpdate(Boolean... enable_edit) {
			if ((enable_edit != null) && (enable_edit.length > 0)) m_enable_edit = enable_edit[0];
		}

		@Override
		protected void onPreExecute() {
			GlobalResources.profilerStart(this.getClass().getName());
		}

		@Override
		protected void onPostExecute(Boolean enable_edit) {
			// The list is refreshed here only when the caller asked for it. Otherwise the refresh
			// comes from the progress posts or later notifications.
			if ((enable_edit != null) && (enable_edit == true)) updateList();
			GlobalResources.profilerEnd(this.getClass().getName());
		}
	}

	/*
	 * Text methods
	 */
	private void initList() {
		if (m_volume != null) {
			View view = DownloadTextFragment.this.getView();
			if (view != null) {
				ListView list = (ListView)view.findViewById(R.id.downloaded_editions_list);
				if (list != null) {
					// An existing adapter is kept, so its selection and progress survive a second
					// onActivityCreated call.
					if (m_text_adapter == null) getNewTextAdapter(false);
					if (m_text_adapter != null) list.setAdapter(m_text_adapter);
				}
			}
			checkExistingDownloads();
		}
	}

	private void getNewTextAdapter(boolean edit_mode) {
		FragmentActivity activity = this.getActivity();
		if (activity != null && m_volume != null) {
			Set<String> text_dam_ids = m_volume.getDamIds("text");
			if (text_dam_ids != null) {
				// Populate list and sort
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (String dam_id : text_dam_ids) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("dam_id", dam_id);
					// Each row map carries "dam_id" for lookups, and "edition" and "version_code"
					// for the two bound text views.
					map.put("edition", Volume.getEditionNameFromDamId(activity, dam_id));
					map.put("version_code", Volume.getVersionCodeFromDamId(dam_id));
					list.add(map);
				}
				// The ranks leave ties where they are, because Collections.sort is stable and the
				// HashSet's iteration order carries through.
				Collections.sort(list, new TextVersionComparator());
				m_text_adapter = new DownloadTextAdapter(activity, list);
			}
		}
	}

	/**
	 * Each dam_id is ranked by its character 6: "O" gives -1, "N" gives 1, anything else gives 0,
	 * and rows are ordered by rank. An id shorter than 7 characters, or a missing one, throws
	 * inside the try block and also gives 0.
	 */
	private class TextVersionComparator implements Comparator<Map<String, Object>> {
		@Override
		public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
			// Ranks are only -1, 0 or 1, so this subtraction cannot overflow.
			return rank(lhs) - rank(rhs);
		}

		private int rank(Map<String, Object> item) {
			int rank = 0;
			try {
				String testament_code = ((String) item.get("dam_id")).substring(6, 7);
				if (testament_code.equals("O")) {
					rank = -1;
				} else if (testament_code.equals("N")) {
					rank = 1;
				}
			} catch (Exception e) {
			}
			return rank;
		}
	}

	private class DownloadTextAdapter extends SimpleAdapter {

		/**
		 * Keyed by dam id rather than by position, so progress stays correct across the sorted
		 * order and view recycling.
		 */
		private Map<String, Integer> m_progress = null;
		private boolean m_edit_mode = false;
		/**
		 * Holds row positions. The positions are valid only for this adapter instance, which
		 * setEditMode replaces.
		 */
		private Set<Integer> m_selected = null;

		public int getNSelected() { return (m_selected != null) ? m_selected.size() : 0 ; }
		public Set<String> getSelected() {
			// Positions are mapped back to dam ids. The TreeSet orders them and drops any null
			// from an unreadable row.
			Set<String> selected_strings = new TreeSet<String>();
			if (m_selected != null) {
				for (Integer selection : m_selected) {
					selected_strings.add(getStringValue(selection, "dam_id"));
				}
			}
			return selected_strings;
		}

		private boolean isEditMode() { return m_edit_mode; }
		private void setEditMode(boolean edit) { m_edit_mode = edit; notifyDataSetChanged(); }

		public void selectAll() {
			int n = getCount();
			if (isEditMode()) {
				for (int i = 0; i < n; i++) {
					// Only finished rows can be selected, the same rule that getView uses for
					// tapping in edit mode.
					if (getProgress(getStringValue(i, "dam_id")) >= 100) {
						selectItem(i);
					}
				}
				notifyDataSetChanged();
			}
		}

		public void selectItem(int position) {
			if (m_selected == null) m_selected = new TreeSet<Integer>();
			m_selected.add(Integer.valueOf(position));
		}

		public void unselectItem(int position) {
			if (m_selected == null) m_selected = new TreeSet<Integer>();
			m_selected.remove(Integer.valueOf(position));
		}

		public void toggleSelected(int position) {
			if (isSelected(position)) {
				unselectItem(position);
			} else {
				selectItem(position);
			}
		}

		public boolean isSelected(int position) {
			if (m_selected != null && m_selected.contains(Integer.valueOf(position))) {
				return true;
			}
			return false;
		}

		public DownloadTextAdapter(Context context, List<? extends Map<String, ?>> data) {
			super(context, data, R.layout.list_item_download_volume, new String[] {"version_code", "edition"}, new int[] {R.id.download_item_volume_text_code, R.id.download_item_volume_text});
		}

		public void setTextProgress(String dam_id, int progress) {
			if (m_progress == null) m_progress = new HashMap<String, Integer>();
			m_progress.put(dam_id, progress);
		}

		public int getProgress(String dam_id) {
			// An edition with no recorded progress reads as -1, not started.
			return ((m_progress != null) && m_progress.containsKey(dam_id)) ? m_progress.get(dam_id).intValue() : -1;
		}

		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {
			// Listeners are set again on every call because rows are recycled. The long-click
			// listener is cleared first and is put back only for finished rows.
			View view = super.getView(pos, convertView, parent);
			final boolean edit_mode = isEditMode();
			final String dam_id = getStringValue(pos, "dam_id");
			int progress = getProgress(dam_id);
			// A row is selectable only when it is fully downloaded and the list is in edit mode.
			final boolean delete_enabled = ((progress >= 100) && edit_mode) ? true : false;
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final FragmentActivity activity = getActivity();
					if (edit_mode) {
						if (delete_enabled) {
							toggleSelected(pos);
							if (m_action_mode != null) {
								m_action_mode.setTitle(getNSelected() + " " + getString(R.string.selected));
							}
							notifyDataSetChanged();
						}
					} else if (activity != null) {

						// Outside edit mode, a tap opens the first chapter of the edition's first
						// book. Nothing happens if either one is missing.
						Book book = DBContent.getFirstBook(activity, getStringValue(pos, "dam_id"));

						if (book != null) {
							Chapter bc;
							bc = DBContent.getFirstChapter(activity, book);
							if (bc != null) {
								GlobalResources.loadChapter(activity, bc, null);
							}

						}
					}

				}
			});
			view.setOnLongClickListener(null);
			ImageView selected = (ImageView)view.findViewById(R.id.download_item_delete);
			ImageView image = (ImageView)view.findViewById(R.id.download_item_image);
			RelativeLayout download_view = (RelativeLayout)view.findViewById(R.id.download_view);
			if (selected != null) {
				selected.setVisibility(delete_enabled ? View.VISIBLE : View.GONE);
				if (delete_enabled) {
					selected.setImageResource(isSelected(pos) ? R.drawable.icon_selected_blue : R.drawable.icon_unselected_blue);
				}
			}
			if (image != null && download_view != null) {

				if (!edit_mode) {
					download_view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final FragmentActivity activity = getActivity();
							if (activity != null) {
								// Recording the edition here is what lets the agreement events,
								// which arrive later, start or retry the right download.
								selectedDam = dam_id;
				                ActionBar actionbar = activity.getActionBar();
				                actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
								activity.getSupportFragmentManager()
									.beginTransaction()
									.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
									.add(R.id.download_container, TextDownloadContractFragment.newInstance(m_volume, dam_id))
									.addToBackStack(null)
									.commit();
							}
						}
					});

				}
				ProgressBar pbar = (ProgressBar)view.findViewById(R.id.downloading_progress_bar);
				TextView percent = (TextView)view.findViewById(R.id.downloading_percent);
				if (percent != null && pbar != null) {
					// Rows with any progress below zero fall into this branch.
					if (progress < 0) {
						// Download is not started.
						image.setVisibility(edit_mode ? View.GONE : View.VISIBLE);
						download_view.setEnabled(true);
						image.setBackgroundResource(R.drawable.icon_download_blue);
						percent.setVisibility(View.GONE);
						pbar.setVisibility(View.GONE);
					} else if (progress >= 100) {
						// Download is finished.
						image.setVisibility(View.VISIBLE);
						download_view.setEnabled(false);
						image.setBackgroundResource(R.drawable.icon_selected_blue);
						percent.setVisibility(View.GONE);
						pbar.setVisibility(View.GONE);
						view.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								// The long-press only works after the existing-downloads check or
								// a completed download has enabled it. It opens the action mode,
								// preselects this row, and rebuilds the adapter in edit mode.
								if (m_enable_edit) {
									final Activity activity = DownloadTextFragment.this.getActivity();
									if (activity != null) {
										m_action_mode = activity.startActionMode(m_edit_mode_callback);
										selectItem(pos);
										if (m_action_mode != null) {
											m_action_mode.setTitle(getNSelected() + " " + getString(R.string.selected));
										}
										// setEditMode builds a new adapter, so the selection made
										// just above does not carry over to it.
										setEditMode(true);
										return true;
									}
								}
								return false;
							}
						});
					} else {
						// Download in progress.
						image.setVisibility(View.GONE);
						percent.setVisibility(View.VISIBLE);
						pbar.setVisibility(View.VISIBLE);
						percent.setText(String.valueOf(progress) + "%");
					}
				}
			}
			return view;
		}

		private Map<String, Object> getItemMap(int n) {
			Map<String, Object> map = null;
			try { // Count not find map for some reason.
				// Casting any failure to null lets getStringValue return null instead of throwing.
				map = (Map<String, Object>)getItem(n);
			} catch (Exception e) {}
			return map;
		}

		private String getStringValue(int n, String key) {
			Map<String, Object> map = getItemMap(n);
			return (map != null) ? (String)map.get(key) : null;
		}
	}

	private void deleteTextVolume() {
		if (m_text_adapter != null) {
			Set<String> delete_items = m_text_adapter.getSelected();
			// Verses are deleted for each selected edition in turn, on the calling thread.
			for (String dam_id : delete_items) {
				DBContent.deleteVerses(getActivity(), dam_id);
			}
			if (m_action_mode != null) {
				// Finishing the action mode triggers onDestroyActionMode, which also leaves edit
				// mode. The call after this one then rebuilds the list a second time.
				m_action_mode.finish();
			}
			setEditMode(false);
			updateList();
		}
	}

	private void confirmDeleteTextVolumes() {
		DialogInterface.OnClickListener click_handler = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				deleteTextVolume();
			}
		};
		String text = "";
		if (m_text_adapter != null) {
			int n_selections = m_text_adapter.getNSelected();
			// The message is plural for two or more selections and singular otherwise. Deletion
			// runs only through the dialog's callback.
			text = getString((n_selections > 1) ? R.string.delete_volume_text_message_multiple : R.string.delete_volume_text_message_one);
			AlertDialogStatic.showTwoButtonAlertDialogWithCallback(this.getActivity(), "", text, getString(R.string.delete), getString(R.string.cancel), click_handler);
		}
	}

	private void captureEmail() {
		// The account's email is sent together with the accepted edition. Both callbacks are
		// empty, so the result is never checked.
		EmailCaptureBody captureEmailBody = new EmailCaptureBody(AccountInstance.getAccount(this.getActivity()).email, this.selectedDam, "agreed to download");

		// Save email into cloud
		BibleIs.getCaptureEmailService().captureEmail(captureEmailBody, new Callback<Response>() {

			@Override
			public void success(Response response, Response response2) {}

			@Override
			public void failure(RetrofitError retrofitError) {}
		});
	}

 	public class DownloadServiceConnection implements ServiceConnection {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // The callback is registered only after the binder is available. Without this step,
	        // the service has no way to start progress polling or report completion.
	        mDownloadService = IDownloadService.Stub.asInterface(service);
	        if (mDownloadService != null) {
	        	try {
					mDownloadService.registerCallback(mActivityCallback);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
	        }
	    }
	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	    	// Only the reference is dropped. Callback registration is left to the next connection.
	    	mDownloadService = null;
	    }
	};

	private ActionMode.Callback m_edit_mode_callback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			// The menu holds select-all and delete-selection. Both actions return false after
			// handling their item.
			inflater.inflate(R.menu.edit_downloads, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.select_all:
				if (m_text_adapter != null) {
					// Select-all covers only finished rows, and the title then shows the new
					// count.
					m_text_adapter.selectAll();
					if (m_action_mode != null) {
						m_action_mode.setTitle(m_text_adapter.getNSelected() + " " + getString(R.string.selected));
					}
				}
				return false;
			case R.id.delete_selection:
				// With nothing selected, delete shows no dialog.
				if (m_text_adapter != null && m_text_adapter.getNSelected() > 0) {
					confirmDeleteTextVolumes();
				}
				return false;
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Leaving the action mode also leaves edit mode. That rebuilds the adapter, which
			// clears the selection, and reruns the existing-downloads check.
			m_action_mode = null;
			setEditMode(false);
		}
	};

}
