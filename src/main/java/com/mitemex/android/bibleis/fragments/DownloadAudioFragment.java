/*
 * Shows the audio chapters of one volume as a list of books, each with a grid of chapter buttons,
 * so the user can download chapters, open downloaded ones, or pick downloaded ones to delete.
 * onActivityCreated binds the download service and resolves the volume, then CheckBooksTask loads
 * book data and hands off to GetChapterInfoTask, which builds the book-to-chapters map and fills
 * the list. All per-chapter state lives in the adapter's progress map, where -1 means not
 * downloaded, 0 to 99 means in progress and 100 or more means downloaded. Service callbacks arrive
 * on binder threads and start a timer that polls current downloads, and every change to the
 * adapter is posted to the UI thread. The service identifies a download by the string "damId
 * bookId chapter", which this code splits on spaces.
 */
package com.mitemex.android.bibleis.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.aidl.IDownloadActivityCallback;
import com.mitemex.android.bibleis.aidl.IDownloadService;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Book;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.dataclasses.Volume;
import com.mitemex.android.bibleis.services.DownloadService;
import com.mitemex.android.bibleis.utils.AlertDialogStatic;
import com.mitemex.android.bibleis.utils.AudioDownloads;
import com.mitemex.android.bibleis.utils.GlobalResources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;

public class DownloadAudioFragment extends DownloadTabFragment implements AbsListView.OnScrollListener {

    /**
     * Gates whether a long press can open delete mode. downloadComplete sets it true, and
     * CheckExistingDownloadsTask sets it to whether any chapter on disk matched while
     * m_book_id_map was loaded.
     */
    private boolean m_enable_edit = true;
    /**
     * Kept so checkExistingDownloads can skip starting a second scan while one is still running.
     */
    private CheckExistingDownloadsTask m_check_existing_downloads_task = null;
    /**
     * Polling timer created by startProgressWatcher and cancelled by stopProgressWatcher. Both
     * create and cancel happen under synchronized(this).
     */
    private Timer m_progress_watch_timer = null;
    /**
     * Set by every startWatchingProgress callback and cleared at the start of each poll. A poll
     * that finds no downloads therefore stops the timer only if no new start request arrived while
     * it ran.
     */
    private boolean m_progress_watch_requested = false;
    /**
     * Cursor currently feeding the adapter. initList and setEditMode close it before replacing it,
     * and onDestroy closes it.
     */
    private Cursor m_cursor = null;
    private DownloadServiceConnection mConnection = null;
    private DownloadAudioAdapter m_audio_adapter = null;
    /**
     * Lock held by DeleteSelectedChaptersTask while it walks its snapshot of selected chapters.
     */
    private Object m_delete_chapters_sync = new Object();
    /**
     * Set in onServiceConnected and cleared on disconnect or unbind. Background readers copy it to
     * a local before the null check, so the check and the call use the same reference.
     */
    private IDownloadService mDownloadService;
    /**
     * Book id mapped to a sorted set of chapter numbers from the database, merged over all audio
     * dam ids of the volume. It feeds the full grid in download mode and the "download all"
     * button.
     */
    private Map<String, Set<Integer>> m_chapter_data = null;
    /**
     * Volume looked up from the "dam_id" argument. Most list-building paths do nothing while it is
     * null.
     */
    private Volume m_volume = null;
    /**
     * Filled by CheckBooksTask only for 10-character volume ids. CheckExistingDownloadsTask reads
     * only whether it is non-null before marking chapters found on disk.
     */
    private Map<Integer, String> m_book_id_map = null;

    /**
     * Stores the volume id under the "dam_id" key that onActivityCreated reads back. Putting it in
     * the arguments Bundle lets it survive the fragment being recreated by the system.
     */
    public static DownloadAudioFragment newInstance(String volumeId) {
        DownloadAudioFragment newFrag = new DownloadAudioFragment();
        Bundle args = new Bundle();
        args.putString("dam_id", volumeId);
        newFrag.setArguments(args);
        return newFrag;
    }

    public DownloadAudioFragment() {
    }

    /**
     * Enables the options menu for search and detaches any adapter from the audio and video list
     * views. The real adapter is attached later by initList, once chapter data has been loaded.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);

        View theView = inflater.inflate(R.layout.fragment_download_audio, null);

        ListView lv = (ListView) theView.findViewById(R.id.download_audio_list);
        if (lv != null) {
            lv.setAdapter(null);
        }
        lv = (ListView) theView.findViewById(R.id.download_video_list);
        if (lv != null) {
            lv.setAdapter(null);
        }

        return theView;
    }

    /**
     * Binds the service first, so the callback can be registered while book data loads in the
     * background. Without arguments, or with an unknown volume id, no task starts and the list
     * stays empty.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        bindDownloadService();
        m_volume = null;
        Bundle args = getArguments();
        if (args != null) {
            String volumeId = args.getString("dam_id");
            m_volume = DBContent.getVolumeByDamId(getActivity(), volumeId);
            if (m_volume != null) {
                new CheckBooksTask().execute(m_volume.getInitialDamId());
            }
        }
    }

    private SearchView m_search_view = null;

    /**
     * Every change of the query text rebuilds the list through search, so filtering is live.
     * Submitting is consumed and does nothing more.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater menu_inflater) {
        menu_inflater.inflate(R.menu.menu, menu);
        Activity activity = getActivity();
        if (activity != null) {
            MenuItem searchItem = menu.findItem(R.id.menu_item_search);
            m_search_view = (SearchView) searchItem.getActionView();
            if (m_search_view != null) {
                m_search_view.setQueryHint(getString(R.string.download_search_default));
                GlobalResources.setSearchViewColors(activity, m_search_view);
                SearchView.OnQueryTextListener query_change_listener = new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String query) {
                        search();
                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return true;
                    }
                };

                m_search_view.setOnQueryTextListener(query_change_listener);
            }
        }

        super.onCreateOptionsMenu(menu, menu_inflater);
    }

    /**
     * Runs the base class handling and then refreshes the options menu so it reflects the new busy
     * state.
     */
    public void isInProgress(boolean in_progress) {
        super.isInProgress(in_progress);
        supportInvalidateOptionsMenu();
    }

