package com.mitemex.android.bibleis.utils;

import com.mitemex.android.bibleis.dataclasses.Chapter;

import org.json.simple.JSONArray;

/**
 * One page of a search: what was searched and the hits found. A plain holder; the search tasks
 * fill the fields and the search screens read them.
 */
public class SearchResult {

	/** The searched text. */
	public String query = null;

	/** The volume searched. */
	public String dam_id = null;

	/** The book the search is restricted to, or null for the whole volume. */
	public String book_id = null;

	/** 0-based page of the results. */
	public Integer page = 0;

	public Integer n_results_per_page = null;

	/** Total number of hits ("total_results"). */
	public Integer n_results_total = null;

	/** The hits as a list (verse objects or reference strings). */
	public JSONArray results_list = null;

	/** The hits grouped by book. */
	public JSONArray results_group = null;

	/** The chapter a reference query resolved to. */
	public Chapter chapter = null;
}
