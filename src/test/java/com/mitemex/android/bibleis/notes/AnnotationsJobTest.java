/*
 * Seeds five highlights on the server across three Bibles and three books, logs the user in and
 * downloads them, then drives the notebook's highlight list through selection, colour, Bible and
 * text filters and a two-row delete. Each filter is cleared before the next step, so every check
 * starts from the full list of eight rows: three book headers and five highlights. The bibles
 * helper reads the action bar's Bible spinner, whose first entry stands for all Bibles.
 */
package com.mitemex.android.bibleis.notes;

import android.content.Intent;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.AccountLoginActivity;
import com.mitemex.android.bibleis.activity.AnnotationsActivity;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.database.DBUser;
import com.mitemex.android.bibleis.dataclasses.Chapter;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Browse, filter and delete highlights in the notebook's list. */
public class AnnotationsJobTest extends NotesTestCase {

    @Test
    public void browsesFiltersAndDeletesHighlights() throws Exception {
        long user = onServer(".", ".", "joanna@example.org", "secret1");
        storedElsewhere(user, "highlight", "John", 3, 16, "yellow");
        storedElsewhere(user, "highlight", "John", 3, 14, "blue");
        storedElsewhere(user, "highlight", "Mark", 1, 2, "yellow");
        // These two go to Bibles other than the reader's, so the list and the spinner have more
        // than one Bible to show.
        storedElsewhere(user, "highlight", "ENGESVO2ET", "Gen", 1, 1, "pink");
        storedElsewhere(user, "highlight", "BCHWBTP2ET", "Mark", 2, 1, "green");
        NavigationActivity nav = openReader("ENGESVN2ET", "John", 3);
        logIn(start(new Intent(app, AccountLoginActivity.class)), "joanna@example.org");
        runDownload();

        AnnotationsActivity list = openNotebookList(nav, R.id.view_highlights);
        assertEquals(Arrays.asList("-- Genesis", "Genesis 1:1", "-- Mark", "Mark 1:2", "Mak 2:1", "-- John", "John 3:14",
                "John 3:16"), rows(list));

        // Select all takes the highlights, not the book headers
        ListView view = list.findViewById(R.id.list);
        // Row 1 is the first highlight, under the Genesis header.
        view.getOnItemLongClickListener().onItemLongClick(view, null, 1, 1);
        // The action mode is read from the action bar's private field, as the test has no other
        // handle on it.
        ActionMode all = ReflectionHelpers.getField(list.getActionBar(), "mActionMode");
        settle();
        all.getMenu().performIdentifierAction(R.id.menu_collection_select_all, 0);
        // Five, not eight: select all leaves out the three header rows.
        assertEquals("5 " + list.getString(R.string.selected), all.getTitle().toString());
        // The mode is closed so the filters below run on a list with nothing selected.
        all.finish();
        settle();

        // By colour
        list.findViewById(R.id.lt_yellow).performClick();
        settle();
        // Only the two yellow highlights stay, each under its book header.
        assertEquals(Arrays.asList("-- Mark", "Mark 1:2", "-- John", "John 3:16"), rows(list));
        // Clearing the colour filter brings back all eight rows for the next step.
        list.findViewById(R.id.lt_clear).performClick();
        settle();

        // By Bible (the action bar's spinner: all Bibles, then the Bibles, most annotated first)
        List<String> bibles = bibles(list);
        assertEquals(2, bibles.size());
        // Four plus one gives the five stored highlights; the first entry's name is matched whole,
        // the second's only by its ending.
        assertEquals("Sample Edition Non-Drama: 4 Highlights", bibles.get(0));
        assertTrue(bibles.get(1), bibles.get(1).endsWith(" Non-Drama: 1 Highlight"));
        // Item 0 is all Bibles, so item 2 is the second Bible listed, and only its one highlight
        // is left.
        list.getActionBar().setSelectedNavigationItem(2);
        advance(100);
        settle();
        assertEquals(Arrays.asList("-- Mark", "Mak 2:1"), rows(list));
        list.getActionBar().setSelectedNavigationItem(0);
        advance(100);
        settle();

        // By text; a search without hits shows nothing
        SearchView search = (SearchView) shadowOf(list).getOptionsMenu().findItem(R.id.app_bar_search).getActionView();
        search.setQuery("John", false);
        settle();
        // A text search lists its matches without book headers.
        assertEquals(Arrays.asList("John 3:14", "John 3:16"), rows(list));
        search.setQuery("Ruth", false);
        settle();
        assertEquals(Arrays.asList(), rows(list));
        // Clearing the query restores the full list, so the rows at positions 6 and 7 below are
        // John 3:14 and John 3:16.
        search.setQuery("", false);
        settle();

        // Select two (a long press starts the selection), delete, confirm
        view.getOnItemLongClickListener().onItemLongClick(view, null, 6, 6);
        // The long press at position 6 started the selection, and this click adds position 7 to
        // it.
        view.performItemClick(null, 7, 7);
        ActionMode mode = ReflectionHelpers.getField(list.getActionBar(), "mActionMode");
        mode.getMenu().performIdentifierAction(R.id.menu_collection_delete, 0);
        clickPositive();
        // Both John rows and their header are gone.
        assertEquals(Arrays.asList("-- Genesis", "Genesis 1:1", "-- Mark", "Mark 1:2", "Mak 2:1"), rows(list));
        assertNull(DBUser.getHighlight(app, new Chapter("ENGESVN2ET", "John", 3), 16));
        // The delete asks Android for a highlight sync.
        assertEquals("highlight", syncStatus().syncExtras.getString("annotation_type"));
    }

    /** The Bible spinner's drop-down rows after "all Bibles": name and count. */
    private static List<String> bibles(AnnotationsActivity list) {
        // The spinner sits in the action bar, so it is looked for from the window's decor view and
        // not from the activity's content.
        Spinner spinner = (Spinner) find(list.getWindow().getDecorView(), Spinner.class::isInstance);
        List<String> rows = new ArrayList<>();
        // Starting at 1 skips the all-Bibles entry.
        for (int i = 1; i < spinner.getAdapter().getCount(); i++) {
            // A null convert view makes the adapter build a new row.
            View row = spinner.getAdapter().getDropDownView(i, null, spinner);
            rows.add(((TextView) row.findViewById(R.id.version_name_text)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.annotation_count)).getText());
        }
        return rows;
    }
}
