/*
 * Creates two kinds of earlier download: the audio of two Genesis chapters from one Bible, and the
 * text of the reader's own Bible after its licence agreement. It then works My Downloads through
 * its first-time tooltip, its list, selection and deletion. The last checks confirm that deletion
 * reaches storage and not only the screen. The audio files leave the folder, the verse rows leave
 * the database, the list empties, selection mode ends and the add-book control shows.
 */
package com.mitemex.android.bibleis.downloads;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.services.DownloadService;
import com.mitemex.android.bibleis.utils.AudioDownloads;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job: My Downloads lists the Bibles with downloaded text or audio; select and delete removes them. */
public class MyDownloadsTest extends DownloadsTestCase {

    @Test
    public void listsAndDeletesDownloadedBibles() {
        NavigationActivity nav = openReader("BCHWBTP2ET", "Mark", 1);
        // Earlier downloads: another Bible's audio, and this Bible's text after its licence agreement.
        File folder = new File(AudioDownloads.getAudioDownloadPath(app));
        // Both chapters belong to one Bible and are queued before the services run, so the folder
        // should end up with two files behind a single My Downloads row.
        DownloadService.startDownload(nav, "ENGESVO2ET", "Gen", "1");
        DownloadService.startDownload(nav, "ENGESVO2ET", "Gen", "2");
        runStartedServices();
        waitFor("the audio", () -> folder.list().length == 2);
        openDownloadPanel(nav);
        // textAgreement signs up on the way and returns the "I Accept" button. Clicking it queues
        // the text download.
        textAgreement(nav, "reader@example.org").performClick();
        runStartedServices();
        // Waiting on the stored chapters, not on the panel, ensures the text is in the database
        // before My Downloads reads it.
        waitFor("the text", () -> storedChapters("verse_table_BCHWBTP2").size() == 2);

        ListView list = openMyDownloads(nav);
        assertEquals(View.VISIBLE, nav.findViewById(R.id.fragment_downloaded_bibles_first_time_tooltip).getVisibility());
        nav.findViewById(R.id.fragment_downloaded_bibles_first_time_tooltip).performClick();
        assertEquals(View.GONE, nav.findViewById(R.id.fragment_downloaded_bibles_first_time_tooltip).getVisibility());
        // Audio alone earns one Bible a row, and text alone earns the other.
        assertEquals(List.of("Sample Edition Non-Drama", "Buk Ŋaɓe Non-Drama"), rows(list, R.id.version_title));
        assertEquals(List.of("ESV", "WBT"), rows(list, R.id.abbreviation));

        // Select: a long press takes one, a tap leaves it again, Select All takes both.
        row(list, 0).performLongClick();
        // The long press on the first row enters selection mode with that row taken, and the count
        // appears as the title.
        assertNotNull(shown(nav, "1 selected"));
        row(list, 0).performClick();
        // In selection mode a plain tap toggles a row, so tapping the same row drops the count to
        // zero while the mode stays open.
        assertNotNull(shown(nav, "0 selected"));
        shown(nav, "Select All").performClick();
        assertNotNull(shown(nav, "2 selected"));
        // Delete only asks. Nothing is removed until the confirmation's positive button is
        // clicked.
        shown(nav, "Delete").performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete the selected Bibles from this device?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        // Both audio files are gone. storedChapters gives an empty list whether the rows or the
        // whole table are gone.
        assertEquals(0, folder.list().length);
        assertEquals(List.of(), storedChapters("verse_table_BCHWBTP2"));
        assertEquals(0, list.getAdapter().getCount());
        // The selection title has gone, so deletion also ended selection mode.
        assertNull(shown(nav, "2 selected"));
        assertEquals(View.VISIBLE, nav.findViewById(R.id.activity_downloads_add_book).getVisibility());
    }
}
