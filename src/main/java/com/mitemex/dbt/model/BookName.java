/*
 * Holds a map of book names that its single setter replaces as a whole.
 */
package com.mitemex.dbt.model;

import java.util.HashMap;

public class BookName {

    private HashMap<String, String> bookNames;

    public void setBookNames(HashMap<String, String> bookNames) {
        this.bookNames = bookNames;
    }

}