    /**
     * Rebuilds the adapter with the same dam id, cursor and display mode. The new adapter starts
     * with empty progress and deletion maps, so checkExistingDownloads runs again to re-mark the
     * chapters found on disk.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Activity activity = getActivity();
        if (activity != null) {
            if (m_audio_adapter != null) {
                String damId = m_audio_adapter.getDamId();
                ListView lv = (ListView) activity.findViewById(R.id.download_audio_list);

                if (lv != null) {
                    if (damId != null) {
                        int display_mode = m_audio_adapter.m_display_mode;
                        m_audio_adapter = new DownloadAudioAdapter(activity, damId, m_cursor);
                        m_audio_adapter.setDisplayMode(display_mode);
                        lv.setAdapter(m_audio_adapter);
                        m_audio_adapter.notifyDataSetChanged();
                        checkExistingDownloads();
                    }
                }
            }
        }
    }

    /**
     * Runs on a binder thread. For a url "D B 5" it marks book "B", chapter 5 as 100 and then
     * refreshes the buttons. A chapter part that does not parse leaves chapter_id null, so only
     * the edit flag is changed.
     */
    protected void downloadComplete(final String url) {
        Activity activity = getActivity();

        if (activity != null && url != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    m_enable_edit = true;
                }
            });

            // Needs exactly three space-separated parts, so a book id that contains a space fails
            // the length check and is ignored.
            String[] section = url.split(" ");
            if (section != null && section.length == 3) {
                String book_id = section[1];
                Integer chapter_id = null;
                try {
                    chapter_id = Integer.parseInt(section[2]);
                } catch (Exception e) {
                    // do nothing
                }

                if (book_id != null && chapter_id != null) {
                    // Both calls post to the UI thread in this order, so the button refresh runs
                    // after the adapter holds the new value.
                    setChapterDownloadProgress(book_id, chapter_id, Integer.valueOf(100));
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            updateChapterStates();
                        }
                    });
                }
            }
        }
    }

    /**
     * Same key parsing as downloadComplete, but it sets -1 so the chapter returns to its
     * not-downloaded look.
     */
    protected void downloadCanceled(String url) {
        if (url != null) {
            String[] section = url.split(" ");
            if (section != null && section.length == 3) {
                String book_id = section[1];
                Integer chapter_id = null;
                try {
                    chapter_id = Integer.parseInt(section[2]);
                } catch (Exception e) {
                    // do nothing
                }

                Activity activity = getActivity();
                if (activity != null && book_id != null && chapter_id != null) {
                    setChapterDownloadProgress(book_id, chapter_id, Integer.valueOf(-1));
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            updateChapterStates();
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs on the timer thread about every 600 ms. It fetches the service's map of download key to
     * percentage and keeps the keys belonging to this volume. For example, "D1 B 2"→50 is kept
     * only if the database gives D1 as the dam id for book B, and it then becomes {B:{2:50}}. The
     * UI thread applies the result. An empty service map stops the watcher unless a start request
     * arrived meanwhile.
     */
    @SuppressLint("UseSparseArrays")
    private void updateAllProgress() {
        // Get map of all the download op progress
        // First get all the current downloads
        final IDownloadService service = mDownloadService;
        if (service != null) {
            try {
                // The flag is cleared before the remote fetch, so a startWatchingProgress that
                // arrives after this point keeps the timer alive through the empty-map check
                // below.
                synchronized (this) { m_progress_watch_requested = false; }
                final Map<String, Integer> db_progress_map = service.getCurrentDownloads();
                if (db_progress_map != null && !db_progress_map.isEmpty()) {
                    // Now get all the downloads for the current volume
                    final Map<String, Map<Integer, Integer>> progress_update = new HashMap<>();
                    if (m_volume != null) {
                        String damID = m_volume.getInitialDamId();
                        Set<String> keys = db_progress_map.keySet();

                        for (String key : keys) {
                            if (key != null) {
                                String[] data = key.split(" ");
                                if (data != null && data.length == 3) {
                                    try {
                                        String download_key_damID = data[0];
                                        String book_id = data[1];
                                        // The service key carries the dam id of each book, so it
                                        // is compared with the id the database resolves for this
                                        // book rather than with the volume's initial id.
                                        String correct_damID = DBContent.getCorrectDamId(getActivity(), damID, book_id);
                                        if (download_key_damID != null && correct_damID != null && download_key_damID.equals(correct_damID)) {
                                            int chapter_id = Integer.parseInt(data[2]);
                                            // A non-numeric chapter or a missing value throws
                                            // here, and the catch below skips just that key.
                                            int progress = db_progress_map.get(key);
                                            Map<Integer, Integer> progress_map = progress_update.get(book_id);
                                            // Reuses the book's existing inner map, so several
                                            // chapters of one book collect under one key.
                                            if (progress_map == null) {
                                                progress_map = new HashMap<>();
                                            }
                                            progress_map.put(chapter_id, progress);
                                            progress_update.put(book_id, progress_map);
                                        }
                                    } catch (Exception e) {
                                        // do nothing
                                    }
                                }
                            }
                        }
                    }

                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // The map can be empty when every current download belongs to
                                // another volume. Nothing is refreshed then, but the timer keeps
                                // polling.
                                if (!progress_update.isEmpty()) {
                                    setBulkDownloadProgress(progress_update);
                                    updateChapterStates();
                                }
                            }
                        });
                    }
                } else {
                    // no downloads are being performed, so disable the watcher unless a start
                    // arrived since this poll began
                    synchronized (this) { if (!m_progress_watch_requested) stopProgressWatcher(); }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            // With no bound service there is nothing to poll. Polling resumes only through a later
            // startWatchingProgress callback.
            stopProgressWatcher();
        }
    }

    /**
     * Reuses one connection object, and BIND_AUTO_CREATE starts the service if it is not running.
     * The callback is registered later, in onServiceConnected.
     */
    private void bindDownloadService() {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, DownloadService.class);
            if (mConnection == null) {
                mConnection = new DownloadServiceConnection();
            }
            activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unregisters the callback before unbinding, so the service stops calling into this fragment.
     * Any exception from unbindService, such as for a connection that is not bound, is swallowed.
     */
    private void unbindDownloadService() {
        if (mDownloadService != null) {
            try {
                mDownloadService.unregisterCallback(mActivityCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        try {
            Activity activity = getActivity();
            if (activity != null) {
                if (mConnection != null) {
                    activity.unbindService(mConnection);
                    mConnection = null;
                }
            }
        } catch (Exception e) {
            // ignore
        }
        mDownloadService = null;
    }

    /**
     * Wraps the binder in the AIDL proxy and registers the activity callback on it. On disconnect
     * only the proxy reference is dropped.
     */
    public class DownloadServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mDownloadService = IDownloadService.Stub.asInterface(service);

            if (mDownloadService != null) {
                try {
                    mDownloadService.registerCallback(mActivityCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            mDownloadService = null;
        }
    }

    /**
     * The service calls these methods on binder threads. Each one forwards to fragment methods
     * that do their own posting to the UI thread. allDownloadsFinished does nothing, because
     * polling stops itself once the service reports no current downloads.
     */
    private IDownloadActivityCallback mActivityCallback = new IDownloadActivityCallback.Stub() {
        public void startWatchingProgress() throws RemoteException {
            startProgressWatcher();
        }

        public void downloadComplete(String url) throws RemoteException {
            DownloadAudioFragment.this.downloadComplete(url);
        }

        public void downloadCanceled(String url) throws RemoteException {
            DownloadAudioFragment.this.downloadCanceled(url);
        }

        public void allDownloadsFinished() throws RemoteException {
        }
    };

    /**
     * Sets the request flag even when the timer already exists, so a poll in flight that sees an
     * empty map does not stop it. The first poll runs after 10 ms and then every 600 ms on the
     * Timer's own thread.
     */
    private void startProgressWatcher() {
        synchronized (this) {
            m_progress_watch_requested = true;
            if (m_progress_watch_timer == null) {
                m_progress_watch_timer = new Timer();
                m_progress_watch_timer.schedule(new TimerTask() {
                    public void run() {
                        updateAllProgress();
                    }
                }, 10, 600);
            }
        }
    }

    /**
     * Cancels the timer under the same lock that creates it. It then clears the adapter's cached
     * chapter views on the UI thread, so later updates look the views up again by tag.
     */
    private void stopProgressWatcher() {
        synchronized (this) {
            if (m_progress_watch_timer != null) {
                m_progress_watch_timer.cancel();
                m_progress_watch_timer = null;
            }
        }

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (m_audio_adapter != null) {
                        m_audio_adapter.clearCachedViews();
                    }
                }
            });
        }
    }

    /**
     * Unbinds first so no further callbacks restart the watcher, then stops polling and releases
     * the cursor.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        unbindDownloadService();
        stopProgressWatcher();

        if (m_cursor != null) {
            m_cursor.close();
        }
    }

    /**
     * Called from binder, timer and AsyncTask background threads. Posting means the adapter's
     * progress map is only written on the UI thread.
     */
    public void setChapterDownloadProgress(final String book_id, final Integer chapter_id, final Integer progress) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (m_audio_adapter != null) {
                        m_audio_adapter.setChapterDownloadProgress(book_id, chapter_id, progress);
                    }
                }
            });
        }
    }

    /**
     * No thread change here. Callers invoke it from the UI thread, either inside runOnUiThread or
     * in onPostExecute.
     */
    public void setBulkDownloadProgress(Map<String, Map<Integer, Integer>> progress_map) {
        if (m_audio_adapter != null) {
            m_audio_adapter.setBulkDownloadProgress(progress_map);
        }
    }

    /**
     * Pushes the adapter's progress into the views currently on screen, then notifies so rows are
     * rebound with the same state.
     */
    private void updateChapterStates() {
        View theView = getView();
        if (theView != null) {
            ListView list_view = (ListView) theView.findViewById(R.id.download_audio_list);
            if (m_audio_adapter != null) {
                m_audio_adapter.updateButtonStates(list_view);
                m_audio_adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The background part resolves the volume and, for 10-character ids, fetches books when the
     * network is up and loads the book-id map. Afterwards it starts GetChapterInfoTask with every
     * audio dam id of the volume. The busy indicator is shown only while this task runs.
     */
    private class CheckBooksTask extends AsyncTask<String, Void, Volume> {
        @Override
        protected Volume doInBackground(String... data) {
            Volume volume = null;
            Activity activity = getActivity();
            if (activity != null && data != null && data.length > 0) {
                String volume_id = data[0];
                volume = DBContent.getVolumeByDamId(activity, volume_id);
                // Ids of any other length skip both steps and leave m_book_id_map null, which
                // later stops chapters on disk from being marked.
                if (volume_id != null && volume_id.length() == 10) {
                    if (GlobalResources.checkForNetworkConnectivity(activity)) {
                        DBContent.getBooksIfNotDownloaded(activity, volume_id);
                    }
                    m_book_id_map = DBContent.getBookIdMap(activity, volume_id);
                }
            }
            return volume;
        }

        @Override
        protected void onPreExecute() {
            GlobalResources.profilerStart(getClass().getName());
            isInProgress(true);
        }

        @Override
        protected void onPostExecute(Volume volume) {
            isInProgress(false);

            Set<String> dam_ids = null;
            if (volume != null) {
                // A missing volume or no audio dam ids means GetChapterInfoTask never starts and
                // the list is never built.
                dam_ids = volume.getDamIds("audio");
            }
            if (dam_ids != null) {
                String[] params = new String[dam_ids.size()];
                dam_ids.toArray(params);
                GlobalResources.executeThreads(new GetChapterInfoTask(), params);
            }
            GlobalResources.profilerEnd(getClass().getName());
        }
    }

    /**
     * This will provide information about the chapters to be downloaded
     */
    private class GetChapterInfoTask extends AsyncTask<String, String, Void> {
        /**
         * For each audio dam id it picks a cursor by which testaments have audio: a multibook
         * cursor by volume code when both do, otherwise the book cursor for the O or N audio dam
         * id. Each row's "chapters" column, such as "1,2,3", is parsed into a sorted set and
         * merged by book id. A non-numeric piece makes parseInt throw, and that is not caught
         * here.
         */
        protected Void doInBackground(String... data) {

            if (data != null) {
                for (String volume_id : data) {
                    if (m_chapter_data == null) {
                        m_chapter_data = new HashMap<>();
                    }

                    Activity activity = getActivity();
                    if (activity != null && volume_id != null) {
                        Volume volume = DBContent.getVolumeByDamId(activity, volume_id);
                        Cursor c = null;
                        // The testament checks read m_volume, while the multibook cursor uses the
                        // volume looked up for this loop's id.
                        if (m_volume.hasOTAudio() && m_volume.hasNTAudio()) {
                            c = DBContent.getMultibookCursor(activity, volume.getVolumeCode());
                        } else if (m_volume.hasOTAudio()) {
                            c = DBContent.getBookCursor(activity, m_volume.getDamId("audio", 'O'));
                        } else if (m_volume.hasNTAudio()) {
                            // This is when only have new testament data
                            c = DBContent.getBookCursor(activity, m_volume.getDamId("audio", 'N'));
                        }
                        if (volume != null && c != null) {
                            while (c.moveToNext()) {
                                String book_id = c.getString(c.getColumnIndex("book_id"));
                                String chapters = c.getString(c.getColumnIndex("chapters"));
                                if (book_id != null && chapters != null) {
                                    Set<Integer> chapter_set = null;
                                    // Reusing the stored set lets chapters from several dam ids of
                                    // the same book accumulate instead of replacing each other.
                                    if (m_chapter_data.containsKey(book_id)) {
                                        chapter_set = m_chapter_data.get(book_id);
                                    } else {
                                        chapter_set = new TreeSet<>();
                                    }

                                    String[] chapter_list = chapters.split(",");
                                    if (chapter_list != null) {
                                        for (String chapter : chapter_list) {
                                            chapter_set.add(Integer.parseInt(chapter));
                                        }
                                        m_chapter_data.put(book_id, chapter_set);
                                    }
                                }
                            }
                            c.close();
                        }
                    }
                }
            }
            return null;
        }

        protected void onPreExecute() {
            GlobalResources.profilerStart(getClass().getName());
        }

        /**
         * Starts the disk scan, polls the service once on this UI thread, and then builds or
         * refreshes the list. The scan's own onPostExecute applies what it finds afterwards.
         */
        protected void onPostExecute(Void answer) {
            isInProgress(false);
            checkExistingDownloads();
            updateAllProgress();
            updateList();
            GlobalResources.profilerEnd(getClass().getName());
        }
    }

    /**
     * The first call builds the list through initList. Later calls reuse the adapter: offline, the
     * cursor is narrowed to books that have progress entries, and online the rows are simply
     * rebound.
     */
    private void updateList() {
        if (m_audio_adapter != null) {
            Activity activity = getActivity();

            if (activity != null) {
                if (!GlobalResources.checkForNetworkConnectivity(activity)) {
                    m_cursor = DBContent.getMultibookCursorFromBookIds(activity, m_volume.getInitialDamId(), m_audio_adapter.getDownloadedBooks());
                    m_audio_adapter.changeCursor(m_cursor);
                }
                m_audio_adapter.notifyDataSetChanged();
            }
        } else {
            initList();
        }

    }

    /**
     * Reads the chapters stored on disk for the volume. Each entry must have four elements: index
     * 1 is the chapter number, index 2 the book name and index 3 the dam id. Entries whose dam id
     * is one of the volume's audio ids are resolved to a book id by name and marked 100. The match
     * result is published to set m_enable_edit, and the refresh happens in onPostExecute.
     */
    private class CheckExistingDownloadsTask extends AsyncTask<Boolean, Boolean, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... data) {
            boolean force_update = false;
            if (data != null && data.length > 0 && data[0]) {
                force_update = true;
            }

            boolean reset = false;
            Activity activity = getActivity();
            if (activity != null) {
                Set<ArrayList<String>> current_downloads = AudioDownloads.getDownloadedChapters(activity, m_volume.getInitialDamId());
                if (current_downloads != null) {
                    if (m_volume != null) {
                        Set<String> dam_ids = m_volume.getDamIds("audio");
                        for (ArrayList<String> entry : current_downloads) {
                            // Entries of any other size, or with a non-numeric chapter, are
                            // skipped, the latter through the catch below.
                            if (dam_ids != null && entry != null && entry.size() == 4) {
                                try {
                                    Integer chapter_id = Integer.parseInt(entry.get(1));
                                    String dam_id = entry.get(3);
                                    for (String download_dam_id : dam_ids) {
                                        if (download_dam_id != null && dam_id != null && download_dam_id.equals(dam_id)) {
                                            // This chapter exists on disk, so mark it as downloaded
                                            if (m_book_id_map != null) {
                                                reset = true;
                                                String book_name = entry.get(2);
                                                Book book = DBContent.getBookByName(activity, dam_id, book_name);
                                                if (book != null) {
                                                    String book_id = book.book_id;
                                                    // Posts to the UI thread, so these marks reach the
                                                    // adapter before the onPostExecute refresh, which is
                                                    // queued later.
                                                    setChapterDownloadProgress(book_id, chapter_id, 100);
                                                    reset = true;
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // do nothing
                                }
                            }
                        }

                    }
                }
                // publishProgress delivers the value through onProgressUpdate, so m_enable_edit is
                // written on the UI thread.
                publishProgress(reset);
            }

            return force_update;
        }

        @Override
        protected void onProgressUpdate(Boolean... result) {
            if (result != null && result.length > 0) {
                m_enable_edit = result[0];
            }
        }

        protected void onPreExecute() {
            GlobalResources.profilerStart(getClass().getName());
        }

        protected void onPostExecute(Boolean force_update) {
            updateChapterStates();
            GlobalResources.profilerEnd(getClass().getName());
        }
    }

    private void checkExistingDownloads() {
        checkExistingDownloads(false);
    }

    /**
     * Allows only one scan at a time. A request made while a scan is RUNNING is dropped, not
     * queued. A task that is still PENDING counts as not running and is replaced.
     */
    private void checkExistingDownloads(boolean force_update) {
        if (m_check_existing_downloads_task == null || m_check_existing_downloads_task.getStatus() != AsyncTask.Status.RUNNING) {
            m_check_existing_downloads_task = new CheckExistingDownloadsTask();
            GlobalResources.executeThreads(m_check_existing_downloads_task, new Boolean[]{force_update});
        }
    }

    /**
     * Builds or refreshes the list. A non-empty search query gets a fresh adapter over a
     * name-matched cursor. Otherwise the cursor follows which testaments have audio, and an
     * existing adapter is reused through changeCursor so its progress map survives. Display mode
     * is 0 normally, 1 while delete mode is open, and 2 offline. Every call ends with a disk scan.
     */
    private void initList() {
        Activity activity = getActivity();
        if (activity != null && m_volume != null) {
            boolean new_adapter = false;
            // The old cursor is closed up front, so each branch below must supply a new one.
            if (m_cursor != null) {
                m_cursor.close();
                m_cursor = null;
            }

            ListView lv = (ListView) activity.findViewById(R.id.download_audio_list);
            if (lv != null) {
                String search_term = null;
                if (m_search_view != null) {
                    search_term = m_search_view.getQuery().toString();
                }
                String dam_id = m_volume.getInitialDamId();
                // The search adapter starts with empty progress, and the scan at the end re-marks
                // the chapters on disk.
                if (search_term != null && search_term.length() > 0) {
                    // Get cursor with matched search terms
                    new_adapter = true;
                    m_cursor = DBContent.getMultibookCursorFromName(activity, dam_id, search_term, true);
                    m_audio_adapter = new DownloadAudioAdapter(activity, dam_id, m_cursor);
                } else {
                    if (m_volume.hasOTAudio() && m_volume.hasNTAudio()) {
                        m_cursor = DBContent.getMultibookCursor(activity, dam_id);
                    } else if (m_volume.hasOTAudio()) {
                        m_cursor = DBContent.getBookCursor(activity, m_volume.getDamId("audio", 'O'));
                    } else if (m_volume.hasNTAudio()) {
                        // This is when only have new testament data
                        m_cursor = DBContent.getBookCursor(activity, m_volume.getDamId("audio", 'N'));
                    }

                    if (m_cursor != null) {
                        if (m_audio_adapter == null) {
                            new_adapter = true;
                            m_audio_adapter = new DownloadAudioAdapter(activity, dam_id, m_cursor);
                        } else {
                            m_audio_adapter.changeCursor(m_cursor);
                        }
                        if (GlobalResources.checkForNetworkConnectivity(activity)) {
                            if (m_action_mode == null) {
                                m_audio_adapter.setDisplayMode(0);
                            } else {
                                m_audio_adapter.setDisplayMode(1);
                            }
                        } else {
                            m_audio_adapter.setDisplayMode(2);
                            // Offline, the list is cut down to the books that already have
                            // progress entries in the adapter.
                            m_cursor = DBContent.getMultibookCursorFromBookIds(activity, m_volume.getInitialDamId(), m_audio_adapter.getDownloadedBooks());
                            m_audio_adapter.changeCursor(m_cursor);
                        }
                    }
                }

                lv.setOnScrollListener(this);
            }

            // A new adapter has to be attached to the ListView, while a reused one only needs its
            // rows rebound.
            if (new_adapter) {
                lv.setAdapter(m_audio_adapter);
            } else {
                if (m_audio_adapter != null) {
                    m_audio_adapter.notifyDataSetChanged();
                }
            }

            checkExistingDownloads();
        }
    }

    /**
     * Contextual delete mode (held in DownloadTabFragment's m_action_mode, which closeActionMode()
     * ends). Closing it in any way, including after a deletion, returns the list to normal mode.
     */
    private ActionMode.Callback m_edit_mode_callback = new ActionMode.Callback() {
        // Runs however the mode ends, whether by the back button, closeActionMode or after a
        // deletion. setEditMode(false) then rebuilds the list over the full multibook cursor.
        public void onDestroyActionMode(ActionMode mode) {
            m_action_mode = null;
            setEditMode(false);
        }

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_download_contextual, menu);
            return true;
        }

        // "Delete" asks for confirmation first. "Delete all" only selects every downloaded
        // chapter, and the user still has to press "Delete".
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.topMenuitemDelete:
                    showDeleteWarning();
                    break;
                case R.id.topMenuitemDeleteAll:
                    if (m_audio_adapter != null) {
                        m_audio_adapter.markAllForDeletion();
                    }
                    break;
                default:
                    break;
            }

            return false;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }
    };

    /**
     * Rebuilding is enough, because initList reads the current query from the search view itself.
     */
    private void search() {
        initList();
    }

    /**
     * The action depends on the chapter's progress. Below 0 it starts a download and shows 0, but
     * only if the service accepted it. From 0 to 99 it does nothing. At 100 or more it makes sure
     * the book and chapter data are in the database, then opens the chapter.
     */
    private void audioChapterSelected(String dam_id, String book_id, int chapter) {
        try {
            Context context = getActivity();
            int progress = -1;
            if (m_audio_adapter != null) {
                progress = m_audio_adapter.getDownloadProgress(book_id, chapter);
            }

            if (progress < 0) {
                if (DownloadService.startDownload(context, dam_id, book_id, String.valueOf(chapter))) {
                    setChapterDownloadProgress(book_id, chapter, Integer.valueOf(0));
                    updateChapterStates();
                }
            } else if (progress >= 100) {
                // The database fetches run off the UI thread, with the busy indicator shown in
                // between.
                new AsyncTask<Chapter, Void, Chapter>() {
                    protected Chapter doInBackground(Chapter... parm) {
                        Chapter chapter = null;
                        if (parm != null && parm.length > 0) {
                            chapter = parm[0];
                            Activity activity = getActivity();
                            if (activity != null) {
                                DBContent.getBooksIfNotDownloaded(activity, chapter.dam_id);
                                DBContent.getChaptersIfNotDownloaded(activity, chapter.dam_id, chapter.book_id);
                            }
                        }
                        return chapter;
                    }

                    protected void onPreExecute() {
                        isInProgress(true);
                    }

                    protected void onPostExecute(Chapter chapter) {
                        isInProgress(false);
                        GlobalResources.loadChapter(getActivity(), chapter, null);
                    }
                }.execute(new Chapter(dam_id, book_id, chapter));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete mode only opens when the long-pressed chapter is already downloaded, and the chapter
     * is selected on the adapter that delete mode shows.
     */
    private void audioChapterLongPressed(String book_id, int chapter) {
        int progress = -1;
        if (m_audio_adapter != null) {
            progress = m_audio_adapter.getDownloadProgress(book_id, chapter);
        }

        Activity activity = getActivity();
        // Progress can reach 100 only when m_audio_adapter existed, so the adapter is non-null
        // here. setEditMode replaces that adapter before toggleDeletion runs.
        if (progress >= 100 && activity != null) {
            m_action_mode = activity.startActionMode(m_edit_mode_callback);
            setEditMode(true);
            m_audio_adapter.toggleDeletion(book_id, chapter);
        }
    }

    /**
     * Switches the title and rebuilds the list with a new adapter. Entering uses a cursor of only
     * the books with progress entries, and leaving uses the full multibook cursor. The title uses
     * characters 3 to 5 of the dam id, so for "ABCDEFGHIJ" it shows "DEF"; that is why the id must
     * be longer than 6. The display mode becomes 2 offline, otherwise 1 when on and 0 when off.
     */
    private void setEditMode(boolean on) {
        Activity activity = getActivity();
        if (activity != null) {
            if (m_volume != null) {
                String dam_id = m_volume.getInitialDamId();
                if (dam_id != null && dam_id.length() > 6) {
                    TextView title_view = (TextView) activity.findViewById(R.id.download_title);
                    if (title_view != null) {
                        if (on) {
                            title_view.setText(dam_id.substring(3, 6) + " " + getString(R.string.download_edit_mode_title));
                        } else {
                            title_view.setText(R.string.download);
                        }
                    }

                    ListView lv = (ListView) activity.findViewById(R.id.download_audio_list);
                    if (lv != null && m_audio_adapter != null) {
                        if (m_cursor != null) {
                            m_cursor.close();
                        }
                        if (on) {
                            // getDownloadedBooks is read from the old adapter before it is
                            // replaced, since the new one starts with empty progress.
                            m_cursor = DBContent.getMultibookCursorFromBookIds(activity, dam_id, m_audio_adapter.getDownloadedBooks());
                        } else {
                            m_cursor = DBContent.getMultibookCursor(activity, dam_id);
                        }

                        DownloadAudioAdapter new_adapter = new DownloadAudioAdapter(activity, dam_id, m_cursor);
                        int display_mode;
                        if (!GlobalResources.checkForNetworkConnectivity(activity)) {
                            display_mode = 2;
                        } else {
                            display_mode = 0;
                            if (on) {
                                display_mode = 1;
                            }
                        }
                        new_adapter.setDisplayMode(display_mode);

                        m_audio_adapter = new_adapter;
                        lv.setAdapter(m_audio_adapter);
                        // Forces a disk scan, because the new adapter has no progress yet and its
                        // buttons would otherwise all look not downloaded.
                        checkExistingDownloads(true);
                    }
                }
            }

            supportInvalidateOptionsMenu();
        }
    }

    /**
     * The listener passed to the dialog helper starts the deletion and dismisses the dialog. The
     * helper decides which button invokes it.
     */
    private void showDeleteWarning() {
        DialogInterface.OnClickListener dialog_click_listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button_which) {
                new DeleteSelectedChaptersTask().execute();
                dialog.dismiss();
            }
        };

        AlertDialogStatic.showTwoButtonAlertDialogWithCallback(getActivity(), getString(R.string.delete_download_title), getString(R.string.delete_download_description),
                getString(R.string.yes_text), getString(R.string.no_text), dialog_click_listener);
    }

    /**
     * For each selected chapter, the background part resolves the book's dam id, cancels a
     * download still running for it, deletes its files and sets its progress to -1. Afterwards it
     * refreshes the buttons and closes delete mode.
     */
    private class DeleteSelectedChaptersTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... filler) {
            Activity activity = getActivity();
            if (activity != null) {
                ListView list_view = (ListView) activity.findViewById(R.id.download_audio_list);
                if (list_view != null && m_audio_adapter != null) {
                    Map<String, Set<Integer>> to_delete_chapter_map = m_selected;
                    if (to_delete_chapter_map != null) {
                        synchronized (m_delete_chapters_sync) {
                            Set<String> book_ids = to_delete_chapter_map.keySet();

                            for (String book_id : book_ids) {
                                Set<Integer> chapter_ids = to_delete_chapter_map.get(book_id);
                                if (m_volume != null && chapter_ids != null) {
                                    String volume_id = m_volume.getInitialDamId();
                                    for (Integer chapter_id : chapter_ids) {
                                        // Get the correct DAM ID for this book
                                        String dam_id = DBContent.getCorrectDamId(activity, volume_id, book_id);
                                        // Built in the same "damId bookId chapter" form that the
                                        // service uses for its download keys.
                                        String match_string = dam_id + " " + book_id + " " + chapter_id;
                                        try {
                                            IDownloadService service = mDownloadService;
                                            if (service != null && service.isDownloading(match_string)) {
                                                DownloadService.cancelDownload(activity, dam_id, book_id, String.valueOf(chapter_id));
                                            }
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                        AudioDownloads.deleteChapter(activity, dam_id, book_id, chapter_id);
                                        setChapterDownloadProgress(book_id, chapter_id, Integer.valueOf(-1));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Snapshot of the adapter's selection, written on the UI thread in onPreExecute before the
         * background part reads it.
         */
        private Map<String, Set<Integer>> m_selected = null;

        protected void onPreExecute() {
            isInProgress(true);
            // Copies every book's set into a new TreeSet, so later toggles in the UI cannot change
            // what is being deleted, and chapters are handled in ascending order.
            Map<String, Set<Integer>> to_delete = m_audio_adapter != null ? m_audio_adapter.getChaptersToDelete() : null;
            if (to_delete != null) {
                m_selected = new HashMap<>();
                for (Map.Entry<String, Set<Integer>> entry : to_delete.entrySet()) {
                    m_selected.put(entry.getKey(), new TreeSet<>(entry.getValue()));
                }
            }
        }

        protected void onPostExecute(Void deleted_something) {
            isInProgress(false);
            updateChapterStates();
            // Closing the delete mode leaves edit mode (onDestroyActionMode), which rebuilds the
            // list, so deleted chapters drop out of the filtered view.
            closeActionMode();
        }
    }

    /**
     * While the list moves, bindView only shows a spinner and skips building grids. When scrolling
     * goes idle, rows are rebound with full grids.
     */
    @Override
    public void onScrollStateChanged(AbsListView arg0, int scroll_state) {
        if (m_audio_adapter != null) {
            if (scroll_state == SCROLL_STATE_IDLE) {
                m_audio_adapter.setScrollingMode(false);
                m_audio_adapter.notifyDataSetChanged();
            } else {
                m_audio_adapter.setScrollingMode(true);
            }
        }
    }

    @Override
    public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
        // do nothing
    }

    /**
     * Each cursor row is one book, and bindView builds its chapter grid from grid_item rows. The
     * adapter keeps the chapter progress map, the delete selection, and a cache of chapter views
     * keyed by the tag "bookId chapter".
     */
    @SuppressLint("UseSparseArrays")
    private class DownloadAudioAdapter extends CursorAdapter {

        // 0: download mode, 1: delete mode, 2: no network
        private int m_display_mode = 0;
        /**
         * Fetched lazily from the activity the first time a grid is filled.
         */
        private LayoutInflater m_inflater;
        /**
         * Both are computed from the first inflated grid_item. The width is the screen width
         * divided by the cells per row, so 1080 px with 5 cells gives 216. It is computed once per
         * adapter.
         */
        private int m_item_width = -1;
        private int m_items_per_row = -1;
        /**
         * True while the list is scrolling. bindView then skips grid building.
         */
        private boolean m_scrolling = false;
        private String m_dam_id = null;
        /**
         * Book id mapped to chapter and percentage. A chapter that is absent reads as -1 in
         * getDownloadProgress.
         */
        private Map<String, Map<Integer, Integer>> m_download_progress = null;
        /**
         * Book id mapped to the chapters selected for deletion. Books whose selection becomes
         * empty are removed by toggleDeletion, and the whole map is dropped when the mode leaves
         * 1.
         */
        private Map<String, Set<Integer>> m_to_delete = null;
        /**
         * Filled by updateButtonStates and emptied by clearCachedViews.
         */
        private Map<String, RelativeLayout> m_chapter_items = null;

        public DownloadAudioAdapter(Context context, String dam_id, Cursor c) {
            // Passing false means the adapter does not requery automatically. New data arrives
            // only through changeCursor or a new adapter.
            super(context, c, false);

            m_dam_id = dam_id;
        }

        public void setScrollingMode(boolean scrolling) {
            m_scrolling = scrolling;
        }

        /**
         * Merges chapter by chapter into the existing map and never removes entries. For example,
         * {B:{1:100}} merged with {B:{2:40}} gives {B:{1:100, 2:40}}.
         */
        public void setBulkDownloadProgress(Map<String, Map<Integer, Integer>> progress_map) {
            if (m_download_progress == null) {
                m_download_progress = new HashMap<>();
            }

            if (progress_map != null) {
                Set<String> keys = progress_map.keySet();
                for (String key : keys) {
                    Map<Integer, Integer> chapter_map = progress_map.get(key);
                    if (chapter_map != null) {
                        Map<Integer, Integer> local_map = m_download_progress.get(key);
                        if (local_map == null) {
                            local_map = new HashMap<>();
                        }
                        Set<Integer> int_keys = chapter_map.keySet();
                        for (Integer int_key : int_keys) {
                            local_map.put(int_key, chapter_map.get(int_key));
                        }
                        m_download_progress.put(key, local_map);
                    }
                }
            }
        }

        /**
         * A null chapter id means the whole book: every chapter in m_chapter_data for that book
         * gets the same value. For example, (B, null, 0) with chapters {1,2,3} sets all three to
         * 0. Books seen for the first time get a TreeMap, so their chapters stay sorted.
         */
        public void setChapterDownloadProgress(String book_id, Integer chapter_id, int progress) {
            if (m_download_progress == null) {
                m_download_progress = new HashMap<>();
            }

            Map<Integer, Integer> chapters = null;
            if (m_download_progress.containsKey(book_id)) {
                chapters = m_download_progress.get(book_id);
            } else {
                chapters = new TreeMap<>();
            }

            if (chapter_id == null && m_chapter_data != null) {
                Set<Integer> all_chapters = m_chapter_data.get(book_id);
                if (all_chapters != null) {
                    for (Integer ac : all_chapters) {
                        chapters.put(ac, progress);
                    }
                }
            } else {
                chapters.put(chapter_id, progress);
            }
            m_download_progress.put(book_id, chapters);
        }

        /**
         * Any mode other than delete mode drops the current selection.
         */
        public void setDisplayMode(int display_mode) {
            m_display_mode = display_mode;
            if (m_display_mode != 1) {
                m_to_delete = null;
            }
        }

        public String getDamId() {
            return m_dam_id;
        }

        /**
         * Returns the progress map's live key set, not a copy. A book stays in it even after all
         * its chapters were set back to -1.
         */
        public Set<String> getDownloadedBooks() {
            Set<String> keys = new HashSet<>();
            return m_download_progress != null ? m_download_progress.keySet() : keys;
        }

        /**
         * Returns -1 when the book or the chapter has no entry, which callers treat as not
         * downloaded.
         */
        public int getDownloadProgress(String book_id, int chapter_id) {
            int result = -1;
            if (m_download_progress != null && m_download_progress.containsKey(book_id)) {
                Map<Integer, Integer> chapters = m_download_progress.get(book_id);
                if (chapters != null && chapters.containsKey(chapter_id)) {
                    result = chapters.get(chapter_id);
                }
            }
            return result;
        }

        /**
         * Counts chapters at 100 or more as done and 0 to 99 as in progress, then compares them
         * with the book's chapter count from the database. With 5 chapters: 5 done gives ALL, 3
         * done plus 2 in progress gives DOWNLOADING, and 3 done plus 1 gives NOT_ALL. Books
         * without entries are NOT_ALL. It runs a database query on every call.
         */
        private DownloadState getBookDownloadState(String book_id) {
            DownloadState state = DownloadState.NOT_ALL;

            if (book_id != null && m_download_progress != null && m_download_progress.containsKey(book_id)) {
                Book book = DBContent.getBook(getActivity(), m_dam_id, book_id);
                if (book != null) {
                    int chapter_count = book.chapterCount;
                    Map<Integer, Integer> chapter_map = m_download_progress.get(book_id);
                    if (chapter_map != null) {
                        int downloaded_chapters = 0;
                        int in_progress = 0;
                        Collection<Integer> all_chapter_data = chapter_map.values();
                        for (Integer progress : all_chapter_data) {
                            if (progress >= 0) { // contains a progress marker
                                if (progress >= 100) {
                                    ++downloaded_chapters;
                                } else {
                                    ++in_progress;
                                }
                            }
                        }

                        if (downloaded_chapters == chapter_count) {
                            state = DownloadState.ALL;
                        } else if (downloaded_chapters + in_progress == chapter_count) {
                            state = DownloadState.DOWNLOADING;
                        }
                    }
                }
            }
            return state;
        }

        /**
         * Fills a book's chapter grid. Mode 0 shows every chapter from m_chapter_data, and other
         * modes show only chapters with progress entries. Cells are placed row by row, and a full
         * row is appended and replaced with a fresh one. With 7 chapters and 5 cells per row, row
         * one holds 1 to 5; row two holds 6 and 7 and ends with i = 2, so its last 3 cells are
         * blanked before it is appended.
         */
        @SuppressWarnings("unchecked")
        private void fillChapterGrid(final LinearLayout list_layout, final View list_progress, final String dam_id, final String book_id) {
            list_progress.setVisibility(View.VISIBLE);

            // In modes 1 and 2 the key set also includes chapters set back to -1, such as deleted
            // or cancelled ones.
            Set<Integer> chapters = new TreeSet<>();
            if (m_display_mode == 0) {
                chapters = m_chapter_data.get(book_id);
            } else {
                if (m_download_progress != null) {
                    Map<Integer, Integer> progress_map = m_download_progress.get(book_id);
                    if (progress_map != null) {
                        chapters = progress_map.keySet();
                    }
                }
            }

            if (chapters != null) {
                if (m_inflater == null) {
                    try {
                        m_inflater = getActivity().getLayoutInflater();
                    } catch (Exception e) {
                        // do nothing
                    }
                }
                LinearLayout row = (LinearLayout) m_inflater.inflate(R.layout.grid_item, null);
                if (row != null) {
                    // Reinflating on each call keeps the cell count in step with the layout, but
                    // the width is fixed after the first grid. onConfigurationChanged builds a new
                    // adapter, so the width is recomputed there.
                    m_items_per_row = row.getChildCount();
                    if (m_item_width < 0) {
                        m_item_width = (int) (getScreenWidth() / (double) m_items_per_row);

                    }

                    int i = 0;
                    boolean full_row = true;
                    for (final Integer chapter : chapters) {
                        // Chapter 0 is skipped without advancing i, so it takes no cell.
                        if (chapter == 0) {
                            continue; // skip chapter 0
                        }

                        RelativeLayout inner_layout = (RelativeLayout) row.getChildAt(i);

                        // Give the item a fixed width
                        ViewGroup.LayoutParams lp = inner_layout.getLayoutParams();
                        lp.width = m_item_width;
                        inner_layout.setLayoutParams(lp);

                        Button chapter_button = (Button) inner_layout.findViewById(R.id.download_audio_chapter);
                        if (chapter_button != null) {
                            chapter_button.setText(String.valueOf(chapter));
                            // This tag is how updateSelectState, bindView and updateButtonStates
                            // find the cell again with findViewWithTag.
                            String tag = book_id + " " + chapter;
                            inner_layout.setTag(tag);

                            int progress = -1;
                            if (m_audio_adapter != null) {
                                progress = m_audio_adapter.getDownloadProgress(book_id, chapter);
                            }
                            // Only downloaded chapters get the selection look here. bindView then
                            // applies each chapter's progress look afterwards.
                            if (progress >= 100) {
                                updateSelectState(inner_layout);
                            }

                            final RelativeLayout chapterItem = inner_layout;
                            final int f_chapter_id = chapter;
                            chapter_button.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // The mode is read when the button is clicked, so a cell bound
                                    // in one mode acts by the current mode.
                                    if (m_display_mode == 1) {
                                        toggleDeletion(book_id, f_chapter_id);
                                        updateSelectState(chapterItem);
                                    } else {
                                        audioChapterSelected(dam_id, book_id, f_chapter_id);
                                    }
                                }
                            });
                            final String f_book_id = book_id;
                            chapter_button.setOnLongClickListener(new View.OnLongClickListener() {
                                public boolean onLongClick(View v) {
                                    // A long press opens delete mode only when editing is enabled
                                    // and delete mode is not already showing. Otherwise it returns
                                    // false and the event is not consumed.
                                    if (m_enable_edit) {
                                        if (m_display_mode != 1) {
                                            audioChapterLongPressed(f_book_id, f_chapter_id);
                                            return true;
                                        }
                                    }
                                    return false;
                                }
                            });

                        }
                        ++i;
                        if (i == m_items_per_row) {
                            list_layout.addView(row);
                            full_row = true;
                            i = 0;
                            row = (LinearLayout) m_inflater.inflate(R.layout.grid_item, null);
                        } else {
                            full_row = false;
                        }
                    }
                    // Reached with i above 0 only when the last row is partly filled. An empty
                    // chapter set leaves full_row true and adds no row.
                    if (!full_row) {
                        int to_skip = m_items_per_row - i;
                        for (int o = 0; o < to_skip; o++) {
                            RelativeLayout inner_layout = (RelativeLayout) row.getChildAt(o + i);
                            Button chapter_button = (Button) inner_layout.findViewById(R.id.download_audio_chapter);
                            if (chapter_button != null) {
                                chapter_button.setText("");
                            }

                            // Give the empty item a fixed width
                            ViewGroup.LayoutParams lp = inner_layout.getLayoutParams();
                            lp.width = m_item_width;
                            inner_layout.setLayoutParams(lp);
                        }
                        list_layout.addView(row);
                    }
                    // Hidden only after a grid_item was inflated, so a missing chapter set keeps
                    // the spinner showing.
                    list_progress.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Selects every chapter at 100 or more in every book, not only the ones on screen. The
         * action mode title becomes the selected count followed by a string resource, and the rows
         * are rebound to show the selection.
         */
        public void markAllForDeletion() {
            if (m_download_progress != null) {
                Set<String> book_ids = m_download_progress.keySet();
                for (String book_id : book_ids) {
                    Map<Integer, Integer> chapter_map = m_download_progress.get(book_id);
                    Set<Integer> chapters = chapter_map.keySet();
                    for (Integer chapter : chapters) {
                        if (chapter_map.get(chapter) >= 100) {
                            markForDeletion(book_id, chapter);
                        }
                    }
                }
            }
            if (m_action_mode != null) {
                m_action_mode.setTitle(getNToDelete() + " " + getString(2131558903));
            }
            notifyDataSetChanged();
        }

        /**
         * Adds the chapter if it is absent and removes it if present. A book whose set becomes
         * empty is removed, so getNToDelete and the delete task only see real selections.
         */
        private void toggleDeletion(String book_id, Integer chapter_id) {
            if (m_to_delete == null) {
                m_to_delete = new HashMap<>();
            }
            Set<Integer> chapters = new TreeSet<>();
            if (m_to_delete.containsKey(book_id)) {
                chapters = m_to_delete.get(book_id);
            }
            if (chapters.contains(chapter_id)) {
                chapters.remove(chapter_id);
            } else {
                chapters.add(chapter_id);
            }
            if (chapters != null && !chapters.isEmpty()) {
                m_to_delete.put(book_id, chapters);
            } else {
                m_to_delete.remove(book_id);
            }
        }

        /**
         * Only ever adds, so the mark-all and book buttons can be pressed again without
         * unselecting anything.
         */
        private void markForDeletion(String book_id, Integer chapter_id) {
            if (m_to_delete == null) {
                m_to_delete = new HashMap<>();
            }
            Set<Integer> chapters = new TreeSet<>();
            if (m_to_delete.containsKey(book_id)) {
                chapters = m_to_delete.get(book_id);
            }
            chapters.add(chapter_id);
            m_to_delete.put(book_id, chapters);
        }

        /**
         * Returns the live map. DeleteSelectedChaptersTask copies it before working in the
         * background.
         */
        public Map<String, Set<Integer>> getChaptersToDelete() {
            return m_to_delete;
        }

        /**
         * Sums the set sizes over all books, so {A:{1,2}, B:{5}} gives 3.
         */
        public int getNToDelete() {
            int result = 0;
            if (m_to_delete != null) {
                Set<String> book_keys = m_to_delete.keySet();
                for (String key : book_keys) {
                    Set<Integer> chapters = m_to_delete.get(key);
                    result += chapters != null ? chapters.size() : 0;
                }
            }
            return result;
        }

        /**
         * Parses the cell tag "bookId chapter" and checks it against m_to_delete to set the button
         * background and the marker. A non-numeric chapter throws before any view changes, so the
         * cell stays as it was. A tag that does not split into two parts is treated as not
         * selected.
         */
        private void updateSelectState(RelativeLayout inner_layout) {
            if (inner_layout != null) {
                try {
                    boolean selected = false;

                    String tag = (String) inner_layout.getTag();
                    if (tag != null) {
                        String[] parts = tag.split(" ");
                        if (parts != null && parts.length == 2) {
                            String book_id = parts[0];
                            Integer chapter_id = Integer.parseInt(parts[1]);
                            if (m_to_delete != null) {
                                Set<Integer> chapters = m_to_delete.get(book_id);
                                if (chapters != null) {
                                    selected = chapters.contains(chapter_id);
                                }
                            }
                        }
                    }

                    Button chapter_button = (Button) inner_layout.findViewById(R.id.download_audio_chapter);
                    if (chapter_button != null) {
                        int resource = selected ? 2131034168 : 2131034312;
                        chapter_button.setBackgroundResource(resource);
                    }
                    ImageView marker = (ImageView) inner_layout.findViewById(R.id.download_selected_marker);
                    if (marker != null) {
                        int visibility = selected ? View.VISIBLE : View.GONE;
                        marker.setVisibility(visibility);
                    }
                } catch (Exception e) {
                    // ignore malformed tags
                }
            }
        }

        /**
         * Recycled row views are cleared and rebuilt on every bind. While scrolling only the
         * spinner shows. Otherwise the row is tagged with its book id so updateButtonStates can
         * find it, the book button is set from the book's state, and the grid is built. Finally
         * each chapter with a progress entry gets its progress look.
         */
        @Override
        public void bindView(View list_item_view, Context context, final Cursor c) {
            TextView title = (TextView) list_item_view.findViewById(R.id.download_menu_text_title);
            if (title != null) {
                String title_text = c.getString(c.getColumnIndex("book_name"));
                title.setText(title_text);
            }

            final LinearLayout list_layout = (LinearLayout) list_item_view.findViewById(R.id.download_menu_item_layout);
            View list_progress = list_item_view.findViewById(R.id.download_book_progress);

            if (list_layout != null && list_progress != null) {
                // Reset the items
                list_layout.removeAllViews();

                if (m_scrolling) {
                    list_progress.setVisibility(View.VISIBLE);
                } else {
                    final String book_id = c.getString(c.getColumnIndex("book_id"));
                    if (m_dam_id != null && book_id != null) {
                        list_item_view.setTag(book_id);
                        Button book_download_button = (Button) list_item_view.findViewById(R.id.download_book);
                        if (book_download_button != null) {
                            updateBookDownloadButton(book_download_button, getBookDownloadState(book_id));

                            // In delete mode, it selects every chapter of the book that has a
                            // progress entry, including ones at -1, updating each cell and the
                            // title. In mode 0 it starts the downloads for the whole book. In mode
                            // 2 it does nothing.
                            book_download_button.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    if (m_display_mode == 1) {
                                        if (m_chapter_data != null) {
                                            Map<Integer, Integer> progress_map = null;
                                            if (m_download_progress != null) {
                                                progress_map = m_download_progress.get(book_id);
                                            }
                                            if (progress_map != null) {
                                                Set<Integer> downloads = progress_map.keySet();
                                                for (Integer d : downloads) {
                                                    markForDeletion(book_id, d);
                                                    updateSelectState((RelativeLayout) list_layout.findViewWithTag(book_id + " " + d));
                                                    if (m_action_mode != null) {
                                                        m_action_mode.setTitle(getNToDelete() + " " + getString(2131558903));
                                                    }
                                                }
                                            }
                                        }
                                    } else if (m_display_mode == 0) {
                                        new DownloadAudioChaptersTask().execute(m_dam_id, book_id);
                                    }
                                }
                            });
                        }
                        // Until GetChapterInfoTask has filled the chapter data, books show only
                        // the spinner.
                        if (m_chapter_data != null && m_chapter_data.containsKey(book_id)) {
                            fillChapterGrid(list_layout, list_progress, m_dam_id, book_id);
                        } else {
                            list_progress.setVisibility(View.VISIBLE);
                        }

                        if (m_download_progress != null && m_download_progress.containsKey(book_id)) {
                            Map<Integer, Integer> progress_map = m_download_progress.get(book_id);

                            Set<Integer> chapters = progress_map.keySet();
                            for (Integer chapter_id : chapters) {
                                updateChapterState((RelativeLayout) list_layout.findViewWithTag(book_id + " " + chapter_id), progress_map.get(chapter_id));
                            }
                        }
                    }
                }
            }
        }

        /**
         * newView only inflates the row layout. All content is set in bindView.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return getActivity().getLayoutInflater().inflate(R.layout.menu_item_download, null);
        }

        /**
         * Mode 1 always shows an enabled delete button. Mode 0 hides the button when every chapter
         * is downloaded, shows it disabled with a downloading label while the rest are in
         * progress, and shows it enabled otherwise. Mode 2 keeps its space but makes it invisible
         * and disabled.
         */
        private void updateBookDownloadButton(Button download_button, DownloadState book_download_state) {
            if (download_button != null) {
                if (m_display_mode == 1) {
                    download_button.setVisibility(Button.VISIBLE);
                    download_button.setText(R.string.download_delete_button);
                    download_button.setEnabled(true);
                } else if (m_display_mode == 0) {
                    download_button.setText(R.string.download_all_button);
                    if (book_download_state == DownloadState.ALL) {
                        download_button.setVisibility(Button.GONE);
                        download_button.setEnabled(false);
                    } else if (book_download_state == DownloadState.DOWNLOADING) {
                        download_button.setText(R.string.download_all_downloading_button);
                        download_button.setVisibility(Button.VISIBLE);
                        download_button.setEnabled(false);
                    } else if (book_download_state == DownloadState.NOT_ALL) {
                        download_button.setText(R.string.download_all_button);
                        download_button.setVisibility(Button.VISIBLE);
                        download_button.setEnabled(true);
                    }
                } else {
                    download_button.setVisibility(Button.INVISIBLE);
                    download_button.setEnabled(false);
                }
            }
        }

        /**
         * Emptying the cache makes the next updateButtonStates look every chapter view up again by
         * tag.
         */
        public void clearCachedViews() {
            if (m_chapter_items != null) {
                m_chapter_items.clear();
            }
        }
        /**
         * Walks every cursor row. For each book with progress entries, it updates the book button
         * when the row is on screen and applies each chapter's look through the cache or a tag
         * lookup. A lookup that returned null is tried again on the next call, because a null
         * cache hit falls through to findViewWithTag. The loop stops early if the cursor is closed
         * meanwhile.
         */
        public void updateButtonStates(ListView list_view) {
            if (m_chapter_items == null) {
                m_chapter_items = new HashMap<>();
            }
            final Cursor c = getCursor();
            if (c != null && !c.isClosed() && c.moveToFirst()) {
                do {
                    String book_id = c.getString(c.getColumnIndex("book_id"));
                    if (book_id != null && m_download_progress != null && m_download_progress.containsKey(book_id)) {
                        RelativeLayout book_layout = (RelativeLayout) list_view.findViewWithTag(book_id);
                        Button download_button = null;
                        if (book_layout != null) {
                            download_button = (Button) book_layout.findViewById(R.id.download_book);
                        }

                        DownloadState book_download_state = getBookDownloadState(book_id);

                        if (download_button != null) {
                            updateBookDownloadButton(download_button, book_download_state);
                        }

                        Map<Integer, Integer> chapter_map = m_download_progress.get(book_id);
                        Set<Integer> chapters = chapter_map.keySet();
                        for (Integer chapter : chapters) {
                            String tag = book_id + " " + chapter;
                            RelativeLayout chapter_layout = m_chapter_items.get(tag);
                            if (chapter_layout == null) {
                                chapter_layout = (RelativeLayout) list_view.findViewWithTag(tag);
                                m_chapter_items.put(tag, chapter_layout);
                            }
                            updateChapterState(chapter_layout, chapter_map.get(chapter));
                        }
                    }
                } while (!c.isClosed() && c.moveToNext());
            }
        }

        /**
         * Applies one of three looks to a chapter cell. Below 0 means not downloaded: green button
         * and no bar. At 100 or more the background depends on delete mode and the bar is hidden.
         * From 0 to 99 the bar shows the percentage.
         */
        private void updateChapterState(RelativeLayout chapter_item, Integer chapter_progress) {
            if (chapter_item != null) {
                ProgressBar chapter_progress_bar = (ProgressBar) chapter_item.findViewById(R.id.download_chapter_progress);
                Button chapter_button = (Button) chapter_item.findViewById(R.id.download_audio_chapter);
                if (chapter_progress_bar != null && chapter_button != null) {
                    if (chapter_progress < 0) {
                        chapter_button.setBackgroundResource(R.drawable.download_button_green);
                        chapter_button.setTextColor(getResources().getColor(R.color.button_text_grey));
                        chapter_button.setShadowLayer(0, 0, 1, getResources().getColor(R.color.dark_grey));
                        chapter_progress_bar.setVisibility(View.GONE);
                    } else if (chapter_progress >= 100) {
                        chapter_button.setBackgroundResource(m_display_mode == 1 ? 2131034312 : 2131034311);
                        chapter_button.setShadowLayer(0, 0, -1, getResources().getColor(R.color.white));
                        chapter_button.setTextColor(getResources().getColor(android.R.color.white));
                        chapter_progress_bar.setVisibility(View.GONE);
                        chapter_progress_bar.setProgress(chapter_progress);
                    } else {
                        chapter_button.setBackgroundResource(2131034246);
                        chapter_button.setShadowLayer(0, 0, 1, getResources().getColor(R.color.dark_grey));
                        chapter_button.setTextColor(getResources().getColor(R.color.button_text_white));
                        chapter_progress_bar.setVisibility(View.VISIBLE);
                        chapter_progress_bar.setProgress(chapter_progress);
                    }
                }
            }
        }
    }

    /**
     * ALL means every chapter is at 100 or more. DOWNLOADING means every chapter is either done or
     * in progress. NOT_ALL is every other case.
     */
    private enum DownloadState {
        ALL, NOT_ALL, DOWNLOADING;
    }

    /**
     * Implements "download all" for one book and needs the network. Each chapter of the book with
     * no download yet is handed to the service and recorded at 0. The collected map is merged into
     * the adapter on the UI thread, followed by a refresh.
     */
    private class DownloadAudioChaptersTask extends AsyncTask<String, Object, Map<String, Map<Integer, Integer>>> {
        @Override
        protected Map<String, Map<Integer, Integer>> doInBackground(String... data) {
            Map<String, Map<Integer, Integer>> download_map = new HashMap<>();
            Activity activity = getActivity();
            if (activity != null && data != null && data.length > 1 && GlobalResources.checkForNetworkConnectivity(activity)) {
                String dam_id = data[0];
                String book_id = data[1];

                try {
                    if (m_chapter_data != null && m_chapter_data.containsKey(book_id)) {
                        Set<Integer> chapters = m_chapter_data.get(book_id);
                        if (m_audio_adapter != null && chapters != null) {
                            for (Integer chapter : chapters) {
                                int progress = m_audio_adapter.getDownloadProgress(book_id, chapter);
                                // Chapters in progress or downloaded are left alone. With chapters
                                // {1,2,3} and progress {1:100, 2:30}, only chapter 3 starts.
                                if (progress < 0) {
                                    DownloadService.startDownload(activity, dam_id, book_id, String.valueOf(chapter));
                                    Map<Integer, Integer> chapter_progress_map = download_map.get(book_id);
                                    if (chapter_progress_map == null) {
                                        chapter_progress_map = new TreeMap<>();
                                    }
                                    chapter_progress_map.put(chapter, Integer.valueOf(0));
                                    download_map.put(book_id, chapter_progress_map);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return download_map;
        }

        protected void onPreExecute() {
            // Runs on the UI thread before the background part, which itself checks the network
            // again and does nothing when offline.
            GlobalResources.checkNetworkWithError(getActivity());
        }

        protected void onProgressUpdate(Object... constructor_data) {
            try {
                String book_id = (String) constructor_data[0];
                Integer chapter_id = (Integer) constructor_data[1];
                setChapterDownloadProgress(book_id, chapter_id, Integer.valueOf(0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * An empty map, for example when offline, merges nothing, but the buttons are still
         * refreshed.
         */
        protected void onPostExecute(Map<String, Map<Integer, Integer>> map) {
            setBulkDownloadProgress(map);
            updateChapterStates();
        }
    }
}
