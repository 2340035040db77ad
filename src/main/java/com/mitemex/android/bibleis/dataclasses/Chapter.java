/*
 * Identifies one chapter by dam_id, book_id and chapter_id, with an optional book name, book order
 * and display name. Instances come from several constructors, or from the JSON string produced by
 * toJSONString, which the String constructor reads back. validate reports whether the three
 * identifying fields are set. equals matches on those three fields; equalsIgnoreMedia matches on
 * the same three but compares only the first eight characters of dam_id.
 */
package com.mitemex.android.bibleis.dataclasses;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Chapter {

    public String dam_id = null;
    public Integer chapter_id = null;
    public Long book_order = null;
    public String book_id = null;
    public String book_name = null;
    public String chapter_name = "";
    
	public Chapter()
	{
		dam_id = null;
		chapter_id = null;
        book_id = null;
        book_name = null;
        chapter_name = "";
	}
	
	/**
	 * Copies a chapter, filling a missing dam_id, chapter_id or book_id with the defaults
	 * "ENGESVN2ET", 1 and "Matt", so the copy always validates. A null argument instead leaves the
	 * field initializers, which do not validate.
	 */
	public Chapter(Chapter chapter)
	{
		if (chapter != null) {
			this.dam_id = (chapter.dam_id != null) ? chapter.dam_id : "ENGESVN2ET";
			this.chapter_id = (chapter.chapter_id != null) ? chapter.chapter_id : 1;
			this.book_id = (chapter.book_id != null) ? chapter.book_id : "Matt";
			this.book_name = (chapter.book_name != null) ? chapter.book_name : null;
	        this.book_order = (chapter.book_order != null) ? chapter.book_order : null;
	        this.chapter_name = chapter.chapter_name;
		}
	}
	
    /**
     * Leaves every field at its reset value when book is null. Otherwise book.number becomes
     * book_order, and chapter_name stays "" rather than "Chapter N".
     */
    public Chapter(Book book, Integer chapter_id)
    {
        this.dam_id = null;
        this.chapter_id = null;
        this.book_order = null;
        this.book_id = null;
        this.book_name = null;
        this.chapter_name = "";
        
        if (book != null) {
            this.dam_id = book.dam_id;
            this.book_id = book.book_id;
            this.book_name = book.name;
            this.book_order = (long) book.number;
            this.chapter_id = chapter_id;
        }
    }

    /**
     * Takes book_order from the argument, not from the model book, and takes book_id from
     * getBookCode.
     */
    public Chapter(com.mitemex.dbt.model.Book book, int chapter_id, int book_order)
    {
        this.dam_id = null;
        this.chapter_id = null;
        this.book_order = null;
        this.book_id = null;
        this.book_name = null;
        this.chapter_name = "";

        if (book != null) {
            this.dam_id = book.getDamId();
            this.book_id = book.getBookCode();
            this.book_name = book.getBookName();
            this.book_order = (long) book_order;
            this.chapter_id = chapter_id;
        }
    }

	/**
	 * Reads the form written by toJSONString, where chapter_id is a string and book_order a
	 * number. A parse or number error leaves the remaining fields unset.
	 */
	public Chapter(String json)
	{
		try {
			JSONParser parser = new JSONParser();
			Object obj = parser.parse(json);
			JSONObject jsonObject = (JSONObject) obj;

			// chapter_id is read first, so the "null" text written for an unset id throws
			// NumberFormatException before any later field is read.
			chapter_id = Integer.parseInt(jsonObject.getString("chapter_id"));
			dam_id = jsonObject.getString("dam_id");
			book_id = jsonObject.getString("book_id");
			chapter_name = jsonObject.getString("chapter_name");

            if (jsonObject.containsKey("book_name")) {
                book_name = jsonObject.getString("book_name");
            }

            if (jsonObject.containsKey("book_order")) {
                Object book_order_obj = jsonObject.get("book_order");
                // json-simple parses whole numbers as Long, so a number written by toJSONString
                // passes. A quoted value is skipped.
                if (book_order_obj instanceof Long) {
                    book_order = (Long) book_order_obj;
                }
            }

		} catch (ParseException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

    /**
     * Sets chapter_name to "Chapter " plus the number, so 3 gives "Chapter 3". book_name and
     * book_order stay null.
     */
    public Chapter(String dam_id, String book_id, int chapter_id) {
        this.dam_id = null;
        this.chapter_id = null;
        this.book_order = null;
        this.book_id = null;
        this.book_name = null;
        this.chapter_name = "";

        this.dam_id = dam_id;
        this.chapter_id = chapter_id;
        this.book_id = book_id;
        this.chapter_name = "Chapter " + String.valueOf(chapter_id);
    }

    /**
     * A null chapter gives chapter_name "Chapter null" and fails validate.
     */
    public Chapter(String dam_id, String book_id, String book_name, Integer chapter) {
        this.dam_id = null;
        this.chapter_id = null;
        this.book_order = null;
        this.book_id = null;
        this.book_name = null;
        this.chapter_name = "";
        
        this.dam_id = dam_id;
        this.chapter_id = chapter;
        this.book_id = book_id;
        if (book_name != null) {
        	this.book_name = book_name;
        }
        this.chapter_name = "Chapter " + chapter;
    }

    public Chapter(String dam_id, String book_id, String book_name, Long book_order, Integer chapter_id) {
        this.dam_id = null;
        this.chapter_id = null;
        this.book_order = null;
        this.book_id = null;
        this.book_name = null;
        this.chapter_name = "";
        
        this.dam_id = dam_id;
        this.chapter_id = chapter_id;
        this.book_order = book_order;
        this.book_id = book_id;
        if (book_name != null) {
        	this.book_name = book_name;
        }
        this.chapter_name = "Chapter " + chapter_id;
    }
    
    /**
     * chapter_id is written as a string, "null" when unset, and book_order as a number.
     * book_name and book_order are left out when null.
     */
    public String toJSONString()
    {
        JSONObject json = new JSONObject();
        
        json.put("dam_id", dam_id);
        json.put("chapter_id", String.valueOf(chapter_id));
        json.put("book_id", book_id);
        json.put("chapter_name", chapter_name);

        if (book_name != null) {
            json.put("book_name", book_name);
        }

        if (book_order != null) {
            json.put("book_order", book_order);
        }

        return json.toJSONString();        
    }

	/**
	 * Requires only dam_id, book_id and chapter_id; book_name, book_order and chapter_name may be
	 * missing.
	 */
	public boolean validate()
	{
		if (dam_id != null && book_id != null && chapter_id != null) {
			return true;
		}
		return false;
	}    
    
    /**
     * Returns null, not text, when validate fails.
     */
    @Override
    public String toString()
    {
    	if (validate()) {
    		return dam_id + " " + book_id + " " + chapter_id;
    	}
        return null;
    }

	/**
	 * A null field on this object raises a NullPointerException, which is caught and reported as
	 * false. book_name, book_order and chapter_name are not compared.
	 */
	@Override
	public boolean equals(Object chapter_obj)
	{
		if (chapter_obj == null) {
			return false;
		}

        if (chapter_obj instanceof Chapter) {
            Chapter chapter = (Chapter)chapter_obj;
            try {
                if (dam_id.equals(chapter.dam_id) &&
                        chapter_id.equals(chapter.chapter_id) &&
                        book_id.equals(chapter.book_id)) {

                    return true;
                }
            } catch (NullPointerException ex) {
                // skip it
            }
        }

		return false;
	}

    /**
     * Compares only the first eight characters of dam_id, so "ENGESVN2ET" and "ENGESVN2DA" both
     * give "ENGESVN2" and match when book and chapter agree. An id shorter than eight characters
     * never matches.
     */
    public boolean equalsIgnoreMedia(Object chapter_obj) {

        if (chapter_obj == null) {
            return false;
        }

        if (chapter_obj instanceof Chapter) {
            Chapter chapter = (Chapter)chapter_obj;
            if (dam_id.length() >= 8 && chapter.dam_id.length() >= 8 &&
                    dam_id.substring(0, 8).equals(chapter.dam_id.substring(0, 8)) &&
                    chapter_id.equals(chapter.chapter_id) &&
                    book_id.equals(chapter.book_id)) {

                return true;
            }
        }

        return false;
    }
}
