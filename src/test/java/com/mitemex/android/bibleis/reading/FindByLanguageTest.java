/*
 * Walks the language path to a Bible. The reader's title menu opens LibraryActivity, whose
 * versions tab gets its cover art from the image service, which is run by hand. The languages tab
 * at index 1 is then filtered by a search query, a language opens BiblesActivity, and its single
 * version opens a new reader in that language. The language list starts with a recent section, so
 * ENG appears twice.
 */
package com.mitemex.android.bibleis.reading;

import android.app.ActionBar;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SearchView;

import com.mitemex.android.bibleis.AppTestCase;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.BiblesActivity;
import com.mitemex.android.bibleis.activity.LibraryActivity;
import com.mitemex.android.bibleis.activity.NavigationActivity;

import org.junit.Test;

import java.util.List;

import static com.mitemex.android.bibleis.reading.ReadChapterTest.page;
import static com.mitemex.android.bibleis.reading.ReadChapterTest.showsServedImage;
import static com.mitemex.android.bibleis.reading.ReadChapterTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: find a Bible by language (library languages tab, filtered by typing, its Bibles, the reader). */
public class FindByLanguageTest extends AppTestCase {

    @Test
    public void findsABibleByTypingItsLanguage() {
        NavigationActivity nav = openReader("ENGESVN2ET", "John", 1);
        page(nav);
        shadowOf(nav).getOptionsMenu().findItem(R.id.menu_title).getActionView().performClick();
        LibraryActivity library = startNext();
        // The image service fetches the versions' cover art and tells the list, which redraws with it.
        runStartedServices();
        ListView versionsTab = library.findViewById(R.id.list);
        waitForScreen("the cover art of the ESV",
                () -> showsServedImage(versionsTab.getChildAt(1).findViewById(R.id.version_image), 300));

        ActionBar.Tab tab = library.getActionBar().getTabAt(1);
        // The tab counts three distinct languages, although ENG is listed twice below.
        assertEquals("Languages (3)", tab.getText());
        tab.select();
        settle();
        ListView languages = library.findViewById(R.id.languages_list);
        assertEquals(List.of("-- Recent Languages", "ENG", "-- B", "BCH", "-- E", "ENG", "SPN"),
                rows(languages, "lang_code"));
        // The tab's header shows its title over the list's first (blank) header row.
        assertEquals(library.findViewById(R.id.languages_title_view), shown(library, "Recent Languages"));

        MenuItem search = shadowOf(library).getOptionsMenu().findItem(R.id.app_bar_search);
        search.expandActionView();
        settle();
        SearchView typed = (SearchView) search.getActionView();
        typed.setQuery("xyz", false); // no language has that
        settle();
        assertEquals(List.of(), rows(languages, "lang_code"));
        typed.setQuery("sh", false);
        settle();
        // "sh" keeps ENG and SPN although neither code contains it, so the filter matches the
        // language names rather than the codes.
        assertEquals(List.of("-- E", "ENG", "SPN"), rows(languages, "lang_code"));

        // Row 2 is SPN, after the "-- E" header and ENG.
        languages.getChildAt(2).performClick();
        Intent biblesIntent = nextStarted();
        assertEquals("SPN", biblesIntent.getStringExtra("lang_code"));
        BiblesActivity bibles = start(biblesIntent);
        assertEquals("Español - Spanish Bibles", bibles.getActionBar().getTitle().toString());
        ListView versions = bibles.findViewById(R.id.list);
        assertEquals(List.of("SPNEJMN2ET"), rows(versions, "dam_id"));

        versions.getChildAt(0).performClick();
        settle();
        nav = startNext();
        // The title uses the Spanish book name, and the reader keeps chapter 1.
        assertEquals("Juan 1", title(nav));
        assertTrue(page(nav).contains("Tobías hacía lámparas en una tienda estrecha junto al mercado."));
    }
}
