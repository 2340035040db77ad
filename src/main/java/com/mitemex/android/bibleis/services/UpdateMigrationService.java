/*
 * Runs a migration after an update when Start delivers START_UPDATE: first audio files move from
 * two older external-storage folders into the app's BibleAudio folder, then bookmarks and notes in
 * the old bibleis_db database become Annotation records saved through DBUser. Rows from both old
 * tables are collected in one map keyed by annotation name, so a verse that has both a bookmark
 * and a note ends up as one merged record. The old database file is deleted only after every
 * collected annotation has been saved.
 */
package com.mitemex.android.bibleis.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.database.DBContentOld;
import com.mitemex.android.bibleis.database.DBUser;
import com.mitemex.android.bibleis.dataclasses.Annotation;
import com.mitemex.android.bibleis.dataclasses.Book;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.dataclasses.HighlightColors;
import com.mitemex.android.bibleis.utils.GlobalResources;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;

public class UpdateMigrationService extends IntentService
{	
	public UpdateMigrationService()
	{
		super("UpdateMigrationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			// Only an intent carrying the START_UPDATE action runs the two steps; any other intent
			// does nothing.
			String action = intent.getAction();
			if (action != null && action.equals("com.mitemex.android.bibleis.START_UPDATE"))
			{
				migrateAppDirectory();
				migrateAnnotations();
			}
		}
	}
	
	private void migrateAppDirectory()
	{
		String root = Environment.getExternalStorageDirectory().toString();
		String[] origin_paths = new String[]{ root + "/BibleIs/Audio", root + "/Android/data/" + GlobalResources.getPackageName(this) + "/Audio/"};
		String destination_path = GlobalResources.GetAppDir(this) + "BibleAudio/";

		// The destination folder is checked before any file is moved into it.
		GlobalResources.CheckDir(destination_path);

		for (String origin_path : origin_paths)
		{
			File origin = new File(origin_path);

			if (origin.exists() && origin.isDirectory())
			{
				File sub_dir = new File(origin_path);

				if (sub_dir.exists() && sub_dir.isDirectory())
				{
					File[] files = sub_dir.listFiles();
					// listFiles returns null on an I/O error; the empty array makes the loop skip
					// instead of throwing.
					for (File file : files != null ? files : new File[0])
					{
						String name = file.getName();
						if (name != null)
						{
							if (name.contains("/"))
							{
								name = name.substring(name.lastIndexOf("/") + 1);
							}

							name = destination_path + name;

							File destination = new File(name);

							// Each file keeps its name and moves directly into the destination
							// folder. The return value is not checked, so a file that fails to
							// move simply stays where it was.
							file.renameTo(destination);
						}
					}

					File[] sub_files = sub_dir.listFiles();

					// The folder is deleted only if nothing remains, so files that could not be
					// moved keep it alive.
					if (sub_files == null || sub_files.length == 0)
					{
						sub_dir.delete();
					}
				}

				File[] origin_sub_files = origin.listFiles();

				if (origin_sub_files == null || origin_sub_files.length == 0)
				{
					origin.delete();
				}
			}
		}
	}
	
