package com.mitemex.android.bibleis.downloads;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.activity.DownloadChaptersActivity;
import com.mitemex.android.bibleis.adapters.ReaderDownloadAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job: cancel a running download; what arrived so far goes and the item is not downloaded again. */
public class CancelDownloadTest extends DownloadsTestCase {

    @Test
    public void cancelsATextDownloadHalfWay() {
        NavigationActivity nav = openReader("ENGESVN2ET", "John", 1);
        ReaderDownloadAdapter panel = openDownloadPanel(nav);
        View accept = textAgreement(nav, "ada@example.org");
        // The service's next progress report (after each testament's first book) waits for this lock.
        synchronized (downloadProgress) {
            accept.performClick();
            deliverStartCommands();
            waitFor("half of each testament", () -> storedChapters("verse_table_ENGESVN2").equals(List.of("Matt 1"))
                    && storedChapters("verse_table_ENGESVO2").equals(List.of("Gen 1", "Gen 2")));
            waitFor("the stop button", () -> panelRow(nav, 2).findViewById(R.id.button_stop_download).getVisibility() == View.VISIBLE);
            panelRow(nav, 2).findViewById(R.id.button_stop_download).performClick();
            deliverStartCommands();
        }
        waitFor("the text shown as not downloaded", () -> storedChapters("verse_table_ENGESVN2").isEmpty()
                && storedChapters("verse_table_ENGESVO2").isEmpty() && !panel.getItem(2).hasFile() && panel.getProgress(2) < 0);
        assertEquals(View.GONE, panelRow(nav, 2).findViewById(R.id.button_stop_download).getVisibility());
    }

    @Test
    public void deletingAChapterStillDownloadingCancelsIt() {
        DownloadChaptersActivity screen = openDownloadScreen();
        ListView books = screen.findViewById(R.id.download_audio_list);
        // The service's report that the chapter is complete waits for this lock.
        synchronized (downloadProgress) {
            books.findViewWithTag("Gen 2").findViewById(R.id.download_audio_chapter).performClick();
            deliverStartCommands();
            waitFor("the chapter's file", () -> genesis2.length() > 0);
            books.findViewWithTag("Gen 1").findViewById(R.id.download_audio_chapter).performLongClick();
            waitForScreen("the delete mode", () -> "Select All".equals(((android.widget.Button) row(books, "Genesis")
                    .findViewById(R.id.download_book)).getText().toString()) && books.findViewWithTag("Gen 2") != null);
            books.findViewWithTag("Gen 2").findViewById(R.id.download_audio_chapter).performClick();
            // (settle() would wait for the held download: the screen is drawn by then anyway)
            find(screen.getWindow().getDecorView(), "Delete").performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The chapter's running download is canceled before its file is deleted.
            waitFor("the chapter deleted", () -> !genesis2.exists());
            deliverStartCommands();
        }
        // Once the service is done, the chapter is neither on the device nor shown as downloaded.
        waitFor("the service done", downloadProgress::isEmpty);
        settle();
        waitForScreen("Genesis 2 shown as not downloaded", () -> {
            View cell = books.findViewWithTag("Gen 2");
            return cell != null && !(cell.findViewById(R.id.download_audio_chapter).getBackground() instanceof ColorDrawable)
                    && !genesis2.exists();
        });
    }
}
