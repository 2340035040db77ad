package com.mitemex.android.bibleis.notes;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.AccountWallInfoActivity;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.utils.AnnotationSync;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The notebook - the sign-in wall, then the annotation rows and the first sync's progress. */
public class NotebookJobTest extends NotesTestCase {

    @Test
    public void offersSignInThenShowsTheAnnotationsAndTheSyncProgress() throws Exception {
        long user = onServer(".", ".", "anna@example.org", "secret1");
        storedElsewhere(user, "bookmark", "John", 3, 16, null);
        storedElsewhere(user, "bookmark", "Mark", 1, 2, null);
        storedElsewhere(user, "highlight", "John", 1, 4, "yellow");
        NavigationActivity nav = openReader("ENGESVN2ET", "John", 3);

        // Logged out: login, sign-up and the explainer of the online features.
        openNotebook(nav);
        assertEquals(View.VISIBLE, nav.findViewById(R.id.notebook_sign_in_layout).getVisibility());
        assertEquals(View.GONE, nav.findViewById(R.id.notebook_account_layout).getVisibility());
        nav.findViewById(R.id.online_features_layout).performClick();
        assertEquals(AccountWallInfoActivity.class.getName(), nextStarted().getComponent().getClassName());
        nav.findViewById(R.id.signup_button).performClick();
        assertTrue(nextStarted().getBooleanExtra("account_sign_up", false));
        nav.findViewById(R.id.notebook_login_button).performClick();
        Intent toLogin = nextStarted();
        assertFalse(toLogin.getBooleanExtra("account_sign_up", false));
        controllerOf(nav).pause();
        logIn(start(toLogin), "anna@example.org");

        // Back in the notebook while the first download is under way (held up at the content
        // database): the rows wait for their annotations, the sync header and its estimate show.
        synchronized (DBContent.class) {
            startDownload();
            waitFor("the download under way", () -> AnnotationSync.getCompleteCounts() != null);
            controllerOf(nav).resume();
            shadowOf(Looper.getMainLooper()).idle(); // (settle() would wait for the held download)
            assertEquals(View.VISIBLE, nav.findViewById(R.id.notebook_account_layout).getVisibility());
            assertEquals(View.VISIBLE, nav.findViewById(R.id.bookmark_text).getVisibility());
            assertTrue(nav.findViewById(R.id.footer_text).isShown());
            assertTrue(((TextView) nav.findViewById(R.id.footer_text)).getText().length() > 0);
            assertFalse(nav.findViewById(R.id.view_bookmarks).isEnabled());
            assertFalse(nav.findViewById(R.id.view_highlights).isEnabled());
        }
        waitFor("the download", () -> !AnnotationSync.isSyncing());
        settle();
        controllerOf(nav).pause().resume();
        settle();

        // Done (the user comes back to it): the rows with annotations are on, the one without off.
        assertEquals(View.GONE, nav.findViewById(R.id.bookmark_text).getVisibility());
        assertTrue(nav.findViewById(R.id.view_bookmarks).isEnabled());
        assertTrue(nav.findViewById(R.id.view_highlights).isEnabled());
        assertFalse(nav.findViewById(R.id.view_notes).isEnabled());
        assertEquals(View.INVISIBLE, nav.findViewById(R.id.header_display_progressbar).getVisibility());
    }
}
