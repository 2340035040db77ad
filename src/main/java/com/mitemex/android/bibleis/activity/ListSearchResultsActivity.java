package com.mitemex.android.bibleis.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.mitemex.android.bibleis.fragments.SearchResultsFragment;
import com.mitemex.android.bibleis.utils.Search;

/**
 * Lists the verse hits of a search inside one book. It is opened from a book row of the grouped
 * search results with the extras "search_query" and "book_name", and hosts a
 * SearchResultsFragment in LIST mode.
 */
public class ListSearchResultsActivity extends SingleFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored instance gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            loadFragment(SearchResultsFragment.newInstance());
        }

        initActionBar();
        // Must follow initActionBar, which sets its own title.
        String book_name = getIntent().getStringExtra("book_name");
        if (book_name != null) {
            setTitle(book_name);
        }
    }

    /**
     * The fragment starts its search in onActivityCreated, and setSearch needs the fragment to be
     * attached to look the book name up. A fragment is attached here before its
     * onActivityCreated, so this is where the search is set.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        if (fragment instanceof SearchResultsFragment) {
            Intent intent = getIntent();
            String query = intent.getStringExtra("search_query");
            String book_name = intent.getStringExtra("book_name");
            ((SearchResultsFragment) fragment).setSearch(Search.SearchType.LIST, query, book_name);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
