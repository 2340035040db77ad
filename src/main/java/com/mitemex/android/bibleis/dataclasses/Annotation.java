/*
 * Holds one user's bookmark, highlight and note for a single verse of a chapter, each with its own
 * change time and server id. Rows from the database become instances through
 * getAnnotationFromCursor. merge reconciles two copies of the same verse by keeping, per type, the
 * value with the later timestamp. The AnnotationType-keyed getters and setters let callers treat
 * the three kinds uniformly, and the name helpers map each type to its plural string.
 */
package com.mitemex.android.bibleis.dataclasses;

import android.database.Cursor;

public class Annotation {
	public Chapter 	chapter = null;
	/**
	 * -1 and the other -1 times and ids mean not set.
	 */
	public int 		verse_id = -1;
	
	public boolean  bookmark = false;
	public long     bookmark_time = -1;
	public long     bookmark_id = -1;
	
	public String   highlight = null;
	public long     highlight_time = -1;
	public long 	highlight_id = -1;
	
	public String   note = null;
	public long     note_time = -1;
	public long 	note_id = -1;
	public String 	verse_text = null;

	
    public enum AnnotationType {
	    NOTE,
	    BOOKMARK,
	    HIGHLIGHT
	}
	
    /**
     * Returns null for a null type; the plural names are the exact strings nameToType accepts, so
     * the two methods are inverses.
     */
    public static String typeToName(AnnotationType type) {
    	String name = null;
    	if (type != null) {
	    	if (type == AnnotationType.BOOKMARK) name = "bookmarks";
	    	else if (type == AnnotationType.HIGHLIGHT) name = "highlights";
	    	else if (type == AnnotationType.NOTE) name = "notes";
    	}
    	return name;
    }
    
    /**
     * Matching is exact and case-sensitive, so "Notes" gives null.
     */
    public static AnnotationType nameToType(String name) {
    	AnnotationType type = null;
    	if (name != null) {
	    	if (name.equals("bookmarks")) type = AnnotationType.BOOKMARK;
	    	else if (name.equals("highlights")) type = AnnotationType.HIGHLIGHT;
	    	else if (name.equals("notes")) type = AnnotationType.NOTE;
    	}
    	return type;
    }
	
