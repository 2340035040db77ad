package com.mitemex.android.bibleis.reading;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.mitemex.android.bibleis.AppTestCase;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.LibraryActivity;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.services.DataUpdateService;

import org.junit.Test;

import java.util.List;

import standin.StandInServer;

import static com.mitemex.android.bibleis.reading.ReadChapterTest.page;
import static com.mitemex.android.bibleis.reading.ReadChapterTest.showsServedImage;
import static com.mitemex.android.bibleis.reading.ReadChapterTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: switch the reader to another version from the library's versions tab. */
public class SwitchVersionTest extends AppTestCase {

    private LibraryActivity openLibrary(NavigationActivity nav, String language) {
        shadowOf(nav).getOptionsMenu().findItem(R.id.menu_title).getActionView().performClick();
        Intent intent = nextStarted();
        assertEquals(language, intent.getStringExtra("lang_code"));
        return start(intent);
    }

    /** Taps the version row at that position and opens the reader the library started. */
    private NavigationActivity choose(LibraryActivity library, int position) {
        ListView versions = library.findViewById(R.id.list);
        versions.getChildAt(position - versions.getFirstVisiblePosition()).performClick();
        settle();
        return startNext();
    }

    @Test
    public void opensAnotherVersionAtTheSameChapter() throws Exception {
        NavigationActivity nav = openReader("ENGESVN2ET", "Mark", 2);
        page(nav);
        // Bibles read before, and the weekly data update (cover art from this server).
        DBContent.updateVolumeLastOpened(app, "SPNEJMN2ET");
        Thread.sleep(2); // a later time, not a tie
        DBContent.updateVolumeLastOpened(app, "BCHWBTP2ET");
        DataUpdateService.startBookDataUpdate(app);
        runStartedServices();

        LibraryActivity library = openLibrary(nav, "ENG");
        ListView versions = library.findViewById(R.id.list);
        assertEquals(List.of("-- Recent Selections", "WBT", "EJM", "ESV", "-- English Bibles", "ESV"),
                rows(versions, "version"));
        // Covers are looked up for Bibles with audio.
        for (int i : new int[] {1, 3}) {
            ImageView cover = versions.getChildAt(i).findViewById(R.id.version_image);
            waitFor("the cover art of row " + i, () -> showsServedImage(cover, 300));
        }

        // Badges: the Spanish Bible has New Testament text, no Old Testament.
        View spanish = versions.getChildAt(2);
        assertEquals(255, ((ImageView) spanish.findViewById(R.id.icon_text_download_recent)).getImageAlpha());
        assertEquals(51, ((ImageView) spanish.findViewById(R.id.icon_text_online_recent)).getImageAlpha());

        // Bachewa has Mark 2.
        nav = choose(library, 1);
        assertEquals("Mak 2", title(nav));
        assertTrue(page(nav).contains("Hal i karim ston i go inap han i pen."));

        // The Spanish Bible has no Mark 2: its first chapter opens.
        library = openLibrary(nav, "BCH");
        nav = choose(library, 2);
        assertEquals("Marcos 1", title(nav));
        assertTrue(page(nav).contains("Esta es la historia de muestra de la familia Peña"));
    }
}
