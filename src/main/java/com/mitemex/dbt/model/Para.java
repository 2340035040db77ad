package com.mitemex.dbt.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Represents a single para object.
 * Implements Comparable for sorting.
 */
public class Para implements Comparable<Para> {

    @SerializedName("id")
    private String id;

    @SerializedName("verse_number")
    private String verseNumber;

    @SerializedName("chapter_number")
    private String chapterNumber;

    @SerializedName("style")
    private String style;

    @SerializedName("para_type")
    private String paraType;

    /**
     * Gson leaves missing fields at their defaults: false here, and null for the strings and
     * noteMarkers.
     */
    @SerializedName("begins")
    private boolean begins;

    @SerializedName("value")
    private String text;

    @SerializedName("ends")
    private boolean ends;

    @SerializedName("book_code")
    private String bookCode;

    @SerializedName("notemarkers")
    private ArrayList<NoteMarker> noteMarkers;

    public String getId() {
        return id;
    }

    public String getVerseNumber() {
        return verseNumber;
    }

    public String getChapterNumber() {
        return chapterNumber;
    }

    public String getStyle() {
        return style;
    }

    public String getParaType() {
        return paraType;
    }

    public String getText() {
        return text;
    }

    public boolean isBegins() {
        return begins;
    }

    public boolean isEnds() {
        return ends;
    }

    public String getBookCode() {
        return bookCode;
    }

    /**
     * Returns the stored list itself, so changes by the caller alter this Para. It may be null
     * when the JSON had no notemarkers.
     */
    public ArrayList<NoteMarker> getNoteMarkers() {
        return noteMarkers;
    }

    /**
     * Compares this Para with another Para according
     * to the ID that is returned by getId().
     *
     * @param another The Para object to be compared.
     * @return 0 if the IDs are equal.  -1 if this Para has
     * an ID that is less than the other Para.  1 if this Para
     * has a ID that is greater than the other Para.
     */
    @Override
    public int compareTo(Para another) {
        // getId() must not be null here, or this throws NullPointerException.
        if (this.getId().equals(another.getId())) {
            return 0;
        }
        else {
            // Compares numerically: ids "9" and "10" give -1, where String order would put "10"
            // first. Non-numeric ids throw NumberFormatException.
            return Integer.parseInt(this.getId()) < Integer.parseInt(another.getId()) ? -1 : 1;
        }
    }
}
