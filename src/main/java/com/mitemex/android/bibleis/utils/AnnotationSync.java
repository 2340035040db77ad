/*
 * Synchronises a logged-in user's bookmarks, highlights and notes between the local user database
 * (DBUser) and the remote annotations API reached through RestClient. There are three paths: a
 * full paged download of every type (getAllRemoteAnnotations), an incremental pull of changes
 * since the last sync (saveRemoteAnnotationChanges), and a per-verse reconcile (syncAnnotation →
 * updateAnnotation → doUpdate) that picks a direction by comparing timestamps with
 * account.last_sync_time. startSync chooses between the last two, and requestSync queues a sync
 * with ContentResolver. Progress lives in static fields (counts, start time, chapter caches, date
 * format) shared by all callers. A timer broadcasts updates while a download runs,
 * estimateTimeRemaining reads those fields, and reset clears them.
 */
package com.mitemex.android.bibleis.utils;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.content.AnnotationContentProvider;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.database.DBUser;
import com.mitemex.android.bibleis.dataclasses.Annotation;
import com.mitemex.android.bibleis.dataclasses.AnnotationCounts;
import com.mitemex.android.bibleis.dataclasses.BISAccount;
import com.mitemex.android.bibleis.dataclasses.Book;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.dataclasses.Volume;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AnnotationSync {

    /**
     * Fallback cost per item, in milliseconds, that estimateTimeRemaining uses until more than
     * four items have arrived in this run; for example, 1000 items left gives an estimate of 60000
     * ms.
     */
    private static final float m_default_est_ms_per_item = (float)60;

    /**
     * Timer and task that drive the periodic progress broadcasts; they are only non-null between
     * startUpdateTimer and stopUpdateTimer.
     */
    private static Timer m_progress_timer = null;
    private static ProgressTimerTask m_progress_timer_task = null;
    /**
     * Remote per-type totals taken at the start of a full download or by syncStarted; they are the
     * target that the progress estimate counts toward.
     */
    private static AnnotationCounts m_remote_counts = null;
    /**
     * Running local per-type totals, seeded from the database when a full download starts and
     * bumped in memory for each item received; the paging offsets are derived from them.
     */
    private static AnnotationCounts m_complete_counts = null;
    /**
     * Local total at the moment the download began, so the rate in estimateTimeRemaining counts
     * only items added during this run.
     */
    private static long m_start_count = 0;
    /**
     * Non-null while a sync runs; isSyncing reports it and estimateTimeRemaining measures elapsed
     * time from it.
     */
    private static Long m_time_started = null;

    /**
     * Chapters built from API data, keyed "dam_id:book_id:chapter_id", so annotations in the same
     * chapter share one Chapter object; cleared at the end of a full download.
     */
    private static Map<String, Chapter> m_chapter_cache = null;
    /**
     * "dam_id:book_id" keys of books whose chapters have already been requested from DBContent
     * during this run.
     */
    private static Set<String> m_chapters_downloaded = null;

    /**
     * Created lazily with a GMT time zone and the pattern "yyyy-MM-dd HH:mm:ss"; it parses API
     * "updated" values and also formats the time bound for incremental queries.
     */
    private static SimpleDateFormat m_date_format = null;

    /**
     * Action picked by updateAnnotation and carried out by doUpdate: UP uploads the local value,
     * DOWN writes the remote value into the local DB, DELETE_LOCAL clears the local value, and
     * DELETE_REMOTE deletes the value on the server.
     */
    private enum UpdateDirection {
        UP,
        DOWN,
        DELETE_LOCAL,
        DELETE_REMOTE
    }


    /**
     * m_time_started is set by getAllRemoteAnnotations, startSync and syncStarted, and cleared at
     * the end of the first two and by reset.
     */
    public static boolean isSyncing() {
        return m_time_started != null;
    }

    public static AnnotationCounts getRemoteCounts() {
        // Returns the static object itself, so a caller sees later changes to it.
        return m_remote_counts;
    }

    public static AnnotationCounts getCompleteCounts() {
        // Returns the same object that the download loop increments, so its values keep changing
        // during a download.
        return m_complete_counts;
    }

    @SuppressWarnings("unchecked")
    private static JSONArray getArrayFromResult(JSONArray result, String arr1) {
        // Single-level form: returns result[0][arr1] only when that value is an array.
        return getArrayFromResult(result, arr1, null);
    }

    /**
     * Looks only at the first element of an API result. With arr2 it goes one level deeper, e.g.
     * result[0]["note"]["data"]. It returns null for a null or empty result, a first element that
     * is not an object, a missing key, or a value of the wrong type at either level, so callers
     * must check for null.
     */
    @SuppressWarnings("unchecked")
    private static JSONArray getArrayFromResult(JSONArray result, String arr1, String arr2) {
        JSONArray ret_val = null;

        if ((result != null) && (result.size(  ) > 0) && (result.get(0) instanceof JSONObject)) {
            JSONObject data_obj = (JSONObject)result.get(0);

            if (data_obj.containsKey(arr1)) {
                Object obj = data_obj.get(arr1);

                if ((arr2 == null) && (obj instanceof JSONArray)) {
                    ret_val = (JSONArray)obj;
                }
                else if ((arr2 != null) && (obj instanceof JSONObject)) {
                    obj = ((JSONObject)obj).get(arr2);

                    if (obj instanceof JSONArray) {
                        ret_val = (JSONArray) obj;
                    }
                }
            }
        }

        return ret_val;
    }

    /**
     * Builds or reuses the Chapter for one API item. dbt_data must be non-null, because the book
     * metadata comes from it; without it the result is null. The item's dam_id, book_id and
     * chapter_id must all be present and chapter_id must be numeric. Any exception during the
     * lookup is printed and yields null.
     */
    @SuppressWarnings("unchecked")
    private static Chapter getChapterFromJSONObject(Context context, JSONObject obj, JSONObject dbt_data) {
        Chapter chapter = null;

        if (m_chapter_cache == null) {
            m_chapter_cache = new HashMap<>();
        }

        if (m_chapters_downloaded == null) {
            m_chapters_downloaded = new HashSet<>();
        }

        if (dbt_data != null) {
            try {
                String dam_id = obj.getString("dam_id");
                String book_id = obj.getString("book_id");
                String chapter_id = obj.getString("chapter_id");

                if ((dam_id != null) && (book_id != null) && (chapter_id != null)) {
                    int chapter_id_i = Integer.parseInt(chapter_id);

                    String book_name = null;
                    Long book_order = null;

                    // book_name and book_order are optional and stay null when they are missing.
                    if (dbt_data.containsKey("book_name")) {
                        book_name = dbt_data.getString("book_name");
                    }

                    if (dbt_data.containsKey("book_order")) {
                        // book_order may arrive as a numeric string; a non-numeric one leaves it
                        // null instead of failing the whole chapter.
                        try {
                            Object book_order_obj = dbt_data.getString("book_order");

                            if (book_order_obj instanceof String) {
                                book_order = Long.parseLong((String) book_order_obj);
                            } else if (book_order_obj instanceof Long) {
                                book_order = (Long) book_order_obj;
                            }
                        } catch (NumberFormatException num_exc) {
                            book_order = null;
                        }
                    }

                    // For dam_id "D", book_id "B" and chapter "3", the keys are "D:B" and "D:B:3".
                    String book_key = dam_id + ":" + book_id;
                    String chapter_key = book_key + ":" + chapter_id;

                    // Load each book's chapters only once; m_chapters_downloaded keeps track of
                    // which books have already been loaded.
                    if (!m_chapters_downloaded.contains(book_key)) {
                        DBContent.getChaptersIfNotDownloaded(context, dam_id, book_id);

                        m_chapters_downloaded.add(book_key);
                    }

                    // Keep a cache of the chapter objects in m_chapter_cache to avoid loading the
                    // same chapter object over and over.
                    if (m_chapter_cache.containsKey(chapter_key)) {
                        chapter = m_chapter_cache.get(chapter_key);
                    } else {
                        // A chapter keeps the book name and order from the first item seen for it;
                        // later items for that chapter reuse the cached object even if their data
                        // differs.
                        chapter = new Chapter(dam_id, book_id, book_name, book_order, chapter_id_i);

                        m_chapter_cache.put(chapter_key, chapter);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return chapter;
    }

    /**
     * Form for items that carry their own "dbt_data" array, such as those from the paged per-type
     * endpoints.
     */
    private static Annotation getCommonData(Context context, JSONObject obj) {
        return getCommonData(context, obj, null);
    }

    /**
     * Builds an Annotation that holds only chapter, verse id and verse text; callers fill in the
     * fields of each type. A given dbt_data is a tree keyed dam_id → book_id → chapter_id →
     * verse_id holding an array, and the first element of the verse's array is used. Without one,
     * the first element of the item's own "dbt_data" array is used. The result is null when no
     * chapter can be built, when no verse data is found, or when a lookup throws.
     */
    @SuppressWarnings("unchecked")
    private static Annotation getCommonData(Context context, JSONObject obj, JSONObject dbt_data) {
        Annotation annotation = new Annotation();

        try {
            if (dbt_data != null) {
                try {
                    String dam_id = obj.getString("dam_id");
                    String book_id = obj.getString("book_id");
                    String chapter_id = obj.getString("chapter_id");
                    String verse_id = obj.getString("verse_id");

                    // If any level of the tree is missing, the cast or get throws here, the trace
                    // is printed and dbt_data is left as the whole tree.
                    JSONObject dam_id_obj = (JSONObject)dbt_data.get(dam_id);
                    JSONObject book_id_obj = (JSONObject)dam_id_obj.get(book_id);
                    JSONObject chapter_id_obj = (JSONObject)book_id_obj.get(chapter_id);
                    JSONArray verse_id_arr = (JSONArray)chapter_id_obj.get(verse_id);

                    dbt_data = (JSONObject)verse_id_arr.get(0);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (obj.containsKey("dbt_data")) {
                // A missing or malformed array is ignored and dbt_data stays null, which makes the
                // chapter lookup below return null and the result null.
                try {
                    JSONArray dbt_data_arr = (JSONArray)obj.get("dbt_data");

                    dbt_data = (JSONObject)dbt_data_arr.get(0);
                }
                catch (Exception e) {
                    ;
                }
            }

            annotation.chapter = getChapterFromJSONObject(context, obj, dbt_data);

            if (annotation.chapter != null) {
                if (dbt_data != null) {
                    annotation.verse_text = dbt_data.getString("verse_text");
                }
                else {
                    annotation = null;
                }

                // verse_id must be numeric; a parse failure is caught below and leaves the
                // annotation returned without a verse id set here.
                annotation.verse_id = Integer.parseInt( obj.getString( "verse_id" ) );
            }
            else {
                annotation = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return annotation;
    }

    private static boolean checkAnnotationCounts(Context context, BISAccount account) {
        // Compares all three types at once.
        return checkAnnotationCounts(context, account, null);
    }

    /**
     * Debug check run after a full download: it fetches the remote counts and the local DB counts
     * and returns true only when both exist and match for the given type, or for all types through
     * AnnotationCounts.equals when type is null. The result is only logged.
     */
    private static boolean checkAnnotationCounts(Context context, BISAccount account, Annotation.AnnotationType type) {
        boolean ret_val = false;

        AnnotationCounts remote_counts = getRemoteCountsFromAPI(context, account);
        AnnotationCounts local_counts = DBUser.getAnnotationCounts(context);

        if ((remote_counts != null) && (local_counts != null)) {
            if (type == null) {
                ret_val = remote_counts.equals(local_counts);
            }
            else if (type == Annotation.AnnotationType.BOOKMARK) {
                ret_val = (remote_counts.bookmarks == local_counts.bookmarks);
            }
            else if (type == Annotation.AnnotationType.HIGHLIGHT) {
                ret_val = (remote_counts.highlights == local_counts.highlights);
            }
            else if (type == Annotation.AnnotationType.NOTE) {
                ret_val = (remote_counts.notes == local_counts.notes);
            }

            if (GlobalResources.isDebug()) {
                Log.d("AnnotationSync", "Checking annotation counts:");

                if (type != null) {
                    Log.d("AnnotationSync", "  type = " + type);
                }

                Log.d("AnnotationSync", "  local counts = " + local_counts.toString());
                Log.d("AnnotationSync", "  remote counts = " + remote_counts.toString());
                Log.d("AnnotationSync", "  result = " + ret_val);
            }
        }

        return ret_val;
    }

    /**
     * Uses commit, which writes synchronously, so the key is gone before this returns; saving uses
     * apply, which writes in the background.
     */
    private static void removeRemoteCountsFromPrefs(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();
        editor.remove("remote_annotation_counts");
        editor.commit();
    }

    /**
     * Stores m_remote_counts as JSON so getRemoteCountsFromPrefs can read the totals back while a
     * download is unfinished; does nothing without counts or a context.
     */
    private static void saveRemoteCountsToPrefs(Context context) {
        if ((m_remote_counts != null) && (context != null)) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

            SharedPreferences.Editor editor = settings.edit();
            editor.putString("remote_annotation_counts", m_remote_counts.toJSONString());
            editor.apply();
        }
    }

    /**
     * Returns null when the context is null, nothing is stored, or the stored string fails to
     * parse.
     */
    public static AnnotationCounts getRemoteCountsFromPrefs(Context context) {
        AnnotationCounts ret_val = null;

        if (context != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            String remote_counts_str = settings.getString("remote_annotation_counts", null);

            if (remote_counts_str != null) {
                try {
                    ret_val = new AnnotationCounts(remote_counts_str);
                }
                catch (Exception e) { ; }
            }
        }

        return ret_val;
    }

    @SuppressWarnings("unchecked")
    public static AnnotationCounts getRemoteCountsFromAPI(Context context, BISAccount account) {
        AnnotationCounts ret_val = null;

        if ((context != null) && (account != null)) {
            String[] paramNames = {"user_id", "count_only"};
            String[] paramVals = {String.valueOf(account.id), "1"};

            JSONArray result = RestClient.BISGet(context, "annotations/list", paramNames, paramVals);

            if (result != null) {
                try {
                    AnnotationCounts tmp_counts = new AnnotationCounts();

                    JSONObject result_obj = (JSONObject) result.get(0);
                    tmp_counts.bookmarks = result_obj.getInt("bookmark");
                    tmp_counts.highlights = result_obj.getInt("highlight");
                    tmp_counts.notes = result_obj.getInt("note");

                    ret_val = tmp_counts;
                }
                catch (Exception e) { ; }
            }
        }

        return ret_val;
    }

    @SuppressWarnings("unchecked")
    private static void saveRemoteAnnotationChanges(Context context, BISAccount account) {
        long last_annotation_time = getLastAnnotationTime(context);

        if (account != null) {
            last_annotation_time = Math.min(last_annotation_time, account.last_sync_time);
        }

        if ((context != null) && (account != null) && (last_annotation_time > 0)) {
            // The formatter must exist before the bound can be formatted below.
            if (m_date_format == null) {
                m_date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                m_date_format.setTimeZone(TimeZone.getTimeZone("GMT"));
            }

            // Sent as a GMT "yyyy-MM-dd HH:mm:ss" string in the "updated" parameter.
            String last_sync_time_str = m_date_format.format(new Date(last_annotation_time));

            String[] paramNames = {"user_id", "dbt_data", "updated", "return_deleted"};
            String[] paramVals = {String.valueOf(account.id), "1", last_sync_time_str, "true"};

            JSONArray result = RestClient.BISGet(context, "annotations/list", paramNames, paramVals);

            JSONObject dbt_data = null;
            String[] annotation_types = {"highlight", "bookmark", "note"};

            // The shared verse-data tree sits in the first result element; if the response is null
            // or lacks it, dbt_data stays null and getCommonData falls back to each item's own
            // array.
            try {
                JSONObject first_result = (JSONObject)result.get(0);
                dbt_data = (JSONObject)first_result.get("dbt_data");
            }
            catch (Exception e) { ; }

            for (String type_name : annotation_types) {
                // Each type's items sit under result[0][type]["data"].
                JSONArray type_array = getArrayFromResult(result, type_name, "data");

                if (type_array != null) {
                    for (Object item : type_array) {
                        if (!(item instanceof JSONObject)) {
                            continue;
                        }

                        JSONObject item_obj = (JSONObject)item;
                        Date updated_date = null;
                        long api_id = -1;
                        String status = null;

                        Annotation annotation;

                        // An item is skipped entirely when it has no usable verse data, lacks
                        // "updated" or "status", or has a date that does not parse.
                        try {
                            annotation = getCommonData(context, item_obj, dbt_data);

                            if (annotation == null) {
                                continue;
                            }

                            String updated = item_obj.getString("updated");
                            status = item_obj.getString("status");

                            updated_date = m_date_format.parse(updated);
                        }
                        catch (Exception e) {
                            continue;
                        }

                        // A missing or non-numeric id leaves api_id at -1.
                        try {
                            api_id = Long.parseLong(item_obj.getString("id"));
                        }
                        catch (Exception e) { ; }


                        try {
                            Annotation.AnnotationType annotation_type = null;

                            if (type_name.equals("note")) {
                                annotation_type = Annotation.AnnotationType.NOTE;

                                annotation.note_time = updated_date.getTime();
                                annotation.note_id = api_id;

                                // A deletion becomes an empty note, an empty colour or bookmark
                                // false, with the deletion time as its timestamp, so the local
                                // value is overwritten by the removal.
                                if ((status != null) && status.equals("deleted")) {
                                    annotation.note = "";
                                }
                                else {
                                    annotation.note = item_obj.getString("note");
                                }
                            }
                            else if (type_name.equals("highlight")) {
                                annotation_type = Annotation.AnnotationType.HIGHLIGHT;

                                annotation.highlight_time = updated_date.getTime();
                                annotation.highlight_id = api_id;

                                if ((status != null) && status.equals("deleted")) {
                                    annotation.highlight = "";
                                }
                                else {
                                    annotation.highlight = item_obj.getString("color");
                                }
                            }
                            else if (type_name.equals("bookmark")) {
                                annotation_type = Annotation.AnnotationType.BOOKMARK;

                                annotation.bookmark_time = updated_date.getTime();
                                annotation.bookmark_id = api_id;

                                if ((status != null) && status.equals("deleted")) {
                                    annotation.bookmark = false;
                                }
                                else {
                                    annotation.bookmark = true;
                                }
                            }

                            // The existing local row for the verse is merged into through
                            // Annotation.merge instead of being replaced, and the save is told
                            // which type changed.
                            if (annotation.getId() != null) {
                                Annotation ex_annotation = null;

                                if ((annotation.chapter != null) && (annotation.verse_id >= 0)) {
                                    ex_annotation = DBUser.getAnnotation(context, annotation.chapter, annotation.verse_id);
                                }

                                if (ex_annotation == null) {
                                    ex_annotation = new Annotation(annotation);
                                }
                                else {
                                    ex_annotation.merge(annotation);
                                }

                                DBUser.saveAnnotation(context, ex_annotation, annotation_type);
                            }
                        }
                        catch (Exception e) { ; }
                    }
                }
            }
        }
    }

    /**
     * Full paged download of all three types, in the order bookmarks, highlights, notes. It
     * records the start time and the remote and local counts, saves the remote counts to prefs,
     * starts the progress timer and marks the account "incomplete" before fetching. It stops at
     * the first type that fails or once the user is logged out. Afterwards it always stops the
     * timer, broadcasts completion, clears the chapter caches and m_time_started. Only on success
     * does it drop the saved counts, mark the account "complete" and set last_sync_time to now.
     */
    @SuppressWarnings("unchecked")
    public static boolean getAllRemoteAnnotations(Context context, BISAccount account) {
        boolean ret_val = false;
        Annotation.AnnotationType[] types = { Annotation.AnnotationType.BOOKMARK, Annotation.AnnotationType.HIGHLIGHT, Annotation.AnnotationType.NOTE };

        m_time_started = new Date().getTime();
        m_remote_counts = AnnotationSync.getRemoteCountsFromAPI(context, account);
        m_complete_counts = DBUser.getAnnotationCounts(context);

        // Baseline for the download rate in estimateTimeRemaining; getTotalCount is called
        // directly, so the DB counts must not be null.
        m_start_count = m_complete_counts.getTotalCount();

        AnnotationSync.saveRemoteCountsToPrefs(context);
        startUpdateTimer(context);

        // Saved before any fetch, so an interrupted download leaves the status "incomplete", and
        // startSync takes the incremental path only when isDownloadComplete reports true.
        account.setDownloadStatus("incomplete");

        AccountInstance.updateAccount(context, account);

        for (Annotation.AnnotationType type : types) {
            // ret_val reflects the last type attempted, which is the one that stopped the loop.
            ret_val = getAllRemoteAnnotations(context, account, type);

            boolean log_in = AccountInstance.isLoggedIn(context);

            if (GlobalResources.isDebug()) {
                Log.d("AnnotationSync", "Finished getAllRemoteAnnotations(" + type + "). success = " + ret_val + "; logged_in = " + log_in);
            }

            if (!ret_val || !log_in) {
                break;
            }
        }

        if (GlobalResources.isDebug()) {
            Log.d("AnnotationSync", "Annotation download complete.");

            // The count check runs only in debug builds, and its result is only logged.
            checkAnnotationCounts(context, account);
        }

        stopUpdateTimer();

        broadcastDownloadComplete(context);

        // After a failed run the saved remote counts stay in prefs.
        if (ret_val) {
            AnnotationSync.removeRemoteCountsFromPrefs(context);
        }

        if (ret_val) {
            account.setDownloadStatus("complete");
            account.last_sync_time = System.currentTimeMillis();

            AccountInstance.updateAccount(context, account);
        }

        if (m_chapter_cache != null) {
            m_chapter_cache.clear();
        }

        if (m_chapters_downloaded != null) {
            m_chapters_downloaded.clear();
        }

        if (GlobalResources.isDebug()) {
            Log.d("AnnotationSync", "Finished getAllRemoteAnnotations(). success = " + ret_val);
        }

        m_time_started = null;

        return ret_val;
    }

    @SuppressWarnings("unchecked")
    private static boolean getAllRemoteAnnotations(Context context, BISAccount account, Annotation.AnnotationType type) {
        boolean debug = GlobalResources.isDebug();
        boolean ret_val = false;

        if ((context != null) && (account != null) && (type != null)) {
            if (m_date_format == null) {
                m_date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                m_date_format.setTimeZone(TimeZone.getTimeZone("GMT"));
            }

            String results_array_name = null;
            String api_func_name = null;

            boolean more_data = true;
            int base_offset = 0;
            // The count when this type starts. Local annotations need not be on the server, so the
            // offset counts only the items fetched since then.
            Integer local_count = null;

            while (more_data && AccountInstance.isLoggedIn(context)) {
                // This is done for each loop iteration, because the count grows each time we load
                // some annotations.
                if (m_complete_counts != null) {
                    // The offset is the number of items fetched for this type since it started.
                    // For example, with 10 local notes at the start, local_count is 10; after a
                    // first page of 500 the in-memory count is 510, so the next offset is 500.
                    if (type == Annotation.AnnotationType.NOTE) {
                        base_offset = m_complete_counts.notes;
                    } else if (type == Annotation.AnnotationType.HIGHLIGHT) {
                        base_offset = m_complete_counts.highlights;
                    } else if (type == Annotation.AnnotationType.BOOKMARK) {
                        base_offset = m_complete_counts.bookmarks;
                    }
                    // Captured on the first iteration only, so later iterations subtract the same
                    // starting count.
                    if (local_count == null) {
                        local_count = base_offset;
                    }
                    base_offset -= local_count;
                }

                String[] paramNames = {"user_id", "dbt_data", "offset", "limit"};
                // Page size is fixed at 500; dbt_data=1 asks for verse data to be embedded in each
                // item.
                String[] paramValues = {String.valueOf(account.id), "1", String.valueOf(base_offset), String.valueOf(500)};

                if (type == Annotation.AnnotationType.NOTE) {
                    api_func_name = "annotations/note";
                    results_array_name = "notes";
                } else if (type == Annotation.AnnotationType.HIGHLIGHT) {
                    api_func_name = "annotations/highlight";
                    results_array_name = "highlights";
                } else if (type == Annotation.AnnotationType.BOOKMARK) {
                    api_func_name = "annotations/bookmark";
                    results_array_name = "bookmarks";
                }

                // If the server is unreachable, it is pinged every 5 s until it answers or about
                // 60 s have passed since the first failure; elapsed time comes from the clock, so
                // time spent in slow pings counts too.
                boolean is_connected = RestClient.BISPing(context);
                long start_time = 0;

                if (!is_connected) {
                    start_time = new Date().getTime();
                }

                int seconds_waited = 0;
                final int MAX_WAIT_TIME = 60;

                while (!is_connected && (seconds_waited < MAX_WAIT_TIME)) {
                    GlobalResources.sleep(5000);

                    is_connected = RestClient.BISPing(context);
                    Date current_time = new Date();
                    long time_diff = current_time.getTime() - start_time;
                    // Rounded to the nearest second; for example, 59600 ms becomes 60, which ends
                    // the wait.
                    seconds_waited = Math.round((float)time_diff / 1000);

                    if (debug) {
                        Log.d("AnnotationSync", "is_connected = " + is_connected);
                        Log.d("AnnotationSync", "seconds_waited = " + seconds_waited);
                    }
                }

                if (debug) {
                    Log.d("AnnotationSync", "is_connected = " + is_connected);
                }

                if (is_connected) {
                    if (debug) {
                        // Joins the names and values with commas for the log, e.g.
                        // "[user_id,dbt_data,offset,limit]".
                        String paramNamesStr = "";

                        if (paramNames != null) {
                            paramNamesStr = "";

                            for (String name : paramNames) {
                                paramNamesStr += name + ",";
                            }

                            if (paramNamesStr.length() > 0) {
                                paramNamesStr = paramNamesStr.substring(0, paramNamesStr.length() - 1);
                            }
                        }

                        Log.d("AnnotationSync", "paramNames = [" + paramNamesStr + "]");

                        String paramValsStr = "";

                        if (paramValues != null) {
                            paramValsStr = "";

                            for (String value : paramValues) {
                                paramValsStr += value + ",";
                            }

                            if (paramValsStr.length() > 0) {
                                paramValsStr = paramValsStr.substring(0, paramValsStr.length() - 1);
                            }
                        }

                        Log.d("AnnotationSync", "paramVals = [" + paramValsStr + "]");
                    }

                    JSONArray api_result = RestClient.BISGet(context, api_func_name, paramNames, paramValues);

                    // Items sit under result[0][results_array_name]; this is null when that key is
                    // absent.
                    JSONArray json_array = getArrayFromResult(api_result, results_array_name);

                    if ((json_array == null) || json_array.isEmpty()) {
                        // An empty result ends this type. It is a success only once the offset has
                        // reached the remote count.
                        AnnotationCounts test_remote_counts = getRemoteCountsFromAPI(context, account);
                        int remote_count = 0;

                        if (test_remote_counts == null) {
                            remote_count = 0;
                        }
                        else if (type == Annotation.AnnotationType.NOTE) {
                            remote_count = test_remote_counts.notes;
                        }
                        else if (type == Annotation.AnnotationType.HIGHLIGHT) {
                            remote_count = test_remote_counts.highlights;
                        }
                        else if (type == Annotation.AnnotationType.BOOKMARK) {
                            remote_count = test_remote_counts.bookmarks;
                        }

                        // An offset equal to or past the remote count means everything has been
                        // fetched. A smaller one leaves the download incomplete, to be run again.
                        more_data = false;

                        if (debug) {
                            Log.d("AnnotationSync", "api_result = " + api_result.toJSONString());
                            Log.d("AnnotationSync", "JSON Array is empty; offset = " + base_offset + "; remote_count = " + remote_count + "; more_data = " + more_data);
                        }

                        // For example, offset 1200 with the server now reporting 1200 notes gives
                        // true; a report of 1250 gives false and leaves the download incomplete. A
                        // failed count request also gives false.
                        ret_val = (test_remote_counts != null) && (base_offset >= remote_count);
                    } else {
                        if (debug) {
                            Log.d("AnnotationSync", json_array.size() + " annotations returned.");
                        }

                        // A non-empty page counts as success unless a logout is detected while its
                        // items are saved.
                        ret_val = true;

                        for (Object anno_obj : json_array) {
                            if (anno_obj instanceof JSONObject) {
                                try {
                                    // Items are saved whole, without merging into an existing
                                    // local row, and with no type passed to saveAnnotation.
                                    Annotation annotation = getCommonData(context, (JSONObject) anno_obj);

                                    if (annotation != null) {
                                        String updated = ((JSONObject) anno_obj).getString("updated");

                                        if (m_date_format == null) {
                                            m_date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                            m_date_format.setTimeZone(TimeZone.getTimeZone("GMT"));
                                        }

                                        // A date that does not parse throws to the catch below;
                                        // the item is not saved but is still counted.
                                        Date updated_date = m_date_format.parse(updated);

                                        long api_id = -1;
                                        try {
                                            api_id = Long.parseLong(((JSONObject) anno_obj).getString("id"));
                                        }
                                        catch (Exception e) { ; }

                                        long remote_id = -1;
                                        try {
                                            remote_id = Long.valueOf(((JSONObject) anno_obj).getString("id"));
                                        }
                                        catch (Exception e) { ; }

                                        if (type == Annotation.AnnotationType.NOTE) {
                                            annotation.note_time = updated_date.getTime();
                                            annotation.note_id = remote_id;
                                            annotation.note_id = api_id;
                                            annotation.note = ((JSONObject) anno_obj).getString("note");
                                        } else if (type == Annotation.AnnotationType.HIGHLIGHT) {
                                            annotation.highlight_time = updated_date.getTime();
                                            annotation.highlight_id = remote_id;
                                            annotation.highlight_id = api_id;
                                            annotation.highlight = ((JSONObject) anno_obj).getString("color");
                                        } else if (type == Annotation.AnnotationType.BOOKMARK) {
                                            annotation.bookmark_time = updated_date.getTime();
                                            annotation.bookmark_id = remote_id;
                                            annotation.bookmark_id = api_id;
                                            annotation.bookmark = true;
                                        }

                                        DBUser.saveAnnotation(context, annotation, null);

                                        // Logout is checked after each saved item so a page stops
                                        // promptly; the false result makes the caller stop the
                                        // remaining types.
                                        if (!AccountInstance.isLoggedIn(context)) {
                                            ret_val = false;
                                            break;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Runs for every element of the page, saved or not, so the offset
                            // matches the position on the server and no page is fetched twice.
                            try {
                                if (type == Annotation.AnnotationType.NOTE) {
                                    m_complete_counts.notes++;
                                } else if (type == Annotation.AnnotationType.HIGHLIGHT) {
                                    m_complete_counts.highlights++;
                                } else if (type == Annotation.AnnotationType.BOOKMARK) {
                                    m_complete_counts.bookmarks++;
                                }

                                if (debug && (m_complete_counts != null) && (m_remote_counts != null) &&
                                        (m_chapter_cache != null) && (m_chapters_downloaded != null)) {
                                    Log.d("AnnotationSync", "m_complete_counts = bookmarks: " + m_complete_counts.bookmarks + " / " + m_remote_counts.bookmarks + "; highlights: " + m_complete_counts.highlights + " / " + m_remote_counts.highlights + "; notes: " + m_complete_counts.notes + " / " + m_remote_counts.notes + "; m_chapter_cache size = " + m_chapter_cache.size() + "; m_chapters_downloaded size = " + m_chapters_downloaded.size());
                                }
                            }
                            catch (NullPointerException null_exc) {
                                null_exc.printStackTrace();
                            }
                        }
                    }
                } else {
                    // When the server never answered within the wait, this type ends as a failure.
                    if (debug) {
                        Log.d("AnnotationSync", "Not connected; more_data = " + false);
                    }

                    more_data = false;
                    ret_val = false;
                }

                if (debug) {
                    Log.d("AnnotationSync", "more_data = " + more_data);
                }
            }
        }

        return ret_val;
    }

    /**
     * Posts one type's local value for a verse. It sends user, dam_id with its media code set to
     * "ET", book, chapter, verse, and the value: the note text as "note" or the highlight as
     * "color". Bookmark true is posted. Bookmark false deletes the remote bookmark by its
     * bookmark_id when the remote annotation is known, and nothing is posted. Returns true only
     * when the POST response's first element has an id above 0. local_annotation.chapter must be
     * non-null.
     */
    private static boolean uploadAnnotation(Context context, long user_id, Annotation.AnnotationType type, Annotation local_annotation, Annotation remote_annotation) {
        boolean ret_val = false;

        ArrayList<String> param_names_list = new ArrayList<>();
        ArrayList<String> param_vals_list = new ArrayList<>();
        Object anno_value = local_annotation.getValue(type);
        String api_path = null;

        param_names_list.add("user_id");
        param_vals_list.add(String.valueOf(user_id));

        param_names_list.add("dam_id");
        param_vals_list.add(Volume.setMediaCodeForDamId(local_annotation.chapter.dam_id, "ET"));

        param_names_list.add("book_id");
        param_vals_list.add(local_annotation.chapter.book_id);

        param_names_list.add("chapter_id");
        param_vals_list.add(String.valueOf(local_annotation.chapter.chapter_id));

        param_names_list.add("verse_id");
        param_vals_list.add(String.valueOf(local_annotation.verse_id));

        if ((type == Annotation.AnnotationType.NOTE) && (anno_value instanceof String)) {
            api_path = "annotations/note";

            param_names_list.add("note");
            param_vals_list.add((String) anno_value);
        } else if ((type == Annotation.AnnotationType.HIGHLIGHT) && (anno_value instanceof String)) {
            api_path = "annotations/highlight";

            param_names_list.add("color");
            param_vals_list.add((String) anno_value);
        } else if (type == Annotation.AnnotationType.BOOKMARK) {
            Boolean bval = null;

            if (anno_value instanceof Boolean) {
                bval = (Boolean) anno_value;
            }
            else if (anno_value instanceof String) {
                // A bookmark value may be stored as a string, e.g. "true".
                bval = Boolean.parseBoolean((String)anno_value);
            }

            if (bval != null) {
                if (bval) {
                    api_path = "annotations/bookmark";
                }
                else if (remote_annotation != null) {
                    deleteRemoteAnnotation(context, remote_annotation.bookmark_id, type);
                }
            }
        }

        // api_path stays null for a removed bookmark or a value of an unexpected type, so no
        // request is made and false is returned.
        if (api_path != null) {
            String[] param_names = param_names_list.toArray(new String[param_names_list.size()]);
            String[] param_vals = param_vals_list.toArray(new String[param_vals_list.size()]);

            JSONArray result = RestClient.BISPost(context, api_path, param_names, param_vals);

            try {
                JSONObject result_obj = (JSONObject) result.get(0);

                if (result_obj.getInt("id") > 0) {
                    ret_val = true;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret_val;
    }

    @SuppressWarnings("unchecked")
    private static boolean deleteRemoteAnnotation(Context context, long id, Annotation.AnnotationType type) {
        boolean ret_val = false;

        String[] paramNames = {"id"};
        String[] paramVals = {String.valueOf(id)};
        String api_path = null;

        if (type == Annotation.AnnotationType.NOTE) {
            api_path = "annotations/note";
        }
        else if (type == Annotation.AnnotationType.HIGHLIGHT) {
            api_path = "annotations/highlight";
        }
        else if (type == Annotation.AnnotationType.BOOKMARK) {
            api_path = "annotations/bookmark";
        }

        JSONArray result = RestClient.BISDelete(context, api_path, paramNames, paramVals);

        try {
            JSONObject result_obj = (JSONObject) result.get(0);

            if (result_obj.getString("Status").equals("Done")) {
                ret_val = true;
            }
        }
        catch (Exception e) { e.printStackTrace(); }

        return ret_val;
    }

    @SuppressWarnings("unchecked")
    private static void doUpdate(Context context, long user_id, Annotation local_annotation, Annotation remote_annotation, Annotation.AnnotationType type, UpdateDirection direction) {
        if (GlobalResources.isDebug()) {
            String localAnnoStr = null;
            String remoteAnnoStr = null;
            String typeStr = null;
            String directionStr = null;

            if (local_annotation != null) {
                localAnnoStr = local_annotation.getId();
            }
            else {
                localAnnoStr = "null";
            }

            if (remote_annotation != null) {
                remoteAnnoStr = remote_annotation.getId();
            }
            else {
                remoteAnnoStr = "null";
            }

            if (type != null) {
                typeStr = type.toString();
            }
            else {
                typeStr = "null";
            }

            if (direction != null) {
                directionStr = direction.toString();
            }
            else {
                directionStr = "null";
            }

            Log.d("AnnotationSync", "doUpdate(" + localAnnoStr + ", " + remoteAnnoStr + ", " + typeStr + ", " + directionStr + ")");
        }

        if (direction != null) {
            if ((direction == UpdateDirection.DOWN) && (remote_annotation != null)) {
                Object value = remote_annotation.getValue(type);
                long timestamp = remote_annotation.getTimestamp(type);

                if (local_annotation == null) {
                    local_annotation = new Annotation(remote_annotation.chapter, remote_annotation.verse_id);
                }

                local_annotation.setValue(type, value, timestamp);
                local_annotation.verse_text = remote_annotation.verse_text;
                DBUser.saveAnnotation(context, local_annotation, null);
            }
            else if ((direction == UpdateDirection.DELETE_LOCAL) && (local_annotation != null)) {
                local_annotation.setValue(type, null, 0);
                DBUser.saveAnnotation(context, local_annotation, null);
            }
            else if ((direction == UpdateDirection.UP) && (local_annotation != null)) {
                // A missing book name or order is looked up in the content DB (fetching the
                // volume's book list first if needed) and saved locally; if the book is not found,
                // the upload still goes ahead.
                if ((local_annotation.chapter.book_name == null) || (local_annotation.chapter.book_name.length() == 0) || (local_annotation.chapter.book_order == null)) {
                    DBContent.getBooksIfNotDownloaded(context, local_annotation.chapter.dam_id);

                    Book book = DBContent.getBook(context, local_annotation.chapter);

                    if (book != null) {
                        local_annotation.chapter.book_name = book.name;
                        local_annotation.chapter.book_order = Long.valueOf(book.number);

                        DBUser.saveAnnotation(context, local_annotation, null);
                    }
                }

                uploadAnnotation(context, user_id, type, local_annotation, remote_annotation);
            }
            else if ((direction == UpdateDirection.DELETE_REMOTE) && (remote_annotation != null)) {
                long id = remote_annotation.getApiId(type);

                // A negative id means no server id is known, as with the -1 used when the API gave
                // none.
                if (id >= 0) {
                    deleteRemoteAnnotation(context, id, type);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Annotation getRemoteAnnotation(Context context, BISAccount account, Chapter chapter, Integer verse_id) {

        String[] paramNames = {"user_id", "dam_id", "book_id", "chapter_id", "verse_id", "dbt_data"};
        String[] paramVals = {String.valueOf(account.id), Volume.setMediaCodeForDamId(chapter.dam_id, "ET"), chapter.book_id, String.valueOf(chapter.chapter_id), String.valueOf(verse_id), "1"};

        JSONArray result = RestClient.BISGet(context, "annotations/list", paramNames, paramVals);

        Annotation ret_val = null;

        if ((result != null) && !result.isEmpty()) {
            JSONObject dbt_data = null;

            try {
                JSONObject first_result = (JSONObject)result.get(0);
                dbt_data = (JSONObject)first_result.get("dbt_data");

                JSONObject dam_id_obj = (JSONObject)dbt_data.get(chapter.dam_id);
                JSONObject book_id_obj = (JSONObject)dam_id_obj.get(chapter.book_id);
                JSONObject chapter_id_obj = (JSONObject)book_id_obj.get(String.valueOf(chapter.chapter_id));
                JSONArray verse_id_arr = (JSONArray)chapter_id_obj.get(String.valueOf(verse_id));

                dbt_data = (JSONObject)verse_id_arr.get(0);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            ret_val = new Annotation();
            String[] types = { "highlight", "bookmark", "note" };
            boolean got_common_data = false;

            for (String type : types) {
                JSONObject anno_obj = null;

                try {
                    JSONArray data_array = getArrayFromResult(result, type, "data");
                    anno_obj = (JSONObject)data_array.get(0);

                    if (!got_common_data) {
                        ret_val = getCommonData(context, anno_obj, dbt_data);

                        got_common_data = true;
                    }

                    String updated = anno_obj.getString("updated");

                    if (m_date_format == null) {
                        m_date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        m_date_format.setTimeZone(TimeZone.getTimeZone("GMT"));
                    }

                    Date updated_date = m_date_format.parse(updated);

                    long remote_id = -1;
                    try {
                        remote_id = Long.parseLong(anno_obj.getString("id"));
                    }
                    catch (Exception e) { ; }

                    if (type.equals("note")) {
                        ret_val.note_time = updated_date.getTime();
                        ret_val.note_id = remote_id;
                        ret_val.note = anno_obj.getString("note");
                    }
                    else if (type.equals("highlight")) {
                        ret_val.highlight_time = updated_date.getTime();
                        ret_val.highlight_id = remote_id;
                        ret_val.highlight = anno_obj.getString("color");
                    }
                    else if (type.equals("bookmark")) {
                        ret_val.bookmark_time = updated_date.getTime();
                        ret_val.bookmark_id = remote_id;
                        ret_val.bookmark = true;
                    }
                }
                catch (Exception e) { ; }
            }
        }

        return ret_val;
    }

    /**
     * Reconciles first, then stamps last_sync_time with now and saves the account; the order
     * matters because updateAnnotation compares against the previous sync time.
     */
    private static void syncAnnotation(Context context, BISAccount account, Annotation remote_annotation, Annotation local_annotation, Annotation.AnnotationType type) {
        updateAnnotation(context, account, remote_annotation, local_annotation, type);

        account.last_sync_time = System.currentTimeMillis();

        AccountInstance.updateAccount(context, account);
    }

    /**
     * Picks a direction for one type at one verse by comparing that type's timestamps, where a
     * value of 0 or less means no value, with each other and with account.last_sync_time. If no
     * local annotation is passed, the local row for the remote verse is loaded first.
     */
    private static void updateAnnotation(Context context, BISAccount account, Annotation remote_annotation, Annotation local_annotation, Annotation.AnnotationType type) {
        if (GlobalResources.isDebug()) {
            String localAnnoStr = null;
            String remoteAnnoStr = null;

            if (local_annotation != null) {
                localAnnoStr = local_annotation.getId();
            }
            else {
                localAnnoStr = "null";
            }

            if (remote_annotation != null) {
                remoteAnnoStr = remote_annotation.getId();
            }
            else {
                remoteAnnoStr = "null";
            }

            Log.d("AnnotationSync", "updateAnnotations(" + remoteAnnoStr + ", " + localAnnoStr + ")");
        }

        if ((local_annotation == null) && (remote_annotation != null)) {
            local_annotation = DBUser.getAnnotation(context, remote_annotation.chapter, remote_annotation.verse_id);
        }

        UpdateDirection direction = null;

        if (remote_annotation != null) {
            if (local_annotation != null) {
                long local_time = local_annotation.getTimestamp(type);
                long remote_time = remote_annotation.getTimestamp(type);

                if (GlobalResources.isDebug()) {
                    Log.d("AnnotationSync", "local_time = " + local_time);
                    Log.d("AnnotationSync", "remote_time = " + remote_time);
                }

                // Both sides hold a value: the newer wins, and equal times go DOWN; for example,
                // local 2000 and remote 1500 gives UP.
                if ((local_time > 0) && (remote_time > 0)) {
                    if (local_time > remote_time) {
                        direction = UpdateDirection.UP;
                    } else {
                        direction = UpdateDirection.DOWN;
                    }
                } else if ((local_time <= 0) && (remote_time > 0)) {
                    if (remote_time > account.last_sync_time) {
                        direction = UpdateDirection.DOWN;
                    } else {
                        direction = UpdateDirection.DELETE_REMOTE;
                    }
                } else if ((local_time > 0) && (remote_time <= 0)) {
                    if (local_time > account.last_sync_time) {
                        direction = UpdateDirection.UP;
                    } else {
                        direction = UpdateDirection.DELETE_LOCAL;
                    }
                }
                else {
                    if (local_annotation.chapter != null) {
                        if ((local_annotation.chapter.book_name != null) || (local_annotation.chapter.book_order != null)) {
                            // Save so the book_name and book_order values are cached in the DB.
                            DBUser.saveAnnotation(context, local_annotation, null);
                        }

                        String empty_book_name = local_annotation.chapter.book_name;
                        Long empty_book_order = local_annotation.chapter.book_order;

                        if ((empty_book_name == null) || (empty_book_order == null)) {
                            if (remote_annotation.chapter != null) {
                                String remote_book_name = remote_annotation.chapter.book_name;
                                Long remote_book_order = remote_annotation.chapter.book_order;

                                if ((remote_book_name != null) && (remote_book_order != null)) {
                                    local_annotation.chapter.book_name = remote_book_name;
                                    local_annotation.chapter.book_order = remote_book_order;

                                    direction = UpdateDirection.DOWN;
                                }
                            }
                        }
                    }

                    if (local_annotation.verse_text == null || local_annotation.verse_text.equals("")) {
                        local_annotation.verse_text = remote_annotation.verse_text;
                        direction = UpdateDirection.DOWN;
                    }
                }
            } else {
                // No local row for the verse: the same rule applies as when only the remote holds
                // a value.
                long remote_time = remote_annotation.getTimestamp(type);

                if (GlobalResources.isDebug()) {
                    Log.d("AnnotationSync", "remote_time = " + remote_time);
                    Log.d("AnnotationSync", "account.last_sync_time = " + account.last_sync_time);
                }

                if (remote_time > account.last_sync_time) {
                    direction = UpdateDirection.DOWN;
                } else {
                    direction = UpdateDirection.DELETE_REMOTE;
                }
            }
        } else if ((local_annotation != null) && (local_annotation.chapter != null)) {
            // No remote annotation: upload if the local value changed since the last sync,
            // otherwise delete it locally. With neither side present, direction stays null and
            // doUpdate does nothing.
            long local_time = local_annotation.getTimestamp(type);

            if (GlobalResources.isDebug()) {
                Log.d("AnnotationSync", "local_time = " + local_time);
                Log.d("AnnotationSync", "account.last_sync_time = " + account.last_sync_time);
            }

            if ((local_annotation.chapter.book_name != null) || (local_annotation.chapter.book_order != null)) {
                // Save so the book_name and book_order values are cached in the DB.
                DBUser.saveAnnotation(context, local_annotation, null);
            }

            if (local_time > account.last_sync_time) {
                direction = UpdateDirection.UP;
            } else {
                direction = UpdateDirection.DELETE_LOCAL;
            }
        }

        doUpdate(context, account.id, local_annotation, remote_annotation, type, direction);
    }

    /**
     * Newest timestamp of the most recent local annotation as reported by getLatestTimestamp; 0
     * when there are no local annotations, which disables the incremental pull.
     */
    private static long getLastAnnotationTime(Context context) {
        long ret_val = 0;
        Annotation latest_annotation = DBUser.getLatestAnnotation(context);

        if (latest_annotation != null) {
            ret_val = latest_annotation.getLatestTimestamp();
        }

        return ret_val;
    }

    /**
     * Milliseconds left: the average time per item since the start, times the remote total minus
     * the local total. For example, 20 items in 10000 ms is 500 ms each; with 1000 remote and 120
     * local that gives 880 × 500 = 440000. Null when not syncing or when either count is missing.
     */
    public static Long estimateTimeRemaining() {
        Long ret_val = null;

        if ((m_time_started != null) && (m_remote_counts != null) && (m_complete_counts != null)) {
            Date current_time = new Date();
            Long time_spent = current_time.getTime() - m_time_started;

            long current_anno_count = m_complete_counts.getTotalCount();
            float est_ms_per_item;

            // More than four new items are needed before the measured rate replaces the 60 ms
            // default.
            if ((current_anno_count - m_start_count) > 4) {
                est_ms_per_item = (float) time_spent / (float) (current_anno_count - m_start_count);
            }
            else {
                est_ms_per_item = m_default_est_ms_per_item;
            }

            long est_items_left = m_remote_counts.getTotalCount() - current_anno_count;

            ret_val = (long)Math.round(est_ms_per_item * est_items_left);
        }

        return ret_val;
    }

    /**
     * Entry point for a sync run. It acts only when the client's provider is this process's
     * AnnotationContentProvider; getLocalContentProvider returns null for a provider in another
     * process. With a chapter and verse it reconciles that verse. Without them it pulls changes,
     * but only when the account has synced before and its full download is complete. A logged-in
     * account and an installed database are both required. Exceptions and Errors are printed, and
     * isSyncing is cleared afterwards either way.
     */
    public static void startSync(Context context, Account android_account, ContentProviderClient provider, Chapter chapter, Integer verse_id, Annotation.AnnotationType type) {
        ContentProvider local_provider = provider.getLocalContentProvider();

        if (local_provider instanceof AnnotationContentProvider) {
            m_time_started = new Date().getTime();

            try {
                BISAccount bis_account = AccountInstance.getAccount(context, android_account);

                if ((bis_account != null) && (GlobalResources.isDatabaseInstalled(context))) {
                    if ((chapter != null) && (verse_id != null)) {
                        Annotation local_annotation = DBUser.getAnnotation(context, chapter, verse_id);
                        Annotation remote_annotation = AnnotationSync.getRemoteAnnotation(context, bis_account, chapter, verse_id);

                        AnnotationSync.syncAnnotation(context, bis_account, remote_annotation, local_annotation, type);
                    } else if ((bis_account.last_sync_time > 0) && (bis_account.isDownloadComplete())) {
                        AnnotationSync.saveRemoteAnnotationChanges(context, bis_account);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }

            m_time_started = null;
        }
    }

    /**
     * Marks the sync as started, drops the saved counts, fetches fresh remote totals into
     * m_remote_counts on a background thread, then broadcasts SYNC_PROGRESS_UPDATE from
     * onPostExecute. The application context is passed so the task holds no reference to a
     * shorter-lived context.
     */
    public static void syncStarted(Context context) {
        m_time_started = new Date().getTime();

        removeRemoteCountsFromPrefs(context);

        new AsyncTask<Context, Void, Context>() {
            @Override
            protected Context doInBackground(Context ... contexts) {
                Context result = null;

                if ((contexts != null) && (contexts.length > 0)) {
                    result = contexts[0];

                    if (result != null) {
                        BISAccount account = AccountInstance.getAccount(result);

                        if (account != null) {
                            m_remote_counts = getRemoteCountsFromAPI(result, account);
                        }
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(Context context) {
                if (context != null) {
                    Intent sync_started_intent = new Intent("com.mitemex.android.bibleis.SYNC_PROGRESS_UPDATE");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(sync_started_intent);
                }
            }
        }.execute(context.getApplicationContext());
    }

    /**
     * Requests a whole-account sync with empty extras, which sends startSync down the incremental
     * path.
     */
    public static void requestSync(Context context) {
        requestSync(context, null, null, null);
    }

    /**
     * Queues a sync for the "bibleis.annotations" authority and does nothing when logged out. With
     * a valid chapter and a verse, the extras name the verse and the annotation type as
     * "bookmark", "highlight" or "note". The chapter's dam_id is rewritten in place on the
     * caller's object.
     */
    public static void requestSync(Context context, Chapter chapter, Integer verse_id, Annotation.AnnotationType type) {
        if (AccountInstance.isLoggedIn(context)) {
            Bundle sync_extras = new Bundle();

            if ((chapter != null) && chapter.validate() && (verse_id != null)) {
                chapter.dam_id = Volume.setMediaCodeForDamId(chapter.dam_id, "ET");

                sync_extras.putString("dam_id", chapter.dam_id);
                sync_extras.putString("book_id", chapter.book_id);
                sync_extras.putInt("chapter", chapter.chapter_id);
                sync_extras.putInt("verse", verse_id);

                if (type != null) {
                    String type_str = null;

                    if (type == Annotation.AnnotationType.BOOKMARK) {
                        type_str = "bookmark";
                    } else if (type == Annotation.AnnotationType.HIGHLIGHT) {
                        type_str = "highlight";
                    } else if (type == Annotation.AnnotationType.NOTE) {
                        type_str = "note";
                    }

                    if (type_str != null) {
                        sync_extras.putString("annotation_type", type_str);
                    }
                }
            }

            ContentResolver.requestSync(AccountInstance.getAndroidAccount(context, AccountInstance.getAccount(context)), "bibleis.annotations", sync_extras);
        }
    }

    /**
     * Stops the timer and clears the progress state; the chapter caches and the date format are
     * left as they are.
     */
    public static void reset() {
        stopUpdateTimer();

        m_complete_counts = null;
        m_remote_counts = null;
        m_start_count = 0;
        m_time_started = null;
    }

    /**
     * The first progress broadcast comes after 1 s, then one every 5 s; does nothing if the timer
     * is already running. The task keeps the application context.
     */
    private static void startUpdateTimer(Context context) {
        if (m_progress_timer == null) {
            if (m_progress_timer_task == null) {
                m_progress_timer_task = new ProgressTimerTask(context.getApplicationContext());
            }

            m_progress_timer = new Timer();
            m_progress_timer.schedule(m_progress_timer_task, 1000, 5000);
        }
    }

    /**
     * A cancelled Timer and a TimerTask that was already scheduled cannot be scheduled again, so
     * both are nulled and the next startUpdateTimer builds new ones.
     */
    private static void stopUpdateTimer() {
        if (m_progress_timer != null) {
            m_progress_timer.cancel();
            m_progress_timer = null;
        }

        if (m_progress_timer_task != null) {
            m_progress_timer_task = null;
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get it.
     */
    private static void broadcastDownloadComplete(Context context) {
        if (context != null) {
            Intent progress_intent = new Intent("com.mitemex.android.bibleis.SYNC_PROGRESS_COMPLETE");
            LocalBroadcastManager.getInstance(context).sendBroadcast(progress_intent);
        }
    }

    public static String getETAString(Context context, Long time_est) {
        // Defaults to the full sentence built from the sync_eta resource.
        return getETAString(context, time_est, false);
    }

    /**
     * Formats an estimate in milliseconds as a rounded count of the largest fitting unit: seconds
     * under 60 s, minutes under 60 min, hours otherwise; the singular is used only for exactly 1.
     * For example, 90000 ms is 90 s and becomes "2 minutes"; 3570000 ms is 3570 s, then 60
     * minutes, so "1 hour". Unless leave_stripped is set, the text replaces "%{REPL}" in sync_eta.
     * Returns null for a null estimate or context.
     */
    public static String getETAString(Context context, Long time_est, boolean leave_stripped) {
        String ret_string = null;
        final String token = "%{REPL}";

        if ((time_est != null) && (context != null)) {
            // Estimates under 500 ms round to 0 and show as "0 seconds".
            int seconds_left = Math.round((float)time_est / 1000);

            if (seconds_left >= 60) {
                int minutes_left = Math.round((float)seconds_left / 60);

                if (minutes_left >= 60) {
                    int hours_left = Math.round((float)minutes_left / 60);

                    if (hours_left == 1) {
                        ret_string = String.valueOf(hours_left) + " " + context.getString(R.string.hour);
                    }
                    else {
                        ret_string = String.valueOf(hours_left) + " " + context.getString(R.string.hours);
                    }
                }
                else {
                    if (minutes_left == 1) {
                        ret_string = String.valueOf(minutes_left) + " " + context.getString(R.string.minute);
                    }
                    else {
                        ret_string = String.valueOf(minutes_left) + " " + context.getString(R.string.minutes);
                    }
                }
            }
            else {
                if (seconds_left == 1) {
                    ret_string = String.valueOf(seconds_left) + " " + context.getString(R.string.second);
                }
                else {
                    ret_string = String.valueOf(seconds_left) + " " + context.getString(R.string.seconds);
                }
            }
        }

        if (ret_string != null) {
            if (leave_stripped) {
                return ret_string;
            }
            else {
                String eta_string = context.getString(R.string.sync_eta);
                return eta_string.replace(token, ret_string);
            }
        }
        else {
            return ret_string;
        }
    }


    /**
     * Runs on the Timer's own thread and posts SYNC_PROGRESS_UPDATE with no extras each period.
     */
    private static class ProgressTimerTask extends TimerTask {
        private Context m_context = null;

        public ProgressTimerTask(Context context) {
            m_context = context;
        }

        @Override
        public void run() {
            if (m_context != null) {
                Intent progress_intent = new Intent("com.mitemex.android.bibleis.SYNC_PROGRESS_UPDATE");
                LocalBroadcastManager.getInstance(m_context).sendBroadcast(progress_intent);
            }
        }
    }
}
