/*
 * Orders countries by last_opened, most recent first, and falls back to country_name order when
 * either date is null or the two are equal.
 */
package com.mitemex.android.bibleis.utils;

import com.mitemex.android.bibleis.dataclasses.Country;

import java.util.Comparator;

public class CountryComparatorRecent implements Comparator<Country> {
    public int compare(Country c1, Country c2) {
        int resp = 0;
        try {
            String name1 = c1.country_name;
            String name2 = c2.country_name;
            // Any exception, such as a null country or name, returns 0, so the pair compares as
            // equal.
            if (c1.last_opened != null && c2.last_opened != null && !c1.last_opened.equals(c2.last_opened)) {
                resp = c2.last_opened.compareTo(c1.last_opened);  // most recent first
            } else {
                resp = name1.compareTo(name2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }
}
