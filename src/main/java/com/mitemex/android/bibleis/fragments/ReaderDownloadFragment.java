/*
 * Shows a panel of download choices for the chapter being read: chapter audio, whole-book audio
 * and the text volume, each a ReaderDownloadItem. init works out from the chapter's dam id whether
 * audio and text exist. CheckBooksTask then fetches any missing book and chapter records in the
 * background and chains to SetupAdapterTask, which builds the item list and attaches or swaps the
 * adapter. A click on a text item opens the download agreement fragment, and a click on an audio
 * item asks the parent fragment, through InterfaceListener, to start the download. After the
 * agreement is accepted or finished through login, EventBus events start the download of the
 * clicked id and its paired edition.
 */
package com.mitemex.android.bibleis.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mitemex.android.bibleis.BibleIs;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.adapters.ReaderDownloadAdapter;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Book;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.dataclasses.EmailCaptureBody;
import com.mitemex.android.bibleis.dataclasses.ReaderDownloadItem;
import com.mitemex.android.bibleis.dataclasses.Volume;
import com.mitemex.android.bibleis.event.DownloadAgreementAcceptedEvent;
import com.mitemex.android.bibleis.event.DownloadAgreementLoginEvent;
import com.mitemex.android.bibleis.utils.AccountInstance;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fragment for the downloads from Text Fragment
 */

public class ReaderDownloadFragment extends BaseFragment {

    /* Resources */
    ListView listDownload;
    /**
     * Taken from the parent fragment in onAttach. It receives download requests, busy-state
     * changes and close clicks.
     */
    InterfaceListener interfaceListener;

    /* Logic */
    String bookID;
    /**
     * bookID, bookName and damID are filled by init and read by SetupAdapterTask on a background
     * thread. No list is built while any of them is null.
     */
    String bookName;
    int chapterID;
    String damID;
    /**
     * Replaced by a fresh list on every successful SetupAdapterTask run. setDownloadButtonState
     * looks only at its first element.
     */
    ArrayList<ReaderDownloadItem> listOfItems = new ArrayList<>();
    /**
     * Stays null until the first successful SetupAdapterTask run, and clear sets it back to null.
     * init does nothing while it holds items, so call clear before loading a new chapter.
     */
    ReaderDownloadAdapter adapter = null;
    /**
     * Holds the last clicked item so the agreement event handlers can read its download info
     * later.
     */
    ReaderDownloadItem currentItem;   // this is used after a user accepts the download agreement
    /**
     * Decides whether the two audio items are built, and shapes the position offset in
     * setDownloadProgress.
     */
    boolean hasAudio;
    boolean hasText;


    /**
     * Instantiate this fragment
     * @return reference to this fragment
     */


    public static ReaderDownloadFragment newInstance() {
        return  new ReaderDownloadFragment();
    }

    public void setNightMode(boolean nightMode) {
        View view = getView();
        if (view != null) {
            RelativeLayout container = (RelativeLayout) view.findViewById(R.id.downloads_container);
            if (container != null) {
                container.setBackgroundResource(nightMode ? 2131034208 : 2131034207);
            }
        }
    }


    /**
     * An interface for downloading
     */

    public interface InterfaceListener {
        public void startDownload(String ... items);
        public void fragmentInProgress(boolean inProgress);
        public void downloadFragmentOnCloseClicked();
    }

    /**
     * Lifecycle - Instantiate the interface
     * @param activity the parent Activity
     */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener comes from the parent fragment, not the hosting activity. A parent that
        // does not implement the interface fails here with a ClassCastException that names it.
        Fragment parentFragment = getParentFragment();
        try {
            interfaceListener = (InterfaceListener )parentFragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(parentFragment.toString() + " must implement InterfaceListner");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_reader_download, container, false);

