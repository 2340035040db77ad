/*
 * Holds the number of bookmarks, highlights and notes and converts them to and from a JSON object
 * whose three counts are stored as decimal strings. toJSONString writes the same string form that
 * the String constructor reads back, and equals compares the three counts one by one.
 */
package com.mitemex.android.bibleis.dataclasses;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class AnnotationCounts {
	public int bookmarks = 0;
	public int highlights = 0;
	public int notes = 0;
	
	public AnnotationCounts () {
	}
	
	/**
	 * A null string or unparsable JSON leaves all counts at 0; only ParseException is caught, so a
	 * count that is not an integer throws out of the constructor.
	 */
	public AnnotationCounts(String jsonString){
		if (jsonString != null) {
			try {
				JSONParser parser = new JSONParser();
				JSONObject completion = (JSONObject) parser.parse(jsonString);
				this.bookmarks = Integer.parseInt(completion.getString("bookmarks"));
				this.highlights = Integer.parseInt(completion.getString("highlights"));
				this.notes = Integer.parseInt(completion.getString("notes"));
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}
	
	public long getTotalCount() {
		// The sum is taken in int and widened to long afterwards.
		return (bookmarks + highlights + notes);
	}
	
	public boolean equals(Object annCounts) {
		boolean areEqual = false;
		if (annCounts instanceof AnnotationCounts) {
			AnnotationCounts one = this;
			AnnotationCounts other = (AnnotationCounts) annCounts;
			if (one.bookmarks == other.bookmarks &&
					one.highlights == other.highlights &&
					one.notes == other.notes) {
				areEqual = true;
			}
		}
		return areEqual;
	}
	
	public String toJSONString() {
		String jsonString = "";
		
		JSONObject jObj = new JSONObject();
		// Stored as strings, e.g. 3 bookmarks becomes "bookmarks":"3", matching what the String
		// constructor expects.
		jObj.put("bookmarks", 	String.valueOf(this.bookmarks));
		jObj.put("highlights", 	String.valueOf(this.highlights));
		jObj.put("notes", 		String.valueOf(this.notes));
		
		jsonString = jObj.toJSONString();
		return jsonString;
	}
	
	public String toString() {
		String aString = "";
		aString += "bookmarks = " + String.valueOf(this.bookmarks);
		aString += "; highlights = " + String.valueOf(this.highlights);
		aString += "; notes = " + String.valueOf(this.notes);
		return aString;
	}
}