	/**
	 * Reads the cursor's current row without moving it; the three server ids are not read and stay
	 * at -1. Returns null when the cursor is null or closed, or when any column read throws.
	 */
	public static Annotation getAnnotationFromCursor(Cursor c) {
		Annotation ann = null;
		
		if (c != null && c.isClosed() == false) {
			try {
				Annotation newAnn = new Annotation();
				String  dam_id = c.getString (c.getColumnIndex("dam_id"));
				String  book_id = c.getString (c.getColumnIndex("book_id"));
				String  book_name = c.getString (c.getColumnIndex("book_name"));
				long    book_order = c.getLong (c.getColumnIndex("book_order"));
				int 	chapter_id = c.getInt(c.getColumnIndex("chapter_id"));
                 
				newAnn.chapter = new Chapter(dam_id, book_id, book_name, book_order, chapter_id);
                newAnn.verse_id = c.getInt(c.getColumnIndex("verse_id"));
                newAnn.verse_text = c.getString(c.getColumnIndex("verse_text"));
                // Only a stored value of 1 counts as bookmarked.
                newAnn.bookmark = (c.getInt(c.getColumnIndex("bookmark")) == 1);
                newAnn.bookmark_time = c.getLong(c.getColumnIndex("bookmark_timestamp"));
                newAnn.highlight = c.getString(c.getColumnIndex("highlight"));
                newAnn.highlight_time = c.getLong(c.getColumnIndex("highlight_timestamp"));
                newAnn.note = c.getString(c.getColumnIndex("note"));
                newAnn.note_time = c.getLong(c.getColumnIndex("note_timestamp"));
                ann = newAnn;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return ann;
	}

	/**
	 * Copies field by field, so the new object shares the same Chapter instance as aAnn; a null
	 * argument gives all defaults.
	 */
	public Annotation(Annotation aAnn) {
		if (aAnn != null) {
			chapter = aAnn.chapter;
			verse_id = aAnn.verse_id;
			bookmark = aAnn.bookmark;
			bookmark_time = aAnn.bookmark_time;
			bookmark_id = aAnn.bookmark_id;
			highlight = aAnn.highlight;
			highlight_time = aAnn.highlight_time;
			highlight_id = aAnn.highlight_id;
			note = aAnn.note;
			note_time = aAnn.note_time;
			note_id = aAnn.note_id;
			verse_text = aAnn.verse_text;
		}
	}
	
	public Annotation() {
	}
	
	public Annotation(Chapter c, int verseId) {

		// The caller's Chapter object is rewritten in place, so its dam_id changes outside this
		// annotation too.
		if (c != null && c.dam_id != null) {
			// Annotations use the "ET" media code in the dam id
			c.dam_id = Volume.setMediaCodeForDamId(c.dam_id, "ET");
		}
		this.chapter = c;
		this.verse_id = verseId;
	}
	
	public String getName() {
		String name = null;
		// Unlike getId, this requires a chapter that passes validate; otherwise it returns null.
		if (chapter != null && chapter.validate()) {
			name = chapter.toString() + ":" + String.valueOf(verse_id);
		}
		return name;
	}
	
	public long getApiId(AnnotationType aType) {
		long apiId = -1;
		if (aType == AnnotationType.BOOKMARK) apiId = bookmark_id;
		else if (aType == AnnotationType.HIGHLIGHT) apiId = highlight_id;
		else if (aType == AnnotationType.NOTE) apiId = note_id;
		return apiId;
	}
	
	public String toString() {
		String aString = "";
		if (chapter != null) {
			aString += chapter.toString();
		}
		// The verse part is appended even without a chapter, giving ":5; bookmark: false" for
		// verse 5.
		aString += ":" + verse_id;
		aString += "; bookmark: " + String.valueOf(bookmark);
		if (highlight != null) {
			aString += "; highlight: \"" + highlight + "\"";
		}
		if (note != null) {
			aString += "; note: \"" + note + "\"";
		}
		return aString;
	}
	
	public String getId() {
		String id = null;
		if (chapter != null) {
			id = chapter.toString() + ":" + verse_id;
		}
		return id;
	}
	
	public void merge(Annotation mergeAnn) {
		try {
			// Timestamps are compared only when both copies name the same chapter and verse; a
			// null chapter on either side ends the method in the catch.
			if (this.chapter.toString().equals(mergeAnn.chapter.toString()) && this.verse_id == mergeAnn.verse_id) {
				// Ties keep this object's value: bookmark_time 100 against 200 takes the incoming
				// bookmark, while 200 against 200 keeps the current one.
				if (this.bookmark_time < mergeAnn.bookmark_time) {
					this.bookmark = mergeAnn.bookmark;
					this.bookmark_time = mergeAnn.bookmark_time;
					this.bookmark_id = mergeAnn.bookmark_id;
				}
				if (this.note_time < mergeAnn.note_time) {
					this.note = mergeAnn.note;
					this.note_time = mergeAnn.note_time;
					this.note_id = mergeAnn.note_id;
				}
				if (this.highlight_time < mergeAnn.highlight_time) {
					this.highlight = mergeAnn.highlight;
					this.highlight_time = mergeAnn.highlight_time;
					this.highlight_id = mergeAnn.highlight_id;
				}
				// An empty incoming verse text never replaces the current one.
				if (mergeAnn.verse_text != null && mergeAnn.verse_text.length()>0) {
					this.verse_text = mergeAnn.verse_text;
				}
			}

			// Annotations use the "ET" media code in the dam id
			this.chapter.dam_id = Volume.setMediaCodeForDamId(this.chapter.dam_id, "ET");
		} catch (Exception e) {}
	}
	
	/**
	 * A String bookmark is parsed with Boolean.valueOf, so only "true" in any case sets it and any
	 * other text clears it. A null value clears the entry and sets its time to 0, and values of
	 * other types are ignored without change.
	 */
	public void setValue(AnnotationType aType, Object obj, long timeInMillis) {
		if (aType == AnnotationType.BOOKMARK) {
			if (obj instanceof Boolean) {
				this.bookmark = ((Boolean)obj).booleanValue();
				this.bookmark_time = timeInMillis;
			} else if (obj instanceof String) {
				this.bookmark = Boolean.valueOf((String)obj).booleanValue();
				this.bookmark_time = timeInMillis;
			} else if (obj == null) {
				this.bookmark = false;
				this.bookmark_time = 0;
			}
		} else if (aType == AnnotationType.HIGHLIGHT) {
			if (obj instanceof String) {
				this.highlight = (String)obj;
				this.highlight_time = timeInMillis;
			} else if (obj == null) {
				this.highlight = null;
				this.highlight_time = 0;
			}
		} else if (aType == AnnotationType.NOTE) {
			if (obj instanceof String) {
				this.note = (String)obj;
				this.note_time = timeInMillis;
			} else if (obj == null) {
				this.note = null;
				this.note_time = 0;
			}
		}
	}
	
	public Object getValue(AnnotationType aType) {
		Object obj = null;
		if (aType == AnnotationType.BOOKMARK) {
			obj = Boolean.valueOf(this.bookmark);
		} else if (aType == AnnotationType.HIGHLIGHT) {
			obj = this.highlight;
		} else if (aType == AnnotationType.NOTE) {
			obj = this.note;
		}
		return obj;
	}
	
	public long getTimestamp(AnnotationType aType) {
		long timestamp = 0;
		if (aType == AnnotationType.BOOKMARK) {
			timestamp = this.bookmark_time;
		} else if (aType == AnnotationType.HIGHLIGHT) {
			timestamp = this.highlight_time;
		} else if (aType == AnnotationType.NOTE) {
			timestamp = this.note_time;
		}
		return timestamp;
	}
	
	/**
	 * Starting at 0 means unset -1 times never win: bookmark -1, highlight 500 and note 300 give
	 * 500, and all three at -1 give 0.
	 */
	public long getLatestTimestamp() {
		long timestamp = 0;
		for (AnnotationType type : new AnnotationType[]{AnnotationType.BOOKMARK, AnnotationType.HIGHLIGHT, AnnotationType.NOTE}) {
			long timestamp_type = getTimestamp(type);
			if (timestamp_type > timestamp) {
				timestamp = timestamp_type;
			}
		}
		return timestamp;
	}
}
