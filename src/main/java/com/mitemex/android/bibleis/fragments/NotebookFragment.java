/*
 * Drives the notebook screen. It shows a sign-in panel or a no-network panel when logged out, and
 * an account panel with bookmark, highlight and note entries when logged in. Sync state arrives
 * two ways: the ContentResolver sync observer, registered in onCreateView and removed in
 * onDestroy, is relayed through mHandler; a local progress broadcast is received only between
 * onResume and onPause. showDownloadProgress compares remote and local counts for each annotation
 * type and blocks entries that are still behind, while GetItemsStatusTask enables an entry only
 * when the local database holds at least one item of that type.
 */
package com.mitemex.android.bibleis.fragments;

import android.accounts.Account;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncStatusObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.AccountActivity;
import com.mitemex.android.bibleis.activity.AccountLoginActivity;
import com.mitemex.android.bibleis.activity.AccountWallInfoActivity;
import com.mitemex.android.bibleis.activity.AnnotationsActivity;
import com.mitemex.android.bibleis.database.DBUser;
import com.mitemex.android.bibleis.dataclasses.Annotation;
import com.mitemex.android.bibleis.dataclasses.AnnotationCounts;
import com.mitemex.android.bibleis.dataclasses.BISAccount;
import com.mitemex.android.bibleis.services.AnnotationDownloadService;
import com.mitemex.android.bibleis.utils.AccountInstance;
import com.mitemex.android.bibleis.utils.AnnotationSync;
import com.mitemex.android.bibleis.utils.GlobalResources;

public class NotebookFragment extends BaseFragment implements SyncStatusObserver, View.OnClickListener {

	/**
	 * Handle returned by addStatusChangeListener; null means no observer is registered, which lets
	 * onCreateView register once per fragment instance even when the view is rebuilt.
	 */
	private Object m_status_change_listener = null;
	/**
	 * Created lazily on the first onResume and reused; it is registered on every resume and
	 * unregistered on every pause.
	 */
	private ProgressUpdateReceiver m_progress_update_receiver = null;

	/**
	 * Takes no arguments, so the fragment reads all its state from AccountInstance, AnnotationSync
	 * and the database at resume time.
	 */
	public static NotebookFragment newInstance() {
		NotebookFragment f = new NotebookFragment();
		return f;
		
	}

