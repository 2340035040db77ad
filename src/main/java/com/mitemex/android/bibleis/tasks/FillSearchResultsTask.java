/*
 * Builds the rows of a search results ListView in the background from a SearchResult, in one of
 * three shapes picked by SearchType: verse hits (LIST), hit counts per book (BOOK), or a local
 * panel of recent searches, a keyword entry and locally found strings (LOCAL). onPreExecute
 * creates the shared row list and binds a SearchResultsAdapter over it. Each publishProgress call
 * in doInBackground then hands one map to onProgressUpdate, which appends it on the UI thread and
 * refreshes the adapter. onPostExecute switches between the list and the no-results view. The
 * adapter reads flag keys in each row map to choose divider rows and to give callers titles,
 * references and queries.
 */
package com.mitemex.android.bibleis.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.mitemex.android.bibleis.utils.Search;
import com.mitemex.android.bibleis.utils.Search.SearchType;
import com.mitemex.android.bibleis.utils.SearchResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

public class FillSearchResultsTask extends AsyncTask<Void, Map<?, ?>, Void> {

	/**
	 * Backing list shared by reference with the adapter; it is created in onPreExecute and changed
	 * only in onProgressUpdate, so all changes happen on the UI thread.
	 */
	private ArrayList<Map<String, Object>> m_search_result_data;
	private Activity m_activity = null;
	private ListView m_search_results_list = null;
	private View m_no_results_view = null;
	private SearchResult m_search_result = null;
	private SearchType m_search_type;
	
	public FillSearchResultsTask(Activity activity, ListView list, View no_results_view, SearchResult result, SearchType type) {
		this.m_search_results_list = list;
		this.m_no_results_view = no_results_view;
		this.m_search_result = result;
		this.m_activity = activity;
		this.m_search_type = type;
	}
	
