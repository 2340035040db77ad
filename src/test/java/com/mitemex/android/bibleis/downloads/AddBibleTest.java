/*
 * Walks through adding a Bible for offline use from the reader's My Downloads screen. Offline, the
 * add button shows only a "No Connection" dialog and starts nothing. Online, it first shows a
 * mobile-data warning whose checkbox stops it being shown again. It then opens the library, which
 * finishes after a language is chosen and opens the Bibles list for a result. Choosing a version
 * opens that Bible's download screen with its dam_id. A second tap on add skips the warning and
 * goes straight to the library.
 */
package com.mitemex.android.bibleis.downloads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.BiblesActivity;
import com.mitemex.android.bibleis.activity.DownloadChaptersActivity;
import com.mitemex.android.bibleis.activity.LibraryActivity;
import com.mitemex.android.bibleis.activity.NavigationActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job: add a Bible for offline use, through the library, to its download screen. */
public class AddBibleTest extends DownloadsTestCase {

    @Test
    public void addsABibleThroughTheLibrary() {
        // The reader is opened on ENGESVN2ET, while the Bible added later is ENGESVO2ET, so the
        // download screen is for a different Bible.
        NavigationActivity nav = openReader("ENGESVN2ET", "John", 1);
        openMyDownloads(nav);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Offline, "add" only says so.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        nav.findViewById(R.id.activity_downloads_add_book).performClick();
        settle();
        assertEquals("No Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Offline, the tap opens no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Online: the data warning (not to be shown again), then the library, opened for downloads.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        nav.findViewById(R.id.activity_downloads_add_book).performClick();
        settle();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Downloads can be large. Without a Wi-Fi connection they may use your mobile data.",
                shadowOf(warning).getMessage().toString());
        ((CheckBox) shadowOf(warning).getView()).setChecked(true);
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent intent = nextStarted();
        // The library is opened with from_downloads set, so a chosen Bible leads to its download
        // screen.
        assertTrue(intent.getBooleanExtra("from_downloads", false));
        LibraryActivity library = start(intent);

        // Languages: English, then its Bible.
        ((ViewPager) library.findViewById(R.id.view_pager)).setCurrentItem(1);
        settle();
        ListView languages = library.findViewById(R.id.languages_list);
        row(languages, "English").performClick();
        settle();
        // Choosing a language finishes the library, and the Bibles list is started from it for a
        // result.
        assertTrue(library.isFinishing());
        BiblesActivity bibles = start(shadowOf(library).getNextStartedActivityForResult().intent);
        ListView versions = bibles.findViewById(R.id.list);
        row(versions, "Sample Edition Non-Drama").performClick();
        settle();
        assertTrue(bibles.isFinishing());
        Intent chosen = nextStarted();
        // Choosing a version finishes the Bibles list and opens the download screen for that
        // Bible's dam_id.
        assertEquals(DownloadChaptersActivity.class.getName(), chosen.getComponent().getClassName());
        assertEquals("ENGESVO2ET", chosen.getStringExtra("dam_id"));
        DownloadChaptersActivity screen = start(chosen);
        ListView books = screen.findViewById(R.id.download_audio_list);
        // The books arrive after the screen opens, so the test waits for rows before reading the
        // first three titles.
        waitFor("the Bible's books", () -> books.getChildCount() > 0);
        assertEquals(java.util.List.of("Genesis", "Psalms", "Matthew"), rows(books, R.id.download_menu_text_title).subList(0, 3));

        // The warning is not shown again.
        nav.findViewById(R.id.activity_downloads_add_book).performClick();
        settle();
        // The latest dialog is still the first warning, so no new dialog was shown, and the
        // library starts at once.
        assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(LibraryActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
