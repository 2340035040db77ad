/*
 * Holds one text search hit as Gson parses it from a JSON object; the class has no setters, so the
 * fields are only set by parsing and then read through the getters.
 */
package com.mitemex.dbt.model;

import com.google.gson.annotations.SerializedName;

/**
 * Represents one hit of a text search from DBT: the verse and where it is.
 */
public class TextSearchResult {

    /**
     * Gson matches each key named in these annotations, not the field names, and a key missing
     * from the answer leaves its field null.
     */
    @SerializedName("dam_id")
    private String damId;

    @SerializedName("book_id")
    private String bookId;

    @SerializedName("book_name")
    private String bookName;

    @SerializedName("chapter_id")
    private String chapterId;

    @SerializedName("verse_id")
    private String verseId;

    @SerializedName("verse_text")
    private String verseText;

    public String getDamId() {
        return damId;
    }

    public String getBookId() {
        return bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public String getChapterId() {
        return chapterId;
    }

    public String getVerseId() {
        return verseId;
    }

    public String getVerseText() {
        return verseText;
    }

}
