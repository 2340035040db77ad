/*
 * Drives sharing a verse from start to finish. The reader opens John 3, a signed-up user taps
 * verse 16, opens the notebook popup and presses share, which makes the page run the script call
 * shareVerse(16). The test then plays the script's answer back through pageCalls. A null answer
 * starts nothing. An HTML answer starts a chooser that wraps a plain-text send intent.
 */
package com.mitemex.android.bibleis.notes;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.NavigationActivity;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Share a verse from the verse popup. */
public class ShareJobTest extends NotesTestCase {

    static final String JOHN_3_16 = "So the lamps of the market and the oil of the valley kept each other burning,"
            + " and travellers on the mountain road saw a light in every window.";

    @Test
    public void sharesTheVerseTextAndItsLink() {
        NavigationActivity nav = openReader("ENGESVN2ET", "John", 3);
        WebView page = page(nav);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(JOHN_3_16));
        signUp("lydia@example.org");
        // Clearing the activities started so far, such as by sign-up, means the null check and
        // nextStarted below see only what sharing starts.
        shadowOf(app).clearNextStartedActivities();

        tapVerse(page, 16);
        nav.findViewById(R.id.verse_popup_notebook_button).performClick();
        // The share row is checked only after the notebook button is pressed, so the order of
        // these clicks matters.
        assertEquals(View.VISIBLE, nav.findViewById(R.id.verse_popup_menu_note_share).getVisibility());
        nav.findViewById(R.id.verse_popup_share_button).performClick();
        assertEquals("javascript:shareVerse(16)", shadowOf(page).getLastLoadedUrl());

        // A verse the script could not find sends nothing; the verse's HTML is shared as text.
        pageCalls(page, "JSloadVerseSharing", 16, null);
        assertNull(shadowOf(app).getNextStartedActivity());
        // The bold tags and the trailing space are absent from the text asserted below, so the
        // HTML answer is stripped to plain text before it is sent.
        pageCalls(page, "JSloadVerseSharing", 16, "<b>" + JOHN_3_16 + "</b> ");

        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The verse text is followed by a blank line and a link that carries ENGESV rather than
        // the full ENGESVN2ET, then the book, chapter and verse.
        assertEquals(JOHN_3_16 + "\n\nhttp://listen.reader.example/ENGESV/John/3/16",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
