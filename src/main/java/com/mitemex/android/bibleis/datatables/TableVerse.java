/*
 * Names and defines per-volume verse tables and packs a chapter's verses into one row whose verses
 * column holds the whole JSON array.
 */
package com.mitemex.android.bibleis.datatables;

import android.content.ContentValues;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TableVerse
{
	private String m_name_root = "verse_table_";
	private String m_dam_id = "";

	public TableVerse(String dam_id)
	{
		// As with the book and chapter tables, ids that are null or under 8 characters give the
		// bare name "verse_table_".
		if ((dam_id != null) && (dam_id.length() > 7))
		{
			// Use only the first 8 letters of the dam_id for the name
			m_dam_id = dam_id.substring(0, 8);
		}
	}

	public static ContentValues getContentValues(JSONArray verses, String dam_id, int chapter_id)
	{
		ContentValues values = null;
		if ((verses != null) && (verses.size() > 0))
		{
			try
			{
				// Only the first verse supplies book_id and book_order for the whole row.
				JSONObject verse = (JSONObject) verses.get(0);
				ContentValues verseValues = new ContentValues();
				verseValues.put("dam_id", dam_id);
				verseValues.put("book_id", (String) verse.get("book_id"));
				verseValues.put("book_order", (String) verse.get("book_order"));
				verseValues.put("chapter_id", chapter_id);
				verseValues.put("verses", verses.toJSONString());
				// values is set only after every put succeeds, so a failed cast, such as a
				// non-String book_order, leaves the result null.
				values = verseValues;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		return values;
	}

	public String createString()
	{
		String create = "create table IF NOT EXISTS " + name()
				+ " (_id integer primary key autoincrement, " + "dam_id text not null, " + "book_id text, "
				+ "book_order int, " + "chapter_id int, " + "verses text);";

		return create;
	}

	public String name()
	{
		return m_name_root + m_dam_id;
	}
}
