/*
 * Exercises the drawer's search box on a NavigationActivity in three ways: suggestions while
 * typing, references submitted as queries, and full-text search with its two result tabs. Each
 * test opens the reader, then opens the drawer and expands the search item through openSearch.
 * Results are read from the SearchResultsAdapter behind each list, not from the drawn rows.
 * Whether the reader reached a chapter is judged from the last HTML loaded into its WebView, and
 * the verse scroll is judged from a script list read by reflection. Recent searches are seeded
 * through the default preferences, and server traffic is checked in the "dbt" request log of
 * StandInServer.
 */
package com.mitemex.android.bibleis.search;

import android.app.ActionBar;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;

import com.mitemex.android.bibleis.AppTestCase;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.ListSearchResultsActivity;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.fragments.SearchResultsFragment;
import com.mitemex.android.bibleis.tasks.FillSearchResultsTask.SearchResultsAdapter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs of the drawer's search: suggestions while typing, typed references, full-text search.
 */
public class SearchJobsTest extends AppTestCase {

    /** Recent searches and the current Bible's chapters and verses appear as one types. */
    @Test
    public void suggestsWhileTypingAndOpensASuggestion() {
        // commit() writes the preference synchronously, so the list is stored before the reader
        // and its search box read it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("recent_searches", "[\"John lamps\",\"joy\",\"market\"]").commit();
        NavigationActivity nav = openReader("ENGESVN2ET", "Mark", 1);
        SearchView box = openSearch(nav);
        ListView list = nav.findViewById(R.id.listview);

        box.setQuery("Jo", false);
        settle();
        // Recent searches matching "Jo" in any case are kept and "market" is dropped; the Bible
        // section lists the current Bible's John chapters 1 to 3.
        assertEquals(Arrays.asList("Recent Searches", "John lamps", "joy", "Search Online",
                "Search the online Bible for \"Jo\"", "Bible", "John 1", "John 2", "John 3"), titles(list));

        box.setQuery("John 3", false);
        settle();
        List<String> verses = titles(list);
        // containsAll only requires these three verses among the suggestions, whatever else the
        // list holds.
        assertTrue(verses.toString(), verses.containsAll(Arrays.asList("John 3:1", "John 3:16", "John 3:18")));

        // A word naming no book: only the online search is offered.
        box.setQuery("Zebedee", false);
        // The online entry depends on a remote lookup, so the test polls for it instead of relying
        // on settle() alone.
        waitFor("the remote lookup", () -> titles(list).contains("Search the online Bible for \"Zebedee\""));
        assertEquals(Arrays.asList("Search Online", "Search the online Bible for \"Zebedee\""), titles(list));

        box.setQuery("Jo", false);
        settle();
        // The list is scrolled so the "John 2" row is laid out before shown() looks it up and
        // tap() presses it.
        list.setSelection(titles(list).indexOf("John 2"));   // scrolled to
        tap(shown(nav, "John 2"));   // the suggestion, over the open drawer
        assertTrue(readerPage(nav, "In the cold month the price of oil went up."));
    }

    /** A typed reference opens the reader at that chapter and verse. */
    @Test
    public void typedReferenceOpensChapterAndVerse() {
        NavigationActivity nav = openReader("ENGESVN2ET", "Mark", 1);
        SearchView box = openSearch(nav);

        box.setQuery("John 3:16", true);
        WebView page = readerPageView(nav, "So the lamps of the market");
        // The verse number from the reference, 16, appears as the first argument of the queued
        // scroll script.
        assertTrue(queuedScripts(page).contains("javascript: scrollToVerse(16, 0);"));

        box.setQuery("Mark 2", true);
        page = readerPageView(nav, "One summer a storm broke the harbour wall.");
        // A reference without a verse queues no scroll script at all.
        assertFalse(queuedScripts(page).toString().contains("scrollToVerse"));

        // No chapter 9 in John: the reader stays where it is.
        box.setQuery("John 9:1", true);
        settle();
        assertTrue(readerPage(nav, "One summer a storm broke the harbour wall."));
    }

    /** Hits per book, a paged verse list, a book's hits, a verse opened; the query is kept; no hits. */
    @Test
    public void fullTextSearchListsHitsAndOpensThem() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("recent_searches", "[\"oil\",\"lamp\",\"net\"]").commit();
        NavigationActivity nav = openReader("ENGESVN2ET", "John", 1);
        SearchView box = openSearch(nav);
        box.setQuery("the", true);
        settle();

        ActionBar bar = nav.getActionBar();
        assertEquals("Bible", bar.getTabAt(0).getText());
        assertEquals("List", bar.getTabAt(1).getText());
        ListView books = resultList(nav, 0);
        assertEquals(Arrays.asList("Genesis", "Psalms", "Matthew", "Mark", "John"), titles(books));
        // Index 4 is the John row of the books tab, and its subtitle carries that book's hit
        // count.
        assertEquals("24 results", subtitle(books, 4));

        ListView verses = resultList(nav, 1);
        List<String> page1 = titles(verses);
        // 26 rows are the 25 hits of one page (limit=25 in the request) plus the "more results"
        // row at index 25.
        assertEquals(26, page1.size());
        assertEquals("Genesis 1:1", page1.get(0));
        assertTrue(adapter(verses).isMoreResultsEntry(25));

