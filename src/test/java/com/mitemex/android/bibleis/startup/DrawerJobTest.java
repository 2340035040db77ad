/*
 * Checks that each navigation drawer entry replaces the screen in the content frame, and that a
 * "starting_view" extra chooses the screen when the activity starts. shown() is the shared check:
 * the fragment tagged "loaded_fragment" must sit in content_frame and be visible. open() taps a
 * drawer row by its text, lets pending work run, then applies that check. All entries are opened
 * in sequence on one activity, so each step starts from the screen the previous one left.
 */
package com.mitemex.android.bibleis.startup;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.mitemex.android.bibleis.AppTestCase;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.fragments.DonateFragment;
import com.mitemex.android.bibleis.fragments.DownloadsFragment;
import com.mitemex.android.bibleis.fragments.JesusFilmFragment;
import com.mitemex.android.bibleis.fragments.NotebookFragment;
import com.mitemex.android.bibleis.fragments.ReadingFragment;
import com.mitemex.android.bibleis.fragments.SettingsFragment;
import com.mitemex.android.bibleis.fragments.ShareFragment;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Move between the main sections through the navigation drawer. */
public class DrawerJobTest extends AppTestCase {

    private static Fragment shown(NavigationActivity nav) {
        // findFragmentByTag returns null when no fragment has the tag, so getId then fails the
        // test with an exception rather than an assertion message.
        Fragment fragment = nav.getSupportFragmentManager().findFragmentByTag("loaded_fragment");
        assertEquals(R.id.content_frame, fragment.getId());
        // isShown is true only if the view and all of its ancestors are visible, so a fragment
        // inside a hidden frame fails here.
        assertTrue(fragment.getView() != null && fragment.getView().isShown());
        return fragment;
    }

    private static Fragment open(NavigationActivity nav, String entry) {
        tap((ListView) nav.findViewById(R.id.left_drawer), entry);
        // settle runs before the check, because the new screen is not expected to be in place
        // right after the tap.
        settle();
        return shown(nav);
    }

    @Test
    public void eachDrawerEntryOpensItsScreenAndTheStartingViewOpensOneDirectly() {
        NavigationActivity nav = openReader("ENGESVN2ET", "Mark", 1);
        // The exact list and order are compared, so adding, renaming or moving a drawer entry
        // breaks this line.
        assertEquals(Arrays.asList("Bible", "Notebook", "Downloads", "Jesus Film", "Share App", "Donate", "Settings"),
                rows((ListView) nav.findViewById(R.id.left_drawer)));
        assertTrue(shown(nav) instanceof ReadingFragment);

        assertTrue(open(nav, "Notebook") instanceof NotebookFragment);
        assertTrue(open(nav, "Downloads") instanceof DownloadsFragment);
        assertTrue(open(nav, "Jesus Film") instanceof JesusFilmFragment);
        assertTrue(open(nav, "Share App") instanceof ShareFragment);
        assertTrue(open(nav, "Donate") instanceof DonateFragment);
        Fragment settings = open(nav, "Settings");
        assertTrue(settings instanceof SettingsFragment);
        // Tapping the entry already shown keeps that screen as it is.
        assertSame(settings, open(nav, "Settings"));
        assertTrue(open(nav, "Bible") instanceof ReadingFragment);

        // Each start builds a fresh activity, so the starting_view extra alone decides the first
        // screen.
        Intent downloads = new Intent(app, NavigationActivity.class).putExtra("starting_view", "downloads");
        assertTrue(shown((NavigationActivity) start(downloads)) instanceof DownloadsFragment);
        Intent bible = new Intent(app, NavigationActivity.class).putExtra("starting_view", "bible");
        assertTrue(shown((NavigationActivity) start(bible)) instanceof ReadingFragment);
    }
}
