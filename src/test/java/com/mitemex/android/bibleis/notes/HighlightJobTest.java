/*
 * Starts logged out on John 3 and follows the verse popup's sign-in route through the notebook and
 * the sign-up screen back to the reader, then highlights verse 16 green and undoes it. Results are
 * handed back by hand: first the login result to the notebook, then the notebook's result to the
 * reader. The reader is paused while it is covered and resumed afterwards.
 */
package com.mitemex.android.bibleis.notes;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.AccountLoginActivity;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.activity.NotebookActivity;
import com.mitemex.android.bibleis.database.DBUser;
import com.mitemex.android.bibleis.dataclasses.Chapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Highlight a verse from the verse popup. */
public class HighlightJobTest extends NotesTestCase {

    @Test
    public void highlightsAVerseAfterSigningInFromThePopup() {
        NavigationActivity nav = openReader("ENGESVN2ET", "John", 3);
        WebView page = page(nav);

        // Logged out, the popup offers sign-in: its buttons open the notebook.
        tapVerse(page, 16);
        assertEquals(View.VISIBLE, nav.findViewById(R.id.verse_popup_sync_info).getVisibility());
        nav.findViewById(R.id.verse_popup_bookmark_button).performClick();
        ShadowActivity.IntentForResult toNotebook = shadowOf(nav).getNextStartedActivityForResult();
        // The reader is paused, as it would be while the notebook covers it.
        controllerOf(nav).pause();
        assertEquals(NotebookActivity.class.getName(), toNotebook.intent.getComponent().getClassName());
        // The verse travels with the intent, so the reader can come back to it later.
        assertEquals(16, toNotebook.intent.getIntExtra("verse", -1));

        // Sign up from the notebook; the notebook then reopens the popup on that verse.
        NotebookActivity notebook = start(toNotebook.intent);
        notebook.findViewById(R.id.signup_button).performClick();
        ShadowActivity.IntentForResult toLogin = shadowOf(notebook).getNextStartedActivityForResult();
        AccountLoginActivity login = start(toLogin.intent);
        completeSignUp(login, "ruth@example.org");
        // Handing the login result to the notebook makes the notebook finish.
        shadowOf(notebook).receiveResult(toLogin.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertTrue(notebook.isFinishing());
        shadowOf(nav).receiveResult(toNotebook.intent, Activity.RESULT_OK, shadowOf(notebook).getResultIntent());
        controllerOf(nav).resume();
        settle();
        // The reader asks the page to reopen the popup on verse 16. Robolectric's WebView runs no
        // script, so the next line makes the popup call the page would make.
        assertEquals("javascript:verseclick(16)", shadowOf(page).getLastLoadedUrl());
        tapVerse(page, 16);

        // Signed in: the colour is stored, painted and sent to the sync.
        assertEquals(View.GONE, nav.findViewById(R.id.verse_popup_sync_info).getVisibility());
        nav.findViewById(R.id.verse_popup_highlight_green_button).performClick();
        Chapter john3 = new Chapter("ENGESVN2ET", "John", 3);
        assertEquals("green", DBUser.getHighlight(app, john3, 16));
        // Only the start is checked, so the colour's rgb values are left open.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript: setVerseBackground('verse_16', 'rgb("));
        // The selected-colour indicator numbered 2 shows after the green button.
        assertEquals(View.VISIBLE, nav.findViewById(R.id.verse_popup_selected_highlight_indicator_2).getVisibility());
        assertEquals(16, syncStatus().syncExtras.getInt("verse"));
        assertEquals("highlight", syncStatus().syncExtras.getString("annotation_type"));

        // Undo clears it again.
        nav.findViewById(R.id.verse_popup_highlight_undo_button).performClick();
        assertNull(DBUser.getAnnotation(app, john3, 16));
        // After undo the verse has no annotation at all, and its background is reset.
        assertEquals("javascript: setVerseBackground('verse_16', 'transparent');", shadowOf(page).getLastLoadedUrl());
    }
}