        ImageView btnClose = (ImageView)rootView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interfaceListener.downloadFragmentOnCloseClicked();
            }
        });

        listDownload = (ListView)rootView.findViewById(R.id.listDownload);
        listDownload.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Saved before any check, so the agreement events still know which item opened the
                // agreement.
                currentItem = (ReaderDownloadItem) parent.getItemAtPosition(position);
                String[] downloadInfo = currentItem.getDownloadInfo();
                // Items already on the device, or with no download info, ignore the click.
                if (currentItem.hasFile() == false && downloadInfo != null && downloadInfo.length > 0) {
                    String event = null;
                    String label = null;
                    // The length of the download info tells the item kind: one element (the dam
                    // id) is the text item, two (dam, book) is book audio, three (dam, book,
                    // chapter) is chapter audio. Text first shows the agreement, added over the
                    // current screen and onto the back stack. Its download only starts from the
                    // agreement events.
                    if (downloadInfo.length == 1) {
                        String damID = downloadInfo[0];
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            FragmentManager fragmentManager = activity.getSupportFragmentManager();
                            fragmentManager.beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                                    .add(R.id.fragment_container, TextDownloadContractFragment.newInstance(DBContent.getVolumeByDamId(getActivity(), damID), damID)).addToBackStack(null).commit();
                        }
                    } else {
                        String damID = downloadInfo[0];
                        // Only the analytics label uses the shortened id; a 10-character dam id
                        // keeps its first 8 characters. For example, book audio with info
                        // {"ABCDEFGHIJ", "Gen"} gives the label "ABCDEFGH:Gen".
                        if (damID.length() == 10)
                            damID = damID.substring(0, 8);
                        if (downloadInfo.length == 2) {
                            event = "DownloadPanelDownloadBook";
                            label = damID + ":" + downloadInfo[1];
                        }
                        else if (downloadInfo.length == 3) {
                            event = "DownloadPanelDownloadChapter";
                            label = damID + ":" + downloadInfo[1] + ":" + downloadInfo[2];
                        }
                        // The untrimmed download info goes to the listener.
                        interfaceListener.startDownload(downloadInfo);
                    }
                    // Only the audio branches set event and label, so the text path is not tracked
                    // here.
                    if (event != null && label != null)
                        trackEvent (event, label, 0);

                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment is registered only between onResume and onPause, so agreement events posted
        // while it is paused do not reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Push new information to the adapter, if needed.
     */

    public void refreshAdapter() {
        FragmentActivity activity = getActivity();
        if (adapter != null  && activity != null) {
            // Each item rechecks its file state. Items that now have no file get their progress
            // reset to -1 before the list is redrawn.
            for (int i = 0; i < adapter.getCount(); i++) {
                ReaderDownloadItem item = adapter.getItem(i);
                item.refresh(activity);

                if (item.hasFile() == false) {
                    adapter.setProgress(i, -1);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Clear the state of this fragment, pending an initialization.
     */

    public void clear() {
        // Dropping the adapter reference lets init run again. Passing the null adapter to the list
        // empties the view.
        if (adapter != null) {
            adapter = null;
        }
        if (listDownload != null) {
            listDownload.setAdapter(adapter);
            listDownload.invalidateViews();
        }
    }

    /**
     * Initialize the state of this fragment by supplying pertintent information
     * @param chapter is the starting point for information
     */

    public void init(Chapter chapter) {
        FragmentActivity activity = getActivity();
        // init only runs when no items are loaded yet and the chapter passes validate.
        if (activity != null && chapter != null && chapter.validate() && (adapter == null || adapter.getCount() == 0)) {
            Book book = DBContent.getBook(activity, chapter);
            if (book != null) {
                // DBContent.getCorrectDamId may substitute a different dam id for this book, and
                // every later step uses that corrected id.
                damID = DBContent.getCorrectDamId(activity, chapter.dam_id, chapter.book_id);
                bookID = chapter.book_id;
                chapterID = chapter.chapter_id;
                bookName = book.name;

                Volume volume = DBContent.getVolumeByDamId(getActivity(), damID);
                // The edition letter picks which availability flags apply: "P" uses the PT flags,
                // "O" the OT flags, and any other letter the NT flags.
                boolean otEdition = Volume.getEditionFromDamId(damID).equals("O");
                boolean ptsEdition = Volume.getEditionFromDamId(damID).equals("P");
                if (ptsEdition)
                    hasAudio = volume.hasPTAudio();
                else
                    hasAudio = otEdition ? volume.hasOTAudio() : volume.hasNTAudio();
                if (ptsEdition)
                    hasText = volume.hasPTScripture();
                else
                    hasText = otEdition ? volume.hasOTScripture() : volume.hasNTScripture();


                // Starts the two-task chain. The list only appears when SetupAdapterTask finishes.
                new CheckBooksTask().execute(new String[]{damID, bookID});
            }
        }
    }

    /**
     * Set the download progress for a specific item
     * @param pos 		the adapter item
     * @param prog		the progress for that item
     */

    public void setDownloadProgress(final int pos, final int prog) {
        Activity activity = getActivity();
        if (activity != null) {
            // Callers may be on a background thread, so the adapter is changed only on the UI
            // thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        // The adapter can hold 1 to 3 items, but callers give pos as if all three
                        // were present. Example: if chapterID is 0 the chapter item is dropped,
                        // so offset is 1 and pos 1 maps to item 0. With all three
                        // items the offset is 0.
                        int offset = hasAudio ? (chapterID == 0 ? 1 : 0) : 2;
                        // These two dam ids always use offset 0, whatever the audio and chapter
                        // state.
                        if (damID.equals("ENGNABN2DA") || damID.equals("ENGNABN2ET"))
                            offset = 0;

                        adapter.setProgress(pos - offset, prog);
                    }
                }
            });
        }
    }

    /**
     * Task to check for books that have not been downloaded and to download if needed.
     */

    private class CheckBooksTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            // The busy state set here is cleared only at the end of
            // SetupAdapterTask.onPostExecute, so it spans both tasks.
            interfaceListener.fragmentInProgress(true);
        }

        @Override
        protected Void doInBackground(String ... params) {
            // The ids come in as parameters, copied from the fields when init ran.
            String damID = params[0];
            String bookID = params[1];
            FragmentActivity activity = getActivity();
            if (activity != null) {
                DBContent.getBooksIfNotDownloaded(activity, damID);
                DBContent.getChaptersIfNotDownloaded(activity, damID, bookID);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Chained from onPostExecute so that the list is built only after the book and chapter
            // records have been fetched.
            new SetupAdapterTask().execute();
        }

    }

    /**
     * Task to setup the available list of downloadable elements
     */

    private class SetupAdapterTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // The result is false when required state is missing or the book or its chapters can't
            // be loaded. In that case the previous list and adapter stay as they were.
            boolean result = true;
            FragmentActivity activity = getActivity();
            if (activity != null && listDownload != null && damID != null && bookID != null && bookName != null) {
                Book book = DBContent.getBook(activity, damID, bookID);
                if (book != null && book.chapters != null) {
                    // A new list each run lets the adapter swap to it as a whole.
                    listOfItems = new ArrayList<ReaderDownloadItem>();
                	if (hasAudio) {
                        ReaderDownloadItem chapterAudio = new ReaderDownloadItem(activity, damID, bookID, bookName, chapterID);
                        chapterAudio.setDownloadInfo(damID, bookID, String.valueOf(chapterID));
                        ReaderDownloadItem bookAudio = new ReaderDownloadItem(activity, book.chapters, damID, bookID, bookName);
                        bookAudio.setDownloadInfo(damID, bookID);
                        // A chapterID of 0 drops the chapter item. The order is chapter audio,
                        // book audio, then text, which is the order setDownloadProgress's offset
                        // assumes.
                        if (chapterID != 0)
                        	listOfItems.add(chapterAudio);
                        listOfItems.add(bookAudio);
                    }
                    if (hasText) {
                    	ReaderDownloadItem text = new ReaderDownloadItem(activity, damID);
                    	text.setDownloadInfo(damID);
                    	listOfItems.add(text);
                    }
                }
                else
                    result = false;
            }
            else
                result = false;
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            FragmentActivity activity = getActivity();
            if (success && activity != null && listOfItems != null) {
                // The first success creates the adapter and later ones swap its items, so the
                // ListView keeps one adapter.
                if (adapter == null) {
                    adapter = new ReaderDownloadAdapter(activity, listOfItems);
                    listDownload.setAdapter(adapter);
                }
                else {
                    adapter.swapItems(activity, listOfItems);
                    listDownload.invalidateViews();
                }

                setDownloadButtonState();
            }
            // The busy state is cleared on failure as well as success.
            interfaceListener.fragmentInProgress(false);
        }

    }

    /**
     * Handle download agreement
     * @param event
     */

    public void onEventMainThread(DownloadAgreementAcceptedEvent event)
    {

        FragmentActivity activity = getActivity();
        // Both agreement handlers start the clicked id and, for editions "O" and "N", the same id
        // switched to the other of those two editions. Both also report the acceptance through
        // captureEmail.
        String[] downloadInfo = currentItem.getDownloadInfo(); // get the dam_id that was clicked at first
        if (activity != null) {
            captureEmail();

            String damID = downloadInfo[0];
            String opposingDamID = null;
            String edition = Volume.getEditionFromDamId(damID);
            if(edition.equals("O")){
                opposingDamID = Volume.setEditionForDamId(damID,"N");
            }
            else if(edition.equals("N")){
                opposingDamID = Volume.setEditionForDamId(damID,"O");
            }
            interfaceListener.startDownload(damID);
            interfaceListener.startDownload(opposingDamID);

            if (damID.length() == 10)
                damID = damID.substring(0, 8);
        }
    }

    public void onEventMainThread(DownloadAgreementLoginEvent event) {
        // First pops the top back-stack entry, then runs the same download steps as the accepted
        // handler.
        getActivity().getSupportFragmentManager().popBackStack();

        FragmentActivity activity = getActivity();
        String[] downloadInfo = currentItem.getDownloadInfo(); // get the dam_id that was clicked at first
        if (activity != null) {
            captureEmail();

            String damID = downloadInfo[0];
            String opposingDamID = null;
            String edition = Volume.getEditionFromDamId(damID);
            if(edition.equals("O")){
                opposingDamID = Volume.setEditionForDamId(damID,"N");
            }
            else if(edition.equals("N")){
                opposingDamID = Volume.setEditionForDamId(damID,"O");
            }
            interfaceListener.startDownload(damID);
            interfaceListener.startDownload(opposingDamID);

            if (damID.length() == 10)
                damID = damID.substring(0, 8);
        }
    }

    private void setDownloadButtonState() {
        try {
            // The icon reflects only the first item's file state, which is chapter audio when that
            // item exists. Any exception, for example when there is no view yet, is swallowed.
            ImageView btnDownload = (ImageView)getView().findViewById(R.id.btnDownload);
            if (listOfItems != null && listOfItems.size() > 0 && listOfItems.get(0).hasFile()) {
                btnDownload.setImageResource(R.drawable.btn_download);
            }
            else {
                btnDownload.setImageResource(R.drawable.btn_inactive);
            }
        }
        catch (Exception ex) {
            // if this code fails, there would be an exception but we dont' care
        }
    }

    private void captureEmail() {
        // Sends the signed-in account's email, the clicked item's dam id and the fixed note
        // "agreed to download". Both callbacks are empty, so the outcome is ignored.
        EmailCaptureBody emailCaptureReportBody = new EmailCaptureBody(AccountInstance.getAccount(getActivity()).email, currentItem.getDamID(), "agreed to download");
        BibleIs.getCaptureEmailService().captureEmail(emailCaptureReportBody, new Callback<Response>() {
            @Override
            public void success(Response report, Response response) {}

            @Override
            public void failure(RetrofitError error) {}
        });
    }

}
