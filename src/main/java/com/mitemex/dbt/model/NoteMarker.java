package com.mitemex.dbt.model;

import com.google.gson.annotations.SerializedName;

/**
 * Represents a single note marker on a para.
 * Implements Comparable for sorting.
 */
public class NoteMarker implements Comparable<NoteMarker> {

    // the footnote id
    @SerializedName("id")
    private String id;

    // the position where the footnote occurs in the para.
    @SerializedName("position")
    private String position;

    @SerializedName("value")
    private String value;

    public String getId() {
        return id;
    }

    public String getPosition() {
        return position;
    }

    public String getValue() {
        return value;
    }

    /**
     * Compares this NoteMarker with another NoteMarker according
     * to the position returned by getPosition(), in descending order.
     * @param another The NoteMarker object to be compared.
     * @return 0 if the positions are the same.  1 if this NoteMarker has
     * a position that is less than the other NoteMarker.  -1 otherwise.
     */
    @Override
    public int compareTo(NoteMarker another) {
        // The reference check covers two null positions, and equals covers equal strings. Neither
        // needs parsing.
        if (this.getPosition() == another.getPosition()
                || (this.getPosition() != null && this.getPosition().equals(another.getPosition()))) {
            return 0;
        }
        else {
            // Descending: position "5" sorts before "3". Any other pair must both parse as int; a
            // null or non-numeric position throws NumberFormatException.
            return Integer.parseInt(this.getPosition()) < Integer.parseInt(another.getPosition()) ? 1 : -1;
        }
    }

}
