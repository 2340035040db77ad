/*
 * Turns an Annotation into a ContentValues row whose keys name the annotation table's columns. It
 * copies the chapter location, the verse, the bookmark, highlight and note data, and their
 * timestamps and ids.
 */
package com.mitemex.android.bibleis.datatables;

import android.content.ContentValues;

import com.mitemex.android.bibleis.dataclasses.Annotation;

public class TableAnnotations
{
	public static ContentValues getContentValues(Annotation annotation)
	{
		ContentValues values = null;
		// Returns null when the annotation or its chapter is null, since most columns come from
		// the chapter.
		if ((annotation != null) && (annotation.chapter != null))
		{
			values = new ContentValues();
			values.put("dam_id", annotation.chapter.dam_id);
			values.put("book_id", annotation.chapter.book_id);
			// Book name and order go in only when non-null, so an absent value leaves that column
			// out of the insert or update entirely.
			if(annotation.chapter.book_name !=null){
				values.put("book_name", annotation.chapter.book_name);
			}
			if(annotation.chapter.book_order != null){
				values.put("book_order", annotation.chapter.book_order);
			}
			values.put("chapter_id", annotation.chapter.chapter_id);
			values.put("verse_id", annotation.verse_id);

			values.put("bookmark", annotation.bookmark);
			values.put("highlight", annotation.highlight);
			values.put("verse_text", annotation.verse_text);
			values.put("note", annotation.note);

			// Timestamps and ids are stored as text via String.valueOf.
			values.put("note_timestamp", String.valueOf(annotation.note_time));
			values.put("bookmark_timestamp",String.valueOf(annotation.bookmark_time));
			values.put("highlight_timestamp", String.valueOf(annotation.highlight_time));
			values.put("note_id", String.valueOf(annotation.note_id));
			values.put("bookmark_id", String.valueOf(annotation.bookmark_id));
			values.put("highlight_id", String.valueOf(annotation.highlight_id));

		}

		return values;
	}
}