	/**
	 * All six clickable views share this fragment as listener; onClick tells them apart by view
	 * id.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.fragment_notebook, container, false);
		
		Button login_button = (Button) view.findViewById(R.id.notebook_login_button);
		login_button.setOnClickListener(this);
		RelativeLayout info_link = (RelativeLayout) view.findViewById(R.id.online_features_layout);
		info_link.setOnClickListener(this);
		Button signup_button = (Button) view.findViewById(R.id.signup_button);
		signup_button.setOnClickListener(this);
		RelativeLayout bookmark_layout = (RelativeLayout) view.findViewById(R.id.view_bookmarks);
		bookmark_layout.setOnClickListener(this);
		RelativeLayout highlight_layout = (RelativeLayout) view.findViewById(R.id.view_highlights);
		highlight_layout.setOnClickListener(this);
		RelativeLayout notes_layout = (RelativeLayout) view.findViewById(R.id.view_notes);
		notes_layout.setOnClickListener(this);
		
		// Watches only active-sync changes; each change calls onStatusChanged, which hands the
		// work to mHandler.
		if (m_status_change_listener == null) m_status_change_listener = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, this);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.title_activity_notebook);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The account_setup item is shown only while logged in and with the drawer closed;
		// supportInvalidateOptionsMenu in onResume reruns this so it follows login changes.
		inflater.inflate(R.menu.notebook, menu);

		boolean drawerOpen = isDrawerOpen();
		MenuItem item = menu.findItem(R.id.account_setup);
		item.setVisible(!drawerOpen && AccountInstance.isLoggedIn(getActivity()));

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final Activity activity = getActivity();
		// Opens the account screen with request code 802 but still returns the base class result
		// for every item.
		if (item.getItemId() == R.id.account_setup) {
			if (activity != null) {
				Intent intent = new Intent(activity, AccountActivity.class);
				startActivityForResult(intent, 802);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The filter action registered on the next line must match the string checked in
		// ProgressUpdateReceiver.onReceive, or updates are dropped.
		if (m_progress_update_receiver == null) m_progress_update_receiver = new ProgressUpdateReceiver();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(m_progress_update_receiver, new IntentFilter("com.mitemex.android.bibleis.SYNC_PROGRESS_UPDATE"));

		(new GetItemsStatusTask()).execute();

		// The item count task has just been started, so the three entries are disabled until its
		// onPostExecute runs.
		final Activity activity = getActivity();
		View view = getView();

		if (activity != null && view != null) {
			
			RelativeLayout signin_layout = (RelativeLayout) view.findViewById(R.id.notebook_sign_in_layout);
			RelativeLayout account_layout = (RelativeLayout) view.findViewById(R.id.notebook_account_layout);
			if (signin_layout != null && account_layout != null) {
				boolean logged_in = AccountInstance.isLoggedIn(activity);
				signin_layout.setVisibility(logged_in ? View.GONE : View.VISIBLE);
				account_layout.setVisibility(logged_in ? View.VISIBLE : View.GONE);
			}

			//
			// Check to see if we have to show sync status
			//
			Account acct = AccountInstance.getAndroidAccount(activity);
			BISAccount bis = AccountInstance.getAccount(getActivity());
			// last_sync_time falls back to 0 when either the Android account or the app account is
			// missing, which counts as never synced.
			long last_sync_time = (acct != null && bis != null) ? bis.last_sync_time : 0;
			// Only a sync running with no earlier completed sync gets the sync panel; for example
			// isSyncing true with last_sync_time 0 shows sync status, while the same sync with a
			// positive last_sync_time shows account status.
			if (AnnotationSync.isSyncing() && last_sync_time <= 0) {
				showSyncStatus();
			}
			else {
				showAccountStatus();
			}
		}

		supportInvalidateOptionsMenu();
	}

	@Override
	public void onPause() {
		// Null only if onResume never ran, so unregistering is skipped rather than passing null.
		if (m_progress_update_receiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(m_progress_update_receiver);
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Clearing the handle after removal keeps a later call from removing the same observer
		// twice.
		if (m_status_change_listener != null) {
			ContentResolver.removeStatusChangeListener(m_status_change_listener);
			m_status_change_listener = null;
		}
		super.onDestroy();
	}

	/**
	 * Logged in, it shows the account panel and either unlocks all three entries when the download
	 * is complete or defers to showDownloadProgress using stored remote counts against database
	 * counts. Logged out, it picks the sign-in panel or the no-network panel based on
	 * connectivity. A null view, as after detach, ends in the caught NullPointerException with
	 * nothing changed.
	 */
	private void showAccountStatus() {
		View view = getView();
		final Activity activity = getActivity();
		try {
			isInProgress(false);
			RelativeLayout signin_layout = (RelativeLayout) view.findViewById(R.id.notebook_sign_in_layout);
			RelativeLayout account_layout = (RelativeLayout) view.findViewById(R.id.notebook_account_layout);
			RelativeLayout no_network = (RelativeLayout) view.findViewById(R.id.notebook_no_network_layout);
			if (AccountInstance.isLoggedIn(activity)) {
				BISAccount bis = AccountInstance.getAccount(activity);
				boolean download_complete = bis != null ? bis.isDownloadComplete() : false;
				boolean is_syncing = AnnotationSync.isSyncing();
				no_network.setVisibility(View.GONE);
				signin_layout.setVisibility(View.GONE);
				account_layout.setVisibility(View.VISIBLE);
				RelativeLayout progress_header = (RelativeLayout) view.findViewById(R.id.notebook_header_progress_layout);
				TextView bookmark_txt = (TextView)view.findViewById(R.id.bookmark_text);
				bookmark_txt.setVisibility(View.GONE);
				TextView footer_txt = (TextView)view.findViewById(R.id.footer_text);
				footer_txt.setVisibility(View.GONE);
				if (download_complete) {
					progress_header.setVisibility(View.GONE);
					progress_header.setOnClickListener(null);
					RelativeLayout bookmark_layout = (RelativeLayout) view.findViewById(R.id.view_bookmarks);
					// Entries are enabled here without regard to item counts; a still-running
					// GetItemsStatusTask may disable empty ones afterwards.
					bookmark_layout.setEnabled(true);
					ProgressBar bookmark_progress = (ProgressBar) view.findViewById(R.id.header_display_progressbar);
					bookmark_progress.setVisibility(View.INVISIBLE);
					RelativeLayout highlight_layout = (RelativeLayout) view.findViewById(R.id.view_highlights);
					highlight_layout.setEnabled(true);
					ProgressBar highlight_progress = (ProgressBar) view.findViewById(R.id.highlights_display_progressbar);
					highlight_progress.setVisibility(View.INVISIBLE);
					RelativeLayout notes_layout = (RelativeLayout) view.findViewById(R.id.view_notes);
					notes_layout.setEnabled(true);
					ProgressBar notes_progress = (ProgressBar) view.findViewById(R.id.notes_display_progressbar);
					notes_progress.setVisibility(View.INVISIBLE);
				}
				else {
					// While no sync runs, the progress header is shown and clickable, and a tap
					// reaches resumeDownload through onClick; during a sync it is hidden and
					// inert.
					progress_header.setVisibility(is_syncing ? View.GONE : View.VISIBLE);
					progress_header.setOnClickListener(is_syncing ? null : this);
					AnnotationCounts remote_counts = AnnotationSync.getRemoteCountsFromPrefs(activity);
					AnnotationCounts complete_counts = DBUser.getAnnotationCounts(activity);
					showDownloadProgress(remote_counts, complete_counts);
				}
			}
			else {
				account_layout.setVisibility(View.GONE);
				if (GlobalResources.checkForNetworkConnectivity(activity)) {
					signin_layout.setVisibility(View.VISIBLE);
					no_network.setVisibility(View.GONE);
				}
				else {
					signin_layout.setVisibility(View.GONE);
					no_network.setVisibility(View.VISIBLE);
				}
			}
		}
		catch (NullPointerException e) {
			// View is not created yet; nothing to update.
		}
	}

