/*
 * Holds a text search's total result count, which is read from the total_results key, and its list
 * of results, each set through its own setter.
 */
package com.mitemex.dbt.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TextSearch {

    @SerializedName("total_results")
    private long resultsReturned;

    private List<TextSearchResult> results;

    public void setResultsReturned(long resultsReturned) {
        this.resultsReturned = resultsReturned;
    }

    public void setResults(List<TextSearchResult> results) {
        this.results = results;
    }

}