	/**
	 * Builds rows off the UI thread and hands them over only through publishProgress; with a null
	 * activity or search result nothing is published and the list stays empty.
	 */
	@Override
	protected Void doInBackground(Void... args) {
		
		if (m_activity != null && m_search_result != null) {
			
			if (m_search_type == SearchType.LIST) {

				if (m_search_result.results_list != null) {

					for (Object result_object : m_search_result.results_list) {

						if (result_object instanceof JSONObject) {
							JSONObject result = (JSONObject)result_object;
							
							HashMap<String, Object> data = new HashMap<String, Object>();
							
							// A verse hit needs verse_text, book_name, chapter_id and verse_id;
							// dam_id and book_id are not checked here, so reference is added only
							// when both are non-null. Example: book "John", chapter 3, verse 16
							// gives the title "John 3:16" and the reference dam_id:book_id:3:16.
							if (result.containsKey("verse_text") && result.containsKey("book_name") && result.containsKey("chapter_id") && result.containsKey("verse_id")) {
								String dam_id = result.getString("dam_id");
								String book_title = result.getString("book_name");
								String book_id = result.getString("book_id");
								String chapter_id = String.valueOf(result.getInt("chapter_id"));
								String verse_id = String.valueOf(result.getInt("verse_id"));
								data.put("title", book_title + " " + chapter_id + ":" + verse_id);
								if (dam_id != null && book_id != null && chapter_id != null && verse_id != null) {
									data.put("reference", dam_id + ":" + book_id + ":" + chapter_id + ":" + verse_id);
								}
								data.put("subtitle", result.getString("verse_text"));
								publishProgress(data);
							}
						}
					}
					//check for additional pages
					if (m_search_result.page == null || m_search_result.page < this.nPages() -1) {
						// Page numbers are treated as zero-based: with 45 results at 20 per page
						// nPages() is 3, so pages 0 and 1 (or a null page) get this trailing row
						// and page 2 does not; the row has no title, and getView shows the
						// more_results_item view for it instead.
						HashMap<String, Object> data = new HashMap<String, Object>();
						data.put("more_results", true);
						publishProgress(data);						
					}
				}

			} else if (m_search_type == SearchType.BOOK) {

				if (m_search_result.results_group != null) {

					for (Object result_object : m_search_result.results_group) {
						
						if (result_object instanceof JSONObject) {
							JSONObject result = (JSONObject)result_object;
							
							HashMap<String, Object> data = new HashMap<String, Object>();
							
							// A book row needs book_name, book_order and results; the subtitle is
							// the count plus a localized label, and book_name is stored under its
							// own key so getBookName can read it apart from the title.
							if (result.containsKey("book_name") && result.containsKey("book_order") && result.containsKey("results")) {
								String dam_id = result.getString("dam_id");
								String book_name = result.getString("book_name");
								String book_id = result.getString("book_id");
								String results = result.getString("results");
								data.put("title", book_name);
								if (dam_id != null && book_id != null) {
									data.put("reference", dam_id + ":" + book_id);
								}
								if (book_name != null) {
									data.put("book_name", book_name);
								}
								data.put("subtitle", results + " " + this.m_activity.getString(R.string.search_results));
								publishProgress(data);
							}
						}
					}
				}
				
			} else if (m_search_type == SearchType.LOCAL) {
				
				//local search: recent searches, a keyword search entry and the locally found results
				if (m_search_result.query != null) {

					// Recent searches for this query come first, under a search_divider header
					// row; each entry carries recent_search so isRecentSearch can pick it out.
					List<String> recent_searches = Search.getRecentSearches(m_activity, m_search_result.query);
					if (recent_searches != null && recent_searches.size() > 0) {
						HashMap<String, Object> data = new HashMap<String, Object>();
						data.put("title", m_activity.getString(R.string.recent_searches));
						data.put("search_divider",  true);
						publishProgress(data);
						
						for(String r_search: recent_searches) {
							HashMap<String, Object> data1 = new HashMap<String, Object>();
							data1.put("title", r_search);
							data1.put("recent_search", true);
							publishProgress(data1);
						}
					}
					
				}
				
				// The keyword entry appears only for a non-empty query: a divider row, then a row
				// whose title has %{REPL} replaced by the query and whose query key makes
				// isQuerySuggestion true.
				if (m_search_result.query != null && m_search_result.query.length() > 0) {

					HashMap<String, Object> data0 = new HashMap<String, Object>();
					data0.put("title", m_activity.getString(R.string.search_entire_string));
					data0.put("divider", true);
					publishProgress(data0);
					
					HashMap<String, Object> data1 = new HashMap<String, Object>();
					data1.put("title", m_activity.getString(R.string.OpenBibleOnlineWithString).replace("%{REPL}", m_search_result.query));
					data1.put("query", m_search_result.query);
					data1.put("keyword", true);
					publishProgress(data1);
					
				}
				
				if (m_search_result.results_list != null && !m_search_result.results_list.isEmpty()) {

					HashMap<String, Object> data0 = new HashMap<String, Object>();
					data0.put("title", m_activity.getString(R.string.Bible_divider));
					data0.put("divider", true);
					publishProgress(data0);
					
					// Only String entries are shown; only those GlobalResources.isVerseReference
					// accepts get a query key, so only they count as query suggestions, while
					// getQuery still returns the title for the rest.
					for (Object entry: m_search_result.results_list) {
						if (entry instanceof String) {
							String result = (String)entry;
							
							HashMap<String, Object> data = new HashMap<String, Object>();
							if (GlobalResources.isVerseReference(result)) {
								data.put("query", result);
							}
							data.put("title", result);
							data.put("subtitle", "");
							publishProgress(data);
						}
					}
				}
			}
		}
		
		return null;	
	}

	//this just returns the number of search pages for a given search
	private int nPages() {
		// Defaults to one page when either count is missing; otherwise rounds up, e.g. 45 total at
		// 20 per page is ceil(2.25) = 3.
		int n_pages = 1;
		if (m_search_result != null && m_search_result.n_results_total != null && m_search_result.n_results_per_page != null) {
			n_pages = (int) Math.ceil((double)m_search_result.n_results_total / m_search_result.n_results_per_page);
		}
		return n_pages;
	}
	
