/*
 * Records recent items on the library's three pages and then removes each page's recent items
 * through selection mode and a confirmation dialog. Earlier reading is simulated by writing
 * last-opened records straight into the content database. The library activity is kept in a field
 * so that the one-argument shown() can search its views. recent() reads the adapter's row maps to
 * list the rows flagged recent. Each page is reached by switching the view pager and settling
 * before its list is read. After each removal the recent flags are checked, and for versions and
 * countries the database is checked too.
 */
package com.mitemex.android.bibleis.library;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mitemex.android.bibleis.AppTestCase;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.LibraryActivity;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.database.DBContent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: recent versions, languages and countries are removed from the library's recent sections. */
public class RemoveRecentsTest extends AppTestCase {

    /**
     * Set when the library starts. shown(String) reads it, so it must be set before any selection
     * step.
     */
    private LibraryActivity library;

    @Test
    public void removesRecentVersionsLanguagesAndCountries() {
        NavigationActivity reader = openReader("ENGESVN2ET", "Mark", 1);
        // Earlier reading: a Spanish Bible (its language too), and Bibles chosen by country.
        DBContent.updateVolumeLastOpened(app, "SPNEJMN2ET");
        // Two countries are recorded, so the countries page has two recent rows.
        DBContent.updateCountryLastOpened(app, "US");
        DBContent.updateCountryLastOpened(app, "PG");
        shadowOf(reader).getOptionsMenu().findItem(R.id.menu_title).getActionView().performClick();
        library = startNext();

        // Versions: long-press one recent Bible, tap the other, remove, confirm.
        ListView versions = library.findViewById(R.id.list);
        // Values are sorted, so the comparison does not depend on the order of the rows.
        assertEquals(List.of("ENGESVO2ET", "SPNEJMN2ET"), recent(versions, "dam_id"));
        // A long press starts selection with one row, and a tap adds the other.
        row(versions, 1).performLongClick();
        row(versions, 2).performClick();
        assertNotNull(shown("2 selected"));
        removeAndConfirm("Remove the selected Bibles from your recent selections?");
        assertEquals(List.of(), recent(versions, "dam_id"));
        // Removal reaches the database as well as the list.
        assertTrue(DBContent.getRecentVolumes(app).isEmpty());

        // Languages: a tap on a language that is not recent selects nothing; Select All takes both.
        ((ViewPager) library.findViewById(R.id.view_pager)).setCurrentItem(1);
        settle();
        ListView languages = library.findViewById(R.id.languages_list);
        assertEquals(List.of("ENG", "SPN"), recent(languages, "lang_code"));
        row(languages, 1).performLongClick();
        row(languages, 4).performClick();
        assertNotNull(shown("1 selected"));
        // Select All brings the count to 2, the number of recent languages.
        shown("Select All").performClick();
        assertNotNull(shown("2 selected"));
        removeAndConfirm("Remove the selected languages from your recent languages?");
        assertEquals(List.of(), recent(languages, "lang_code"));

        // Countries.
        ((ViewPager) library.findViewById(R.id.view_pager)).setCurrentItem(2);
        settle();
        ListView countries = library.findViewById(R.id.countries_list_view);
        // PG comes before US because recent() sorts, not because of the list's order.
        assertEquals(List.of("PG", "US"), recent(countries, "country_code"));
        row(countries, 1).performLongClick();
        row(countries, 2).performClick();
        removeAndConfirm("Remove the selected countries from your recent countries?");
        assertEquals(List.of(), recent(countries, "country_code"));
        // The removal is also checked in the database.
        assertTrue(DBContent.getRecentCountries(app).isEmpty());
    }

    private void removeAndConfirm(String question) {
        shown("Remove").performClick();
        // The latest dialog must be the confirmation that Remove raised.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(question, shadowOf(confirm).getMessage().toString());
        // Clicking the positive button confirms the removal, and settle lets the lists refresh
        // before the caller checks them.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The given field of the list's rows marked recent, sorted. */
    private static List<String> recent(ListView list, String key) {
        // Each row is a map. Only rows whose recent value is Boolean TRUE count, so a missing or
        // null flag counts as not recent.
        List<String> values = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Map<?, ?> item = (Map<?, ?>) adapter.getItem(i);
            if (Boolean.TRUE.equals(item.get("recent"))) {
                values.add((String) item.get(key));
            }
        }
        // Sorting makes the expected lists independent of the order the adapter shows.
        Collections.sort(values);
        return values;
    }

    /** The shown text view (list row, action mode title or button) with that text, or null. */
    private View shown(String text) {
        // Passes the library activity to the inherited two-argument shown.
        return shown(library, text);
    }
}
