/*
 * Holds a country code, name, flag URL and last-opened value read from a database cursor, and
 * sorts countries by name.
 */
package com.mitemex.android.bibleis.dataclasses;

import android.database.Cursor;

public class Country implements Comparable<Country> {
	
	public Long last_opened = (long) 0;
    public String country_code = null;
    public String country_name = null;
    public String flag_url = null;

    public Country()
	{
		country_code = null;
		country_name = null;
		flag_url = null;
	}
	
	public Country(Cursor cursor)
	{
		// The cursor must already sit on a row. An exception partway leaves later fields at their
		// defaults, with last_opened at 0.
		if (cursor != null) {
			try {
				country_code = cursor.getString(cursor.getColumnIndex("country_primary"));
				country_name = cursor.getString(cursor.getColumnIndex("primary_country_name"));
				flag_url = cursor.getString(cursor.getColumnIndex("country_image"));
				last_opened = cursor.getLong(cursor.getColumnIndex("last_opened"));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public boolean validate()
	{
		if (country_code != null && country_name != null) {
			return true;
		}
		return false;
	}    

	/**
	 * Returns 0 when either country fails validate, so incomplete entries compare equal to
	 * everything.
	 */
	@Override
	public int compareTo(Country another) {
        if (validate() && another != null && another.validate()) {
        	return country_name.compareTo(another.country_name);
        }
		return 0;
	}
}