	//adds an entry to the search results list to be shown on screen
	@Override
	protected void onProgressUpdate(Map<?, ?>... AllData) {
		
		// Only the first map is taken; every publishProgress call in this class passes exactly
		// one. notifyDataSetChanged is needed because the list the adapter wraps is changed in
		// place.
		if (AllData != null && AllData.length > 0) {	
			Map<?, ?> Data = AllData[0];
			m_search_result_data.add((Map<String, Object>)Data);
			
			if (m_search_results_list != null) {
				SearchResultsAdapter results_adapter = (SearchResultsAdapter)m_search_results_list.getAdapter();
				if (results_adapter != null) {
					results_adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onPreExecute() {	
		// The list must exist before the adapter wraps it, and onPreExecute runs on the UI thread
		// before doInBackground, so every later append lands in this instance. LIST uses its own
		// row layout, while LOCAL and BOOK share history_favorite_item; any other type leaves the
		// adapter null, and setAdapter then clears the list.
		m_search_result_data = new ArrayList<Map<String, Object>>();	//initialize list to be added to

		if (m_search_results_list != null) {
			SearchResultsAdapter results_adapter = null;
			if (m_search_type == SearchType.LIST) {
				results_adapter = new SearchResultsAdapter(this.m_activity, m_search_result_data, R.layout.search_result_item, 
														   new String[] { "title", "subtitle" },
														   new int[] { R.id.search_result_title, R.id.search_result_subtitle });
			} else if (m_search_type == SearchType.LOCAL) {
				results_adapter = new SearchResultsAdapter(this.m_activity, m_search_result_data, R.layout.history_favorite_item, 
														   new String[] { "title", "subtitle" },
														   new int[] { R.id.history_favorite_title, R.id.history_favorite_subtitle });
			} else if (m_search_type == SearchType.BOOK) {
				results_adapter = new SearchResultsAdapter(this.m_activity, m_search_result_data, R.layout.history_favorite_item, 
						   								   new String[] { "title", "subtitle" },
														   new int[] { R.id.history_favorite_title, R.id.history_favorite_subtitle });
			} 
			m_search_results_list.setAdapter(results_adapter);
		}
	}

	@Override
	protected void onPostExecute(Void rtn) {
		// Any rows show the list. An empty adapter shows the no-results view only when the query
		// is non-empty; with a null or empty query the visibility is left as it was.
		if (m_search_results_list != null && m_no_results_view != null) {
			SearchResultsAdapter results_adapter = (SearchResultsAdapter)m_search_results_list.getAdapter();
			if (results_adapter != null) {
				if (results_adapter.getCount() > 0) {
					m_no_results_view.setVisibility(View.GONE);
					m_search_results_list.setVisibility(View.VISIBLE);
				} else if (m_search_result.query != null && !m_search_result.query.equals("")) {
					m_no_results_view.setVisibility(View.VISIBLE);
					m_search_results_list.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * SimpleAdapter that binds each row map's title and subtitle, with accessors that read the
	 * flag keys written by doInBackground; each accessor falls back to null or false when the key
	 * is absent or has the wrong type.
	 */
	public class SearchResultsAdapter extends SimpleAdapter {
		
		private Context m_context = null;
		
		public SearchResultsAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			m_context = context;
		}
		
		/**
		 * A failed cast is logged and yields null, which every accessor treats as "no data".
		 */
		private Map<String, Object> getItemMap(int position) {
			Object item = getItem(position);
			Map<String, Object> item_map = null;
			try {
				item_map = (Map<String, Object>)item;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return item_map;
		}
		
		public String getTitle(int position) {
			Map<String, Object> item_map = getItemMap(position);
			if (item_map != null) {
				if (item_map.containsKey("title")) {
					try {
						return (String)item_map.get("title");
					} catch (ClassCastException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}
		
		public String getReference(int position) {
			Map<String, Object> item_map = getItemMap(position);
			if (item_map != null) {
				if (item_map.containsKey("reference")) {
					try {
						return (String)item_map.get("reference");
					} catch (ClassCastException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		public String getBookName(int position) {
			Map<String, Object> item_map = getItemMap(position);
			if (item_map != null) {
				if (item_map.containsKey("book_name")) {
					try {
						return (String)item_map.get("book_name");
					} catch (ClassCastException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}
		
		/**
		 * Prefers the explicit query key and falls back to the title, so recent-search rows and
		 * plain local results return their visible text.
		 */
		public String getQuery(int position) {
			Map<String, Object> item_map = getItemMap(position);
			if (item_map != null) {
				if (item_map.containsKey("query")) {
					try {
						return (String)item_map.get("query");
					} catch (ClassCastException e) {
						e.printStackTrace();
					}
				} else if (item_map.containsKey("title")) {
					try {
						return (String)item_map.get("title");
					} catch (ClassCastException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}
		
		public Boolean isMoreResultsEntry(int position) {
			Boolean more_results = false;
			Map<String, Object> item_map = getItemMap(position);
			if (item_map != null) {
				if (item_map.containsKey("more_results")) {
					try {
						more_results = (Boolean)item_map.get("more_results");
					} catch (ClassCastException e) {
						e.printStackTrace();
					}
				}
			}
			return more_results;
		}
		
		/**
		 * True only for rows with a non-empty query: the keyword entry and local results
		 * recognised as verse references.
		 */
		public Boolean isQuerySuggestion(int position) {
			Boolean is_query_suggestion = false;
			Map<String, Object> item_map = getItemMap(position);
			if (item_map != null) {
				if (item_map.containsKey("query")) {
					try {
						String query = (String)item_map.get("query");
						is_query_suggestion = (query != null && query.length() > 0);
					} catch (ClassCastException e) {
						e.printStackTrace();
					}
				}
			}
			return is_query_suggestion;
		}
		
		public Boolean isRecentSearch(int position) {
			Boolean is_recent_search = false;
			Map<String, Object> item_map = getItemMap(position);
			if (item_map != null) {
				if (item_map.containsKey("recent_search")) {
					try {
						is_recent_search = (Boolean)item_map.get("recent_search");
					} catch (ClassCastException e) {
						e.printStackTrace();
					}
				}
			}
			return is_recent_search;
		}
		
		/**
		 * search_divider marks the recent-searches header; isDivider covers the keyword and Bible
		 * headers, and getView renders both kinds the same way.
		 */
		public boolean isSearchDivider(int position) {
			boolean is_divider = false;
			Map<String, Object> item_map = getItemMap(position);
			if (item_map != null) {
				if (item_map.containsKey("search_divider")) {
					try {
						Boolean rtn = (Boolean)item_map.get("search_divider");
						is_divider = rtn.booleanValue();
					} catch (ClassCastException e) {
						e.printStackTrace();
					}
				}
			}
			return is_divider;
		}
		
		public boolean isDivider(int position) {
			boolean is_divider = false;
			Map<String, Object> item_map = getItemMap(position);
			if (item_map != null) {
				if (item_map.containsKey("divider")) {
					try {
						Boolean rtn = (Boolean)item_map.get("divider");
						is_divider = rtn.booleanValue();
					} catch (ClassCastException e) {
						e.printStackTrace();
					}
				}
			}
			return is_divider;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		
			boolean more_results = isMoreResultsEntry(position);
			boolean search_divider = isSearchDivider(position);
			View view = null;
			
			// Divider rows always inflate a fresh list_divider_item and never reuse convertView;
			// if the context is not an Activity, the returned view stays null.
			if (search_divider || isDivider(position)) {
				
				if (m_context instanceof Activity) {
					
					LayoutInflater inflater = ((Activity)m_context).getLayoutInflater();
					view = inflater.inflate(R.layout.list_divider_item, null);
					TextView title = (TextView)view.findViewById(R.id.list_divider_item_title);
					String title_text = getTitle(position);
					if (title != null && title_text != null) {
						title.setText(title_text);
					}
				}
				
			} else {
			
				//don't recycle the "no results" view or a divider view
				if (convertView != null && (convertView.getId() == R.id.no_results_found || convertView.findViewById(R.id.list_divider_item_title) != null)) {
					// SimpleAdapter reuses a non-null convertView as is, so passing a recycled
					// divider or no-results view would show that layout for a result row; nulling
					// it makes super.getView inflate the row layout.
					convertView = null;
				}
				
				view = super.getView(position, convertView, parent);
			
				// Visibility is set both ways on every call because recycled rows may still hold
				// the state of a previous "more results" row; layouts without these ids are
				// skipped by the null checks.
				TextView title = (TextView)view.findViewById(R.id.search_result_title);
				if (title != null) {
					title.setVisibility((more_results ? View.GONE : View.VISIBLE));
				}
				TextView subtitle = (TextView)view.findViewById(R.id.search_result_subtitle);
				if (subtitle != null) {
					subtitle.setVisibility((more_results ? View.GONE : View.VISIBLE));
				}
				
				TextView more_results_view = (TextView)view.findViewById(R.id.more_results_item);
				if (more_results_view != null) {
					more_results_view.setVisibility((more_results ? View.VISIBLE : View.GONE));
				}
			}
			
			return view;
		}

	}

}