	private void showSyncStatus() {
		View view = getView();
		if (view != null) {
			TextView textview = (TextView) view.findViewById(R.id.bookmark_text);
			if (textview != null) {
				textview.setVisibility(View.VISIBLE);
				updateSyncProgress();
			}
		}
	}

	public void updateSyncProgress() {
		updateSyncProgress(false);
	}

	/**
	 * During a sync it reads live counters from AnnotationSync. Otherwise restart_sync selects
	 * stored remote counts and database counts; resumeDownload passes true right after starting
	 * the download service, so progress is drawn even though isSyncing returned false. With false,
	 * the sync is treated as finished and the account panel is redrawn.
	 */
	public void updateSyncProgress(boolean restart_sync) {
		if (AnnotationSync.isSyncing()) {
			AnnotationCounts remote_counts = AnnotationSync.getRemoteCounts();
			AnnotationCounts complete_counts = AnnotationSync.getCompleteCounts();
			showDownloadProgress(remote_counts, complete_counts);
		}
		else {
			if (restart_sync) {
				isInProgress(true);
				final Activity activity = getActivity();
				AnnotationCounts remote_counts = AnnotationSync.getRemoteCountsFromPrefs(activity);
				AnnotationCounts complete_counts = DBUser.getAnnotationCounts(activity);
				showDownloadProgress(remote_counts, complete_counts);
			}
			else {
				// Sync is finished
				isInProgress(false);
				showAccountStatus();
			}
		}
	}