        // Clicking the "more results" row asks the server for the next page with offset=25, as the
        // request assertion below confirms.
        click(verses, 25);
        waitFor("page 2", () -> titles(verses).contains("John 3:16"));
        // The editorial note {...} is taken out of the verse text.
        assertEquals("By autumn the wall was higher than before .", subtitle(verses, titles(verses).indexOf("Mark 2:4")));
        assertTrue(StandInServer.received("dbt").contains(
                "GET /dbt/text/search?key=YOUR_DBT_API_KEY&v=2&dam_id=ENGESVN2ET&query=the&limit=25&offset=25"));
        // After page 2 arrives the list still holds 26 rows, so the new page takes the place of
        // the first one.
        assertEquals(26, titles(verses).size());
        // The new query goes to the front and the list stays at three entries: "the" is added,
        // "oil" and "lamp" move down, and "net" is dropped.
        assertEquals("[\"the\",\"oil\",\"lamp\"]",
                PreferenceManager.getDefaultSharedPreferences(app).getString("recent_searches", null));

        tap(shown(nav, "Mark"));   // the result, over the open drawer
        Intent intent = nextStarted();
        assertEquals(ListSearchResultsActivity.class.getName(), intent.getComponent().getClassName());
        ListSearchResultsActivity markHits = start(intent);
        assertEquals("Mark", markHits.getActionBar().getTitle().toString());
        ListView inMark = markHits.findViewById(R.id.list_search_results);
        // The activity fills its list asynchronously, so the test polls until Mark's 9 hits are
        // in.
        waitFor("Mark's hits", () -> titles(inMark).size() == 9);
        assertEquals("Mark 1:1", titles(inMark).get(0));

        click(verses, titles(verses).indexOf("John 3:16"));
        WebView page = readerPageView(nav, "So the lamps of the market");
        assertTrue(queuedScripts(page).contains("javascript: scrollToVerse(16, 0);"));

        // A word found nowhere: both tabs stay empty, with no "more results".
        box = openSearch(nav);
        // The box is emptied first, and then "zebra" is submitted.
        box.setQuery("", false);
        box.setQuery("zebra", true);
        settle();
        assertTrue(StandInServer.received("dbt").contains(
                "GET /dbt/text/search?key=YOUR_DBT_API_KEY&v=2&dam_id=ENGESVN2ET&query=zebra&limit=25&offset=0"));
        // titles() returns an empty list both for an adapter with no rows and for a list with no
        // adapter yet.
        assertEquals(0, titles(resultList(nav, 0)).size());
        assertEquals(0, titles(resultList(nav, 1)).size());
    }

    /** Opens the drawer (the search item shows only then) and the search box. */
    private SearchView openSearch(NavigationActivity nav) {
        ((DrawerLayout) nav.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // openDrawer is called with animate set to false, so the drawer is already open when the
        // options menu is looked up.
        settle();
        MenuItem item = shadowOf(nav).getOptionsMenu().findItem(R.id.search);
        item.expandActionView();
        settle();
        return (SearchView) item.getActionView();
    }

    private static void click(ListView list, int position) {
        // The item click goes through the list with a null view and id 0, so only the position
        // matters to the handler.
        list.performItemClick(null, position, 0);
        settle();
    }

    private static SearchResultsAdapter adapter(ListView list) {
        return (SearchResultsAdapter) list.getAdapter();
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        SearchResultsAdapter adapter = adapter(list);
        // A null adapter ends the loop at once and yields an empty list instead of a
        // NullPointerException.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            titles.add(adapter.getTitle(i));
        }
        return titles;
    }

    private static String subtitle(ListView list, int position) {
        // Each adapter item is a Map, and the verse text or hit count is stored under its
        // "subtitle" key.
        return (String) ((java.util.Map<?, ?>) adapter(list).getItem(position)).get("subtitle");
    }

    /** The list of the search results tab at the position (0 = Bible, 1 = List), once filled. */
    private static ListView resultList(NavigationActivity nav, int tab) {
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives each
        // page's fragment, so this finds the fragment of one tab.
        Fragment fragment = nav.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + tab);
        // The instanceof check also fails the test when no fragment has that tag, since null is
        // never an instance.
        assertTrue(fragment instanceof SearchResultsFragment);
        return fragment.getView().findViewById(R.id.list_search_results);
    }

    private static boolean readerPage(NavigationActivity nav, String text) {
        return readerPageView(nav, text) != null;
    }

    /** The reader's page, once it shows the text. */
    private static WebView readerPageView(NavigationActivity nav, String text) {
        // Both null checks keep the poll going while the page view is absent or has loaded nothing
        // yet.
        waitFor("the reader to show \"" + text + "\"", () -> {
            View page = nav.findViewById(R.id.pageVerses);
            return page != null && shadowOf((WebView) page).getLastLoadDataWithBaseURL() != null
                    && shadowOf((WebView) page).getLastLoadDataWithBaseURL().data.contains(text);
        });
        // The reader finishes its work on the chapter, as the user reads it.
        settle();
        return nav.findViewById(R.id.pageVerses);
    }

    /** The scripts the page runs once it has loaded (Robolectric loads no page). */
    @SuppressWarnings("unchecked")
    private static List<String> queuedScripts(WebView page) {
        try {
            // getDeclaredField only finds fields declared on the page's own runtime class, not
            // ones it inherits.
            java.lang.reflect.Field field = page.getClass().getDeclaredField("m_js_commands");
            field.setAccessible(true);
            List<String> scripts = (List<String>) field.get(page);
            // A null field is turned into an empty list, so callers can call contains() without
            // checking.
            return scripts != null ? scripts : new ArrayList<>();
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test as an assertion, not as a checked
            // exception.
            throw new AssertionError(e);
        }
    }
}