	private void migrateAnnotations()
	{
		String db_path = getDatabasePath("bibleis_db").toString();
		
		File db_file = new File(db_path);
		
		// With no old database file, there is nothing to migrate and the method returns.
		if (db_file.exists())
		{
			SQLiteDatabase oldDB = null;
			Cursor cursor = null;
			try
			{
				oldDB = DBContentOld.getDatabase(this.getApplicationContext());
				HashMap<String, Annotation> annotations = new HashMap<>();
				
				try
				{
					// A missing table makes the query throw; the cursor then stays null and that
					// table is skipped.
					cursor = oldDB.query("bookmark_table", null, null, null, null, null, null);
				}
				catch (Exception e)
				{
					e.printStackTrace(); //Table doesn't exist.
				}
				
				if (cursor != null)
				{
					while (cursor.moveToNext())
					{
						String dam_id = cursor.getString(cursor.getColumnIndex("dam_id"));
						
						// The book lookup by number runs after this call for the same dam_id; rows
						// whose book or chapter cannot be resolved and validated are dropped.
						DBContent.getBooksIfNotDownloaded(this, dam_id);
						
						Book book = DBContent.getBook(this, dam_id, cursor.getInt(cursor.getColumnIndex("book_number")));
						
						if (book != null && book.book_id != null)
						{
							String book_id = book.book_id;
							
							DBContent.getChaptersIfNotDownloaded(this, dam_id, book_id, false);
							
							Chapter chapter = DBContent.getChapter(this, dam_id, book_id, cursor.getInt(cursor.getColumnIndex("chapter_number")));
							
							if (chapter != null && chapter.validate())
							{
								int verse_number = cursor.getInt(cursor.getColumnIndex("verse_number"));
								String verse_text = cursor.getString(cursor.getColumnIndex("verse"));					
								
								Annotation annotation = new Annotation(chapter, verse_number);
								annotation.verse_text = verse_text;
								annotation.bookmark = true;
								annotation.bookmark_time = cursor.getLong(cursor.getColumnIndex("timestamp"));
								
								String key = annotation.getName();
								
								// A second row for the same verse is merged with the earlier one,
								// so no data from either row is lost.
								if (annotations.containsKey(key))
								{
									Annotation old = annotations.get(key);
									annotation.merge(old);
								}
								
								annotations.put(key, annotation);
							}
						}
					}
					
					cursor.close();
				}
				
				// The cursor is reset so that a failed note query cannot leave the closed bookmark
				// cursor in place.
				cursor = null;
				
				try
				{
					cursor = oldDB.query("note_table", null, null, null, null, null, null);
				}
				catch (Exception e)
				{
					e.printStackTrace(); //Table doesn't exist.
				}
				
				if (cursor != null)
				{
					HighlightColors colors = new HighlightColors(this, false);
					
					while (cursor.moveToNext())
					{
						String dam_id = cursor.getString(cursor.getColumnIndex("dam_id"));

						DBContent.getBooksIfNotDownloaded(this, dam_id);
						
						Book book = DBContent.getBook(this, dam_id, cursor.getInt(cursor.getColumnIndex("book_number")));
						
						if (book != null && book.book_id != null)
						{
							String book_id = book.book_id;
							
							DBContent.getChaptersIfNotDownloaded(this, dam_id, book_id, false);
							
							Chapter chapter = DBContent.getChapter(this, dam_id, book_id, cursor.getInt(cursor.getColumnIndex("chapter_number")));
							
							if (chapter != null && chapter.validate())
							{
								int verse_number = cursor.getInt(cursor.getColumnIndex("verse_number"));
								String note_text = cursor.getString(cursor.getColumnIndex("note_text"));
								String note_color = cursor.getString(cursor.getColumnIndex("note_color"));
								// A null color becomes an empty string so the equals checks below
								// cannot throw; it then matches no code and gets no highlight.
								if (note_color == null)
								{
									note_color = "";
								}

								String highlight = null;
								
								// Each of the five legacy hex codes maps to a named highlight
								// color; any other value keeps the note but adds no highlight.
								if (note_color.equals("#7ECEF2"))
								{
									highlight = colors.getNameFromCode(colors.BLUE);
								}
								else if (note_color.equals("#CDEA69"))
								{
									highlight = colors.getNameFromCode(colors.GREEN);
								}
								else if (note_color.equals("#FCB96A"))
								{
									highlight = colors.getNameFromCode(colors.ORANGE);
								}
								else if (note_color.equals("#F663A6"))
								{
									highlight = colors.getNameFromCode(colors.PINK);
								}
								else if (note_color.equals("#FEF75F"))
								{
									highlight = colors.getNameFromCode(colors.YELLOW);
								}						
								
								Annotation annotation = new Annotation(chapter, verse_number);
								long date = cursor.getLong(cursor.getColumnIndex("timestamp"));
								annotation.note = note_text;
								if (highlight != null)
								{
									annotation.highlight = highlight;
									annotation.highlight_time = date;
								}
								// The note time is always the row timestamp, while the highlight
								// time is set only when a color matched.
								annotation.note_time = date;
								
								String key = annotation.getName();
								
								if (annotations.containsKey(key))
								{
									Annotation old = annotations.get(key);
									annotation.merge(old);
								}
								
								annotations.put(key, annotation);
							}
						}
					}
					
					cursor.close();
				}
				
				oldDB.close();
				
				Collection<Annotation> values = annotations.values();
				
				for (Annotation annotation : values)
				{
					DBUser.saveAnnotation(this, annotation, null);
				}
				
				// The old file is deleted only after every save call has returned, and an
				// exception anywhere before this line leaves it in place.
				db_file.delete();
			}
			catch (Exception e)
			{
				// On failure, only handles that are still open are closed, and the exception goes
				// no further.
				if (cursor != null && !cursor.isClosed())
				{
					cursor.close();
				}
				if (oldDB != null && oldDB.isOpen())
				{
					oldDB.close();
				}
				
			}
		}
	}
	
	public static void Start(Context context)
	{
		// A null context starts nothing.
		if (context != null)
		{
			Intent intent = new Intent(context, UpdateMigrationService.class);
			intent.setAction("com.mitemex.android.bibleis.START_UPDATE");
			
			context.startService(intent);
		}
	}
}
