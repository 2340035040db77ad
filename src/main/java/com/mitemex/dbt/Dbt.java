package com.mitemex.dbt;

import com.mitemex.dbt.callback.ChapterCallback;
import com.mitemex.dbt.callback.SearchCallback;
import com.mitemex.dbt.model.Book;
import com.mitemex.dbt.model.Chapter;
import com.mitemex.dbt.model.Para;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;

/**
 * Entry point of the DBT client. Asynchronous calls answer through a Callback on the main
 * thread; synchronous ones block the calling thread (never the main thread) and throw on
 * failure.
 */
public class Dbt {

    /**
     * Sets the API Key sent with every later request.
     */
    public static void setApiKey(String apiKey) {
        BaseEndpoint.apiKey = apiKey;
    }

    /**
     * Retrieves the books of the given DAM ID.
     *
     * @param damId    The DAM ID whose books are wanted.
     * @param callback Receives the books, or the failure.
     */
    public static void searchBooks(String damId, final SearchCallback callback) {
        new SearchEndpoint().searchBooks(damId, callback);
    }

    /**
     * Retrieves the books of the given DAM ID (the same request as the asynchronous variant).
     *
     * @param damId The DAM ID whose books are wanted.
     * @return The books, in the server's order.
     */
    public static List<Book> searchBooks(String damId) throws Exception {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("resource", "books");
        parameters.put("dam_id", damId);
        return BaseEndpoint.request("/library/verse", new TypeToken<List<Book>>() {
        }.getType(), parameters);
    }

    /**
     * Retrieves the chapters of a book.
     *
     * @param damId    The DAM ID of the volume.
     * @param bookCode The book code, e.g. "JHN".
     * @param callback Receives the chapters, or the failure.
     */
    public static void getLibraryChapter(String damId, String bookCode, ChapterCallback callback) {
        new LibraryEndpoint().getChapter(damId, bookCode, callback);
    }

    /**
     * Retrieves the chapters, with their audio paths, of the book that holds the given chapter
     * (the same request as getLibraryChapter). The caller picks the chapter by its number.
     *
     * @param damId     The DAM ID of the volume.
     * @param bookCode  The book code, e.g. "JHN".
     * @param chapterId The chapter wanted.
     * @return The chapters of the book.
     */
    public static List<Chapter> getChapterInfo(String damId, String bookCode, String chapterId) throws Exception {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("dam_id", damId);
        parameters.put("book_code", bookCode);
        return BaseEndpoint.request("/chapters", new TypeToken<List<Chapter>>() {
        }.getType(), parameters);
    }

    /**
     * Retrieves the paragraphs of one chapter of a rich text volume.
     *
     * @param damId     The DAM ID of the volume.
     * @param bookCode  The book code, e.g. "JHN".
     * @param chapterId The chapter number.
     * @return The paragraphs; they sort by id.
     */
    public static List<Para> getParaText(String damId, String bookCode, String chapterId) throws Exception {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("dam_id", damId);
        parameters.put("book_code", bookCode);
        parameters.put("chapter_number", chapterId);
        return BaseEndpoint.request("/paras", new TypeToken<List<Para>>() {
        }.getType(), parameters);
    }
}
