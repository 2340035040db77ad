/*
 * Follows a text download from the panel's text row through the licence screen, an account sign-up
 * in its own activity and acceptance. It then reads a chapter of the other testament with the
 * network gone. While sign-up runs, the reader is paused and stopped, and it is brought back
 * afterwards. After that the licence screen offers acceptance and shows the new e-mail. Acceptance
 * stores the verses of both testaments and posts an e-mail capture request. The offline part goes
 * through the browse activity, passes its result back to the reader and checks the verses loaded
 * into the page.
 */
package com.mitemex.android.bibleis.downloads;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.AccountLoginActivity;
import com.mitemex.android.bibleis.activity.BrowseActivity;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.adapters.ReaderDownloadAdapter;

import org.junit.Test;

import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job: download a Bible's text after its licence agreement (signing up on the way), then read it offline. */
public class TextDownloadTest extends DownloadsTestCase {

    @Test
    public void downloadsABiblesTextAfterTheLicenceAndReadsItOffline() {
        NavigationActivity nav = openReader("ENGESVN2ET", "John", 1);
        ReaderDownloadAdapter panel = openDownloadPanel(nav);
        ListView list = nav.findViewById(R.id.listDownload);
        // Row 2 of this reader's panel is the text row for its Bible.
        assertEquals("Sample Edition Non-Drama Text", panel.getItem(2).getText());
        list.performItemClick(null, 2, 2);
        settle();

        // The licence: the version, its mark; logged out, an account is offered first.
        assertEquals("ESV", ((TextView) nav.findViewById(R.id.text_download_version_code)).getText().toString());
        assertEquals("Sample Edition Non-Drama", ((TextView) nav.findViewById(R.id.text_download_version_name)).getText().toString());
        assertEquals("Sample text written for testing. Free to copy.",
                ((TextView) nav.findViewById(R.id.text_download_copyright)).getText().toString());
        // While the user is logged out, the accept link is hidden and the button offers only to
        // create an account.
        assertEquals(View.GONE, nav.findViewById(R.id.text_download_accept_link).getVisibility());
        Button button = nav.findViewById(R.id.text_download_is_logged_button);
        assertEquals("Create an Account", button.getText().toString());

        // Sign-up, over the reader, and back.
        button.performClick();
        // The reader goes through pause and stop as it would when the sign-up screen covers it.
        controllerOf(nav).pause().stop();
        AccountLoginActivity signUp = startNext();
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.confirm).getVisibility());
        completeSignUp(signUp, "reader@example.org");
        // Sign-up finishes its own activity once the account is complete.
        assertTrue(signUp.isFinishing());
        // The checks below rely on the reader coming back to the foreground, where it shows the
        // signed-in state.
        controllerOf(nav).restart().start().resume();
        settle();
        assertEquals("I Accept", button.getText().toString());
        assertEquals("reader@example.org", ((TextView) nav.findViewById(R.id.text_download_email)).getText().toString());
        assertEquals(View.VISIBLE, nav.findViewById(R.id.text_download_accept_link).getVisibility());

        // "I accept": every book of both testaments, and the e-mail capture.
        button.performClick();
        settle();
        // The click queues the download, and running the started services carries it out.
        runStartedServices();
        waitFor("the text shown as downloaded", () -> panel.getItem(2).hasFile());
        // The reader shows a New Testament Bible, yet acceptance also fills the Old Testament
        // table. Rows come in book order, then chapter order.
        assertEquals(List.of("Gen 1", "Gen 2", "Ps 1"), storedChapters("verse_table_ENGESVO2"));
        assertEquals(List.of("Matt 1", "Mark 1", "Mark 2", "John 1", "John 2", "John 3"), storedChapters("verse_table_ENGESVN2"));
        // The request is matched in full, path line and JSON body together, so the e-mail, the
        // dam_id and the description must all agree.
        waitFor("the e-mail capture", () -> StandInServer.received("capture").contains("POST /capture/email-capture\n"
                + "{\"email\":\"reader@example.org\",\"dam_id\":\"ENGESVN2ET\",\"description\":\"agreed to download\"}"));
        // A tap on the downloaded text shows no licence again.
        list.performItemClick(null, 2, 2);
        settle();
        // Once the text is downloaded, the licence button is not in the view tree at all.
        assertNull(nav.findViewById(R.id.text_download_is_logged_button));

        // Offline, another chapter of the other testament reads from the device.
        goOffline();
        shadowOf(nav).getOptionsMenu().findItem(R.id.menu_browse).getActionView().performClick();
        // The browse activity is started for a result. Its intent is kept so that the result can
        // be handed back against the same request.
        Intent browseIntent = shadowOf(nav).getNextStartedActivityForResult().intent;
        BrowseActivity browse = start(browseIntent);
        ExpandableListView books = browse.findViewById(R.id.browselist);
        // Child 0 is the first book, Genesis, and expanding it shows the chapter labels searched
        // below.
        books.getChildAt(0).findViewById(R.id.booklabelcontainer).performClick();
        settle();
        waitForScreen("the chapters of Genesis", () -> find(books.getChildAt(0), "2") != null);
        find(books.getChildAt(0), "2").performClick();
        // The browse result reaches the reader by hand, matched to the intent it was started with.
        shadowOf(nav).receiveResult(browseIntent, Activity.RESULT_OK, shadowOf(browse).getResultIntent());
        WebView page = nav.findViewById(R.id.pageVerses);
        // Genesis 2 lives only in the stored Old Testament table, so finding its verse offline
        // shows the page was read from the device.
        waitFor("Genesis 2 read offline", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null
                && shadowOf(page).getLastLoadDataWithBaseURL().data.contains("For nine days they found only stones and yellow clay."));
    }
}
