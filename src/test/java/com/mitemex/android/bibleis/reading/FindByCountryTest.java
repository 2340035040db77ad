/*
 * Walks the country path to a Bible. It goes from the reader's title menu into LibraryActivity and
 * its countries tab at index 2, then through a search that filters the list, the chosen country's
 * languages and that language's Bibles, and ends in a new reader. rows reads a list by a column
 * name, with section headers shown as "-- " and their letter. The image service is run by hand so
 * the flags can load before they are checked. The chosen country ends up first among the recent
 * countries.
 */
package com.mitemex.android.bibleis.reading;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.mitemex.android.bibleis.AppTestCase;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.BiblesActivity;
import com.mitemex.android.bibleis.activity.CountryLanguagesActivity;
import com.mitemex.android.bibleis.activity.LibraryActivity;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.database.DBContent;

import org.junit.Test;

import java.util.List;

import static com.mitemex.android.bibleis.reading.ReadChapterTest.page;
import static com.mitemex.android.bibleis.reading.ReadChapterTest.showsServedImage;
import static com.mitemex.android.bibleis.reading.ReadChapterTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: find a Bible by country (countries tab, the country's languages, its Bibles, the reader). */
public class FindByCountryTest extends AppTestCase {

    @Test
    public void findsABibleThroughItsCountry() {
        NavigationActivity nav = openReader("ENGESVN2ET", "Mark", 1);
        page(nav);
        shadowOf(nav).getOptionsMenu().findItem(R.id.menu_title).getActionView().performClick();
        LibraryActivity library = startNext();

        library.getActionBar().getTabAt(2).select();
        settle();
        ListView countries = library.findViewById(R.id.countries_list_view);
        assertEquals(List.of("-- P", "PG", "-- U", "US"), rows(countries, "country_code"));
        // The section header lies over the list's blank first row: Papua New Guinea right under "P".
        TextView header = library.findViewById(R.id.country_separator);
        assertEquals("P", header.getText().toString());
        // The header's bottom edge sits at the top of row 1 less one divider, so the header
        // exactly covers the blank row 0.
        assertEquals(header.getBottom(), countries.getTop() + countries.getChildAt(1).getTop() - countries.getDividerHeight());
        // The image service fetches the flags and tells the list, which redraws with them.
        runStartedServices();
        // Row 1 is Papua New Guinea; its flag counts as shown only once its bitmap is 80 pixels
        // wide.
        waitForScreen("the flag of Papua New Guinea",
                () -> showsServedImage(countries.getChildAt(1).findViewById(R.id.country_flag), 80));

        MenuItem search = shadowOf(library).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        settle();
        SearchView typed = (SearchView) search.getActionView();
        typed.setQuery("Germany", false); // not in the list
        settle();
        // No match leaves the list empty, with no section headers either.
        assertEquals(List.of(), rows(countries, "country_code"));
        typed.setQuery("U", false);
        typed.setQuery("Pap", false); // typed while the list for "U" is still being built
        settle();
        // Only the "Pap" result is shown, so the late result for "U" must not replace it.
        assertEquals(List.of("-- P", "PG"), rows(countries, "country_code"));

        // Row 1, not row 0, because row 0 is the "P" header.
        countries.getChildAt(1).performClick();
        Intent countryIntent = nextStarted();
        assertEquals("PG", countryIntent.getStringExtra("country_code"));
        CountryLanguagesActivity country = start(countryIntent);
        assertEquals("Papua New Guinea", country.getActionBar().getTitle().toString());
        ListView languages = country.findViewById(R.id.lvLanguages);
        assertEquals(List.of("BCH", "ENG"), rows(languages, "lang_code"));
        // The hint counts the country's two languages listed above.
        assertEquals("Choose a language (2)", ((TextView) country.findViewById(R.id.langsHint)).getText().toString());

        // Row 0 is BCH, whose only Bible is WBT.
        languages.getChildAt(0).performClick();
        BiblesActivity bibles = start(nextStarted());
        ListView versions = bibles.findViewById(R.id.list);
        assertEquals(List.of("WBT"), rows(versions, "version"));
        versions.getChildAt(0).performClick();
        settle();
        nav = startNext();
        // The title uses the new Bible's own book name, "Mak", and the reader stays on chapter 1
        // of the book it had open.
        assertEquals("Mak 1", title(nav));
        assertTrue(page(nav).contains("Ŋaɓe ke sitori ɓe famili Pen"));
        assertEquals("PG", DBContent.getRecentCountries(app).get(0).country_code);
    }
}
