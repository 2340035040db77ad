/*
 * Runs a text search and shows the results in a list. The caller sets the type, the query and an
 * optional book name through setSearch. onActivityCreated then starts page 0 through
 * Search.startSearch. SearchProgressCallback marks the search as in progress, and
 * SearchCompleteCallback stores the result and fills the list through FillSearchResultsTask. A
 * click on a row either requests the next page, opens a chapter at a verse, or opens
 * ListSearchResultsActivity for a book-level hit.
 */
package com.mitemex.android.bibleis.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.ListSearchResultsActivity;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Book;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.tasks.FillSearchResultsTask;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.mitemex.android.bibleis.utils.Search;
import com.mitemex.android.bibleis.utils.SearchResult;

/**
 * Search for text at many levels in the application
 */

public class SearchResultsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /* Logic */
    private SearchResult m_search_result = null;
    /**
     * Set by setSearch and read both when the search starts and when later pages are requested.
     */
    private Search.SearchType   m_search_type = null;
    private String      m_query = null;
    /**
     * Stays null unless setSearch's book name matches a book in the fixed volume it searches.
     */
    private String m_book_id = null;


    /**
     * Instantiate this fragment
     * @return reference to this fragment
     */

    public static SearchResultsFragment newInstance() {
        return new SearchResultsFragment();
    }

    /**
     * Handle the create logic
     */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_search_results, null);

        ListView list = (ListView)rootView.findViewById(R.id.list_search_results);
        list.setOnItemClickListener(this);
        return rootView;
    }

    /**
     * Set the information needed for the search.
     * @param type
     * @param query
     */

    public void setSearch(Search.SearchType type, String query) {
        // Passes no book name, so no book id is set.
        setSearch(type, query, null);
    }

    /**
     * Set the information needed for the search.
     * @param type
     * @param query
     * @param bookName
     */

    public void setSearch(Search.SearchType type, String query, String bookName) {
        m_search_type = type;
        m_query = query;
        // Reset first so a book id from an earlier search does not carry over.
        m_book_id = null;

        // test for valid book name, otherwise leave null
        if (bookName != null) {
            // The book name is looked up in one fixed volume id. An unknown name leaves m_book_id
            // null.
            Book book = DBContent.getBookByName(getActivity(), "ENGESVN2ET", bookName);
            if (book != null) m_book_id = book.book_id;
        }
    }

    /**
     * Start the search
     */

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setSearch must have run before this point, or a null query and type are passed. Page 0
        // is the first page.
        Search.startSearch(getActivity(), m_book_id, m_query, m_search_type, 0, new SearchProgressCallback(), new SearchCompleteCallback());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Display the search results to the list
     */

    private void showSearchResults() {

        View view = getView();
        if (view != null) {

            ListView list = (ListView)view.findViewById(R.id.list_search_results);
            if (list != null && m_search_result != null && m_search_type != null) {
                // The rows are filled by FillSearchResultsTask, which receives the list itself.
                new FillSearchResultsTask(getActivity(), list, null, m_search_result, m_search_type).execute();
            }
        }

        // The busy state is cleared even when no list or result is available.
        isInProgress(false);
    }

    /**
     * Request a next page of data
     */

    private void nextPage() {

        if (m_search_result != null) {
            // The page number is advanced on the stored result. The next request reuses that
            // result's own book id and query, and its completion replaces m_search_result.
            m_search_result.page = m_search_result.page + 1;
            Search.startSearch(getActivity(), m_search_result.book_id, m_search_result.query, m_search_type, m_search_result.page, new SearchProgressCallback(), 	new SearchCompleteCallback());
        }
    }

    /**
     * Handle the item click
     */

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast relies on FillSearchResultsTask having set a SearchResultsAdapter on the list.
        FillSearchResultsTask.SearchResultsAdapter adapter = (FillSearchResultsTask.SearchResultsAdapter)parent.getAdapter();
        if (adapter.isMoreResultsEntry(position)) {
            nextPage();
        }
        else {
            String reference = adapter.getReference(position);
            Activity activity = getActivity();
            if (activity != null && reference != null) {
                // The reference is split on colons. Four or more tokens open a chapter at a verse,
                // so "D:B:3:16" loads chapter 3 at verse 16. Two or three tokens mean a book-level
                // hit, which opens the full result list for that book with the current query. A
                // single token is ignored.
                String[] tokens = reference.split(":");
                if (tokens.length > 1) {
                    String dam_id = tokens[0];
                    String book_id = tokens[1];
                    if (tokens.length > 3) {
                        String chapter_id = tokens[2];
                        String verse_id = tokens[3];
                        // Integer.parseInt throws NumberFormatException if the chapter or verse
                        // token is not numeric.
                        GlobalResources.loadChapter(activity, new Chapter(dam_id, book_id, Integer.parseInt(chapter_id)), Integer.parseInt(verse_id));
                    }
                    else {
                        Intent intent = new Intent(activity, ListSearchResultsActivity.class);
                        intent.putExtra("search_query", m_query);
                        intent.putExtra("book_name", adapter.getBookName(position) );
                        activity.startActivity(intent);
                    }
                }
            }
        }
    }

    /***********************************************************************
     * Sub Classes
     ***********************************************************************/

    private class SearchProgressCallback implements Runnable {
        @Override
        public void run() {
            isInProgress(true);
        }
    }

    private class SearchCompleteCallback extends Search.SearchComplete {
        @Override
        public void run() {
            // super.run runs first, and the result is then read from m_result, a field of
            // Search.SearchComplete.
            super.run();
            m_search_result = m_result;
            showSearchResults();
        }
    }


}
