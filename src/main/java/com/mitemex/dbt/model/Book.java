package com.mitemex.dbt.model;

import com.google.gson.annotations.SerializedName;

/**
 * Represents a book object from DBT.
 * Implements Comparable for sorting.
 */
public class Book implements Comparable<Book> {

    @SerializedName("id")
    private String bookId;

    @SerializedName("book_code")
    private String bookCode;

    @SerializedName("dam_id")
    private String damIdRoot;

    @SerializedName("name")
    private String bookName;

    @SerializedName("chapter_list")
    private String chapterList;

    @SerializedName("sort_order")
    private int bookOrder;

    public String getDamId() {
        return damIdRoot;
    }

    public String getBookId() {
        return bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public String getChapterList() {
        return chapterList;
    }

    /**
     * Takes the number after the last comma, e.g. "1,2,3" gives 3. With no comma, the whole string
     * is parsed. A null list throws NullPointerException; an empty or non-numeric tail throws
     * NumberFormatException.
     */
    public long getNumberOfChapters() {
        return Long.valueOf(chapterList.substring(chapterList.lastIndexOf(",") + 1));
    }

    public int getBookOrder() {
        return bookOrder;
    }

    /**
     * Returns the book code.
     *
     * @return The book code of this book.
     */
    public String getBookCode() {
        return bookCode;
    }

    /**
     * Compares based on the book_order property in request.
     * @param another The Book object being compared against.
     * @return 0 if the book order matches.  -1 if this Book has
     * a smaller order value.  1 if this Book has a larger order value.
     */
    @Override
    public int compareTo(Book another) {
        // Ascending by sort_order. It compares instead of subtracting, so extreme values cannot
        // overflow.
        if (this.getBookOrder() == another.getBookOrder()) {
            return 0;
        }
        else {
            return this.getBookOrder() < another.getBookOrder() ? -1 : 1;
        }
    }

}