	/**
	 * A null count object counts as 0 for every type. For example, remote bookmarks 120 and
	 * complete 45 marks bookmarks behind, disables that entry and shows its bar with max 120 and
	 * progress 45; with complete 0 the entry is still disabled but the bar stays invisible,
	 * because the bar needs complete above 0.
	 */
	public void showDownloadProgress(AnnotationCounts remote, AnnotationCounts complete) {
		View view = getView();
		try {
			boolean bookmarks_behind = (complete != null ? complete.bookmarks : 0) < (remote != null ? remote.bookmarks : 0);
			boolean highlights_behind = (complete != null ? complete.highlights : 0) < (remote != null ? remote.highlights : 0);
			boolean notes_behind = (complete != null ? complete.notes : 0) < (remote != null ? remote.notes : 0);

			ProgressBar bookmark_bar = (ProgressBar) view.findViewById(R.id.header_display_progressbar);
			ProgressBar highlight_bar = (ProgressBar) view.findViewById(R.id.highlights_display_progressbar);
			ProgressBar notes_bar = (ProgressBar) view.findViewById(R.id.notes_display_progressbar);
			TextView header_txt = (TextView) view.findViewById(R.id.bookmark_text);

			RelativeLayout bookmark_layout = (RelativeLayout) view.findViewById(R.id.view_bookmarks);
			bookmark_layout.setEnabled(!bookmarks_behind);
			bookmark_bar.setVisibility((bookmarks_behind && complete != null && complete.bookmarks > 0) ? View.VISIBLE : View.INVISIBLE);
			RelativeLayout highlight_layout = (RelativeLayout) view.findViewById(R.id.view_highlights);
			highlight_layout.setEnabled(!highlights_behind);
			highlight_bar.setVisibility((highlights_behind && complete != null && complete.highlights > 0) ? View.VISIBLE : View.INVISIBLE);
			RelativeLayout notes_layout = (RelativeLayout) view.findViewById(R.id.view_notes);
			notes_layout.setEnabled(!notes_behind);
			notes_bar.setVisibility((notes_behind && complete != null && complete.notes > 0) ? View.VISIBLE : View.INVISIBLE);

			// When nothing is behind, including when remote is null, the header text is hidden and
			// no bar limits are set.
			if (!bookmarks_behind && !highlights_behind && !notes_behind) {
				// Complete
				header_txt.setVisibility(View.GONE);
				isInProgress(false);
			}
			else {
				isInProgress(true);
				// The ETA footer and header text appear only while a sync is active; the
				// tap-to-resume header is hidden at the same time.
				if (AnnotationSync.isSyncing()) {
					header_txt.setVisibility(View.VISIBLE);
					RelativeLayout progress_header = (RelativeLayout) view.findViewById(R.id.notebook_header_progress_layout);
					progress_header.setVisibility(View.GONE);
					TextView eta_txt = (TextView)view.findViewById(R.id.footer_text);
					eta_txt.setVisibility(View.VISIBLE);
					Long eta_remaining = AnnotationSync.estimateTimeRemaining();
					String eta_str = AnnotationSync.getETAString(getActivity(), eta_remaining);
					eta_txt.setText(eta_str);
				}
				// Some remote count exceeds the local one here, which with non-negative local
				// counts means remote is non-null.
				bookmark_bar.setMax(remote.bookmarks);
				bookmark_bar.setProgress(complete != null ? complete.bookmarks : 0);
				highlight_bar.setMax(remote.highlights);
				highlight_bar.setProgress(complete != null ? complete.highlights : 0);
				notes_bar.setMax(remote.notes);
				notes_bar.setProgress(complete != null ? complete.notes : 0);
			}
		}
		catch (NullPointerException e) {
			// view is not yet instantiated.
			// Do nothing.
		}
	}

	/**
	 * Does nothing without an attached activity or when checkNetworkWithError returns false;
	 * otherwise it starts the download service and then forces a progress redraw.
	 */
	private void resumeDownload() {
		final Activity activity = getActivity();
		if (activity != null) {
			if (GlobalResources.checkNetworkWithError(activity)) {
				AnnotationDownloadService.startDownload(activity);
				updateSyncProgress(true);
			}
		}
	}

