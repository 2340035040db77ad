/*
 * Checks that annotations sync both ways between the device's DBUser tables and the account on
 * StandInServer. Each test seeds the server with storedElsewhere, logs in through
 * AccountLoginActivity and runs the download the login sets off. It then reads the local tables
 * and the requests recorded for "bis". Later steps either change annotations on the device through
 * the verse popup and run the sync the app requested, or change them on the server and run the
 * account's periodic sync with its own extras.
 */
package com.mitemex.android.bibleis.notes;

import android.content.Intent;
import android.content.PeriodicSync;
import android.webkit.WebView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.AccountLoginActivity;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.database.DBUser;
import com.mitemex.android.bibleis.dataclasses.Annotation;
import com.mitemex.android.bibleis.dataclasses.AnnotationCounts;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.utils.AccountInstance;
import com.mitemex.android.bibleis.utils.AnnotationSync;

import org.junit.Test;

import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.*;

/** Annotations sync with the account, both ways. */
public class SyncJobTest extends NotesTestCase {

    /**
     * Chapter key for the DBUser lookups; it names the same Bible, book and chapter the reader
     * opens.
     */
    Chapter john3 = new Chapter("ENGESVN2ET", "John", 3);

    @Test
    public void bringsTheServersAnnotationsDownAndSendsTheDevicesUp() throws Exception {
        long user = onServer(".", ".", "priscilla@example.org", "secret1");
        storedElsewhere(user, "bookmark", "John", 3, 16, null);
        // The returned server id is kept so this bookmark can be deleted on the server later,
        // checking that deletions also come down.
        long bookmark17 = storedElsewhere(user, "bookmark", "John", 3, 17, null);
        storedElsewhere(user, "note", "John", 3, 16, "Lamps");
        NavigationActivity nav = openReader("ENGESVN2ET", "John", 3);
        WebView page = page(nav);

        // Logging in downloads the account's annotations: counted, then page by page.
        logIn(start(new Intent(app, AccountLoginActivity.class)), "priscilla@example.org");
        runDownload();
        Annotation verse16 = DBUser.getAnnotation(app, john3, 16);
        assertTrue(verse16.bookmark);
        assertEquals("Lamps", verse16.note);
        assertTrue(DBUser.getBookmarked(app, john3, 17));
        List<String> bis = StandInServer.received("bis");
        assertTrue(bis.contains("GET /bis/annotations/list?user_id=" + user + "&count_only=1"));
        assertTrue(bis.contains("GET /bis/annotations/bookmark?user_id=" + user + "&dbt_data=1&offset=0&limit=500"));
        // With two bookmarks on the server, a second bookmark request starts at offset 2, after
        // the two rows of the first page.
        assertTrue(bis.contains("GET /bis/annotations/bookmark?user_id=" + user + "&dbt_data=1&offset=2&limit=500"));
        assertTrue(bis.contains("GET /bis/annotations/note?user_id=" + user + "&dbt_data=1&offset=0&limit=500"));
        // ... and sets up the account's syncs, one of them daily.
        assertTrue(syncStatus().syncAutomatically);
        PeriodicSync daily = syncStatus().syncs.get(0);
        // 86400 seconds is one day; this periodic sync's extras are reused below to run it by
        // hand.
        assertEquals(86400L, daily.period);

        // A change on the device goes up with the sync the app asks for.
        tapVerse(page, 14);
        nav.findViewById(R.id.verse_popup_highlight_blue_button).performClick();
        runRequestedSync();
        // The request line is followed by the form-encoded body with user, Bible, book, chapter,
        // verse and colour.
        assertTrue(StandInServer.received("bis").contains("POST /bis/annotations/highlight\nuser_id=" + user
                + "&dam_id=ENGESVN2ET&book_id=John&chapter_id=3&verse_id=14&color=blue"));
        nav.findViewById(R.id.verse_popup_highlight_undo_button).performClick();
        runRequestedSync();
        // Only the most recent request is checked, so the undo must be the last call the server
        // saw.
        assertTrue(last(StandInServer.received("bis")).startsWith("DELETE /bis/annotations/highlight?id="));

        // A change on another device comes down with the daily sync.
        deletedElsewhere("bookmark", bookmark17);
        storedElsewhere(user, "highlight", "John", 3, 15, "pink");
        // Both the deleted bookmark and the new pink highlight must arrive through this single
        // run.
        runSync(daily.extras);
        assertFalse(DBUser.getBookmarked(app, john3, 17));
        assertEquals("pink", DBUser.getHighlight(app, john3, 15));
    }

    /** A bookmark kept on the device before signing in (one from the older app) hides none of the server's. */
    @Test
    public void downloadsTheServersAnnotationsBesideTheDevicesOwn() throws Exception {
        long user = onServer(".", ".", "phoebe@example.org", "secret1");
        storedElsewhere(user, "bookmark", "John", 3, 16, null);
        Annotation own = new Annotation(john3, 1);
        own.bookmark = true;
        // Saved locally before any login, so the download has to add the server's rows next to
        // this one rather than replace the table.
        DBUser.saveAnnotation(app, own, null);

        logIn(start(new Intent(app, AccountLoginActivity.class)), "phoebe@example.org");
        runDownload();
        assertTrue(DBUser.getBookmarked(app, john3, 16));
        // The server's verse 16 and the local verse 1 are both still bookmarked after the
        // download.
        assertTrue(DBUser.getBookmarked(app, john3, 1));
    }

    /** Taking the colour off a bookmarked verse takes it off on the server; the next sync keeps it off. */
    @Test
    public void clearsTheColourOfABookmarkedVerse() throws Exception {
        long user = onServer(".", ".", "lydia@example.org", "secret1");
        storedElsewhere(user, "bookmark", "John", 3, 16, null);
        storedElsewhere(user, "highlight", "John", 3, 16, "yellow");
        NavigationActivity nav = openReader("ENGESVN2ET", "John", 3);
        WebView page = page(nav);
        logIn(start(new Intent(app, AccountLoginActivity.class)), "lydia@example.org");
        runDownload();
        assertEquals("yellow", DBUser.getHighlight(app, john3, 16));

        tapVerse(page, 16);
        nav.findViewById(R.id.verse_popup_highlight_undo_button).performClick();
        runRequestedSync();
        // This verse also has a bookmark. Here the undo goes up as a POST with an empty colour,
        // whereas in the first test, where the verse had only a highlight, it went up as a DELETE.
        assertTrue(StandInServer.received("bis").contains("POST /bis/annotations/highlight\nuser_id=" + user
                + "&dam_id=ENGESVN2ET&book_id=John&chapter_id=3&verse_id=16&color="));
        // The counts are read straight from the server API: the highlight is gone there while the
        // bookmark stays.
        AnnotationCounts server = AnnotationSync.getRemoteCountsFromAPI(app, AccountInstance.getAccount(app));
        assertEquals(0, server.highlights);
        assertEquals(1, server.bookmarks);

        runSync(syncStatus().syncs.get(0).extras);
        assertTrue(DBUser.getBookmarked(app, john3, 16));
        // After the next sync the local highlight stays the empty string instead of returning to
        // yellow, and the bookmark is kept.
        assertEquals("", DBUser.getHighlight(app, john3, 16));
    }

    /**
     * Expects a non-empty list; an empty one makes get(-1) throw.
     */
    private static String last(List<String> requests) {
        return requests.get(requests.size() - 1);
    }
}
