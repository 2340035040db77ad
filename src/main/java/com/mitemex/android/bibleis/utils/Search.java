/*
 * Turns a user's search text into either a chapter jump or a full-text API search against the
 * volume of the default chapter. startSearch works off the UI thread and parses the query with
 * parseSearchQuery into book, chapter and verse. A parsed chapter number means a reference, loaded
 * through DBContent and shown with GlobalResources.loadChapter on the UI thread. Otherwise a
 * SearchTask is started on the UI thread; it calls searchAPI, which records the query through
 * saveRecentSearch, and hands a SearchResult to the caller's SearchComplete. getRecentSearches
 * reads that stored list back, filtered by prefix.
 */
package com.mitemex.android.bibleis.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.mitemex.android.bibleis.activity.BaseActivity;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Book;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.dataclasses.Volume;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Search {
    /**
     * One shared task: startSearch launches a new one only when this is null or finished, so a
     * text search requested while another runs is dropped.
     */
    private static SearchTask m_search_task = null;

    public enum SearchType { BOOK, LIST, LOCAL }
    /**
     * Callback base: onPostExecute stores the result with setResult and then calls run, so a
     * subclass overrides run and reads m_result there.
     */
    public static class SearchComplete implements Runnable {
        protected SearchResult m_result = null;
        public void setResult(SearchResult result) { m_result = result; }
        public void run() { }
    }

    /**
     * Takes, in order, the query, volume id, an optional book id and an optional page number as a
     * string. With fewer than two, it returns a SearchResult with only the page size set.
     */
    private static class SearchTask extends AsyncTask<String, String, SearchResult> {

        private JSONArray mSearchResult = null;
        private Context m_context;
        private Runnable m_progress = null;
        private SearchType m_type = null;
        private SearchComplete m_result = null;

        public SearchTask(Context context, SearchType type, Runnable progress, SearchComplete result )
        {
            m_context = context;
            m_type = type;
            m_progress = progress;
            m_result = result;
        }

        @Override
        protected SearchResult doInBackground(String... params) {

            SearchResult result = new SearchResult();
            JSONArray search_result = null;
            // The page size also scales the offset: page 2 gives offset 50.
            result.n_results_per_page = 25;

            if (params.length > 1) {
                result.query = params[0];
                result.dam_id = params[1];
                if (params.length > 2) {
                    result.book_id = params[2];
                    if (result.book_id != null) {
                        Book book = DBContent.getBook(m_context, result.dam_id, result.book_id);
                        if (book != null) {
                            // When the book is found, its own dam_id replaces the given one,
                            // rewritten with media code ET before the search.
                            result.dam_id = Volume.setMediaCodeForDamId(book.dam_id, "ET");
                        }
                    }
                }
                if (params.length > 3) {
                    String page_str = params[3];
                    try {
                        // An unparsable page leaves result.page unchanged and the search still
                        // runs.
                        result.page = Integer.parseInt(page_str);
                    } catch (NumberFormatException e) {e.printStackTrace();}
                }

                int offset = result.page * result.n_results_per_page;

                // The API is queried only with a book id or with both volume and query; otherwise
                // the result comes back without hits.
                if (result.book_id != null || (mSearchResult == null && result.dam_id != null && result.query != null)) {
                    publishProgress(result.query);
                    // A null type defaults to LIST, which also means searchAPI is called with
                    // group false.
                    if (m_type == null) m_type = SearchType.LIST;

                    // BOOK requests the grouped endpoint; in that mode searchAPI leaves out limit,
                    // offset and book_id.
                    search_result = searchAPI(m_context, result.dam_id, result.book_id, result.query, result.n_results_per_page, offset, (m_type == SearchType.BOOK));
                    String n_total_results_str = "0";
                    try {
                        // The total is read from the first object of the response's first array; a
                        // null response or any other shape leaves it at "0".
                        n_total_results_str = (String) ((JSONObject) ((JSONArray) search_result.get(0)).get(0)).get("total_results");
                    } catch (Exception e) {e.printStackTrace();}
                    result.n_results_total = Integer.parseInt(n_total_results_str);

                    // The hits are the response's second element. LIST stores them as a flat list
                    // and BOOK as grouped results; any other shape leaves both null.
                    if (search_result != null && (search_result.size() > 1)) {
                        Object result_val = search_result.get(1);
                        if (result_val != null && result_val instanceof JSONArray) {
                            if (m_type == SearchType.LIST) {
                                result_val = (JSONArray)result_val;
                                result.results_list = (JSONArray)result_val;
                            } else if (m_type == SearchType.BOOK) {
                                result_val = (JSONArray)result_val;
                                result.results_group = (JSONArray)result_val;
                            }
                        }
                    }

                }

                // Strip {...} sections from the verse texts of search results.
                boolean changed = false;
                if (m_type == SearchType.LIST && result.results_list != null) {
                    for (int i = 0; i < result.results_list.size(); i++) {
                        Object obj = result.results_list.get(i);
                        if (obj instanceof JSONObject) {
                            JSONObject result_obj = (JSONObject) obj;
                            String verse = result_obj.getString("verse_text");
                            // Each pass removes the first {...} span together with every identical
                            // copy of it, repeating until no brace is left. For example, "a {x} b
                            // {y}" becomes "a  b ".
                            while (verse != null && verse.contains("{")) {
                                changed = true;
                                int loc = verse.indexOf("{");
                                int loc2 = verse.indexOf("}", loc) + 1;
                                // indexOf gives -1 when no closing brace follows, so loc2 is 0 and
                                // the loop stops, leaving that brace and the text after it in
                                // place.
                                if (loc2 == 0) break;
                                String removed_part = verse.substring(loc, loc2);
                                verse = verse.replace(removed_part, "");
                            }
                            if (changed) {
                                result_obj.put("verse_text", verse);
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before the background work, so the progress
            // callback fires before the request starts.
            if (m_progress != null) m_progress.run();
        }

        @Override
        protected void onPostExecute(SearchResult result) {

            // Runs on the UI thread; the result is set before run so the callback can read it.
            if (m_result != null) {
                m_result.setResult(result);
                m_result.run();
            }
        }
    }


    public static JSONArray searchAPI(Context context, String dam_id, String book_id, String query, Integer n_results, Integer offset, boolean group) {
        JSONArray result = new JSONArray();
        // The volume id is always switched to media code ET before its length is checked.
        dam_id = Volume.setMediaCodeForDamId(dam_id, "ET");

        ArrayList<String> paramNames = new ArrayList<>();
        ArrayList<String> paramVals = new ArrayList<>();
        // A volume id of seven characters or fewer returns an empty array, with no request and no
        // saved search.
        if (dam_id.length() > 7) {
            paramNames.add("dam_id");
            paramVals.add(dam_id);
            paramNames.add("query");
            paramVals.add(query);
            if (!group && n_results != null) {
                paramNames.add("limit");
                paramVals.add(String.valueOf(n_results));
            }
            if (!group && offset != null) {
                paramNames.add("offset");
                paramVals.add(String.valueOf(offset));
            }
            if (!group && book_id != null) {
                paramNames.add("book_id");
                paramVals.add(String.valueOf(book_id));
            }

            String [] pn = paramNames.toArray(new String[0]);
            String [] pv = paramVals.toArray(new String[0]);

            // Names and values travel as parallel arrays in matching order. The searchgroup
            // endpoint receives only dam_id and query.
            result = RestClient.DBTGet(context, group ? "text/searchgroup" : "text/search", pn, pv);
            saveRecentSearch(context, query);
        }

        return result;
    }

    /**
     * With a non-empty filter, keeps only entries that start with the filter, ignoring case, and
     * are not equal to it. For example, filter "jo" over ["john", "Jo", "job"] keeps john and job,
     * in their stored casing. A null or empty filter returns the whole list, and a parse failure
     * returns an empty list.
     */
    public static List<String> getRecentSearches(Context context, String filter) {
        List<String> recent_searches = new ArrayList<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String recent_searches_str = prefs.getString("recent_searches", "[]");
        try {
            JSONParser parser = new JSONParser();
            JSONArray json_array = (JSONArray) parser.parse(recent_searches_str);
            if (json_array != null && (filter != null && !filter.equals(""))) {
                String s = filter.toLowerCase();
                for (int i=0; i<json_array.size(); i++) {
                    String entry = (String)json_array.get(i);
                    if (entry != null) {
                        entry = entry.toLowerCase();
                        if (entry.indexOf(s) != 0 || entry.equals(s)) {
                            // Stepping i back after a removal stops the entry that shifts into
                            // index i from being skipped.
                            json_array.remove(i);
                            i--;
                        }
                    }
                }
            }
            recent_searches = new ArrayList<>(json_array);
        } catch (Exception e) {e.printStackTrace();}
        return recent_searches;
    }

    /**
     * Keeps at most three distinct queries, newest first; a query already stored keeps its place
     * and is not moved to the front. For example, [a, b, c] plus d gives [d, a, b]. Unparsable
     * stored text is replaced by a fresh list.
     */
    public static void saveRecentSearch(Context context, String query) {
        JSONArray recent_searches = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String recent_searches_str = prefs.getString("recent_searches", "[]");
        try {
            JSONParser parser = new JSONParser();
            recent_searches = (JSONArray)parser.parse(recent_searches_str);
        } catch(ParseException e) {e.printStackTrace();}
        if (recent_searches == null) recent_searches = new JSONArray();
        if (!recent_searches.contains(query)) {
            recent_searches.add(0, query);

        }
        while (recent_searches.size() > 3) {
            recent_searches.remove(recent_searches.size()-1);
        }
        SharedPreferences.Editor prefs_edit = prefs.edit();
        prefs_edit.putString("recent_searches", recent_searches.toJSONString());
        prefs_edit.commit();
    }

    /**
     * Follows the reference path of startSearch but uses the default chapter's dam_id without
     * switching media code. It also looks up the chapter even when no chapter number was parsed.
     */
    public static void loadChapterFromQuery(final Context context, final String query) {
        new Thread(new Runnable() {
            public void run() {
                String dam_id = null;
                Chapter chapter = GlobalResources.getDefaultChapter(context);
                if (chapter != null && chapter.dam_id != null) {
                    dam_id = chapter.dam_id;
                }
                // Only ten-character volume ids proceed; the first eight characters select the
                // chapter in getChapter.
                if (dam_id != null && dam_id.length() == 10) {
                    Map<String, Object> parsed_query = parseSearchQuery(context, dam_id, query);
                    String book_id = null;
                    if (parsed_query.containsKey("bookId")) {
                        book_id = (String)parsed_query.get("bookId");
                    }
                    Integer chapter_number = null;
                    if (parsed_query.containsKey("chapter")) {
                        chapter_number = (Integer)parsed_query.get("chapter");
                    }

                    final Integer verse;
                    if (parsed_query.containsKey("verse")) {
                        verse = (Integer)parsed_query.get("verse");
                    } else {
                        verse = null;
                    }

                    try {
                        DBContent.getChaptersIfNotDownloaded(context, dam_id, book_id);
                        final Chapter go_to_chapter = DBContent.getChapter(context, dam_id.substring(0,8), book_id, chapter_number);
                        final Integer verse_value = verse;
                        ((Activity)context).runOnUiThread(new Runnable() {
                            public void run() {
                                GlobalResources.loadChapter(context, go_to_chapter, verse_value);
                            }
                        });
                    } catch (Exception e) {e.printStackTrace();}
                }
            }
        }).start();

    }

    /**
     * Splits on single spaces. With three or more tokens, the first two are joined as the book
     * name and the third becomes the reference, and any later tokens are dropped. So "1 John 3:16"
     * yields book "1 John", chapter 3, verse 16.
     */
    public static Map<String,Object> parseSearchQuery(Context context, String dam_id, String query) {
        Map<String,Object> parsed_query = new HashMap<>();
        String[] split_arr = new String[0];
        if (query != null) split_arr = query.split(" ");
        String bookName = null;
        String bookId = null;
        Integer chapter = null;
        Integer verse = null;
        if (split_arr.length > 2) {
            ArrayList<String> al = new ArrayList<>();
            al.add(split_arr[0] + " " + split_arr[1]);
            al.add(split_arr[2]);
            split_arr = new String[0];
            split_arr = al.toArray(split_arr);
        }
        // A single token or a null query yields an empty map.
        if (split_arr != null && split_arr.length > 1) {
            try {
                bookName = split_arr[0];
                bookId = null;
                DBContent.getBooksIfNotDownloaded(context, dam_id);
                Book book = DBContent.getBookFromName(context, dam_id, bookName);
                if (book != null) {
                    bookId = book.book_id;
                }
                // bookName is returned only when a book id was found for it.
                if (bookId == null || bookId.equals("")) {
                    bookName = null;
                }

                if (split_arr[1].contains(":")) {
                    // "3:" gives chapter 3 with no verse, since split drops trailing empty
                    // strings; ":16" fails to parse and sets no chapter.
                    String[] chapter_verse = split_arr[1].split(":");
                    if (chapter_verse.length > 0) {
                        chapter = Integer.parseInt(chapter_verse[0]);
                        if (chapter_verse.length > 1) {
                            verse = Integer.parseInt(chapter_verse[1]);
                        }
                    }
                } else if (split_arr.length > 2) {
                    chapter = Integer.parseInt(split_arr[1]);
                    verse = Integer.parseInt(split_arr[2]);
                } else {
                    chapter = Integer.parseInt(split_arr[1]);
                }

            } catch (NumberFormatException e) {}
        }
        if (bookName != null) parsed_query.put("bookName", bookName);
        if (bookId != null) parsed_query.put("bookId", bookId);
        if (chapter != null) parsed_query.put("chapter", chapter);
        if (verse != null) parsed_query.put("verse", verse);

        return parsed_query;
    }

    /**
     * Everything runs on a new thread, and only when context is an Activity. With no default
     * chapter, or a volume id that is not ten characters, nothing is searched, but a BaseActivity
     * still tracks the query as SearchRef.
     */
    public static void startSearch(final Context context, final String query_book_id, final String query, final SearchType type, final int page, final Runnable progress, final SearchComplete result) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                if (context instanceof Activity) {

                    boolean is_ref_query = true;

                    String dam_id = null;
                    Chapter chapter = GlobalResources.getDefaultChapter(context);
                    if (chapter != null && chapter.dam_id != null) {
                        dam_id = chapter.dam_id;
                    }

                    if (dam_id != null && dam_id.length() == 10) {

                        // The ET-adjusted id is used both to resolve book names and to start the
                        // search task.
                        dam_id = Volume.setMediaCodeForDamId(dam_id, "ET");
                        Map<String, Object> parsed_query = parseSearchQuery(context, dam_id, query);
                        String book_id = null;
                        if (parsed_query.containsKey("bookId")) {
                            book_id = (String) parsed_query.get("bookId");
                        }
                        Integer chapter_number = null;
                        if (parsed_query.containsKey("chapter")) {
                            chapter_number = (Integer) parsed_query.get("chapter");
                        }
                        final Integer verse;
                        if (parsed_query.containsKey("verse")) {
                            verse = (Integer) parsed_query.get("verse");
                        } else {
                            verse = null;
                        }


                        // start search task
                        if (chapter_number == null) {
                            // A query without a chapter number is a text search. If the network
                            // check fails, is_ref_query stays true and the query is tracked as a
                            // reference search.
                            if (GlobalResources.checkNetworkWithError(context)) {
                                is_ref_query = false;
                                if (m_search_task == null || m_search_task.getStatus() == AsyncTask.Status.FINISHED) {
                                    final String final_dam_id = dam_id;
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        public void run() {
                                            m_search_task = new SearchTask(context, type, progress, result);
                                            m_search_task.execute(query, final_dam_id, query_book_id, String.valueOf(page));
                                        }
                                    });
                                }
                            }
                        } else {
                            // start chapter load task
                            try {
                                // The book's chapters are fetched if needed before the lookup; the
                                // first eight characters of the volume id select the chapter.
                                DBContent.getChaptersIfNotDownloaded(context, dam_id, book_id);
                                final Chapter go_to_chapter = DBContent.getChapter(context, dam_id.substring(0, 8), book_id, chapter_number);
                                final Integer verse_value = verse;
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    public void run() {
                                        GlobalResources.loadChapter(context, go_to_chapter, verse_value);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }


                    // Tracking runs after the search or chapter load is only scheduled, so it
                    // reflects the kind of query, not whether it succeeded.
                    if (context instanceof BaseActivity) {
                        String search_action;
                        if (is_ref_query) {
                            search_action = "SearchRef";
                        } else {
                            search_action = "SearchAPI";
                        }
                        ((BaseActivity) context).trackEvent(search_action, query, 1);
                    }

                }
            }
        }).start();
    }

}