	@Override
	public void onClick(View v) {
		final Activity activity = getActivity();
		if (activity != null) {
			switch (v.getId()) {
				case R.id.notebook_login_button:
					Intent login_intent = new Intent(activity, AccountLoginActivity.class);
					// The hosting activity's intent may carry request_code, read as -1 when
					// absent. A value of 0 or more is forwarded as an extra and used as the
					// request code; a negative value starts the login screen without expecting a
					// result.
					int request_code = activity.getIntent().getIntExtra("request_code", -1);
					if (request_code >= 0) {
						login_intent.putExtra("request_code", request_code);
						startActivityForResult(login_intent, request_code);
					}
					else {
						startActivity(login_intent);
					}
					break;
				case R.id.online_features_layout:
					startActivity(new Intent(activity, AccountWallInfoActivity.class));
					break;
				case R.id.signup_button:
					Intent signup_intent = new Intent(activity, AccountLoginActivity.class);
					// Same request_code flow as login, with account_sign_up set so the same login
					// activity opens in sign-up mode.
					signup_intent.putExtra("account_sign_up", true);
					int code = activity.getIntent().getIntExtra("request_code", -1);
					if (code >= 0) {
						signup_intent.putExtra("request_code", code);
						startActivityForResult(signup_intent, code);
					}
					else {
						startActivity(signup_intent);
					}
					break;
				case R.id.view_bookmarks:
					// The annotation_type extra picks which list AnnotationsActivity shows; the
					// transition override is applied right after each start.
					startActivity(new Intent(activity, AnnotationsActivity.class).putExtra("annotation_type", "bookmarks"));
					activity.overridePendingTransition(R.anim.fade_in, R.anim.hold);
					break;
				case R.id.view_highlights:
					startActivity(new Intent(activity, AnnotationsActivity.class).putExtra("annotation_type", "highlights"));
					activity.overridePendingTransition(R.anim.fade_in, R.anim.hold);
					break;
				case R.id.view_notes:
					startActivity(new Intent(activity, AnnotationsActivity.class).putExtra("annotation_type", "notes"));
					activity.overridePendingTransition(R.anim.fade_in, R.anim.hold);
					break;
				case R.id.notebook_header_progress_layout:
					resumeDownload();
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onStatusChanged(int which) {
		Bundle b = new Bundle();
		b.putBoolean("is_syncing", AnnotationSync.isSyncing());
		Message msg = Message.obtain();
		msg.what = 203;
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

	// Moves sync status changes onto the UI thread
	private Handler mHandler = new Handler()
	{
		// Acts only on code 203 with a bundle. Unlike onResume, any running sync selects the sync
		// panel here, not only the first one.
		@Override
		public void handleMessage(Message msg)
		{
			Bundle b = msg.getData();
			if (msg.what == 203 && b != null) {
				if (b.getBoolean("is_syncing", false)) {
					showSyncStatus();
				}
				else {
					showAccountStatus();
				}
			}
		}
	};

	/**
	 * Calls updateSyncProgress without restart, so a broadcast that arrives after the sync ended
	 * switches the screen back to the account panel.
	 */
	private class ProgressUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.mitemex.android.bibleis.SYNC_PROGRESS_UPDATE")) {
				updateSyncProgress();
			}
		}
	}

	/**
	 * onPreExecute captures and disables the three entries on the UI thread. doInBackground counts
	 * each annotation type in the database with a null second argument, and onPostExecute enables
	 * an entry only when its count is above 0. If the view was null at start, the layout fields
	 * stay null and the failure in onPostExecute is swallowed.
	 */
	private class GetItemsStatusTask extends AsyncTask<Void, Void, Boolean[]> {

		RelativeLayout m_bookmarks_layout = null;
		RelativeLayout m_highlights_layout = null;
		RelativeLayout m_notes_layout = null;

		@Override
		protected Boolean[] doInBackground(Void... params) {
			// All flags start false, so a task that finds no activity leaves every entry disabled.
			Boolean[] status = new Boolean[3];
			status[0] = false;
			status[1] = false;
			status[2] = false;
			final Activity activity = getActivity();
			if (activity != null) {
				int count = DBUser.getAnnotationCount(activity, null, Annotation.AnnotationType.BOOKMARK);
				status[0] = (count > 0);
				count = DBUser.getAnnotationCount(activity, null, Annotation.AnnotationType.HIGHLIGHT);
				status[1] = (count > 0);
				count = DBUser.getAnnotationCount(activity, null, Annotation.AnnotationType.NOTE);
				status[2] = (count > 0);
			}
			return status;
		}

		@Override
		protected void onPreExecute() {
			View view = getView();
			if (view != null) {
				m_bookmarks_layout = (RelativeLayout) view.findViewById(R.id.view_bookmarks);
				m_highlights_layout = (RelativeLayout) view.findViewById(R.id.view_highlights);
				m_notes_layout = (RelativeLayout) view.findViewById(R.id.view_notes);
				try {
					m_bookmarks_layout.setEnabled(false);
					m_highlights_layout.setEnabled(false);
					m_notes_layout.setEnabled(false);
				}
				catch (NullPointerException e) {
					// view was not ready yet
					// do nothing
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean[] status) {
			try {
				m_bookmarks_layout.setEnabled(status[0]);
				m_highlights_layout.setEnabled(status[1]);
				m_notes_layout.setEnabled(status[2]);
			}
			catch (Exception e) {
				// Layouts may be missing; ignore.
			}
		}
	}
}
