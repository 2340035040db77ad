/*
 * Exercises the book browser that is opened from the reader's browse action. openBrowse clicks the
 * menu's action view and captures the intent started for a result. The test starts BrowseActivity
 * from that intent and hands the activity's result code and intent back to the reader with
 * receiveResult. books and chapters read the rows the expandable list currently has attached.
 * layOut forces a measure and layout pass so that expanded rows exist before they are read.
 */
package com.mitemex.android.bibleis.reading;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.mitemex.android.bibleis.AppTestCase;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.BrowseActivity;
import com.mitemex.android.bibleis.activity.NavigationActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static com.mitemex.android.bibleis.reading.ReadChapterTest.page;
import static com.mitemex.android.bibleis.reading.ReadChapterTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: browse the books, open one into its chapters and read the chosen chapter. */
public class BrowseTest extends AppTestCase {

    /**
     * Returns the captured intent so the browser's result can later be delivered against the same
     * request.
     */
    private Intent openBrowse(NavigationActivity nav) {
        shadowOf(nav).getOptionsMenu().findItem(R.id.menu_browse).getActionView().performClick();
        Intent intent = shadowOf(nav).getNextStartedActivityForResult().intent;
        assertEquals(BrowseActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The book rows on screen, by name. */
    private static List<String> books(ExpandableListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows currently attached to the list are read, in screen order, so the index
            // into this list is also a child index of the view.
            View label = list.getChildAt(i).findViewById(R.id.booklabel);
            names.add(((TextView) label).getText().toString());
        }
        return names;
    }

    /** The chapter buttons of the open book. */
    private static List<Button> chapters(ExpandableListView list, String book) {
        // The book's index among the listed names picks the child view that holds its chapter
        // grid.
        View row = list.getChildAt(books(list).indexOf(book));
        ViewGroup grid = row.findViewById(R.id.chaptergrid);
        List<Button> buttons = new ArrayList<>();
        // The grid is a group of rows, each a group of cells. Buttons are collected row by row,
        // left to right, so element n is chapter n+1: genesis.get(1) reads "2" below.
        for (int r = 0; r < grid.getChildCount(); r++) {
            ViewGroup cells = (ViewGroup) grid.getChildAt(r);
            for (int c = 0; c < cells.getChildCount(); c++) {
                buttons.add(cells.getChildAt(c).findViewById(R.id.chapterbutton));
            }
        }
        return buttons;
    }

    /** Measures and lays the list out at once, as the next frame would. */
    private static void layOut(View list) {
        // Exact specs at the list's current width and height keep its bounds, so the pass only
        // rebuilds and places its children.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    @Test
    public void choosesAChapterOfAnotherBook() {
        NavigationActivity nav = openReader("ENGESVN2ET", "John", 3);
        page(nav);

        // Backing out of the list leaves the page as it was.
        Intent browseIntent = openBrowse(nav);
        BrowseActivity browse = start(browseIntent);
        browse.onBackPressed();
        // Backing out still delivers whatever result code and intent the browser set, and the
        // reader must stay on John 3.
        shadowOf(nav).receiveResult(browseIntent, shadowOf(browse).getResultCode(), shadowOf(browse).getResultIntent());
        settle();
        assertEquals("John 3", title(nav));

        browseIntent = openBrowse(nav);
        browse = start(browseIntent);
        ExpandableListView list = browse.findViewById(R.id.browselist);
        // In this order, index 4 below is John, the current book, and index 0 is Genesis.
        assertEquals(List.of("Genesis", "Psalms", "Matthew", "Mark", "John"), books(list));

        // The current book opens on its chapters, the current one marked.
        list.getChildAt(4).findViewById(R.id.booklabelcontainer).performClick();
        // A second layout before the chapters come in adds no second set of buttons.
        layOut(list);
        // invalidateViews between the two layout passes makes the rows bind again, which is the
        // case the earlier comment guards against.
        list.invalidateViews();
        layOut(list);
        settle();
        List<Button> john = chapters(list, "John");
        // Three buttons, one for each chapter of John, show that the repeated layout added no
        // duplicates.
        assertEquals(3, john.size());
        int marked = browse.getResources().getColor(R.color.apptheme_color);
        // Element 2 is chapter 3, the chapter being read, so it alone is checked for the theme
        // colour.
        assertEquals(marked, ((ColorDrawable) john.get(2).getBackground()).getColor());

        list.getChildAt(0).findViewById(R.id.booklabelcontainer).performClick();
        settle();
        // Expanding Genesis collapses John, so only one book is open at a time.
        assertTrue(!list.isGroupExpanded(4));
        List<Button> genesis = chapters(list, "Genesis");
        assertEquals(List.of("1", "2"), List.of(genesis.get(0).getText().toString(), genesis.get(1).getText().toString()));
        // Pressing chapter 2 finishes the browser with RESULT_OK, and its result intent carries
        // the choice back to the reader.
        genesis.get(1).performClick();
        assertTrue(browse.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browse).getResultCode());

        shadowOf(nav).receiveResult(browseIntent, Activity.RESULT_OK, shadowOf(browse).getResultIntent());
        settle();
        assertEquals("Genesis 2", title(nav));
        // The reader has reloaded, so its page now holds the text of Genesis 2.
        assertTrue(page(nav).contains("For nine days they found only stones and yellow clay."));
    }
}
