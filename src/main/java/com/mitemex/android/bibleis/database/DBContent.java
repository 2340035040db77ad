/*
 * Reads and writes the app's single shared SQLiteDatabase through static, mostly synchronized
 * helpers. It covers per-volume book, chapter and verse tables keyed by dam id, the volume,
 * language and country catalogues, videos, cover art, banners and update times. getDatabase opens
 * the handle lazily and caches it in a static field, and most other methods start from it and give
 * back null, empty or false when it is missing. Downloads come through RestClient or the Dbt
 * client and are written by the store methods. Catalogue refreshes fill a _temp table, copy
 * last_opened values over from the old table and swap the new one in with moveTableSafe. Book and
 * chapter lookups read views that union the tables of affiliated dam ids, and most results carry
 * dam ids padded back to the caller's length.
 */
package com.mitemex.android.bibleis.database;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.widget.RemoteViews;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.BaseActivity;
import com.mitemex.android.bibleis.activity.ErrorScreenActivity;
import com.mitemex.android.bibleis.dataclasses.Banner;
import com.mitemex.android.bibleis.dataclasses.Book;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.dataclasses.Country;
import com.mitemex.android.bibleis.dataclasses.Language;
import com.mitemex.android.bibleis.dataclasses.Video;
import com.mitemex.android.bibleis.dataclasses.Volume;
import com.mitemex.android.bibleis.datatables.TableBook;
import com.mitemex.android.bibleis.datatables.TableChapter;
import com.mitemex.android.bibleis.datatables.TableCountryLanguage;
import com.mitemex.android.bibleis.datatables.TableFonts;
import com.mitemex.android.bibleis.datatables.TableVerse;
import com.mitemex.android.bibleis.datatables.TableVolume;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.mitemex.android.bibleis.utils.RestClient;
import com.mitemex.android.bibleis.utils.RichTextUtils;
import com.mitemex.dbt.Dbt;
import com.mitemex.dbt.model.Para;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Apart from clone, which refuses by throwing, all members are static, so the class works as a
 * namespace around the shared database handle.
 */
public class DBContent
{
    /**
     * Shared by every method here and null until getDatabase succeeds, so a failed open is tried
     * again on the next call instead of being remembered.
     */
    private static SQLiteDatabase mDatabase;
    
    /**
     * Opens the database through DatabaseHelper on the first call and keeps the handle. The method
     * is synchronized so two threads cannot open it at the same moment. On SQLiteException the
     * user sees a notification and null is returned, and the debug log line runs whether or not
     * the open worked.
     */
    public synchronized static SQLiteDatabase getDatabase(Context context)
    {
    	if (mDatabase == null) {	
	        DatabaseHelper mDbHelper = null;
	        
	        try {
	            mDbHelper = DatabaseHelper.getDatabaseHelper(context);
	            mDatabase = mDbHelper.getWritableDatabase();
	            GlobalResources.isDebug();
	        }
	        catch (SQLiteException e) {
	            // mDatabase stays null on this path, so the caller receives null and the next call
	            // attempts the open again.
	            showDatabaseError(context);
	            e.printStackTrace();
	        }
	        Log.d("DBContent", "New SQLiteDatabase instance created");
    	}
        return mDatabase;
    }

    private static void showDatabaseError(Context context)
    {
        // Uses the older Notification constructor with a custom RemoteViews layout for both the
        // ticker and the body text.
        Notification notification = new Notification(android.R.drawable.stat_notify_error, context.getString(R.string.database_error), System.currentTimeMillis());
        
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
        contentView.setTextViewText(R.id.notification_text, context.getString(R.string.database_error));
        
        notification.contentView = contentView;
        // FLAG_AUTO_CANCEL removes the notification once the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        Intent notificationIntent = new Intent(context, ErrorScreenActivity.class);
        // NEW_TASK is needed because the context may not be an activity, and CLEAR_TOP drops any
        // activities above an existing ErrorScreenActivity.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and no flags, so an existing matching PendingIntent is reused unchanged.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            
        notification.contentIntent = contentIntent;
        
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 532 makes repeated database failures replace one notification instead of
        // stacking several.
        nm.notify(532, notification);
    }
    
    /* Books Table */
    
	public synchronized static Cursor getBookCursor(Context context, String dam_id)
	{
		// Returns every row of the book table for this dam id with all columns, or null when the
		// name, the database or the query fails. The caller owns the cursor and must close it.
		String tableName = new TableBook(dam_id).name();
		if (tableName != null) {
			SQLiteDatabase db = getDatabase(context);
			if (db != null) {
				try {
					return db.query(tableName, null, null, null, null, null, null);
				} catch(SQLiteException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	public synchronized static boolean areBooksDownloaded(Context context, String dam_id)
	{
		// Only ten-character ids are checked, so a shorter or longer id reads as not downloaded.
		if (dam_id == null || dam_id.length() != 10) {
			return false;
		}
		boolean result = false;
		// Checking sqlite_master first keeps the query below from raising on a table that was
		// never created.
		if (checkIfTableExists(context, new TableBook(dam_id).name())) {
			SQLiteDatabase db = getDatabase(context);
			if (db != null) {
				Cursor c = db.query(new TableBook(dam_id).name(), new String[] { "book_id" }, null, null, null, null, null);
				if (c != null) {
					// A single stored book is enough for the whole set to count as downloaded.
					if (c.getCount() > 0) {
						result = true;
					}
					c.close();
				}
			}
		}
		return result;
	}
	
	/**
	 * Upserts books from the Dbt model into the table named after the first book's dam id, so
	 * every book in the list is written to that one table. Books lacking a chapter list, id, code
	 * or name are skipped. Any exception ends the rest of the list, leaving only a stack trace.
	 */
	public synchronized static void storeBooks(Context context, List<com.mitemex.dbt.model.Book> books) {
		if (books == null || books.isEmpty()) {
			return;
		}
		
		SQLiteDatabase db = getDatabase(context);
		
		try {
			if (books != null) {
				// An id of seven characters or fewer cannot name a book table, so the whole list
				// is ignored.
				if (books.get(0).getDamId().length() > 7) {
					TableBook tableBooks = new TableBook(books.get(0).getDamId());
	
					for (com.mitemex.dbt.model.Book book : books) {
						if (book.getChapterList() != null && book.getBookId() != null && book.getBookCode() != null && book.getBookName() != null) {
							// Looked up per book, and a volume that is not found makes this throw,
							// which ends the remaining books through the outer catch.
							boolean richText = getVolumeByDamId(context, book.getDamId()).isRichText;
							// Rich text volumes keep the OSIS form of the code as book_id, so any
							// later lookup by book_id for such a volume must use that same form.
							String book_id = richText ? RichTextUtils.getOsisCodeForBookcode(book.getBookCode()) : book.getBookCode();
							// Goes through the multibook view, so a copy of the book stored under
							// an affiliated dam id also counts as existing.
							Book storedBook = getBook(context, book.getDamId(), book_id);
							
							ContentValues values = new ContentValues();
	
							values.put("dam_id", book.getDamId());
							values.put("book_id", book_id);
							values.put("book_name", book.getBookName());
							values.put("book_order", book.getBookOrder());
							values.put("number_of_chapters", book.getNumberOfChapters());
							values.put("chapters", book.getChapterList());
	
							if (storedBook == null) { 
								// The table is created just before the first insert, so storing a
								// volume's first book also makes its table.
								db.execSQL(tableBooks.createString());
								// insertOrThrow raises on failure, and that exception ends the
								// loop through the outer catch.
								db.insertOrThrow(tableBooks.name(), null, values);
							} else { // update existing book.
								// Matching dam_id as well as book_id keeps the update to this
								// volume's row when the table holds rows of several dam ids.
								String whereClause = "book_id=? AND dam_id=?";
								String[] whereArgs = new String[] { book_id, book.getDamId() };
								
								db.update(tableBooks.name(), values, whereClause, whereArgs);
							}
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Upserts books from a library/book JSON response into the table for bookDamId. Order and
     * chapter count arrive as strings and are parsed, so a non-numeric value throws and stops the
     * remaining items.
     */
    public synchronized static void storeBooks(Context context, JSONArray items, String bookDamId)
    {
        if (items != null) {
        	SQLiteDatabase db = getDatabase(context);
        	
            try {
                TableBook tableBooks;
                // A null bookDamId throws here and is absorbed by the catch below, so it also ends
                // the call quietly.
                if (bookDamId.length() > 7) {
                    tableBooks = new TableBook(bookDamId);
                } else {
                    return;
                }
                ContentValues values;
                Iterator<?> iterator = items.iterator();
                while (iterator.hasNext()) {
                    Object o = iterator.next();
                    if (o instanceof JSONObject) {
                        JSONObject item = (JSONObject)o;
                        values = new ContentValues();
                        
                        String dam_id = ((JSONObject)o).getString("dam_id");
                        // Pads a short server dam id with bookDamId's tail. Example: bookDamId
                        // "ABCDEFN2ET" and item "ABCDEFN" store "ABCDEFN2ET".
                        if (bookDamId != null && dam_id != null && bookDamId.length() > dam_id.length()) {
                            dam_id = dam_id + bookDamId.substring(dam_id.length());
                        }
                        String bookId = ((JSONObject)o).getString("book_id");
                        // Checked before the values are built so a re-download updates the row
                        // instead of inserting a duplicate.
                        Book book = getBook(context, dam_id, bookId);
                        
                        values.put("dam_id", dam_id);
                        values.put("book_id", bookId);
                        values.put("book_name", item.getString("book_name"));
                        values.put("book_order", Integer.parseInt(item.getString("book_order")));
                        values.put("number_of_chapters", Integer.parseInt(item.getString("number_of_chapters")));
                        // The chapters field is kept as the raw string from the response.
                        values.put("chapters", item.getString("chapters"));
                        
                        if (book == null) { // create table and insert.
                        	db.execSQL(tableBooks.createString());
                        	db.insertOrThrow(tableBooks.name(), null, values);
                        }
                        else {
                        	// update existing book.
                    		String whereClause = "book_id=? AND dam_id=?";
                    		String[] whereArg = new String[] { bookId, dam_id };
                    		
                    		db.update(tableBooks.name(), values, whereClause, whereArg);
                        }
                    }
                }
            }
            catch(Exception e) {
            	e.printStackTrace();
            }
        }
    }
    
    /**
     * Finds a book by book_id across every affiliated volume through the multibook view and copies
     * its columns into a Book. Returns null when no row matches or dam_id has seven characters or
     * fewer.
     */
    public synchronized static Book getBook(Context context, String dam_id, String book_id) {
    	Book book = null;
    	if (dam_id != null && dam_id.length() > 7) {
    		String volumeCode = Volume.getVolumeCode(dam_id);
    		// The view is chosen from the volume code rather than from dam_id itself.
    		Cursor c = getMultibookCursor(context, volumeCode, book_id);
    		if (c != null) {
    			// Only the first row is used, and the cursor is ordered by book_order, so among
    			// duplicates the lowest order wins.
    			if (c.moveToFirst()) {
    				book = new Book();
    				book.name = c.getString(c.getColumnIndex("book_name"));
    				book.book_id = c.getString(c.getColumnIndex("book_id"));
    				book.dam_id = c.getString(c.getColumnIndex("dam_id"));
    				book.chapters = c.getString(c.getColumnIndex("chapters"));
    				// The stored dam id may be shorter than the requested one, so its tail is
    				// filled from volumeCode the same way storeBooks does. That keeps callers
    				// working with full-length ids.
    				if (book.dam_id != null && volumeCode.length() > book.dam_id.length()) {
    					book.dam_id = book.dam_id + volumeCode.substring(book.dam_id.length());
    				}
    				// book_order becomes Book.number, the value next and previous book navigation
    				// compares.
    				book.number = c.getInt(c.getColumnIndex("book_order"));
    				book.chapterCount = c.getInt(c.getColumnIndex("number_of_chapters"));
    			}
    			c.close();
    		}
    	}
    	return book;
    }
    

	/**
	 * Shortcut that uses the chapter's own dam and book ids, so chapter must not be null.
	 */
	public synchronized static Book getBook(Context context, Chapter chapter)
	{
		return getBook(context, chapter.dam_id, chapter.book_id);
	}
	
    /**
     * Finds the book with this book_order among rows whose dam_id shares the first six characters
     * of damId. Within one order the cursor sorts dam_id descending, so when affiliated tables
     * both hold that order the highest dam id is returned.
     */
    public synchronized static Book getBook(Context context, String damId, Integer bookOrder)
    {
    	Book book = null;
    	if (damId != null && damId.length() > 7) {
        	// bookOrder is unboxed here, so a null order throws.
        	Cursor c = getMultibookCursor(context, damId, bookOrder.intValue());
        	if (c != null) {
    			if (c.moveToFirst()) {
    				book = new Book();
    				
        			book.name = c.getString(c.getColumnIndex("book_name"));
        			book.book_id = c.getString(c.getColumnIndex("book_id"));
        			book.dam_id = c.getString(c.getColumnIndex("dam_id"));
        			// Stored ids shorter than damId get damId's tail, the same padding used by
        			// every lookup in this class.
        			if (book.dam_id != null && damId.length() > book.dam_id.length()) {
        				book.dam_id = book.dam_id + damId.substring(book.dam_id.length());
        			}
        			book.number = c.getInt(c.getColumnIndex("book_order"));
        			book.chapterCount = c.getInt(c.getColumnIndex("number_of_chapters"));
    			}
    			c.close();
        	}
    	}
    	return book;
    }
    
    /**
     * Case-insensitive exact match on book_name through the view built from the full damId. The
     * search helpers use it to turn typed names into books.
     */
    public synchronized static Book getBookFromName(Context context, String damId, String name)
    {
    	Book book = null;
    	if (damId != null && damId.length() > 7) {
        	Cursor c = getMultibookCursorFromName(context, damId, name);
        	if (c != null) {
    			if (c.moveToFirst()) {
    				book = new Book();
    				
        			book.name = c.getString(c.getColumnIndex("book_name"));
        			book.book_id = c.getString(c.getColumnIndex("book_id"));
        			book.dam_id = c.getString(c.getColumnIndex("dam_id"));
        			if (book.dam_id != null && damId.length() > book.dam_id.length()) {
        				book.dam_id = book.dam_id + damId.substring(book.dam_id.length());
        			}
        			book.number = c.getInt(c.getColumnIndex("book_order"));
        			book.chapterCount = c.getInt(c.getColumnIndex("number_of_chapters"));
    			}
    			c.close();
        	}
    	}
    	return book;
    }
    
    /**
     * Case-sensitive name lookup through the volume code's view, with the space-free retry that
     * getMultibookCursorByName performs. Example: the name "1John" still finds a stored "1 John".
     */
    public synchronized static Book getBookByName(Context context, String damId, String name)
    {
    	Book book = null;
    	if (damId != null && damId.length() > 7) {
    		String volumeCode = Volume.getVolumeCode(damId);
        	Cursor c = getMultibookCursorByName(context, volumeCode, name);
        	if (c != null) {
    			if (c.moveToFirst()) {
    				book = new Book();
    				
        			book.name = c.getString(c.getColumnIndex("book_name"));
        			book.book_id = c.getString(c.getColumnIndex("book_id"));
        			book.dam_id = c.getString(c.getColumnIndex("dam_id"));
        			if (book.dam_id != null && volumeCode.length() > book.dam_id.length()) {
        				book.dam_id = book.dam_id + volumeCode.substring(book.dam_id.length());
        			}
        			book.number = c.getInt(c.getColumnIndex("book_order"));
        			book.chapterCount = c.getInt(c.getColumnIndex("number_of_chapters"));
    			}
    			c.close();
        	}
    	}
    	return book;
    }
    
    /**
     * Returns the lowest-ordered book for damId. When there is none, it tries the same id with
     * character 6 set to O, N and P in turn.
     */
    public synchronized static Book getFirstBook(Context context, String damId)
    {
    	Book firstBook = getFirstBook(context, damId, false);
    	char[] editions = { 'O', 'N', 'P' };
    	if (firstBook == null) {
    		// Fall back to the other testaments of the same volume.
    		for (char edition : editions) {
    			// Example: "ABCDEFN2ET" retries "ABCDEFO2ET", "ABCDEFN2ET" and "ABCDEFP2ET".
    			// substring(7) needs at least seven characters, so a shorter id throws here.
    			firstBook = getFirstBook(context, damId.substring(0, 6) + edition + damId.substring(7), false);
    			if (firstBook != null) {
    				return firstBook;
    			}
    		}
    	}
    	return firstBook;
    }
    
    /**
     * The boolean only tells this overload apart from the public one. Reads the table named after
     * damId, takes all rows whose dam_id shares its first six characters and keeps the first by
     * book_order.
     */
    private synchronized static Book getFirstBook(Context context, String damId, boolean unused)
    {
    	Book book = null;
    	if (damId != null && damId.length() > 7) {
    		TableBook tableBooks = new TableBook(damId);
    		// The six-character prefix lets one table hold rows for several testaments or media of
    		// a volume and still match.
    		String[] whereArgs = new String[] { damId.substring(0, 6) + "%" };
    		SQLiteDatabase db = getDatabase(context);
    		if (db != null) {
    			try {
    				Cursor c = db.query(tableBooks.name(), null, "dam_id LIKE ?", whereArgs, null, null, "book_order");
    				if (c.moveToFirst()) {
    					book = new Book();
    					book.name = c.getString(c.getColumnIndex("book_name"));
    					book.book_id = c.getString(c.getColumnIndex("book_id"));
    					book.dam_id = c.getString(c.getColumnIndex("dam_id"));
    					if (book.dam_id != null && damId.length() > book.dam_id.length()) {
    						book.dam_id = book.dam_id + damId.substring(book.dam_id.length());
    					}
    					book.number = c.getInt(c.getColumnIndex("book_order"));
    					book.chapterCount = c.getInt(c.getColumnIndex("number_of_chapters"));
    				}
    				c.close();
    			} catch (SQLiteException e) {
    				e.printStackTrace();
    			}
    		}
    	}
    	return book;
    }
    
    /**
     * Lists every book of damId's multibook view in book_order order and pads short stored ids
     * with damId's tail. When no view name is found, for example for a null damId, the cursor is
     * null and the list is empty.
     */
    public static ArrayList<Book> getAllBooks(Context context, String damId)
    {
    	ArrayList<Book> books = new ArrayList<Book>();
    	Cursor c = getMultibookCursor(context, damId);
    	if (c != null) {
    		while (c.moveToNext()) {
    			Book book = new Book();
    			book.name = c.getString(c.getColumnIndex("book_name"));
    			book.book_id = c.getString(c.getColumnIndex("book_id"));
    			book.dam_id = c.getString(c.getColumnIndex("dam_id"));
    			book.chapters = c.getString(c.getColumnIndex("chapters"));
    			if (book.dam_id != null && damId.length() > book.dam_id.length()) {
    				book.dam_id = book.dam_id + damId.substring(book.dam_id.length());
    			}
    			book.number = c.getInt(c.getColumnIndex("book_order"));
    			book.chapterCount = c.getInt(c.getColumnIndex("number_of_chapters"));
    			books.add(book);
    		}
    		c.close();
    	}
    	return books;
    }
    
    /**
     * Maps book_order to book_id in ascending order through the TreeMap. A later row with the same
     * order replaces an earlier one, and rows with a negative order or a null id are dropped.
     */
    public synchronized static Map<Integer, String> getBookIdMap(Context context, String damId)
    {
    	Map<Integer, String> map = new TreeMap<Integer, String>();
    	if (damId != null && damId.length() > 7) {
    		Cursor cursor = getMultibookCursor(context, damId);
    		if (cursor != null) {
    			while (cursor.moveToNext()) {
    				int order = cursor.getInt(cursor.getColumnIndex("book_order"));
    				String id = cursor.getString(cursor.getColumnIndex("book_id"));
    				if (order >= 0 && id != null) {
    					map.put(order, id);
    				}
    			}
    			cursor.close();
    		}
    	}
    	return map;
    }
    
    /**
     * Gives a book's position within its testament. Example: with Matt stored at order 40, a book
     * at order 42 becomes 42 - 40 + 1 = 3. Any failure, such as no stored Matt book making getBook
     * return null, yields -1.
     */
    public static int getNormalizedBookNumber(Context context, Book book)
    {
    	int number;
    	try {
    		// Old Testament ids keep book_order as it is.
    		if (Volume.isDamIdOT(book.dam_id)) {
    			number = book.number;
    		} else {
    			// New Testament books are counted from Matthew.
    			Book matthew = getBook(context, book.dam_id, "Matt");
    			number = book.number - matthew.number + 1;
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    		number = -1;
    	}
    	return number;
    }
    
	/**
	 * Scans the view in ascending order for a book whose order is larger than book.number. When
	 * the scan finds none it falls back to the first row, so navigating past the last book wraps
	 * to the start.
	 */
	public synchronized static Book getNextBook(Context context, Book book)
	{
		if (book == null) {
			return null;
		}
		String damid = book.dam_id;
		// An id of seven characters or fewer cannot name a view, so there is no neighbour to
		// return.
		if (damid == null || damid.length() <= 7) {
			return null;
		}
		int order = book.number;
		Book nextBook = null;
		Cursor c = getMultibookCursor(context, damid);
		if (c != null && c.moveToFirst()) {
			while (c.moveToNext()) {
				int number = c.getInt(c.getColumnIndex("book_order"));
				// Rows at or before the current order are passed over, so a book sharing the
				// current order in an affiliated table is not returned again.
				if (number <= order) {
					continue;
				}
				nextBook = new Book();
				
				nextBook.name = c.getString(c.getColumnIndex("book_name"));
				nextBook.book_id = c.getString(c.getColumnIndex("book_id"));
				nextBook.dam_id = c.getString(c.getColumnIndex("dam_id"));
				if (nextBook.dam_id != null && damid.length() > nextBook.dam_id.length()) {
					nextBook.dam_id = nextBook.dam_id + damid.substring(nextBook.dam_id.length());
				}
				nextBook.number = c.getInt(c.getColumnIndex("book_order"));
				nextBook.chapterCount = c.getInt(c.getColumnIndex("number_of_chapters"));
				break; // found next book
			}
			// Wrap-around case: after the last book comes the first row of the view.
			if (nextBook == null) {
				if (c.moveToFirst()) {
					nextBook = new Book();
					
					nextBook.name = c.getString(c.getColumnIndex("book_name"));
					nextBook.book_id = c.getString(c.getColumnIndex("book_id"));
					nextBook.dam_id = c.getString(c.getColumnIndex("dam_id"));
					if (nextBook.dam_id != null && damid.length() > nextBook.dam_id.length()) {
						nextBook.dam_id = nextBook.dam_id + damid.substring(nextBook.dam_id.length());
					}
					nextBook.number = c.getInt(c.getColumnIndex("book_order"));
					nextBook.chapterCount = c.getInt(c.getColumnIndex("number_of_chapters"));
				}
			}
		}
		if (c != null) {
			c.close();
		}
		return nextBook;
	}

	/**
	 * Mirror of getNextBook. It scans from the end toward the start for a smaller order and falls
	 * back to the last row, so stepping back from the first book reaches the last one.
	 */
	public synchronized static Book getPrevBook(Context context, Book book)
	{
		if (book == null) {
			return null;
		}
		String damid = book.dam_id;
		if (damid == null || damid.length() <= 7) {
			return null;
		}
		int order = book.number;
		Book nextBook = null;
		Cursor c = getMultibookCursor(context, damid);
		if (c != null && c.moveToLast()) {
			while (c.moveToPrevious()) {
				int number = c.getInt(c.getColumnIndex("book_order"));
				// Rows at or after the current order are passed over.
				if (number >= order) {
					continue;
				}
				nextBook = new Book();
				
				nextBook.name = c.getString(c.getColumnIndex("book_name"));
				nextBook.book_id = c.getString(c.getColumnIndex("book_id"));
				nextBook.dam_id = c.getString(c.getColumnIndex("dam_id"));
				if (nextBook.dam_id != null && damid.length() > nextBook.dam_id.length()) {
					nextBook.dam_id = nextBook.dam_id + damid.substring(nextBook.dam_id.length());
				}
				nextBook.number = c.getInt(c.getColumnIndex("book_order"));
				nextBook.chapterCount = c.getInt(c.getColumnIndex("number_of_chapters"));
				break; // found previous book
			}
			if (nextBook == null) {
				// Wrap-around case: before the first book comes the last row of the view.
				if (c.moveToLast()) {
					nextBook = new Book();
					
					nextBook.name = c.getString(c.getColumnIndex("book_name"));
					nextBook.book_id = c.getString(c.getColumnIndex("book_id"));
					nextBook.dam_id = c.getString(c.getColumnIndex("dam_id"));
					if (nextBook.dam_id != null && damid.length() > nextBook.dam_id.length()) {
						nextBook.dam_id = nextBook.dam_id + damid.substring(nextBook.dam_id.length());
					}
					nextBook.number = c.getInt(c.getColumnIndex("book_order"));
					nextBook.chapterCount = c.getInt(c.getColumnIndex("number_of_chapters"));
				}
			}
		}
		if (c != null) {
			c.close();
		}
		return nextBook;
	}
	
	/**
	 * Only full ten-character ids are accepted. A film id is used as is; any other id is expanded into three editions × two media
	 * suffixes, keeping character 7. "AAAAAAN2ET" yields AAAAAAO2DA, AAAAAAN2DA, AAAAAAP2DA,
	 * AAAAAAO2ET, AAAAAAN2ET and AAAAAAP2ET.
	 */
	public static void getBooksIfNotDownloaded(Context context, String dam_id)
	{
		// Ids that are not exactly ten characters are ignored before any expansion.
		if (dam_id == null || dam_id.length() != 10) {
			return;
		}
		String[] damIds;
		// Characters 3 to 5 decide whether the id is expanded or used alone.
		if (dam_id.subSequence(3, 6).equals("JFV")) {
			damIds = new String[] { dam_id };
		} else {
			damIds = new String[] {
				dam_id.substring(0, 6) + "O" + dam_id.substring(7, 8) + "DA",
				dam_id.substring(0, 6) + "N" + dam_id.substring(7, 8) + "DA",
				dam_id.substring(0, 6) + "P" + dam_id.substring(7, 8) + "DA",
				dam_id.substring(0, 6) + "O" + dam_id.substring(7, 8) + "ET",
				dam_id.substring(0, 6) + "N" + dam_id.substring(7, 8) + "ET",
				dam_id.substring(0, 6) + "P" + dam_id.substring(7, 8) + "ET"
		};
		}
		for (String damId : damIds) {
			// Ids already stored are skipped, and without network every id is skipped, so an
			// offline call fetches and changes nothing.
			if (areBooksDownloaded(context, damId) || !GlobalResources.checkForNetworkConnectivity(context)) {
				continue;
			}
			String[] whereKeys = new String[] { "dam_id" };
			String[] whereValues = new String[] { damId };
			// The volume is found from the six-character prefix, so any testament or media row of
			// the volume can supply the rich text flag.
			Volume volume = getVolumeByDamId(context, damId.substring(0, 6));
			// Rich text volumes get their books from Dbt, the others from library/book.
			if (volume != null && volume.isRichText) {
				try {
					// Dbt is asked with the first eight characters, without the media suffix. The
					// result is sorted with the model's own ordering before it is stored.
					List<com.mitemex.dbt.model.Book> books = Dbt.searchBooks(damId.substring(0, 8));
					Collections.sort(books);
					
					// An empty result stores nothing, so the same id is tried again on the next
					// call.
					if (books.size() > 0) {
						storeBooks(context, books);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// library/book is queried with dam_id equal to the full id, and storeBooks pads
				// the short ids it returns with that id's tail.
				JSONArray books = RestClient.DBTGet(context, "library/book", whereKeys, whereValues);
				if (books != null) {
					storeBooks(context, books, damId);
				}
			}
		}
	}
	
	/**
	 * Lists the dam_id of every cover_art_table row, one entry per row, so a dam id stored in
	 * several sizes appears several times.
	 */
	public synchronized static List<String> getCoverArtDamIds(Context context) {
		SQLiteDatabase db = getDatabase(context);
		List<String> damIds = new ArrayList<String>();
		if (db != null) {
			Cursor c = db.query("cover_art_table", new String[] { "dam_id" }, null, null, null, null, null);
			if (c != null) {
				while (c.moveToNext()) {
					String damId = c.getString(c.getColumnIndex("dam_id"));
					
					damIds.add(damId);
				}
				c.close();
			}
		}
		return damIds;
	}
	
	/**
	 * Removes every row with exactly this url, whatever its dam id or size. Errors are ignored.
	 */
	public synchronized static void deleteCoverArtUrl(Context context, String url)
	{
		SQLiteDatabase db = getDatabase(context);
		if (db != null) {
			try {
				String whereClause = "url=?";
				String[] whereArgs = new String[] { url };
				
				db.delete("cover_art_table", whereClause, whereArgs);
			}
			catch(Exception e) {
			}
		}
	}
	
	/**
	 * Keeps one url per dam id and size: it inserts when getCoverArtUrl finds none and otherwise
	 * overwrites the stored url. A null or empty damId does nothing.
	 */
	public synchronized static void saveCoverArt(Context context, String damId, int size, String url)
	{
		if (damId == null || damId.length() <= 0) {
			return;
		}
		String curUrl = getCoverArtUrl(context, damId, size);
		
		SQLiteDatabase db = getDatabase(context);
		if (db != null) {
			ContentValues values = new ContentValues();
			values.put("dam_id", damId);
			values.put("size", size);
			values.put("url", url);
			
			try {
				if (curUrl == null) {
					db.insertOrThrow("cover_art_table", null, values);
				}
				else {
					String whereClause = "dam_id=? AND size=?";
					// size is bound as text, the same way getCoverArtUrl matches it.
					String[] whereArgs = new String[] { damId, String.valueOf(size) };
					
					db.update("cover_art_table", values, whereClause, whereArgs);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the url of the first row for this dam id and size, or null when none exists or the
	 * query raises.
	 */
	public synchronized static String getCoverArtUrl(Context context, String damId, int size) {
		SQLiteDatabase db = getDatabase(context);
		String url = null;
		if (db != null && damId != null) {
			try {
				String whereClause = "dam_id=? AND size=?";
				String[] whereArgs = new String[] { damId, String.valueOf(size) };
				Cursor c = db.query("cover_art_table", new String[] { "url" }, whereClause, whereArgs, null, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						url = c.getString(c.getColumnIndex("url"));
					}
					c.close();
				}
			}
			catch(SQLiteException e) {
			}
		}
		return url;
	}
	
    /**
     * Finds every dam_id in volume_table that shares the first six characters, accepts anything at
     * character 6 and matches the rest. Examples: "ABCDEFN2ET" gives "ABCDEF%2ET", "ABCDEFN2"
     * gives "ABCDEF%2%", "ABCDEFN" gives "ABCDEF%N%" and "ABCDEF" gives "ABCDEF%". Ids of five
     * characters or fewer return an empty list.
     */
    public synchronized static ArrayList<String> getAffiliatedDamIds(Context context, String dam_id)
    {
    	ArrayList<String> damIds = new ArrayList<String>();
    	if (dam_id != null && dam_id.length() > 5) {
	    	SQLiteDatabase db = getDatabase(context);
	    	if (db != null) {
	    		String damIdSpec = dam_id.substring(0, 6) + "%";
	    		if (dam_id.length() > 7) {
	    			damIdSpec = damIdSpec + dam_id.substring(7);
	    			// Ids shorter than ten characters get a trailing wildcard so any media suffix
	    			// still matches.
	    			if (dam_id.length() < 10) {
	    				damIdSpec = damIdSpec + "%";
	    			}
	    		}
	    		else if (dam_id.length() == 7) {
	    			damIdSpec = damIdSpec + dam_id.substring(6, 7) + "%";
	    		}
	    		String whereSpec = "dam_id LIKE ?";
	    		String[] whereArgs = new String[] { damIdSpec };
	    		Cursor c = db.query("volume_table", new String[] { "dam_id" }, whereSpec, whereArgs, null, null, null);
	    		while (c.moveToNext()) {
	    			String affiliateDamid = c.getString(c.getColumnIndex("dam_id"));
	    			damIds.add(affiliateDamid);
	    		}
	    		c.close();
	    	}
    	}
    	return damIds;
    }
    
	/**
	 * Creates a view named multi_book_ followed by all affiliated dam ids that unions their book
	 * tables, and returns its name. IF NOT EXISTS makes later calls reuse the view. With no
	 * affiliated ids it falls back to book_table_ plus the first eight characters and creates
	 * nothing.
	 */
	public static String getMultibookTableName(Context context, String dam_id)
	{
    	if (dam_id != null && dam_id.length() > 5) {
	    	SQLiteDatabase db = getDatabase(context);
	    	if (db != null) {
	    		ArrayList<String> damIds = DBContent.getAffiliatedDamIds(context, dam_id);
	    		if (damIds != null && damIds.size() > 0) {
	    			String viewName = "multi_book_";
	    			for (String damId : damIds) {
	    				viewName += damId;
	    			}
	    			String query = "CREATE VIEW IF NOT EXISTS " + viewName + " AS ";
	    			for (int i = 0; i < damIds.size(); i++) {
	    				String damId = damIds.get(i);
	    				TableBook tableBooks = new TableBook(damId);
	    				// Each part's book table is created before the view refers to it, so the
	    				// view is valid even before any book of that part is downloaded.
	    				db.execSQL(tableBooks.createString());
	    				query += "SELECT * FROM " + tableBooks.name();
	    				if (i < damIds.size() - 1) {
	    					// UNION, not UNION ALL, so a row that is identical in two tables
	    					// appears once.
	    					query += " union ";
	    				}
	    			}
				    try {
				    	db.execSQL(query);
				    	// The name is returned whether or not CREATE VIEW succeeded, and the query
				    	// methods catch their own SQLiteException.
				    	return viewName;
				    } catch (SQLiteException e) {
				    	e.printStackTrace();
				    }
				    return viewName;
	    		} else {
	    			if (dam_id.length() > 7) {
	    				// Used when volume_table has no affiliated row; the name comes from the
	    				// first eight characters of the id.
	    				return "book_table_" + dam_id.substring(0, 8);
	    			}
	    		}
	    	}
    	}
    	return null;
	}
	
    /**
     * A null book id makes the cursor cover every book in the view, sorted by book_order.
     */
    public synchronized static Cursor getMultibookCursor(Context context, String dam_id)
	{
    	return getMultibookCursor(context, dam_id, (String)null);
	}
    
    /**
     * Selects the books with this book_order whose dam_id shares the first six characters, sorting
     * ties by dam_id descending. Returns null when no view name is found or the query raises, and
     * the caller closes the cursor.
     */
    public synchronized static Cursor getMultibookCursor(Context context, String dam_id, int book_order)
	{
		String viewName = getMultibookTableName(context, dam_id);
		Cursor c = null;
    	if (viewName != null) {
	    	SQLiteDatabase db = getDatabase(context);
	    	if (db != null) {
    			String query = "SELECT * FROM " + viewName + " WHERE dam_id LIKE ? AND book_order=? ORDER BY book_order ASC, dam_id DESC";
    			// dam_id has more than five characters here, since getMultibookTableName returns
    			// null otherwise, so the six-character substring is safe.
    			String[] whereArgs = new String[] { dam_id.substring(0, 6) + "%", String.valueOf(book_order) };
	    		
			    try {
			    	c = db.rawQuery(query, whereArgs);
			    } catch (SQLiteException e) {
			    	e.printStackTrace();
			    }
	    	}
    	}
    	return c;
	}
    
    /**
     * Selects all rows of the view, or only those with this book_id, ordered by book_order. A
     * missing view name or a failed query gives null, and the caller closes the cursor.
     */
    public synchronized static Cursor getMultibookCursor(Context context, String dam_id, String book_id)
	{
		String viewName = getMultibookTableName(context, dam_id);
		Cursor c = null;
    	if (viewName != null) {
	    	SQLiteDatabase db = getDatabase(context);
	    	if (db != null) {
    			String query = "SELECT * FROM " + viewName;
    			if (book_id != null) {
    				query += " WHERE book_id=?";
    			}
    			query += " ORDER BY book_order ASC";
    			
    			String[] whereArgs = null;
    			
    			if (book_id != null) {
    				whereArgs = new String[] { book_id };
    			}
	    		
			    try {
			    	c = db.rawQuery(query, whereArgs);
			    } catch (SQLiteException e) {
			    	e.printStackTrace();
			    }
	    	}
    	}
    	return c;
	}
    
    /**
     * Tries a case-sensitive exact match on book_name and retries with spaces stripped from the
     * stored names only when the first query finds nothing.
     */
    public synchronized static Cursor getMultibookCursorByName(Context context, String dam_id, String name)
	{
		String viewName = getMultibookTableName(context, dam_id);
		Cursor c = null;
    	if (viewName != null) {
	    	SQLiteDatabase db = getDatabase(context);
	    	if (db != null) {
    			String query = "SELECT * FROM " + viewName + " WHERE book_name=?";
    			query += " ORDER BY book_order ASC";
    			
    			String[] whereArgs = new String[] { name };
	    		
			    try {
			    	c = db.rawQuery(query, whereArgs);
			    } catch (SQLiteException e) {
			    	e.printStackTrace();
			    }
			    // The empty first cursor is closed before it is replaced, so at most one cursor is
			    // left open for the caller.
			    if (c == null || c.getCount() == 0) {
			    	if (c != null) {
			    		c.close();
			    	}
			    	// Retry ignoring the spaces in the stored book names.
	    			query = "SELECT * FROM " + viewName + " WHERE REPLACE(book_name, \" \", \"\")=?";
	    			query += " ORDER BY book_order ASC";
	    			
	    			whereArgs = new String[] { name };
		    		
				    try {
				    	c = db.rawQuery(query, whereArgs);
				    } catch (SQLiteException e) {
				    	e.printStackTrace();
				    }
			    }
	    	}
    	}
    	return c;
	}
    
    public synchronized static Cursor getMultibookCursorFromName(Context context, String dam_id, String name)
	{
    	return getMultibookCursorFromName(context, dam_id, name, false);
	}
    
    /**
     * Returns a cursor ordered by book order over the books with the given name,
     * or with names starting with it when prefix is set.
     */
    public synchronized static Cursor getMultibookCursorFromName(Context context, String dam_id, String name, boolean prefix)
	{
		// Returns null when no view name is found or the query raises, and the caller closes the
		// cursor.
		String viewName = getMultibookTableName(context, dam_id);
		Cursor c = null;
    	if (viewName != null) {
	    	SQLiteDatabase db = getDatabase(context);
	    	if (db != null) {
    			String query;
    			String[] whereArgs;
    			if (prefix) {
	    			query = "SELECT * FROM " + viewName + " WHERE UPPER(book_name) LIKE UPPER(?)";
	    			query += " ORDER BY book_order ASC";
	    			
	    			// The wildcard is added to the bound value, and UPPER on both sides makes both
	    			// branches case-insensitive for ASCII letters.
	    			whereArgs = new String[] { name + '%' };
    			}
    			else {
	    			query = "SELECT * FROM " + viewName + " WHERE UPPER(book_name)=UPPER(?)";
	    			query += " ORDER BY book_order ASC";
	    			
	    			whereArgs = new String[] { name };
    			}
	    		
			    try {
			    	c = db.rawQuery(query, whereArgs);
			    } catch (SQLiteException e) {
			    	e.printStackTrace();
			    }
	    	}
    	}
    	return c;
	}
    
	/**
	 * Builds a chain of book_id=? terms joined by OR, trims the last OR and orders by book_order.
	 * Example: ids {Gen, Exod} give "WHERE book_id=? OR book_id=? ORDER BY book_order ASC". An
	 * empty set leaves WHERE without a condition, and the resulting SQLiteException is caught and
	 * null returned.
	 */
	public synchronized static Cursor getMultibookCursorFromBookIds(Context context, String dam_id, Set<String> bookIds)
	{
		String viewName = getMultibookTableName(context, dam_id);
		Cursor c = null;
    	if (viewName != null && bookIds != null) {
	    	SQLiteDatabase db = getDatabase(context);
	    	if (db != null) {
    			String query = "SELECT * FROM " + viewName + " WHERE ";
    			List<String> whereArgsArray = new ArrayList<String>();
    			
    			for (String bookId : bookIds) {
    				if (bookId != null) {
    					query += "book_id=? OR ";
    				}
    				whereArgsArray.add(bookId);
    			}
    			if (query.endsWith(" OR ")) {
    				query = query.substring(0, query.length() - 4);
    			}
    			query += " ORDER BY book_order ASC";
    			
    			String[] whereArgs = whereArgsArray.toArray(new String[0]);
	    		
			    try {
			    	c = db.rawQuery(query, whereArgs);
			    } catch (SQLiteException e) {
			    	e.printStackTrace();
			    }
	    	}
    	}
    	return c;
	}
    
	/**
	 * Prefix of the union views over affiliated chapter tables, the chapter counterpart of
	 * multi_book_.
	 */
	private static final String MULTI_CHAPTER_TABLE_NAME = "multi_chapter_";
	
    /**
     * Returns the chapter rows for one book after moving the requested dam id to the volume that
     * holds the book. A corrected id shorter than ten characters reads a union view over
     * affiliated chapter tables. A full id, or one without affiliated volumes, reads
     * chapter_table_ plus its first eight characters.
     */
    public synchronized static Cursor getChapterCursor(Context context, String requestedDamId, String bookId)
    {
    	Cursor c = null;

    	if (requestedDamId != null && requestedDamId.length() > 7) {
	    	SQLiteDatabase db = getDatabase(context);
	    	if (db != null) {
	    		// The corrected id takes its first eight characters from the stored book, so a
	    		// book kept under another testament's table is still found.
	    		String damId = getCorrectDamId(context, requestedDamId, bookId);
	    		String tableName = null;
	    		ArrayList<String> damIds = null;
	    		// Full ten-character ids skip the view and read one table directly.
	    		if (damId.length() < 10) {
	        		damIds = DBContent.getAffiliatedDamIds(context, damId);
	    		} else {
	    			damIds = null;
	    		}
	    		if (damIds != null && damIds.size() > 0) {
	    			String viewName = MULTI_CHAPTER_TABLE_NAME;
	    			for (String id : damIds) {
	    				viewName += id;
	    			}
	    			// IF NOT EXISTS makes repeated calls reuse the view built the first time.
	    			// Unlike the book view, the chapter tables are not created first here.
	    			String query = "CREATE VIEW IF NOT EXISTS " + viewName + " AS ";
					tableName = viewName;
	    			for (int i = 0; i < damIds.size(); i++) {
	    				String partId = damIds.get(i);
	    				TableChapter chapterTable = new TableChapter(partId);
	    				query += "SELECT * FROM " + chapterTable.name();
	    				if (i < damIds.size() - 1) {
	    					query += " union ";
	    				}
	    			}
				    try {
				    	db.execSQL(query);
				    } catch (SQLiteException e) {
				    	e.printStackTrace();
				    }
	    		} else {
					// The first eight characters name the table, so every media suffix of a volume
					// shares one chapter table.
					tableName = "chapter_table_" + damId.substring(0, 8);
				}
			    try {
	    			String query = "SELECT * FROM " + tableName + " WHERE book_id=?";
	    			
	    			// Longer ids also filter with LIKE on the first eight characters. Example:
	    			// "ABCDEFN2ET" binds "%ABCDEFN2%", so rows of other media under that prefix
	    			// match too.
	    			if (damId.length() > 8) {
	    				query += " AND dam_id LIKE ?";
	    			}
	    			String[] whereArgs = null;
	    			if (damId.length() > 8) {
	    				whereArgs = new String[] { bookId, "%" + damId.substring(0, 8) + "%" };
	    			} else {
	    				whereArgs = new String[] { bookId };
	    			}
	    			try {
			    		c = db.rawQuery(query, whereArgs);
			    	} catch (SQLiteException e) {
			    		e.printStackTrace();
			    	}
			    } catch(Exception e) {
			    	// Leaves the cursor null.
			    }
	    	}
    	}
    	return c;
    }
    
    public synchronized static String getCorrectDamId(Context context, String dam_id, String book_id)
    {
    	// Same correction without replacing the media code.
    	return getCorrectDamId(context, dam_id, book_id, null);
    }
    
    /**
     * Replaces the first eight characters of the dam id with those of the volume that holds the book,
     * and the remainder with the given media code when there is one.
     */
    public synchronized static String getCorrectDamId(Context context, String dam_id, String book_id, String mediaCode)
    {
    	// The book is looked up through the multibook view, so its stored dam id can belong to a
    	// different testament than the one requested.
    	Book book = getBook(context, dam_id, book_id);
    	if (dam_id != null) {
    		String bookDamId;
    		if (book != null && book.dam_id.length() > 7 && dam_id.length() > 7) {
    			// Example: book stored as "ABCDEFO2ET" and request "ABCDEFN2DA" give "ABCDEFO2DA".
    			// With mediaCode "ET" the result becomes "ABCDEFO2ET". Without a book the request
    			// is kept as it is.
    			bookDamId = book.dam_id.substring(0, 8) + dam_id.substring(8);
    		} else {
    			bookDamId = dam_id;
    		}
    		if (mediaCode != null && dam_id.length() >= 8) {
    			dam_id = bookDamId.substring(0, 8) + mediaCode;
    		} else {
    			dam_id = bookDamId;
    		}
    	}
    	return dam_id;
    }
    
    /**
     * Parses the chapter_data JSON of the first matching row. Returns null when the id is short,
     * no row matches or the text does not parse, and the cast expects the stored text to be a JSON
     * array.
     */
    public synchronized static JSONArray getChapters(Context context, String dam_id, String book_id)
    {
    	JSONArray chapters = null;
    	if (dam_id != null && dam_id.length() > 7) {
	    	Cursor c = getChapterCursor(context, dam_id, book_id);
	    	if (c != null) {
	    		if (c.moveToFirst()) {
	    			String chapterData = c.getString(c.getColumnIndex("chapter_data"));
	    			try {
	    				chapters = (JSONArray) (new JSONParser()).parse(chapterData);
	    			} catch (ParseException e) {
	    				e.printStackTrace();
	    			}
	    		}
	    		c.close();
	    	}
    	}
    	return chapters;
    }
    
    public static void getChaptersIfNotDownloaded(Context context, String dam_id, String book_id) {
    	getChaptersIfNotDownloaded(context, dam_id, book_id, true);
    }
    
    /**
     * Fetches library/chapter for one book, or for the whole dam id when book_id is null, unless
     * the chapters are already stored. correct moves the id to the book's own volume first. The
     * response goes to storeChapters, which keeps it as one row.
     */
    public static void getChaptersIfNotDownloaded(Context context, String dam_id, String book_id, boolean correct) {
    	// The volume is looked up before any correction, so the rich text flag comes from the id
    	// the caller passed.
    	Volume volume = getVolumeByDamId(context, dam_id);
    	boolean richTextVolume = volume != null && volume.isRichText;

    	if (!areChaptersDownloaded(context, dam_id, book_id, correct)) {
    		if (correct) {
    			dam_id = getCorrectDamId(context, dam_id, book_id);
    		}
        	// Rich text volumes send only the first eight characters of the id, while other
        	// volumes send the full, possibly corrected, id.
        	JSONArray chapters = RestClient.DBTGet(context, "library/chapter", 
        			(book_id == null ? new String[] { "dam_id" } : new String[] { "dam_id", "book_id" }), 
        			(richTextVolume ? (book_id == null ? new String[] { dam_id.substring(0, 8) } : new String[] { dam_id.substring(0, 8), book_id }) : (book_id == null ? new String[] { dam_id } : new String[] { dam_id, book_id })));
    		if (chapters != null) {
    			storeChapters(context, chapters);
    		}
    	}
    }
    
    /**
     * True when the chapter table for the (optionally corrected) id exists and getChapterCursor
     * finds at least one row for the book. The existence check comes first so a missing table does
     * not raise.
     */
    public synchronized static boolean areChaptersDownloaded(Context context, String dam_id, String book_id, boolean correct)
    {
    	if (correct) {
    		dam_id = getCorrectDamId(context, dam_id, book_id);
    	}
    	boolean result = false;
    	if (dam_id != null) {
	    	String tableName = new TableChapter(dam_id).name();
	    	if (checkIfTableExists(context, tableName)) {
	    		Cursor c = getChapterCursor(context, dam_id, book_id);
	    		if (c != null && c.getCount() > 0) {
	    			result = true;
	    		}
	    		if (c != null) {
	    			c.close();
	    		}
	    	}
    	}

    	return result;
    }
    
    /**
     * Stores a whole library/chapter response as one row of JSON text. The first item alone
     * decides the table, dam_id and book_id, so all items are filed under that first book.
     */
    public synchronized static void storeChapters(Context context, JSONArray items)
    {
        if (items != null) {
        	SQLiteDatabase db = getDatabase(context);
        	
	        try {
	        	if (items != null && !items.isEmpty()) {
	                ContentValues values;
	                Object o = items.get(0);
	                if (o instanceof JSONObject) {
	                	JSONObject item = (JSONObject)o;
	                    values = new ContentValues();
	                    String dam_id = item.getString("dam_id");
	                    // Items with a dam id of seven characters or fewer cannot name a chapter
	                    // table and are not stored.
	                    if (dam_id != null && dam_id.length() > 7) {
	                    	String book_id = item.getString("book_id");
	                    	if (book_id != null) {
		                	    TableChapter tableChapters = new TableChapter(dam_id);
		                	    // The table is created before the delete, so the delete never
		                	    // targets a missing table.
		                	    db.execSQL(tableChapters.createString());
	
		                	    // clean up any old chapter data.
		                		String existingWhereClause = "dam_id LIKE ? AND book_id=?";
		                		// The trailing wildcard makes the delete also remove older copies
		                		// stored under longer ids that start with this one.
		                		String[] existingWhereArgs = new String[] { dam_id + "%", book_id };
		                		try {
		                			db.delete(tableChapters.name(), existingWhereClause, existingWhereArgs);
		                		}
		                		catch(Exception e) {
		                		}
		                		
		                	    // Checked after the delete, and the insert branch runs whenever no
		                	    // chapter data is found for the book.
		                	    JSONArray existingItems = getChapters(context, dam_id, book_id);
		                	    values.put("dam_id", dam_id);
		                	    values.put("book_id", book_id);
		                	    // The entire response array is kept as text, and getChapter later
		                	    // scans it for the requested chapter number.
		                	    values.put("chapter_data", items.toJSONString());
		                	    if (existingItems == null) { // insert
		                	    	db.insertOrThrow(tableChapters.name(), null, values);
		                	    }
		                	    else { // update existing
		                	    	db.update(tableChapters.name(), values, existingWhereClause, existingWhereArgs);
		                	    }
	                    	}
	                    }
	                }
	            }
	        }
	        catch(Exception e) {
	        	e.printStackTrace();
	        }
        }
    }

    /**
     * Stores the chapters of a book as Gson JSON.
     */
    public synchronized static void storeChapters(Context context, List<com.mitemex.dbt.model.Chapter> items, com.mitemex.dbt.model.Book book)
    {
        // Single-row layout like the JSONArray variant, named after the model book's dam id and
        // keyed by its book code. There is no try around this body, so database errors reach the
        // caller, and book must not be null.
        if (items != null) {
        	SQLiteDatabase db = getDatabase(context);
        	
        	if (items != null && !items.isEmpty()) {
                ContentValues values;
                values = new ContentValues();
                
                TableChapter tableChapters = new TableChapter(book.getDamId());
                db.execSQL(tableChapters.createString());

                // clean up any old chapter data.
            	String existingWhereClause = "dam_id LIKE ? AND book_id=?";
            	// The trailing wildcard clears earlier rows stored under longer ids as well.
            	String[] existingWhereArgs = new String[] { book.getDamId() + "%", book.getBookCode() };
            	try {
            		db.delete(tableChapters.name(), existingWhereClause, existingWhereArgs);
            	}
            	catch(Exception e) {
            	}
        		
        	    JSONArray existingItems = getChapters(context, book.getDamId(), book.getBookCode());
        	    values.put("dam_id", book.getDamId());
        	    values.put("book_id", book.getBookCode());
        	    // All chapters are serialized with Gson into one JSON string for the chapter_data
        	    // column.
        	    values.put("chapter_data", new Gson().toJson(items, new TypeToken<List<Para>>(){}.getType()));
        	    if (existingItems == null) { // insert
        	    	db.insertOrThrow(tableChapters.name(), null, values);
        	    }
        	    else { // update existing
        	    	db.update(tableChapters.name(), values, existingWhereClause, existingWhereArgs);
        	    }
            }
        }
    }
    
    /**
     * Moves one chapter forward. Past the book's last chapter it jumps to the first chapter of
     * getNextBook, which wraps, so the end of the view leads back to its start. The result's dam
     * id is corrected for its book and given the media code of the chapter passed in.
     */
    public static Chapter getNextChapter(Context context, Chapter chapter)
    {
    	Book book = getBook(context, chapter);
    	
    	if (book == null) {
    		return null;
    	}
    	
    	Chapter nextChapter = new Chapter(chapter);
    	Chapter firstChapter = getFirstChapter(context, book);
    	// getFirstChapter falls back to chapter 1 for a non-null book and does not return null
    	// here.
    	boolean hasFirstChapterZero = (firstChapter.chapter_id == 0);
    	
    	if (nextChapter != null) {
    		nextChapter.chapter_id = nextChapter.chapter_id + 1;
    		// Example: 50 chapters counted from 1 end at 50, so 51 moves to the next book. With a
    		// chapter 0 the limit is 49.
    		if (nextChapter.chapter_id > book.chapterCount - (hasFirstChapterZero ? 1 : 0)) {
    			Book nextBook = getNextBook(context, book);
    			if (nextBook == null) {
    				nextChapter = null;
    			}
    			else {
    				nextChapter = getFirstChapter(context, nextBook);
    			}
    		}
    	}
    	// Only a chapter that validates has its dam id corrected; anything else is returned as it
    	// is.
    	if (nextChapter != null && nextChapter.validate()) {
    		// Keeps the media code of the chapter being left, so stepping forward stays on the
    		// same media.
    		String mediaCode = Volume.getMediaCode(chapter.dam_id);
    		String newDamId = getCorrectDamId(context, nextChapter.dam_id, nextChapter.book_id);
    		nextChapter.dam_id = Volume.setMediaCodeForDamId(newDamId, mediaCode);
    	}
    	
    	return nextChapter;
    }
    
    /**
     * Moves one chapter back. Below chapter 1, or below 0 for books that have a chapter 0, it goes
     * to the last chapter of getPrevBook, which wraps to the last book of the view.
     */
    public static Chapter getPrevChapter(Context context, Chapter chapter)
    {
    	Book book = getBook(context, chapter);
    	Chapter prevChapter = new Chapter(chapter);
    	
    	if (prevChapter != null) {
    		prevChapter.chapter_id = prevChapter.chapter_id - 1;
    	}
    	
    	Chapter firstChapter = getFirstChapter(context, book);
    	boolean hasFirstChapterZero = (firstChapter != null && firstChapter.chapter_id == 0);
    	
    	// Example: chapter 1 of a book without chapter 0 becomes 0, and 0 < 1 moves to the
    	// previous book. With a chapter 0 the threshold is 0, so chapter 0 stays in the book.
    	if (prevChapter.chapter_id < 1 - (hasFirstChapterZero ? 1 : 0)) {
    		prevChapter = null;
    		// go to the previous book - the last chapter.
    		Book prevBook = getPrevBook(context, book);
    		if (prevBook != null) {
    			prevChapter = getLastChapter(context, prevBook);
    		}
    	}
    	// As in getNextChapter, the media code of the original chapter is put back after the id is
    	// corrected.
    	if (prevChapter != null && prevChapter.validate()) {
    		String mediaCode = Volume.getMediaCode(chapter.dam_id);
    		String newDamId = getCorrectDamId(context, prevChapter.dam_id, prevChapter.book_id);
    		prevChapter.dam_id = Volume.setMediaCodeForDamId(newDamId, mediaCode);
    	}
    	return prevChapter;
    }
    
	/**
	 * Tries chapter 0 and then chapter 1 from the stored chapter data, and returns null when
	 * neither is stored.
	 */
	public static Chapter getFirstChapter(Context context, String damid, String book_id)
	{
		Chapter chapter = getChapter(context, damid, book_id, 0);
		if (chapter == null) {
			chapter = getChapter(context, damid, book_id, 1);
		}
		return chapter;
	}
	
	/**
	 * Unlike the string overload, this builds chapter 1 from the Book itself when no chapter 0 is
	 * stored, so a non-null book always gives a chapter. One hard-coded dam id skips the lookup
	 * entirely.
	 */
	public static Chapter getFirstChapter(Context context, Book book)
	{
		Chapter chapter = null;
		if (book != null) {
			if (!book.dam_id.equals("ENGNABN2ET")) {
				chapter = getChapter(context, book.dam_id, book.book_id, 0);
				if (chapter == null) {
					chapter = new Chapter(book, new Integer(1));
				}
			}
			else {
				chapter = new Chapter(book, new Integer(1));
			}
		}
		return chapter;
	}
	
    /**
     * Derives the last chapter from chapterCount. A book with a stored chapter 0 ends at
     * chapterCount - 1, and any other book ends at chapterCount. Example: 50 chapters counted from
     * 0 end at 49. book must not be null.
     */
    public static Chapter getLastChapter(Context context, Book book)
    {
    	Chapter chapter = null;
		
		chapter = getChapter(context, book.dam_id, book.book_id, 0);
		if (chapter != null) {
    		chapter = new Chapter(book, new Integer(book.chapterCount - 1));
		}
		else {
    		chapter = new Chapter(book, new Integer(book.chapterCount));
		}
		return chapter;
    }

    /**
     * Scans the stored chapter JSON for the item with the requested number and builds a Chapter
     * from it, adding the book name and order when the book is found. Any error while building the
     * chapter returns null instead of continuing the scan.
     */
    public static Chapter getChapter(Context context, String dam_id, String book_id, int chapterNumber)
    {
    	JSONArray items = getChapters(context, dam_id, book_id);
    	Chapter chapter = null;
    	
    	if (items != null) {
    		for (int i = 0; i < items.size(); i++) {
    			Object o = items.get(i);
    			
    			if (o instanceof JSONObject) {
    				JSONObject item = (JSONObject)o;
    				if (item.containsKey("chapter_id")) {
    					try {
	    					// chapter_id is compared through its string form, so numeric and text
	    					// values compare alike, and unparseable ids are skipped.
	    					if (Integer.parseInt(item.getString("chapter_id")) != chapterNumber) {
	    						continue;
	    					}
    					}
    					catch(NumberFormatException e) {
    						e.printStackTrace();
    						continue;
    					}
    					try {
    						chapter = new Chapter();
    						chapter.book_id = item.getString("book_id");
    						chapter.dam_id = item.getString("dam_id");
    						chapter.chapter_name = item.getString("chapter_name");
    						chapter.chapter_id = item.getInt("chapter_id");
    						
    						// The book is found with the chapter's own ids, so name and order come
    						// from the multibook view.
    						Book book = getBook(context, chapter);
    						
    						if (book != null) {
    							chapter.book_name = book.name;
    							chapter.book_order = (long) book.number;
    						}
    						
    						break;
    					}
    					catch(Exception e) {
    						e.printStackTrace();
    						return null;
    					}
    				} else {
    					// Items without chapter_id are read only for one hard-coded dam id; for
    					// any other id they are skipped.
    					if (item.getString("dam_id").equals("ENGNABN2ET")) {
	    					try {
								if (Integer.parseInt(item.getString("number")) != chapterNumber) {
									continue;
								}
							} catch (NumberFormatException e) {
								e.printStackTrace();
								continue;
							}
	    					try {
	    						chapter = new Chapter();
	    						chapter.book_id = item.getString("book_code");
	    						chapter.dam_id = item.getString("dam_id");
	    						chapter.chapter_id = item.getInt("number");
	    						// These items carry no chapter name, so one is composed from the
	    						// number.
	    						chapter.chapter_name = "Chapter " + item.getString("number");
	    						
	    						Book book = getBook(context, chapter);
	    						
	    						if (book != null) {
	    							chapter.book_name = book.name;
	    							chapter.book_order = (long) book.number;
	    						}
	    						
	    						break;
	    					}
	    					catch(Exception e) {
	    						e.printStackTrace();
	    						return null;
	    					}
    					}
    				}
    			}
    		}
    	}
    	return chapter;
    }
    
    /* Verse Text Table */
    
    public static boolean chapterHasAudio(Context context, Chapter chapter)
    {
    	// True when the chapter's volume reports audio for the testament letter in its dam id. O,
    	// N and P each check their own flag, and any other letter gives false.
    	boolean result = false;
    	if (chapter != null && chapter.validate()) {
    		String dam_id = chapter.dam_id;
    		Volume volume = getVolumeByDamId(context, dam_id);
    		if (volume != null) {
    			// getEditionFromDamId must return a non-null string, since equals is called on it
    			// directly.
    			String edition = Volume.getEditionFromDamId(dam_id);
    			if (edition.equals("O") && volume.hasOTAudio()
    					|| edition.equals("N") && volume.hasNTAudio()
    					|| edition.equals("P") && volume.hasPTAudio()) {
    				result = true;
    			}
    		}
    	}
    	return result;
    }
    
    /**
     * Same rule as chapterHasAudio, using the scripture flags instead of the audio ones.
     */
    public static boolean chapterHasText(Context context, Chapter chapter)
    {
    	boolean result = false;
    	if (chapter != null && chapter.validate()) {
    		String dam_id = chapter.dam_id;
    		Volume volume = getVolumeByDamId(context, dam_id);
    		if (volume != null) {
    			String edition = Volume.getEditionFromDamId(dam_id);
    			if (edition.equals("O") && volume.hasOTScripture()
    					|| edition.equals("N") && volume.hasNTScripture()
    					|| edition.equals("P") && volume.hasPTScripture()) {
    				result = true;
    			}
    		}
    	}
    	return result;
    }
    
    /**
     * Returns the verse JSON array stored for one chapter. Rows of any dam id sharing the
     * six-character prefix match, and the first one found is used. The result is an empty array
     * when the chapter is invalid, the table is missing or no row matches.
     */
    public synchronized static JSONArray getVerses(Context context, Chapter chapter)
    {
    	JSONArray verses = new JSONArray();
    	if (chapter != null && chapter.validate()) {
	    	String dam_id = chapter.dam_id;
	    	String book_id = chapter.book_id;
	    	Integer chapter_id = chapter.chapter_id;
	    	if (dam_id.length() > 7) {
		    	String whereClause = "dam_id LIKE ? AND book_id=? AND chapter_id=?";
		    	String[] whereArgs = new String[] { dam_id.substring(0, 6) + "%", book_id, String.valueOf(chapter_id) };
	    		
		    	TableVerse verseText = new TableVerse(dam_id);
		    	if (checkIfTableExists(context, verseText.name())) {
			    	SQLiteDatabase db = getDatabase(context);
			    	if (db != null) {
			    		Cursor cursor = db.query(verseText.name(), new String[] { "verses" }, whereClause, whereArgs, null, null, null);
			    		if (cursor != null) {
			    			if (cursor.moveToFirst()) {
			    				// Column 0 is the only column requested, the verses text.
			    				String verseString = cursor.getString(0);
			    				// JSONValue.parse returns null for text it cannot parse, so
			    				// callers can get null instead of an empty array.
			    				verses = (JSONArray)JSONValue.parse(verseString);
			    			}
			    			cursor.close();
			    		}
			    	}
		    	}
	    	}
    	}
    	return verses;
    }
    
    /**
     * Linear search for the verse whose verse_id string parses to versenum. Items with a missing
     * or non-numeric id are skipped by the empty catch.
     */
    public synchronized static JSONObject getVerse(Context context, Chapter chapter, int versenum)
    {
    	JSONArray verses = getVerses(context, chapter);
    	if (verses != null) {
	    	for (Object o : verses) {
	    		if (o instanceof JSONObject) {
	    			JSONObject verse = (JSONObject)o;
	    			try {
		    			Integer verseId = Integer.parseInt((String)verse.get("verse_id"));
		    			// verseId is unboxed for ==, so numbers above 127 compare by value.
		    			if (verseId == versenum) {
		    				return verse;
		    			}
	    			}
	    			catch(Exception e) {
	    			}
	    		}
	    	}
    	}
    	return null;
    }
    
    /**
     * Groups the downloaded verse items by chapter_id and writes one row per chapter built by
     * TableVerse.getContentValues. A row that already exists for the same dam id, book and chapter
     * is updated, and otherwise a new one is inserted.
     */
    public synchronized static void storeVerses(Context context, String dam_id, String book_id, JSONArray items) {
    	TableVerse tableVerse = new TableVerse(dam_id);
    	String tableName = tableVerse.name();
    	
    	if (items != null) {
	    	SQLiteDatabase db = getDatabase(context);
	    	if (db != null) {
		    	// Created before any write so the first download of a volume also makes its verse
		    	// table.
		    	db.execSQL(tableVerse.createString());
	    		
        	    // The TreeMap keeps chapters in ascending order, so rows are written from the
        	    // lowest chapter up.
        	    Map<Integer, JSONArray> itemsHash = new TreeMap<Integer, JSONArray>();
	    		
	    		for (Object o : items) {
	    			try {
	    				JSONObject item = (JSONObject)o;
	    				// chapter_id must be a numeric string. A missing or non-string value
	    				// throws, and only that item is dropped.
	    				Integer chapterId = Integer.parseInt((String)(item.get("chapter_id")));
	    				JSONArray verses = itemsHash.get(chapterId);
	    				if (verses == null) {
	    					verses = new JSONArray();
	    				}
	    				verses.add(item);
	    				itemsHash.put(chapterId, verses);
	    			} catch(Exception e) {
	    				e.printStackTrace();
	    			}
	    		}
	    		
	    		for (Integer chapterNumber : itemsHash.keySet()) {
	        	    ContentValues values = TableVerse.getContentValues(itemsHash.get(chapterNumber), dam_id, chapterNumber);
	        	    
	        	    try {
						String whereClause = "dam_id=? AND book_id=? AND chapter_id=?";
						// Matching here is exact on dam_id, unlike getVerses, which reads by the
						// six-character prefix.
						String[] whereArgs = new String[] { dam_id, book_id, String.valueOf(chapterNumber) };
	        	    	boolean exists = false;
	        	    	// update or insert
	    		        Cursor c = db.query(tableName, new String[] { "chapter_id" }, whereClause, whereArgs, null, null, null);
	    		        if (c != null) {
	    		        	if (c.getCount() > 0) {
	    		        		exists = true;
	    		        	}
	    		        	c.close();
	    		        }
	    		        if (exists) {
	    		        	db.update(tableName, values, whereClause, whereArgs);
	    		        }
	    		        else {
	    		        	db.insertOrThrow(tableName, null, values);
	    		        }
	        	    } catch(Exception e) {
	        	    	e.printStackTrace();
	        	    }
	    		}
	    	}
    	}
    }
    
    /**
     * A seven-character id expands to the O, N and P "ET" ids: "AAAAAA2" becomes "AAAAAAO2ET",
     * "AAAAAAN2ET" and "AAAAAAP2ET". A ten-character id is used as is, and any other length does
     * nothing. Whole tables are dropped, not rows.
     */
    public synchronized static void deleteVerses(Context context, String dam_id)
    {
    	// Only seven- and ten-character ids produce table names, so any other length drops
    	// nothing.
    	String[] damIds = null;
    	if (dam_id != null) {
    		if (dam_id.length() == 7) {
    			damIds = new String[] {
    					dam_id.substring(0, 6) + "O" + dam_id.substring(6, 7) + "ET",
    					dam_id.substring(0, 6) + "N" + dam_id.substring(6, 7) + "ET",
    					dam_id.substring(0, 6) + "P" + dam_id.substring(6, 7) + "ET"
    			};
    		} else if (dam_id.length() == 10) {
    			damIds = new String[] { dam_id };
    		}
    	}
    	if (damIds != null) {
    		SQLiteDatabase db = getDatabase(context);
    		if (db != null) {
    			for (String damId : damIds) {
    				String tableName = new TableVerse(damId).name();
    				if (tableName != null) {
    					// Dropping a whole table removes every chapter of that dam id at once.
    					db.execSQL("DROP TABLE IF EXISTS " + tableName);
    				}
    			}
    		}
    	}
    }
    
    public static boolean hasVerses(Context context, String dam_id, String book_id, String chapterString) {
    	// Returns false when the database, an id or the chapter list is missing.
    	SQLiteDatabase db = getDatabase(context);
    	if (db == null) {
    		return false;
    	}
    	if (dam_id == null || book_id == null || chapterString == null) {
    		return false;
    	}
    	// The id is corrected first, so the verse table checked is that of the volume holding the
    	// book.
    	String correctDamId = getCorrectDamId(context, dam_id, book_id);
    	
    	TableVerse tableVerse = new TableVerse(correctDamId);
    	String tableName = tableVerse.name();
    	boolean result = false;
    	if (checkIfTableExists(context, tableName)) {
			// Returns true only when every chapter number in the comma-separated list has a row
			// with non-empty verses. Each stored chapter_id is removed from the set, and an empty
			// set at the end means all were found. Example: "1,2,3" with stored chapters 1 and 3
			// leaves {"2"}, so the result is false.
			String[] chapterArray = chapterString.split(",");
			
			if (chapterArray != null && chapterArray.length > 0) {
				// Compared as strings, so entries such as " 2" or "02" never match stored chapter
				// 2.
				Set<String> chapters = new TreeSet<String>(Arrays.asList(chapterArray));
				if (chapters != null && correctDamId.length() > 7) {
					String whereClause = "dam_id LIKE ? AND book_id=? AND verses!=?";
					// verses!='' leaves out rows saved with empty verse text.
					String[] whereArgs = new String[] { correctDamId.substring(0, 6) + "%", book_id, "" };
			    
					Cursor c = db.query(tableName, new String[] { "chapter_id" }, whereClause, whereArgs, null, null, null);
			        if (c != null) {
			        	try {
			        		while (c.moveToNext()) {
			        			int chapterId = c.getInt(c.getColumnIndex("chapter_id"));
			        			
			        			try {
			        				chapters.remove(String.valueOf(chapterId));
			        			}
			        			catch(Exception e) {
			        			}
			        		}
			        	}
			        	finally {
			            	// finally closes the cursor even if reading a row raises.
			            	c.close();
			        	}
			        }
					result = chapters.isEmpty();
				}
			}
    	}
		return result;
    }
    
    /**
     * Counts the verse-table rows for the book, and storeVerses writes one row per chapter. The
     * count is 0 when the table is missing.
     */
    public static int getNTextChaptersDownloaded(Context context, String dam_id, String book_id)
    {
    	String tableName = new TableVerse(dam_id).name();
    	int count = 0;
    	if (checkIfTableExists(context, tableName)) {
    		SQLiteDatabase db = getDatabase(context);
    		if (db != null) {
    			String[] whereArgs = new String[] { book_id };
    			Cursor c = db.query(tableName, new String[] { "chapter_id" }, "book_id=?", whereArgs, null, null, null);
    			if (c != null) {
    				count = c.getCount();
    				c.close();
    			}
    		}
    	}
    	return count;
    }
    
    /**
     * Adds up number_of_chapters over all books and the stored chapter rows of each, then rounds
     * downloaded over total to a percent. Example: 30 of 260 chapters is 11.54, which rounds to
     * 12. With no books the float division is 0/0, and Math.round turns that NaN into 0.
     */
    public static int getPercentTextDownloaded(Context context, String dam_id)
    {
    	int percent = 0;
    	if (context != null) {
    		Cursor c = getBookCursor(context, dam_id);
    		if (c != null) {
    			int totalChapters = 0;
    			int downloaded = 0;
    			while (c.moveToNext()) {
    				String bookId = c.getString(c.getColumnIndex("book_id"));
    				if (bookId != null) {
    					totalChapters += c.getInt(c.getColumnIndex("number_of_chapters"));
    					downloaded += getNTextChaptersDownloaded(context, dam_id, bookId);
    				}
    			}
    			percent = Math.round(downloaded * 100.0F / totalChapters);
    			c.close();
    		}
    	}
    	return percent;
    }

    /* Volumes Table */
    
    public synchronized static boolean volumeExists(Context context, String dam_id)
    {
    	// True when any volume_table row starts with the first six characters of dam_id. Ids
    	// shorter than six characters give false.
    	SQLiteDatabase db = getDatabase(context);
    	boolean exists = false;
    	if (db != null && dam_id != null && dam_id.length() > 5) {
    		String baseDamId = dam_id.substring(0, 6);
    		String whereClause = "dam_id LIKE ?";
    		String[] whereArgs = new String[] { baseDamId + "%" };
    		
    	    Cursor c = db.query("volume_table", new String[] { "dam_id" }, whereClause, whereArgs, null, null, null);
    	    if (c != null) {
    	    	if (c.getCount() > 0) {
    	    		exists = true;
    	    	}
    	    	c.close();
    	    }
    	}
    	return exists;
    }
    
    public synchronized static Volume getVolumeByDamId(Context context, String dam_id)
    {
    	// Builds a LIKE pattern from the first six characters and, for longer ids, character 7.
    	// Example: "ABCDEFN2ET" gives "ABCDEF%2%", and a six- or seven-character id gives
    	// "ABCDEF%". Volume.fromCursor builds one Volume from all matching rows, and a failed
    	// query gives null.
    	SQLiteDatabase db = getDatabase(context);
    	Volume volume = null;
    	if (db != null) {
    		if (dam_id != null && dam_id.length() > 5) {
    			String baseDamId = dam_id.substring(0, 6);
    			baseDamId += "%";
    			if (dam_id.length() > 7) {
    				baseDamId += dam_id.substring(7, 8);
    				baseDamId += "%";
    			}
    			String whereClause = "dam_id LIKE ?";
    			String[] whereArgs = new String[] { baseDamId };
        		
        	    Cursor c = null;
        	    try {
        	    	c = db.query("volume_table", null, whereClause, whereArgs, null, null, null);
        	    }
        	    catch(Exception e) {
        	    }
        	    if (c != null) {
            		volume = Volume.fromCursor(c);
            		c.close();
        	    }
    		}
    	}
    	return volume;
    }
    
    public synchronized static ArrayList<Volume> getVolumes(Context context, String language_family_code)
    {
    	// No search filter.
    	return getVolumes(context, language_family_code, null);
    }
    
    /**
     * Groups volume_table rows into one Volume per volume code, adding each row's dam id with its
     * media. Names, language and direction come from the last row read for that code. Rows whose
     * id has seven characters or fewer are skipped, and the list follows HashMap order rather than
     * any sort.
     */
    public synchronized static ArrayList<Volume> getVolumes(Context context, String language_family_code, String search)
    {
    	ArrayList<Volume> list = new ArrayList<Volume>();
    	Map<String, Volume> tempHash = new HashMap<String, Volume>();
    	SQLiteDatabase db = getDatabase(context);
    	if (db != null) {
    		String whereClause = null;
    		String[] whereArgs = null;

    		if (language_family_code != null || search != null) {
    			if (language_family_code != null && search != null) {
    				whereClause = "language_family_code=? AND dam_id LIKE ?";
    				// The leading wildcard matches dam ids that end with the search text. Example:
    				// "ET" matches "ABCDEFN2ET".
    				whereArgs = new String[] { language_family_code, "%" + search };
    			}
    			else if (search != null) {
    				whereClause = "dam_id LIKE ?";
    				whereArgs = new String[] { "%" + search };
    			}
    			else {
    				whereClause = "language_family_code=?";
    				whereArgs = new String[] { language_family_code };
    			}
    		}
			Cursor c = db.query("volume_table", null, whereClause, whereArgs, null, null, null);
			while (c.moveToNext()) {
				String dam_id = c.getString(c.getColumnIndex("dam_id"));
				if (dam_id == null || dam_id.length() <= 7) {
					continue;
				}
				String volumeDamId = Volume.getVolumeCode(dam_id);
				
				Volume volume = new Volume();
				if (tempHash.containsKey(volumeDamId)) {
					volume = tempHash.get(volumeDamId);
				}
				String media = c.getString(c.getColumnIndex("media"));
				String mediaType = c.getString(c.getColumnIndex("media_type"));
				volume.addDamId(dam_id, media, mediaType);
				volume.volumeName = c.getString(c.getColumnIndex("volume_name"));
				volume.versionName = c.getString(c.getColumnIndex("version_name"));
				volume.languageName = c.getString(c.getColumnIndex("language_name"));
				volume.languageISO = c.getString(c.getColumnIndex("language_iso"));
				// right_to_left counts as true only when the stored value reads as 1.
				volume.isRightToLeft = (c.getInt(c.getColumnIndex("right_to_left")) == 1);
				
				tempHash.put(volumeDamId, volume);
			}
			c.close();
			for (Volume volume : tempHash.values()) {
				list.add(volume);
			}
    	}
    	return list;
    }
    
    /**
     * Turns every favorite into a recent volume by stamping it as opened now and clearing its
     * isfavorite flag. fixDatabaseTables calls it during schema repair.
     */
    private static void convertFavoriteVolumes(Context context) {
    	ArrayList<Volume> favoriteVolumes = getFavoriteVolumes(context);
		for (Volume volume : favoriteVolumes) {
			String favoriteDamId = volume.getInitialDamId();
			updateVolumeLastOpened(context, favoriteDamId);
			removeFavorite(context, favoriteDamId);
		}
    }
    
    /**
     * Collects one Volume per volume code among rows with isfavorite=1, loads each fully through
     * getVolumeByDamId and sorts the list by Volume's natural order.
     */
    public synchronized static ArrayList<Volume> getFavoriteVolumes(Context context)
    {
    	ArrayList<Volume> list = new ArrayList<Volume>();
    	Map<String, Volume> tempHash = new HashMap<String, Volume>();
    	SQLiteDatabase db = getDatabase(context);
    	if (db != null) {
    		String whereClause = null;
    		String[] whereArgs = null;

    		whereClause = "isfavorite=1";

			Cursor c = db.query("volume_table", null, whereClause, whereArgs, null, null, null);
			if (c != null) {
				while (c.moveToNext()) {
					String dam_id = c.getString(c.getColumnIndex("dam_id"));
					if (dam_id == null) {
						continue;
					}
					String volumeDamId = Volume.getVolumeCode(dam_id);
					if (tempHash.containsKey(volumeDamId)) {
						continue;
					}
					Volume volume = getVolumeByDamId(context, dam_id);
					if (volume != null) {
						tempHash.put(volumeDamId, volume);
					}
				}
				c.close();
			}
			for (Volume volume : tempHash.values()) {
				list.add(volume);
			}
    	}
    	Collections.sort(list);
    	return list;
    }

    /**
     * Works like getFavoriteVolumes but selects rows whose last_opened is not the empty string
     * that removeVolumeLastOpened writes. Rows whose last_opened is NULL do not satisfy != either
     * and are left out.
     */
    public static ArrayList<Volume> getRecentVolumes(Context context)
    {
    	ArrayList<Volume> list = new ArrayList<Volume>();
    	Map<String, Volume> tempHash = new HashMap<String, Volume>();
    	SQLiteDatabase db = getDatabase(context);
    	if (db != null) {
    		String whereClause = "last_opened != ?";
    		String[] whereArgs = new String[] { "" };

			Cursor c = db.query("volume_table", null, whereClause, whereArgs, null, null, null);
			if (c != null) {
				while (c.moveToNext()) {
					String dam_id = c.getString(c.getColumnIndex("dam_id"));
					if (dam_id == null) {
						continue;
					}
					String volumeDamId = Volume.getVolumeCode(dam_id);
					if (tempHash.containsKey(volumeDamId)) {
						continue;
					}
					Volume volume = getVolumeByDamId(context, dam_id);
					if (volume != null) {
						tempHash.put(volumeDamId, volume);
					}
				}
				c.close();
			}
			for (Volume volume : tempHash.values()) {
				list.add(volume);
			}
    	}
    	Collections.sort(list);
    	return list;
    }
    
    /**
     * Exact dam id match, true only when the first row's rich column is 1. A missing row gives
     * false, and the method requires an open database.
     */
    public synchronized static boolean isVolumeRichText(Context context, String dam_id)
    {
    	SQLiteDatabase db = getDatabase(context);
    	String whereClause = "dam_id=?";
        Cursor cursor = db.query("volume_table", new String[] { "_id", "rich" }, whereClause, new String[] { dam_id }, null, null, null);
        boolean richText = cursor.moveToFirst() && (cursor.getInt(cursor.getColumnIndex("rich")) == 1);
        cursor.close();
        return richText;
    }
    
    /**
     * Derives volumes from the names of verse tables holding at least one row. The text after
     * verse_table_ is taken as a dam id and resolved with getVolumeByDamId. The TreeSet uses
     * Volume's ordering, so volumes that compare equal collapse to one.
     */
    public static Set<Volume> getDownloadedTextVolumes(Context context)
    {
    	Set<String> tableNames = getTableNames(context, "verse_table_");
    	Set<Volume> volumes = new TreeSet<Volume>();
    	if (tableNames != null) {
	    	for (String tableName : tableNames) {
	    		if (tableName != null && tableName.length() > 0 && tableName.indexOf("verse_table_") == 0) {
	    			String dam_id = tableName.substring("verse_table_".length());
	    			if (dam_id != null) {
	    				Volume volume = getVolumeByDamId(context, dam_id);
	    				if (volume != null) {
	    					volumes.add(volume);
	    				}
	    			}
	    		}
	    	}
    	}
    	return volumes;
    }
    
    /**
     * Stamps the current time on every volume row matching the first six characters and character
     * 7, then stamps the family of the first matched row in language_table. Example: "ABCDEFN2ET"
     * matches "ABCDEF%2%". Ids of seven characters or fewer do nothing.
     */
    public synchronized static void updateVolumeLastOpened(Context context, String dam_id)
    {
    	if (dam_id != null && dam_id.length() > 7) {
    		String baseDamId = dam_id.substring(0, 6) + "%" + dam_id.substring(7, 8) + "%";
        	SQLiteDatabase db = getDatabase(context);
        	try {
        		ContentValues values = new ContentValues();
        		values.put("last_opened", (new Date()).getTime());
        		String whereClause = "dam_id LIKE ?";
        		String[] whereArgs = new String[] { baseDamId };
        		db.update("volume_table", values, whereClause, whereArgs);

        		Cursor c = db.query("volume_table", new String[] { "language_family_code" }, whereClause, whereArgs, null, null, null);
        		if (c != null) {
        			if (c.moveToFirst()) {
        				String family_code = c.getString(c.getColumnIndex("language_family_code"));
        				if (family_code != null) {
        	        		ContentValues libValues = new ContentValues();
        	        		libValues.put("last_opened", (new Date()).getTime());
        	        		// LIKE without wildcards compares the family code case-insensitively
        	        		// for ASCII letters.
        	        		db.update("language_table", libValues, "language_family_code LIKE ?", new String[] { family_code });
        				}
        			}
        			c.close();
        		}
        	}
        	catch(Exception e) {
        		e.printStackTrace();
        	}
    	}
    }
    
    /**
     * Writes the empty string to last_opened for the same pattern, which takes those rows out of
     * the recent lists that filter on != ''.
     */
    public synchronized static void removeVolumeLastOpened(Context context, String dam_id)
    {
    	if (dam_id != null && dam_id.length() > 7) {
    		String baseDamId = dam_id.substring(0, 6) + "%" + dam_id.substring(7, 8) + "%";
        	SQLiteDatabase db = getDatabase(context);
        	try {
	    		ContentValues values = new ContentValues();
	    		values.put("last_opened", "");
	    		String whereClause = "dam_id LIKE ?";
	    		String[] whereArgs = new String[] { baseDamId };
	    		
	    		db.update("volume_table", values, whereClause, whereArgs);
        	}
        	catch(Exception e) {
        		e.printStackTrace();
        	}
    	}
    }
    
	/**
	 * Records a recent film language: the row for this code gets the current time, and a row is
	 * inserted when none exists. Codes of two characters or fewer are ignored.
	 */
	public synchronized static void updateJesusFilmLanguageLastOpened(Context context, String language_code)
	{
		if (language_code != null && language_code.length() > 2) {
	    	SQLiteDatabase db = getDatabase(context);
	    	try {
	    		ContentValues values = new ContentValues();
				values.put("last_opened", (new Date()).getTime());
				values.put("language_code", language_code);
				
				String whereClause = "language_code LIKE ?";
				String[] whereArgs = new String[] { language_code };

				boolean exists = false;
		        Cursor c = db.query("jesus_film_recent_language_table", null, whereClause, whereArgs, null, null, null);
		        if (c != null) {
		        	if (c.getCount() > 0) {
		        		exists = true;
		        	}
		        	c.close();
		        }
		        // The existence check decides update versus insert, so each code keeps a single
		        // row.
		        if (exists) {
		        	// update existing
		        	db.update("jesus_film_recent_language_table", values, whereClause, whereArgs);
		        }
		        else {
		        	// insert row
		        	db.insertOrThrow("jesus_film_recent_language_table", null, values);
		        }
	    	}
	    	catch(Exception e) {
	    		e.printStackTrace();
	    	}
		}
	}
	
	/**
	 * Blanks last_opened for the code and keeps the row, so the recent query filtering on != '' no
	 * longer returns it.
	 */
	public synchronized static void removeJesusFilmLanguageLastOpened(Context context, String language_code)
	{
		if (language_code != null && language_code.length() > 2) {
	    	SQLiteDatabase db = getDatabase(context);
	    	try {
				ContentValues values = new ContentValues();
				values.put("last_opened", "");
				String whereClause = "language_code LIKE ?";
				String[] whereArgs = new String[] { language_code };
				
				db.update("jesus_film_recent_language_table", values, whereClause, whereArgs);
	    	}
	    	catch(Exception e) {
	    		e.printStackTrace();
	    	}
		}
	}
	
	/**
	 * Stamps every country_language_table row of that primary country. Codes of one character or
	 * less are ignored.
	 */
	public synchronized static void updateCountryLastOpened(Context context, String country_code)
	{
		if (country_code != null && country_code.length() > 1) {
			SQLiteDatabase db = getDatabase(context);
			try {
				ContentValues values = new ContentValues();
				values.put("last_opened", (new Date()).getTime());
	    		String whereClause = "country_primary=?";
	    		String[] whereArgs = new String[] { country_code };
	    		
	    		db.update("country_language_table", values, whereClause, whereArgs);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Blanks last_opened for the country's rows so getRecentCountries drops them.
	 */
	public synchronized static void removeCountryLastOpened(Context context, String country_code)
	{
		if (country_code != null && country_code.length() > 1) {
			SQLiteDatabase db = getDatabase(context);
			try {
	    		ContentValues values = new ContentValues();
	    		values.put("last_opened", "");
	    		String whereClause = "country_primary=?";
	    		String[] whereArgs = new String[] { country_code };
	    		
	    		db.update("country_language_table", values, whereClause, whereArgs);
				
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Blanks last_opened for the language family so getRecentLanguages drops it. Codes of two
	 * characters or fewer are ignored.
	 */
	public synchronized static void removeLanguageLastOpened(Context context, String language_family_code)
	{
		if (language_family_code != null && language_family_code.length() > 2) {
	    	SQLiteDatabase db = getDatabase(context);
	    	try {
				ContentValues values = new ContentValues();
				values.put("last_opened", "");
				String whereClause = "language_family_code LIKE ?";
				String[] whereArgs = new String[] { language_family_code };
				
				db.update("language_table", values, whereClause, whereArgs);
	    	}
	    	catch(Exception e) {
	    		e.printStackTrace();
	    	}
		}
	}
    
    /**
     * Clears isfavorite on every row matching the six-character prefix and character 7, then
     * reports the change when the context is a BaseActivity.
     */
    public synchronized static void removeFavorite(Context context, String dam_id)
    {
    	if (dam_id != null && dam_id.length() > 7) {
    		String baseDamId = dam_id.substring(0, 6) + "%" + dam_id.substring(7, 8) + "%";

        	SQLiteDatabase db = getDatabase(context);
        	try {
        		ContentValues values = new ContentValues();
        		values.put("isfavorite", 0);
        		String whereClause = "dam_id LIKE ?";
        		String[] whereArgs = new String[] { baseDamId };
        		
        		db.update("volume_table", values, whereClause, whereArgs);
        		
        		if (context instanceof BaseActivity) {
        			((BaseActivity)context).trackEvent("FavoriteBible", dam_id, 0);
        		}
        	}
        	catch(Exception e) {
        		e.printStackTrace();
        	}
    	}
    }
    
	/**
	 * Rebuilds volume_table from a volume list response. Favorites and last_opened from the old
	 * table are carried into the new rows, and fonts marked for android in an item's font object
	 * are stored through TableFonts along the way. Any exception drops the temp table and leaves
	 * the previous volume_table in place.
	 */
	public static void storeVolumes(Context context, JSONArray items)
	{
    	SQLiteDatabase db = getDatabase(context);
    	
    	if (db != null) {
    		
        	// Read before the table is replaced, since the new rows come from the server without
        	// favorite state.
        	ArrayList<Volume> favoriteVolumes = getFavoriteVolumes(context);
        	Set<String> favoriteDamIds = new HashSet<String>();
        	if (favoriteVolumes != null) {
	        	for (Volume volume : favoriteVolumes) {
	        		favoriteDamIds.addAll(volume.getDamIds());
	        	}
        	}
        	
			if (items != null) {
	
				try {
					/* First we create a temp table with all entries and only once it is complete
					 * we move it to the app database. This allows us to only replace volumes on 
					 * a successful call to the volumes API.
					 */
			    	db.execSQL("DROP TABLE IF EXISTS volume_table_temp");
			    	db.execSQL("create table IF NOT EXISTS volume_table_temp (_id integer primary key autoincrement, language_name text not null, language_name_english text not null, language_iso text, language_iso_name text, language_family_code text, media text, media_type text, isdownloaded int, isfavorite int, last_opened int, version_code text, version_name text, volume_name text, right_to_left text, rich int, font_id text, dam_id text not null );");	
			    	
					Iterator<?> iterator = items.iterator();
					while (iterator.hasNext()) {
						Object o = iterator.next();
						if (o instanceof JSONObject) {
							JSONObject item = (JSONObject)o;
							ContentValues values = TableVolume.getContentValues(item);
							if (values != null) {
								String dam_id = values.getAsString("dam_id");
								
								// Favorite state is carried over by exact dam id.
								if (favoriteDamIds.contains(dam_id)) {
									values.put("isfavorite", 1);
								}
								if (item.containsKey("font")) {
									Object fontObject = item.get("font");
									
									if (fontObject instanceof JSONObject) {
										JSONObject fontJSONObject = (JSONObject)fontObject;
										boolean useRelease = false;
										try {
											JSONObject platformsObject = (JSONObject) (fontJSONObject.get("platforms"));
											// A missing platforms object or a non-Boolean android
											// value throws during the cast or unboxing, and
											// useRelease stays false.
											useRelease = (Boolean)platformsObject.get("android");
										}
										catch(Exception e) {
										}
										if (useRelease) {
											TableFonts.insertOrReplaceFonts(db, context, dam_id, fontJSONObject);
										}
									}
								}
								db.insertOrThrow("volume_table_temp", null, values);
							}
						}
					}
			        // Copies last_opened per exact dam id from the old table, so ids that are not
			        // in the response lose it.
			        Cursor c = db.query("volume_table", null, "last_opened!=?", new String[] { "" }, null, null, null);
			        if (c != null) {
			        	while (c.moveToNext()) {
			        		long date = c.getLong(c.getColumnIndex("last_opened"));
			        		String dam_id = c.getString(c.getColumnIndex("dam_id"));
			        		
							String whereClause = "dam_id=?";
							String[] whereArgs = new String[] { dam_id };
							Cursor temp = db.query("volume_table_temp", null, whereClause, whereArgs, null, null, null);
							if (temp != null) {
								if (temp.moveToFirst()) {
									try {
										ContentValues values = new ContentValues();
										values.put("last_opened", date);
										db.update("volume_table_temp", values, whereClause, whereArgs);
									}
									catch(Exception e) {
										e.printStackTrace();
									}
								}
								temp.close();
							}
			    		}
			        	c.close();
			        }
			        // Runs after all rows and dates are in place, so the live table is replaced
			        // only by a complete copy.
			        moveTableSafe(context, "volume_table_temp", "volume_table");
				} catch(Exception e) {
					e.printStackTrace();
					db.execSQL("DROP TABLE IF EXISTS volume_table_temp");
				}
			}
    	}
    }
    
    /**
     * True when a videos_table row has this title and either exactly this dam id or a path
     * containing it.
     */
    public synchronized static boolean videoExists(Context context, String title, String damId) {
    	boolean result = false;
    	if (title != null) {
	    	SQLiteDatabase db = getDatabase(context);
	    	if (db != null) {
	    		String whereClause = "title=? AND (dam_id=? OR path LIKE ?)";
	    		String[] whereArgs = new String[] { title, damId, "%" + damId + "%" };
	    		
	    		Cursor c = db.query("videos_table", new String[] { "title" }, whereClause, whereArgs, null, null, null);
	    		if (c.getCount() > 0) {
	    			result = true;
	    		}
	    		c.close();
	    	}
    	}
    	return result;
    }
    
    /**
     * Looks for a video row of this book whose path contains the first eight characters of the
     * book's dam id. With a short dam id the id itself is the LIKE pattern.
     */
    public synchronized static boolean doesBookHaveVideo(Context context, Book book)
    {
    	boolean result = false;
    	if (book != null && book.book_id != null) {
    		SQLiteDatabase db = getDatabase(context);
    		if (db != null) {
    			String pathSpec = book.dam_id != null && book.dam_id.length() > 7 ? "%" + book.dam_id.substring(0, 8) + "%" : book.dam_id;
    			String[] whereArgs = new String[] { pathSpec, book.book_id };
    			Cursor c = db.query("videos_table", null, "path LIKE ? AND book_id=?", whereArgs, null, null, null);
    			if (c != null && c.getCount() > 0) {
    				result = true;
    			}
    			c.close();
    		}
    	}
    	return result;
    }
    
    /**
     * Upserts one Video. Rows are matched by dam id plus refs, or by dam id plus segment_order
     * when refs is null. Without a dam id or either key, whereClause stays null and the video is
     * always inserted.
     */
    public synchronized static void storeVideo(Context context, Video video)
    {
    	SQLiteDatabase db = getDatabase(context);
    	
    	if (db != null) {
    		ContentValues values = video.getContentValues();

    		String whereClause = null;
    		String[] whereArgs = null;
    		
    		if (video.dam_id != null) {
    			if (video.references != null) {
    				whereClause = "dam_id=? AND refs=?";
    				whereArgs = new String[] { video.dam_id, video.references };
    			}
    			else if (video.segment_order != null) {
    				whereClause = "dam_id=? AND segment_order=?";
    				whereArgs = new String[] { video.dam_id, String.valueOf(video.segment_order) };
    			}
    		}
    		boolean exists = false;
    		if (whereClause != null && whereArgs != null) {
    	        Cursor c = db.query("videos_table", new String[] { "dam_id", "refs" }, whereClause, whereArgs, null, null, null);
    	        if (c != null) {
    	        	if (c.getCount() > 0) {
    	        		exists = true;
    	        	}
    	        	c.close();
    	        }
    		}
    		if (exists) {
    			// update
    			db.update("videos_table", values, whereClause, whereArgs);
    		}
    		else {
    			// insert
    			db.insertOrThrow("videos_table", null, values);
    		}
    	}
    }
    
    /**
     * Stores a video list response under damId, first deleting the rows of searchDamId when one is
     * given. Each item is read from either of two key sets, so two response shapes fit one table.
     * Items without a title are skipped.
     */
    public static void storeVideos(Context context, String damId, String connection, JSONArray items, String searchDamId)
    {
    	SQLiteDatabase db = getDatabase(context);
    	
    	if (items != null) {
        	if (searchDamId != null) {
        		// The delete matches the exact dam id or any path containing it.
        		db.delete("videos_table", "dam_id=? OR path LIKE ?", new String[] { searchDamId, "%" + searchDamId + "%" });
        	}
        	
    		Iterator<?> iterator = items.iterator();
	        while (iterator.hasNext()) {
	        	Object o = iterator.next();
	        	if (o != null) {
	        		if (o instanceof JSONObject) {
	        			JSONObject item = (JSONObject)o;
	           		    ContentValues values = new ContentValues();
	           		    values.put("dam_id", damId);
	           		    if (item.containsKey("segment_order")) {
	           		    	values.put("segment_order", (String) item.get("segment_order"));
	           		    } else if (item.containsKey("id")) {
	           		    	values.put("segment_order", (String) item.get("id"));
	           		    }
	           		    String title = "";
	           		    if (item.containsKey("title")) {
	           		    	title = (String) item.get("title");
	           		    } else if (item.containsKey("name")) {
	           		    	title = (String) item.get("name");
	           		    }
	           		    values.put("title", title);
	           		    if (item.containsKey("book_id")) {
	           		    	values.put("book_id", (String) item.get("book_id"));
	           		    }
	           		    if (item.containsKey("path")) {
	           		    	// path is prefixed with the connection base, while filename is stored
	           		    	// unchanged.
	           		    	values.put("path", connection + (String) item.get("path"));
	           		    } else if (item.containsKey("filename")) {
	           		    	values.put("path", (String) item.get("filename"));
	           		    }
	           		    if (item.containsKey("dratevan_ref_id")) {
	           		    	values.put("dratevan_ref_id", (String) item.get("dratevan_ref_id"));
	           		    }
	           		    if (item.containsKey("dratevan_language_id")) {
	           		    	values.put("dratevan_language_id", (String) item.get("dratevan_language_id"));
	           		    }
	           		    if (item.containsKey("dratevan_boxart_urls")) {
	           		    	values.put("dratevan_boxart_urls", ((JSONArray) item.get("dratevan_boxart_urls")).toJSONString());
	           		    }
						// Each range bound that is missing or not a numeric string becomes 0, so a
						// video with no range stores 0:0 to 0:0.
						int chapter_start = 0;
						try {
							chapter_start = Integer.parseInt((String) item.get("chapter_start"));
						} catch (Exception e) {
							chapter_start = 0;
						}
						int verse_start = 0;
						try {
							verse_start = Integer.parseInt((String) item.get("verse_start"));
						} catch (Exception e) {
							verse_start = 0;
						}
						int chapter_end = 0;
						try {
							chapter_end = Integer.parseInt((String) item.get("chapter_end"));
						} catch (Exception e) {
							chapter_end = 0;
						}
						int verse_end = 0;
						try {
							verse_end = Integer.parseInt((String) item.get("verse_end"));
						} catch (Exception e) {
							verse_end = 0;
						}

	           		    values.put("chapter_start", chapter_start);
	           		    values.put("verse_start", verse_start);
	           		    values.put("chapter_end", chapter_end);
	           		    values.put("verse_end", verse_end);
	           		    
	           		    Object references = null;
	           		    if (item.containsKey("references")) {
	           		    	references = item.get("references");
	           		    } else if (item.containsKey("verses")) {
	           		    	references = item.get("verses");
	           		    }
	           		    
	           		    // refs stays the empty string when neither key holds an array or object.
	           		    String refs = "";
	           		    if (references instanceof JSONArray) {
	           		    	refs = ((JSONArray) references).toJSONString();
	           		    } else if (references instanceof JSONObject) {
	           		    	refs = ((JSONObject) references).toJSONString();
	           		    }
           		    	values.put("refs", refs);
           		    	
	           		    // Videos without a title are not stored.
	           		    if (title != null && !title.equals("")) {
	    	           		try {
	    	           			// Upserts by title within this dam id, so items with the same
	    	           			// title share one row.
	    	           			if (videoExists(context, title, damId)) {
	    	           				db.update("videos_table", values, "title=? AND (dam_id=? OR path LIKE ?)", new String[] { title, damId, "%" + damId + "%" });
	    	           			}
	    	           			else {
	    	           				db.insertOrThrow("videos_table", null, values);
	    	           			}
	            		    }
	            		    catch(SQLiteException e) {
	            		    	e.printStackTrace();
	            		    }
	            		    catch(ClassCastException e) {
	            		    	e.printStackTrace();
	            		    }
	           		    }
	        		}
	        	}
	        }
    	}
    }
    
	/**
	 * Returns the next segment_order in the same dam id and falls back to segment 1 when the next
	 * one is missing or fails verify.
	 */
	public static Video getNextVideo(Context context, Video video)
	{
		Video nextVideo = null;
		if (video != null && video.segment_order != null) {
			Integer next = video.segment_order + 1;
			nextVideo = getVideoBySegmentOrder(context, video.getDamId(), next);
			if (nextVideo == null) {
				nextVideo = getFirstVideo(context, video.getDamId());
			}
		}
		
		return nextVideo;
	}

	/**
	 * Returns the previous segment_order and falls back to the highest segment when the previous
	 * one is missing or fails verify.
	 */
	public static Video getPreviousVideo(Context context, Video video)
	{
		Video prevVideo = null;
		if (video != null && video.segment_order != null) {
			Integer next = video.segment_order - 1;
			prevVideo = getVideoBySegmentOrder(context, video.getDamId(), next);
			if (prevVideo == null) {
				prevVideo = getLastVideo(context, video.getDamId());
			}
		}
		
		return prevVideo;
	}
    
	/**
	 * Segments are numbered from 1 here.
	 */
	private static Video getFirstVideo(Context context, String dam_id)
	{
		return getVideoBySegmentOrder(context, dam_id, 1);
	}
	
    /**
     * Takes the row with the highest segment_order among videos whose path contains dam_id, after
     * an ET suffix is turned into DV. The video is returned only if verify passes.
     */
    public synchronized static Video getLastVideo(Context context, String dam_id)
    {
    	Video video = null;
    	if (dam_id != null) {
			SQLiteDatabase db = getDatabase(context);
	    	if (db != null) {
	    		// Example: "ABCDEFN2ET" is searched as "ABCDEFN2DV". Only ids of ten or more
	    		// characters whose text from index 8 is exactly "ET" are changed.
	    		if (dam_id.length() > 9 && dam_id.substring(8).equals("ET")) {
	    			dam_id = dam_id.substring(0, 8) + "DV";
	    		}
				String whereClause = "path LIKE ?";
				String[] whereArgs = new String[] { "%" + dam_id + "%" };
				Cursor c = db.query("videos_table", null, whereClause, whereArgs, null, null, "segment_order");
		        if (c.moveToLast()) {
		        	video = new Video();
		        	try {
			        	video.segment_order = c.getInt(c.getColumnIndex("segment_order"));
			        	video.title = c.getString(c.getColumnIndex("title"));
			        	// dam_id is set to the converted id, not to the value stored in the row.
			        	video.dam_id = dam_id;
			        	video.book_id = c.getString(c.getColumnIndex("book_id"));
			        	video.path = c.getString(c.getColumnIndex("path"));
			        	// The film's video server finds the segment by these.
			        	video.dratevan_ref_id = c.getString(c.getColumnIndex("dratevan_ref_id"));
			        	video.dratevan_lang_id = c.getString(c.getColumnIndex("dratevan_language_id"));
			        	// Each range field is parsed in order, and a non-numeric value leaves the
			        	// later fields unset.
			        	video.chapter_start = Integer.parseInt(c.getString(c.getColumnIndex("chapter_start")));
			        	video.verse_start = Integer.parseInt(c.getString(c.getColumnIndex("verse_start")));
			        	video.chapter_end = Integer.parseInt(c.getString(c.getColumnIndex("chapter_end")));
			        	video.verse_end = Integer.parseInt(c.getString(c.getColumnIndex("verse_end")));
						String refs = c.getString(c.getColumnIndex("refs"));
						if (refs == null) {
							refs = "";
						}
						video.references = refs;
		        	} catch (NumberFormatException e) {
		        		e.printStackTrace();
		        	}
		        	if (!video.verify()) {
		        		video = null;
		        	}
		        }
		        c.close();
	    	}
    	}
        return video;
    }
    
    /**
     * Rows are ordered by segment_order and the loop keeps the last match, so the highest segment
     * that covers the verse wins. A verse matches when its chapter and verse fall between the
     * start and end positions of the video.
     */
    public synchronized static Video getVideoByVerse(Context context, Chapter chapter, Integer verse_number)
    {
    	Video video = null;
    	if (chapter != null && verse_number != null) {
			SQLiteDatabase db = getDatabase(context);
	    	if (db != null) {
		    	String dam_id = chapter.dam_id;
		    	String book_id = chapter.book_id;
		    	String chapter_id = String.valueOf(chapter.chapter_id);
		    	String verse_id = String.valueOf(verse_number);
		    	if (dam_id != null) {
		    		// Text ids ending in ET are looked up under the matching DV id.
		    		if (dam_id.length() > 9 && dam_id.substring(8).equals("ET")) {
		    			dam_id = dam_id.substring(0, 8) + "DV";
		    		}
					// CAST makes text-stored numbers compare numerically. Example: chapter 3 verse
					// 5 matches a video from 2:10 to 3:8, because the start chapter 2 is below 3
					// and the end is chapter 3 with verse 8 at or above 5.
					String whereClause = "path LIKE ? AND book_id=? AND (CAST(chapter_start AS INTEGER)<? OR (CAST(chapter_start AS INTEGER)=? AND CAST(verse_start AS INTEGER)<=?)) AND (CAST(chapter_end AS INTEGER)>? OR (CAST(chapter_end AS INTEGER)=? AND CAST(verse_end AS INTEGER)>=?))";
					String[] whereArgs = new String[] { "%" + dam_id + "%", book_id, chapter_id, chapter_id, verse_id, chapter_id, chapter_id, verse_id };

					Cursor c = db.query("videos_table", null, whereClause, whereArgs, null, null, "segment_order");
			        if (c != null) {
			        	while (c.moveToNext()) {
			        		video = getVideoFromCursor(c);
			        	}
			        	c.close();
			        }
		    	}
	    	}
    	}
		return video;
    }
    
    public synchronized static Video getVideoBySegmentOrder(Context context, String dam_id, Integer segment_order) {
    	return getVideoBySegmentOrder(context, dam_id, segment_order, true);
    }
    
    /**
     * Matches a path containing the id or the exact dam id, plus segment_order, and returns the
     * first row. With verify false, rows that fail Video.verify are returned as well.
     */
    public synchronized static Video getVideoBySegmentOrder(Context context, String dam_id, Integer segment_order, boolean verify)
    {
    	Video video = null;
    	if (dam_id != null && segment_order != null) {
			SQLiteDatabase db = getDatabase(context);
	    	if (db != null) {
	    		if (dam_id.length() > 9 && dam_id.substring(8).equals("ET")) {
	    			dam_id = dam_id.substring(0, 8) + "DV";
	    		}
				String whereClause = "(path LIKE ? OR dam_id=?) AND segment_order=?";
				String[] whereArgs = new String[] { "%" + dam_id + "%", dam_id, String.valueOf(segment_order) };
		        Cursor c = db.query("videos_table", null, whereClause, whereArgs, null, null, null);
		        if (c.moveToFirst()) {
		        	video = getVideoFromCursor(c, verify);
		        }
	    		c.close();
	    	}
    	}
        return video;
    }
    
    /**
     * Exact dam_id match only, without the ET to DV change. Negative orders and null ids give
     * null.
     */
    public synchronized static Video getVideoByOrderAndDamId(Context context, String dam_id, int segment_order)
    {
    	Video video = null;
    	SQLiteDatabase db = getDatabase(context);
    	if (db != null && dam_id != null && segment_order >= 0) {
			String whereClause = "dam_id=? AND segment_order=?";
    		String[] whereArgs = new String[] { dam_id, String.valueOf(segment_order) };
    		Cursor c = db.query("videos_table", null, whereClause, whereArgs, null, null, null);
    		if (c.moveToFirst()) {
    			video = getVideoFromCursor(c);
    			if (video != null && !video.verify()) {
    				video = null;
    			}
    		}
    		c.close();
    	}
    	
    	return video;
    }
    
    /**
     * Matches by the last segment of the URL's path. Example: a URL whose path ends in
     * /a/b/clip.mp4 looks for stored paths ending in clip.mp4. A malformed URL leaves path empty,
     * so the pattern is just %.
     */
    public synchronized static Video getVideoByURL(Context context, String url)
    {
    	Video video = null;
    	SQLiteDatabase db = getDatabase(context);
    	if (db != null && url != null) {
    		String path = "";
    		try {
	    		URL urlObject = new URL(url);
	    		String[] parsedUrl = urlObject.getPath().split("/");
	    		path = parsedUrl[parsedUrl.length - 1];
    		}
    		catch(Exception e) {
    			e.printStackTrace();
    		}
			String whereClause = "path LIKE ?";
    		String[] whereArgs = new String[] { "%" + path };
    		Cursor c = db.query("videos_table", null, whereClause, whereArgs, null, null, null);
    		if (c.moveToFirst()) {
    			video = getVideoFromCursor(c);
    			if (video != null && !video.verify()) {
    				video = null;
    			}
    		}
    		c.close();
    	}
    	
    	return video;
    }
    
    /**
     * All videos of a dam id ordered by segment_order, after the ET to DV change. The caller
     * closes the cursor.
     */
    public synchronized static Cursor getVideoCursorByDamId(Context context, String dam_id)
    {
    	Cursor c = null;
    	SQLiteDatabase db = getDatabase(context);
    	if (db != null && dam_id != null) {
    		if (dam_id.length() > 9 && dam_id.substring(8).equals("ET")) {
    			dam_id = dam_id.substring(0, 8) + "DV";
    		}
			String whereClause = "dam_id=? OR path LIKE ?";
    		String[] whereArgs = new String[] { dam_id, "%" + dam_id + "%" };
    		c = db.query("videos_table", null, whereClause, whereArgs, null, null, "segment_order");
    	}
    	
    	return c;
    }
    
    /**
     * With use_references, matches videos whose refs text contains the book id anywhere. Otherwise
     * it matches videos of the book that start or end in this chapter. Example: a video from
     * chapter 2 to 4 is found for chapters 2 and 4 but not for 3. chapter must not be null.
     */
    public synchronized static Cursor getVideoCursorByChapter(Context context, Chapter chapter, boolean use_references)
    {
    	Cursor c = null;
    	SQLiteDatabase db = getDatabase(context);
    	if (db != null) {
        	String dam_id = chapter.dam_id;
        	String book_id = chapter.book_id;
        	Integer chapter_id = chapter.chapter_id;
        	if (dam_id != null) {
        		if (dam_id.length() > 9 && dam_id.substring(8).equals("ET")) {
        			dam_id = dam_id.substring(0, 8) + "DV";
        		}
        		String[] whereArgs = null;
        		String whereClause = null;
        		if (use_references) {
					whereClause = "(path LIKE ? OR dam_id=?) AND refs LIKE ?";
		    		whereArgs = new String[] { "%" + dam_id + "%", dam_id, "%" + book_id + "%" };
        		} else {
					whereClause = "path LIKE ? AND book_id=? AND (chapter_start=? OR chapter_end=?)";
		    		whereArgs = new String[] { "%" + dam_id + "%", book_id, String.valueOf(chapter_id), String.valueOf(chapter_id) };
        		}
	    		c = db.query("videos_table", null, whereClause, whereArgs, null, null, "segment_order");
	    	}
    	}
    	return c;
    }
    
    /**
     * GROUP BY dam_id returns each distinct non-null dam id of videos_table once.
     */
    public synchronized static Set<String> getJesusFilmDamIds(Context context) {
    	Set<String> dam_ids = new HashSet<String>();
    	SQLiteDatabase db = getDatabase(context);
		if (db != null) {
			Cursor c = db.query("videos_table", null, null, null, "dam_id", null, null);
			if (c != null) {
				while (c.moveToNext()) {
					String dam_id = c.getString(c.getColumnIndex("dam_id"));
					if (dam_id != null) {
						dam_ids.add(dam_id);
					}
				}
				c.close();
			}
		}
    	return dam_ids;
    }
    
    /**
     * Lists volume rows whose dam_id contains JFV, one per language_iso, sorted by language_name.
     * A search string matches ISO names that start with it or contain it after a space, and
     * language names that start with it.
     */
    public static Cursor getJesusFilmLanguageCursor(Context context, String searchString)
    {
    	Cursor c = null;
    	SQLiteDatabase db = getDatabase(context);
    	if (db != null) {
    		String whereClause;
    		String[] whereArgs;
    		if (searchString != null && searchString.length() != 0) {
    			whereArgs = new String[] { "%JFV%", searchString + "%", "% " + searchString + "%", searchString + "%" };
    			whereClause = "dam_id LIKE ? AND (language_iso_name LIKE ? OR language_iso_name LIKE ? OR language_name LIKE ?)";
    		} else {
    			whereClause = "dam_id LIKE ?";
    			whereArgs = new String[] { "%JFV%" };
    		}
    		String[] columns = new String[] { "_id", "language_name_english", "language_family_code", "language_iso_name", "language_name", "dam_id", "language_iso" };
    		c = db.query("volume_table", columns, whereClause, whereArgs, "language_iso", null, "language_name");
    	}
    	return c;
    }
    
    public static Video getVideoFromCursor(Cursor c)
    {
    	// Reads with verification, so a row that fails Video.verify gives null.
    	return getVideoFromCursor(c, true);
    }
    
    /**
     * Reads the cursor's current row into a Video; the caller positions and closes the cursor. The
     * URL and box art JSON are parsed when present, and any parse failure leaves those fields
     * unset.
     */
    public static Video getVideoFromCursor(Cursor c, boolean verify)
    {
    	Video video = null;
    	if (c != null) {
    		video = new Video();
        	video.segment_order = c.getInt(c.getColumnIndex("segment_order"));
        	video.title = c.getString(c.getColumnIndex("title"));
        	video.dam_id = c.getString(c.getColumnIndex("dam_id"));
        	video.book_id = c.getString(c.getColumnIndex("book_id"));
        	video.path = c.getString(c.getColumnIndex("path"));
        	video.dratevan_ref_id = c.getString(c.getColumnIndex("dratevan_ref_id"));
        	video.dratevan_lang_id = c.getString(c.getColumnIndex("dratevan_language_id"));
        	video.length = c.getLong(c.getColumnIndex("length"));
        	try {
	        	video.chapter_start = Integer.parseInt(c.getString(c.getColumnIndex("chapter_start")));
	        	video.verse_start = Integer.parseInt(c.getString(c.getColumnIndex("verse_start")));
	        	video.chapter_end = Integer.parseInt(c.getString(c.getColumnIndex("chapter_end")));
	        	video.verse_end = Integer.parseInt(c.getString(c.getColumnIndex("verse_end")));
        	} catch (NumberFormatException e) {
        		// Non-numeric ranges are left unset.
        	}
        	String jsonString = c.getString(c.getColumnIndex("dratevan_video_urls"));
        	String boxArtString = c.getString(c.getColumnIndex("dratevan_boxart_urls"));
        	try {
	        	JSONParser parser = new JSONParser();
	        	if (jsonString != null && jsonString.length() > 0) {
	        		JSONObject o = (JSONObject) parser.parse(jsonString);
	        		// An empty object is treated as having no URLs.
	        		if (o.isEmpty()) {
	        			o = null;
	        		}
	        		video.dratevan_video_urls = o;
	        	}
	        	if (boxArtString != null && boxArtString.length() > 0) {
		        	// storeVideos keeps the server's array, storeVideo the map the Video holds.
		        	Object boxArt = parser.parse(boxArtString);
		        	if (boxArt instanceof JSONObject) {
		        		video.dratevan_boxart_urls = (JSONObject) boxArt;
		        	} else {
		        		video.setBoxArtUrls((JSONArray) boxArt);
		        	}
	        	}
        	} catch (Exception ex) {
        			ex.printStackTrace();
        	}
	       	String refs = c.getString(c.getColumnIndex("refs"));
			if (refs == null) {
				refs = "";
			}
			video.references = refs;
	       	// With verify set, a video that fails Video.verify is replaced by null.
	       	if (verify && !video.verify()) {
	       		video = null;
	       	}
    	}
    	return video;
    }
    
    /* Banners Table */
    
    public static Banner getRandomBanner(Context context)
    {
    	// Picks a banner from the rows ordered by id. The index is Math.round(random * (n - 1)),
    	// which stays within 0..n-1. Example with 3 banners: random below 0.25 gives 0, up to 0.75
    	// gives 1, and above that gives 2.
    	Banner randomBanner = null;
    	SQLiteDatabase db = getDatabase(context);
    	if (db != null) {
	        Cursor c = db.query("banners_table", null, null, null, null, null, "id");
	         
	        if (c != null) {
	        	int nBanners = c.getCount();
	        	if (nBanners > 0) {
		        	if (nBanners == 1) {
		        		c.moveToFirst();
		        	} else {
			        	int rand = (int) Math.round(Math.random()*(nBanners - 1.0));
			        	if (rand >= 0 && rand < nBanners) {
			        		c.moveToPosition(rand);
			        	}
		        	}
		        	// Banner reads the row the cursor was moved to.
		        	randomBanner = new Banner(c);
	        	}
	        	c.close();
	        }
    	}
        return randomBanner;
    }
    
    /**
     * Empties banners by dropping and recreating the table with its full schema.
     */
    public synchronized static void deleteBanners(Context context)
    {
    	SQLiteDatabase db = getDatabase(context);
    	if (db != null) {
	    	db.execSQL("DROP TABLE IF EXISTS banners_table");
	        db.execSQL("create table IF NOT EXISTS banners_table (_id integer primary key autoincrement, id int, name text, url text, start_date int, end_date int, text text, title text, standard_image text, retina_image text);");
    	}
    }
    
    /* Languages Table */
    
    public synchronized static Language getLanguageFromLangCode(Context context, String lang_code) {
    	// The language column holds the language list as JSON text whose double quotes
    	// storeLanguages turned into single quotes, so the code is searched with either quote
    	// around it. Example: "eng" matches text containing 'eng' or "eng".
    	Language language = null;
        SQLiteDatabase db = getDatabase(context);
        if (db == null) {
        	return null;
        }
        if (lang_code == null || lang_code.isEmpty()) {
        	return null;
        }

        String whereClause = "language LIKE ? OR language LIKE ?";
        String[] whereArgs = new String[] { "%'" + lang_code + "'%", "%\"" + lang_code + "\"%" };

    	Cursor c = db.query("language_table", null, whereClause, whereArgs, null, null, null);
        if (c != null) {
        	if (c.moveToFirst()) {
        		language = Language.fromCursor(c);
        	}
        	c.close();
        }
    	
    	return language;
    }
    
    /**
     * Exact match on language_family_iso, and the first row wins.
     */
    public synchronized static Language getLanguageFromISOCode(Context context, String lang_code)
    {
    	Language language = null;
        SQLiteDatabase db = getDatabase(context);
        if (db != null && lang_code != null && !lang_code.isEmpty()) {

        	String[] columns = null;
        	String whereClause = "language_family_iso =?";
    	    Cursor c = db.query("language_table", columns, whereClause, new String[] { lang_code }, null, null, null);
    	    if (c != null) {
    	    	if (c.moveToFirst()) {
    	        	language = Language.fromCursor(c);
    	    	}
    	    	c.close();
    	    }
        }
    	return language;
    }
    
    public static String getDamIdForLangCode(Context context)
    {
    	// Uses the three-letter ISO 639 code of the device's default locale.
    	return getDamIdForLangCode(context, Locale.getDefault().getISO3Language());
    }
    
    /**
     * Returns the first dam id of the language whose volume has both an Old and a New Testament,
     * or the default volume when there is none.
     */
    public static String getDamIdForLangCode(Context context, String lang_code)
    {
    	// ara is looked up as arz.
    	String isoCode = lang_code != null && lang_code.equals("ara") ? "arz" : lang_code;
    	SQLiteDatabase db = getDatabase(context);
    	String[] whereArgs = new String[] { isoCode };
    	Cursor c = db.query("volume_table", new String[] { "dam_id" }, "language_iso=?", whereArgs, null, null, "dam_id");
    	String foundDamId = null;
    	if (c != null) {
    		Set<String> oldTestamentIds = new TreeSet<String>();
    		Set<String> newTestamentIds = new TreeSet<String>();
    		// Rows come sorted by dam_id. Each O or N id is compared with the ids of the other
    		// testament seen so far, and the first pair accepted by Volume.matchingDamIds ends the
    		// loop. P and other letters are ignored.
    		while (c.moveToNext() && foundDamId == null) {
    			String damId = c.getString(c.getColumnIndex("dam_id"));
    			String edition = Volume.getEditionFromDamId(damId);
    			Set<String> otherIds;
    			if (edition.equals("O")) {
    				oldTestamentIds.add(damId);
    				otherIds = newTestamentIds;
    			} else if (edition.equals("N")) {
    				newTestamentIds.add(damId);
    				otherIds = oldTestamentIds;
    			} else {
    				continue;
    			}
    			for (String otherId : otherIds) {
    				if (Volume.matchingDamIds(damId, otherId)) {
    					foundDamId = damId;
    					break;
    				}
    			}
    		}
    		c.close();
    	}
    	// A fixed default id is returned when no language pair is found.
    	return foundDamId == null ? "ENGESVN2ET" : foundDamId;
    }
  
    /**
     * Exact match on language_family_code, and the first row wins.
     */
    public synchronized static Language getLanguageFromLangFamilyCode(Context context, String lang_family_code)
    {
    	Language language = null;
        SQLiteDatabase db = getDatabase(context);
        if (db != null) {
        	String[] columns = null;
        	String whereClause = "language_family_code=?";
        	String[] whereArgs = new String[] { lang_family_code };
    	    Cursor c = db.query("language_table", columns, whereClause, whereArgs, null, null, null);
    	    if (c != null) {
    	    	if (c.moveToFirst()) {
    	        	language = Language.fromCursor(c);
    	    	}
    	    	c.close();
    	    }
        }
    	return language;
    }
    
    public synchronized static Cursor getLanguagesCursor(Context context) {
    	// Without a search string, every language family with a qualifying volume is listed.
    	return getLanguagesCursor(context, null);
    }
    
    /**
     * Returns a cursor over the languages with content that match the search string.
     */
    public synchronized static Cursor getLanguagesCursor(Context context, String searchString)
    {
    	Cursor c = null;
        SQLiteDatabase db = getDatabase(context);
        if (db == null) {
        	return null;
        }
        // Excludes volumes whose version_code is JFV and families coded ASE, both passed as bound
        // arguments.
        String where = "volume_table.version_code!=? AND language_table.language_family_code!=?";
        List<String> whereArgs = new ArrayList<String>();
        whereArgs.add("JFV");
        whereArgs.add("ASE");
        if (searchString != null && !searchString.equals("")) {
        	where += "AND (language_table.language_family_name LIKE ? OR language_table.language_family_english LIKE ?)";
        	// The search matches anywhere in the native or English family name.
        	whereArgs.add("%" + searchString + "%");
        	whereArgs.add("%" + searchString + "%");
        }
        
        String table = "language_table INNER JOIN volume_table ON language_table.language_family_code=volume_table.language_family_code";
        try {
	    	// distinct plus GROUP BY on the family code gives one row per language family, ordered
	    	// by family name. A failed query returns null.
	    	c = db.query(true, table, null, where, (String[])whereArgs.toArray(new String[0]), "language_table.language_family_code", null, "language_table.language_family_name", null);
        } catch (SQLiteException e) {
        	e.printStackTrace();
        }
    	return c;
    }

    /**
     * Counts the rows of the unfiltered languages cursor, or 0 without a database.
     */
    public synchronized static int getNLanguages(Context context) {
    	int count = 0;
    	if (getDatabase(context) != null) {
    		Cursor langCursor = getLanguagesCursor(context);
    		if (langCursor != null) {
    			count = langCursor.getCount();
    			langCursor.close();
    		}
    	}
    	return count;
    }
    
    /**
     * Returns languages with a non-empty last_opened, merged and sorted by the TreeSet using
     * Language's ordering. On a query error the schema is checked and repaired, and this call
     * returns only what was read before the error.
     */
    public static ArrayList<Language> getRecentLanguages(Context context)
    {
    	Set<Language> languages = new TreeSet<Language>();
    	
    	SQLiteDatabase db = getDatabase(context);
    	if (db != null) {
    		String whereClause = "last_opened != ?";
    		String[] whereArgs = new String[] { "" };

    		try {
    			Cursor c = db.query("language_table", null, whereClause, whereArgs, null, null, null);
    			if (c != null) {
    			while (c.moveToNext()) {
    				Language language = Language.fromCursor(c);
    				if (language != null) {
	    				languages.add(language);
    				}
    			}
    			c.close();
    			}
    		} catch(SQLiteException e) {
    			e.printStackTrace();
    			if (!checkDatabaseTables(context)) {
    				fixDatabaseTables(context);
    			}
    		}
    	}
    	return new ArrayList<Language>(languages);
    }
    
    /**
     * Reads the recent language codes, then takes names for each from the first volume row whose
     * dam id starts with that code. The codes pass through a HashSet, so the returned list is in
     * HashSet order rather than by last_opened. Codes without a volume row are dropped.
     */
    public static ArrayList<Language> getRecentJesusFilmLanguages(Context context)
    {
    	SQLiteDatabase db = getDatabase(context);
    	Set<Language> languages = new HashSet<Language>();
    	if (db != null) {
    		String whereClause = "last_opened != ?";
    		String[] whereArgs = new String[] { "" };

    		String orderBy = "last_opened DESC";
    		try {
    			Cursor c = db.query("jesus_film_recent_language_table", null, whereClause, whereArgs, null, null, orderBy);
    			if (c != null) {
    				Set<String> langCodes = new HashSet<String>();
	    			while (c.moveToNext()) {
	    				langCodes.add(c.getString(c.getColumnIndex("language_code")));
	    			}
	    			c.close();
	    			
	    			for (String langCode : langCodes) {
	    				whereClause = "dam_id LIKE ?";
	    				whereArgs = new String[] { langCode + "%" };
	    				c = db.query("volume_table", new String[] { "language_iso_name", "language_name" }, whereClause, whereArgs, null, null, null);
	    				if (c != null) {
	    					if (c.moveToFirst()) {
	    						Language language = new Language();
	    						language.language_code = langCode;
	    						language.language_iso_name = c.getString(c.getColumnIndex("language_iso_name"));
	    						language.language_name = c.getString(c.getColumnIndex("language_name"));
	    						languages.add(language);
	    					}
	    					c.close();
	    				}
	    			}
    			}
    		} catch(SQLiteException e) {
    			e.printStackTrace();
    			if (!checkDatabaseTables(context)) {
    				fixDatabaseTables(context);
    			}
    		}
    	}
    	
    	return new ArrayList<Language>(languages);
    }
    
    /**
     * Builds a Country for each row with a last_opened set and keeps those that validate. The
     * TreeSet sorts them with Country's ordering and merges those that compare equal.
     */
    public static ArrayList<Country> getRecentCountries(Context context)
    {
        SQLiteDatabase db = getDatabase(context);
        Set<Country> countries = new TreeSet<Country>();
        if (db != null) {
        	try {
	        	String whereClause = "last_opened != ?";
	        	String[] whereArgs = new String[] { "" };
	        	
	            Cursor c = db.query("country_language_table", null, whereClause, whereArgs, null, null, null);
	            if (c != null) {
	            	while (c.moveToNext()) {
	            		Country country = new Country(c);
	            		if (country != null && country.validate()) {
	            			countries.add(country);
	            		}
	            	}
	            	c.close();
	            }
        	} catch (SQLiteException e) {
        		e.printStackTrace();
    			if (!checkDatabaseTables(context)) {
    				fixDatabaseTables(context);
    			}
        	}
        }
        return new ArrayList<Country>(countries);
    }
    
    
    /**
     * Groups the country's rows by family_id so each family is looked up once in language_table.
     * Families with no language row are dropped, and a missing table gives an empty list.
     */
    public static ArrayList<Language> getLanguagesForCountry(Context context, String country_code)
    {
        SQLiteDatabase db = getDatabase(context);
        ArrayList<Language> languages = new ArrayList<Language>();
        if (db != null) {
        	try {
	        	String whereClause = "country_primary = ?";
	        	String[] whereArgs = new String[] { country_code };
	        	String[] columns = new String[] { "_id", "family_id" };
	        	if (checkIfTableExists(context, "country_language_table")) {
		            Cursor c = db.query("country_language_table", columns, whereClause, whereArgs, "family_id", null, null);
		            if (c != null) {
		            	while (c.moveToNext()) {
		            		String family_id = c.getString(c.getColumnIndex("family_id"));
		            		if (family_id != null) {
			            		Language language = getLanguageFromLangFamilyCode(context, family_id);
			            		if (language != null) {
			            			languages.add(language);
			            		}
		            		}
		            	}
		            	c.close();
		            }
	        	}
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
    	return languages;
    }
    
    /**
     * Returns the first row of that primary country, or null when the code is null, the table is
     * missing or nothing matches.
     */
    public static Country getCountryByCode(Context context, String country_code)
    {
    	Country country = null;
    	
    	SQLiteDatabase db = getDatabase(context);
    	if (db != null && country_code != null) {
    		String whereClause = "country_primary = ?";
    		String[] whereArgs = new String[] { country_code };
	    	String[] columns = new String[] { "_id", "country_image", "country_primary", "primary_country_name" };
	    	try {
    	    	if (checkIfTableExists(context, "country_language_table")) {
    	    		Cursor c = db.query("country_language_table", columns, whereClause, whereArgs, "country_primary", null, null);
    	    		if (c != null) {
    	    			if (c.moveToFirst()) {
    	    				country = new Country(c);
    	    			}
    	    			c.close();
    	    		}
    	    	}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
    	}
    	return country;
    }
    
    /**
     * One row per primary country, sorted by name, leaving out rows with an empty country name,
     * language code or family. The search matches names that start with it, and a missing table
     * returns null.
     */
    public static Cursor getCountriesCursor(Context context, String searchString)
    {
    	Cursor c = null;
    	SQLiteDatabase db = getDatabase(context);
    	if (db != null) {
	    	String where = "primary_country_name != ? AND iso_language_code != ? AND family_id != ?";
	    	String[] whereArgs = new String[] { "", "", "" };
	    	if (searchString != null && !searchString.equals("")) {
	        	where += " AND primary_country_name LIKE ?";
	        	whereArgs = new String[] { "", "", "", searchString + "%" };
	    	}
    		String[] columns = new String[] { "_id", "country_image", "country_primary", "primary_country_name" };
    		try {
	        	if (checkIfTableExists(context, "country_language_table")) {
		            c = db.query("country_language_table", columns, where, whereArgs, "country_primary", null, "primary_country_name");
		        }     		
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	return c;
    }
    
    /**
     * Checks to see whether a particular table name exists in the db.
     */
    public static boolean checkIfTableExists(Context context, String tableName) {
    	// The search matches names that start with it and returns null when the table is missing.
    	boolean tableExists = false;
        SQLiteDatabase db = getDatabase(context);
        Cursor cursor = null;
        if (db != null) {
        	try { 
        		cursor = db.query("sqlite_master", new String[] { "name" }, "type=? AND name=?", new String[] { "table", tableName }, null, null, null);
        		if (cursor != null) {
        			if (cursor.moveToFirst()) {
            			// Only an exact name match counts.
            			tableExists = cursor.getString(0).equals(tableName);
        			}
        			cursor.close();
        		}
        	} catch (SQLiteException e) {
        		e.printStackTrace();
        	} catch (IllegalStateException e) {
        		e.printStackTrace();
        	}
        }
    	return tableExists;
    }
    
    /**
     * Checks to see if a column can be read from the table.
     */
    public static boolean checkForTableColumn(Context context, String tableName, String columnName) {
    	// Uses the shared database handle.
    	return checkForTableColumn(getDatabase(context), tableName, columnName);
    }
    	    
    /**
     * Checks to see if a column is present in the database.
     */
    public static boolean checkForTableColumn(SQLiteDatabase db, String tableName, String columnName) {
    	boolean result = false;

    	if (db != null) {
	    	try {
		    	// Selecting a missing column raises SQLiteException, which is what makes this a
		    	// presence test; no rows are read.
		    	Cursor cursor = db.query(tableName, new String[] { columnName }, null, null, null, null, null);
		
		    	if (cursor == null) {
		    		return false;
		    	}
		    	try {
		    		cursor.close();
		    	} catch(SQLiteException se) {
		    		// do nothing
		    	}
		    	result = true;
	    	} catch(SQLiteException e) {
	    		// do nothing.
	    		return false;
	    	}
    	}
    	return result;
    }
    
    /**
     * Adds each missing column to volume_table or language_table in its own try, so one failure
     * does not stop the others. Columns are added without a type, which SQLite accepts. It then
     * downloads languages if language_table is missing, creates the fonts table and turns
     * favorites into recent volumes.
     */
    public static void fixDatabaseTables(Context context) {
    	SQLiteDatabase db = getDatabase(context);
    	
    	if (db != null) {
	    	try {
				if (!checkForTableColumn(context, "volume_table", "isfavorite")) {
					db.execSQL("ALTER TABLE volume_table ADD COLUMN isfavorite");
				}
	    	} catch (SQLiteException e) {
	    		e.printStackTrace();
	    	}
			try {
				if (!checkForTableColumn(context, "language_table", "language")) {
					db.execSQL("ALTER TABLE language_table ADD COLUMN language");
				}
	    	} catch (SQLiteException e) {
	    		e.printStackTrace();
	    	}
			try {
				if (!checkForTableColumn(context, "volume_table", "last_opened")) {
					db.execSQL("ALTER TABLE volume_table ADD COLUMN last_opened");
				}
	    	} catch (SQLiteException e) {
	    		e.printStackTrace();
	    	}
			try {
				if (!checkForTableColumn(context, "volume_table", "language_family_code")) {
					db.execSQL("ALTER TABLE volume_table ADD COLUMN language_family_code");
				}
	    	} catch (SQLiteException e) {
	    		e.printStackTrace();
	    	}
			try {
				if (!checkForTableColumn(context, "language_table", "last_opened")) {
					db.execSQL("ALTER TABLE language_table ADD COLUMN last_opened");
				}
			} catch (SQLiteException e) {
	    		e.printStackTrace();
	    	}
			try {
				if (!checkForTableColumn(context, "volume_table", "language_iso_name")) {
					db.execSQL("ALTER TABLE volume_table ADD COLUMN language_iso_name");
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
	
	    	try {
				if (!checkIfTableExists(context, "language_table")) {
		    		// Without a language table the languages are fetched and stored right away, so
		    		// this call needs network to rebuild it.
		    		JSONArray languages = RestClient.DBTGet(context, "library/volumelanguagefamily", null, null);
		    		if (languages != null) {
		    			storeLanguages(context, languages);
		    		}
		    	}
				if (!checkIfTableExists(context, "fonts")) {
					// UNIQUE on font_id and name with ON CONFLICT REPLACE makes a repeated font
					// overwrite its row.
					db.execSQL("create table IF NOT EXISTS fonts (_id integer primary key autoincrement, font_id text, name text, url text, file text, UNIQUE(font_id, name) ON CONFLICT REPLACE);");
				}
			} catch(SQLiteException e) {
				e.printStackTrace();
			}
	    	try {
			    convertFavoriteVolumes(context);
	    	} catch(SQLiteException e) {
	    		e.printStackTrace();
	    	}
    	}
    }
    
    /**
     * Each check runs only while the earlier ones passed, but fixVideoTableColumns runs regardless
     * and may alter videos_table as a side effect of checking.
     */
    public static boolean checkDatabaseTables(Context context) {
	    boolean passed = true;
	    
		passed = passed && checkIfTableExists(context, "language_table");
		passed = passed && checkForTableColumn(context, "language_table", "language");
		passed = passed && checkForTableColumn(context, "volume_table", "language_iso_name");
		
		passed = passed && checkForTableColumn(context, "volume_table", "last_opened");
		passed = passed && checkForTableColumn(context, "language_table", "last_opened");
		
		passed = passed && checkForTableColumn(context, "volume_table", "language_family_code");
		passed = passed && checkForTableColumn(context, "volume_table", "isfavorite");
		
	    fixVideoTableColumns(context);
		
    	return passed;
    }
    
    /**
     * Adds any missing video columns in order. There is no try around each ALTER, so one failure
     * stops the rest and reaches the caller.
     */
    private synchronized static void fixVideoTableColumns(Context context) {
    	SQLiteDatabase db = getDatabase(context);
    	if (db == null) {
    		return;
    	} else {
			if (!checkForTableColumn(context, "videos_table", "dam_id")) {
				db.execSQL("ALTER TABLE videos_table ADD COLUMN dam_id");
			}
			if (!checkForTableColumn(context, "videos_table", "dratevan_ref_id")) {
				db.execSQL("ALTER TABLE videos_table ADD COLUMN dratevan_ref_id");
			}
			if (!checkForTableColumn(context, "videos_table", "dratevan_language_id")) {
				db.execSQL("ALTER TABLE videos_table ADD COLUMN dratevan_language_id");
			}
			if (!checkForTableColumn(context, "videos_table", "dratevan_boxart_urls")) {
				db.execSQL("ALTER TABLE videos_table ADD COLUMN dratevan_boxart_urls");
			}
			if (!checkForTableColumn(context, "videos_table", "dratevan_video_urls")) {
				db.execSQL("ALTER TABLE videos_table ADD COLUMN dratevan_video_urls");
			}
			if (!checkForTableColumn(context, "videos_table", "length")) {
				db.execSQL("ALTER TABLE videos_table ADD COLUMN length");
			}
    	}
    }
    
    /**
     * The drop comes before the rename because SQLite cannot rename a table onto a name that is
     * already in use. Errors are only logged.
     */
    public synchronized static void moveTableSafe(Context context, String fromTableName, String toTableName) {
    	try {
	    	SQLiteDatabase db = getDatabase(context);
	    	db.execSQL("DROP TABLE IF EXISTS " + toTableName);
			db.execSQL("ALTER TABLE " + fromTableName + " RENAME TO " + toTableName);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Rebuilds country_language_table through a _temp table in the same way as storeVolumes and
     * carries last_opened over by country_primary. Any exception drops the temp table and leaves
     * the old table in place.
     */
    public static void storeCountries(Context context, JSONArray json_array) {
    	SQLiteDatabase db = getDatabase(context);
    	if (db != null && json_array != null) {
    		
    		try {
		    	db.execSQL("DROP TABLE IF EXISTS country_language_table_temp");
		    	db.execSQL("create table IF NOT EXISTS country_language_table_temp (_id integer primary key autoincrement, lang_name text not null, lang_code text not null, version_name text, region text, country_primary text, country_image text, iso_language_code text, regional_lang_name text, family_id text, primary_country_name text, last_opened int);");
		    	
        		Iterator<?> iterator = json_array.iterator();
        		while (iterator.hasNext()) {
        			Object o = iterator.next();
        			if (o instanceof JSONObject) {
        				ContentValues values = TableCountryLanguage.getContentValues((JSONObject)o);
        				db.insertOrThrow("country_language_table_temp", null, values);
        			}
        		}
	    		
		        Cursor opened_cursor = db.query("country_language_table", null, "last_opened!=?", new String[] { "" }, null, null, null);
		        if (opened_cursor != null) {
		        	while (opened_cursor.moveToNext()) {
		        		long date = opened_cursor.getLong(opened_cursor.getColumnIndex("last_opened"));
		        		// Holds the country_primary value; every temp row of that country receives
		        		// the date.
		        		String dam_id = opened_cursor.getString(opened_cursor.getColumnIndex("country_primary"));
	
						String whereClause = "country_primary=?";
						String[] whereArgs = new String[] { dam_id };
						Cursor temp = db.query("country_language_table_temp", null, whereClause, whereArgs, null, null, null);
						if (temp != null) {
							if (temp.moveToFirst()) {
								try {
									ContentValues values = new ContentValues();
									values.put("last_opened", date);
									db.update("country_language_table_temp", values, whereClause, whereArgs);
								}
								catch(Exception e) {
									e.printStackTrace();
								}
							}
							temp.close();
						}
		    		}
		        	opened_cursor.close();
		        }
		        
		        moveTableSafe(context, "country_language_table_temp", "country_language_table");
    		} catch(Exception e) {
    			e.printStackTrace();
    			db.execSQL("DROP TABLE IF EXISTS country_language_table_temp");
    		}
    	}
    }
    
    /**
     * Rebuilds language_table from the language family response through a _temp table and keeps
     * last_opened per family code. The language and media arrays are stored as JSON text with
     * double quotes turned into single ones, which getLanguageFromLangCode's patterns expect.
     */
    public static void storeLanguages(Context context, JSONArray json_array) {
    	SQLiteDatabase db = getDatabase(context);
    	if (db != null && json_array != null) {
    		
    		try {
		    	db.execSQL("DROP TABLE IF EXISTS language_table_temp");
		    	db.execSQL("create table IF NOT EXISTS language_table_temp (_id integer primary key autoincrement, language_family_code text not null, language_family_name text not null, language_family_english text, language_family_iso text, language_family_iso_2B text, language_family_iso_2T text, language_family_iso_1 text, language text, last_opened int, media text);");
	
        		Iterator<?> iterator = json_array.iterator();
        		while (iterator.hasNext()) {
        			Object o = iterator.next();
        			if (o instanceof JSONObject) {
        				JSONObject json_object = (JSONObject)o;
        				String language_family_code = "";
        				String language = "";
        				String language_family_iso = "";
        				String language_family_iso_1 = "";
        				String language_family_iso_2B = "";
        				String language_family_iso_2T = "";
        				
        				String language_family_name = "", language_family_english = "";
        				
        				ContentValues values = new ContentValues();
        				
        				language_family_english = (String)json_object.get("language_family_english");
        				values.put("language_family_english", language_family_english);
        				
        				JSONArray language_json_array = (JSONArray)json_object.get("language");
        				if (language_json_array != null) {
        					// Quote swap example: ["eng","en"] is stored as ['eng','en'].
        					language = language_json_array.toJSONString().replace("\"", "'");
        					values.put("language", language);
        				}
        				
        				language_family_iso = (String)json_object.get("language_family_iso");
        				values.put("language_family_iso", language_family_iso);
        				
        				language_family_iso_1 = (String)json_object.get("language_family_iso_1");
        				values.put("language_family_iso_1", language_family_iso_1);
        				
        				language_family_iso_2B = (String)json_object.get("language_family_iso_2B");
        				values.put("language_family_iso_2B", language_family_iso_2B);
        				
        				language_family_iso_2T = (String)json_object.get("language_family_iso_2T");
        				values.put("language_family_iso_2T", language_family_iso_2T);
        				
        				JSONArray media_json_array = (JSONArray)json_object.get("media");
        				if (media_json_array != null) {
        					String media = media_json_array.toJSONString().replace("\"", "'");
        					values.put("media", media);
        				}
        				
            			language_family_code = (String)json_object.get("language_family_code");
        				values.put("language_family_code", language_family_code);
            			language_family_name = (String)json_object.get("language_family_name");
        				values.put("language_family_name", language_family_name);
            			if (values != null) {
    	        			db.insertOrThrow("language_table_temp", null, values);
            			}
        			}
        		}
        		
		        // Copies last_opened from the old table by family code before the swap.
		        Cursor opened_cursor = db.query("language_table", null, "last_opened!=?", new String[] { "" }, null, null, null);
		        if (opened_cursor != null) {
		        	while (opened_cursor.moveToNext()) {
		        		long date = opened_cursor.getLong(opened_cursor.getColumnIndex("last_opened"));
		        		String dam_id = opened_cursor.getString(opened_cursor.getColumnIndex("language_family_code"));
	
						String whereClause = "language_family_code=?";
						String[] whereArgs = new String[] { dam_id };
						Cursor temp = db.query("language_table_temp", null, whereClause, whereArgs, null, null, null);
						if (temp != null) {
							if (temp.moveToFirst()) {
								try {
									ContentValues values = new ContentValues();
									values.put("last_opened", date);
									db.update("language_table_temp", values, whereClause, whereArgs);
								}
								catch(Exception e) {
									e.printStackTrace();
								}
							}
							temp.close();
						}
		    		}
		        	opened_cursor.close();
		        }
		        
        		
		        moveTableSafe(context, "language_table_temp", "language_table");
    		} catch(Exception e) {
    			e.printStackTrace();
    			db.execSQL("DROP TABLE IF EXISTS language_table_temp");
    		}
    	}
    }
    
    /**
     * Lists tables whose names start with prefix, or all tables when prefix is null or empty, that
     * have a chapter_id column and at least one row. The TreeSet returns them sorted by name.
     */
    public static Set<String> getTableNames(Context context, String prefix)
    {
    	Set<String> tableNames = new TreeSet<String>();
        SQLiteDatabase db = getDatabase(context);
        if (db != null) {
        	Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type=?", new String[] { "table" });

        	if (cursor != null) {
        		try { 
        			while (cursor.moveToNext()) {
        				String tableName = cursor.getString(cursor.getColumnIndex("name"));
        				if (tableName != null && tableName.length() > 0) {
	        				if (prefix == null || prefix.length() == 0 || (tableName.indexOf(prefix) == 0)) {
        						// Querying chapter_id doubles as a check that the table has that
        						// column.
        						Cursor c = db.query(tableName, new String[] { "chapter_id" }, null, null, null, null, null);
        						if (c != null) {
			        				if (c.getCount() > 0) {
			        					tableNames.add(tableName);
			        				}
			        				c.close();
        						}
	        				}
        				}
        			}
        		} catch (Exception e) {
        			// Stops at the first table that cannot be read.
        		}
        		cursor.close();
        	}
        }
    	return tableNames;
    }

    /**
     * Upserts the current time for a category and subcategory pair, creating updates_table on
     * first use.
     */
    public static void markUpdateTime(Context context, String category, String subcategory) {
    	SQLiteDatabase db = getDatabase(context);
    	if (db != null) {
    		if (!checkIfTableExists(context, "updates_table")) {
    			db.execSQL("create table IF NOT EXISTS updates_table (_id integer primary key autoincrement, category text, subcategory text, last_updated int);");
    		}
    	    String whereClause = "category=? AND subcategory=?";
    	    String[] whereArgs = new String[] { category, subcategory };

    	    boolean exists = false;
    	    Cursor c = db.query("updates_table", new String[] { "last_updated" }, whereClause, whereArgs, null, null, null);
    	    if (c != null) {
    	    	if (c.getCount() > 0) {
    	    		exists = true;
    	    	}
    	    	c.close();
    	    }
    	    Date date = new Date();
    	    ContentValues values = new ContentValues();
    	    values.put("category", category);
    	    values.put("subcategory", subcategory);
    	    values.put("last_updated", date.getTime());
    	    if (exists) {
    	    	db.update("updates_table", values, whereClause, whereArgs);
    	    }
    	    else {
    	    	try {
    	    		db.insertOrThrow("updates_table", null, values);
    	    	}
    	    	catch(Exception e) {
    	    		e.printStackTrace();
    	    	}
    	    }
    	}
    }
    
    /**
     * Returns book names from the multibook view that start with the search text or contain a word
     * starting with it, sorted by name. Example: "Jo" matches "John" and "1 John". Empty text
     * gives an empty array.
     */
    public static JSONArray searchBooks(Context context, String dam_id, String searchString) {
    	JSONArray items = new JSONArray();
    	
    	if (searchString == null || searchString.length() <= 0) {
    		return items;
    	}

		String multibookTableName = DBContent.getMultibookTableName(context, dam_id);
		if (multibookTableName != null) {
	    	SQLiteDatabase db = getDatabase(context);
	    	
	    	if (db != null) {
				String whereClause = "book_name LIKE ? OR book_name LIKE ?";
	    		String[] whereArgs = new String[] { searchString + "%", "% " + searchString + "%" };
	    		String orderBy = "book_name";
				Cursor c = db.query(multibookTableName, new String[] { "book_name" }, whereClause, whereArgs, null, null, orderBy);
				while (c.moveToNext()) {
					items.add(c.getString(c.getColumnIndex("book_name")));
				}
				c.close();
	    	}
		}
    	return items;
    }
    
    /**
     * Finds the first volume of the language named by damId's first three characters that has all
     * books and downloads its books if needed. It then maps book_id to book name for the first of
     * its dam ids that yields any rows, skipping purely numeric names. Returns null when no
     * language or such volume is found.
     */
    public static Map<String, String> getNearestBookNames(Context context, String damId)
    {
        Language language = getLanguageFromLangCode(context, damId.substring(0, 3));
        if (language != null) {
        	ArrayList<Volume> volumes = getVolumes(context, language.language_code);
        	if (volumes != null) {
        		Volume parentVolume = null;
        		for (Volume volume : volumes) {
        			if (volume.hasAllBooks()) {
        				parentVolume = volume;
        				break;
        			}
        		}
    			if (parentVolume != null) {
    				Set<String> damIds = parentVolume.getDamIds();
    				if (damIds != null && !damIds.isEmpty()) {
    					Map<String, String> bookNames = new HashMap<String, String>();
    					for (String newDamId : damIds) {
    	    				getBooksIfNotDownloaded(context, newDamId);
    	    				// The view is built from the six-character prefix, so every testament
    	    				// of the volume is included.
    	    				Cursor c = getMultibookCursor(context, newDamId.substring(0, 6));
    	    				if (c != null) {
    	    					if (c.getCount() > 0) {
	    	    		            while (c.moveToNext()) {
	    	    		            	String bookName = c.getString(c.getColumnIndex("book_name"));
	    	    		            	boolean isNumber;
	    	    		            	try
	    	    		            	{
	    	    		            	  // Names that parse as integers are left out of the map.
	    	    		            	  Integer.parseInt(bookName);
	    	    		            	  isNumber=true;
	    	    		            	} 
	    	    		            	catch(NumberFormatException e)
	    	    		            	{
	    	    		            		isNumber=false;
	    	    		            	}
	    	    		            	if(!isNumber){
		    	    		            	String bookId = c.getString(c.getColumnIndex("book_id"));
		    	    		            	bookNames.put(bookId, bookName);
	    	    		            	}
	    	    		            }
	    	    		            c.close();
	    	    		            return bookNames;
    	    					}
    	                        else {
    	    						c.close();
    	                        }
    	    				}
    					}
    					return bookNames;
    				}
    			}
        	}
        }
        return null;
    }
    
    /**
     * Parses "Book N" or "Word Word N" into a book name and chapter number, finds the book by
     * case-insensitive name and returns one "search:verse" string per stored verse of that
     * chapter. Example: "1 John 3" yields "1 John 3:1", "1 John 3:2" and so on. Four or more words
     * leave the number empty, parsing fails and the result is empty.
     */
    public static JSONArray searchChapters(Context context, String dam_id, String searchString) {
    	JSONArray verses = new JSONArray();
    	JSONArray items = new JSONArray();
    	
    	if (searchString == null || searchString.length() <= 0) {
    		return items;
    	}
    	
    	String[] comps = searchString.split(" ");
    	if (comps == null || comps.length <= 1) {
    		return items;
    	} else {
    		String bookName = "";
    		String chapter_id_string = "";
    		if (comps.length == 2) {
    			bookName = comps[0];
    			chapter_id_string = comps[1];
    		} else if (comps.length == 3) {
    			bookName = comps[0] + " " + comps[1];
    			chapter_id_string = comps[2];
    		}
    		try {
    			Integer chapter_id = Integer.parseInt(chapter_id_string);
    			Book book = getBookFromName(context, dam_id, bookName);
    			if (book != null) {
    				// A missing chapter passes null to getVerses, which then returns an empty
    				// array.
    				verses = DBContent.getVerses(context, DBContent.getChapter(context, dam_id, book.book_id, chapter_id));
    			}
    		} catch (NumberFormatException e) {
    		}
    	}
    	
    	if (verses != null) {
    		items = new JSONArray();
	    	Iterator<?> iterator = verses.iterator();
	        while (iterator.hasNext()) {
	        	Object o = iterator.next();
	        	if (o instanceof JSONObject) {
	        		JSONObject item = (JSONObject)o;
	        		items.add(searchString + ":" + item.getString("verse_id"));
	        	}
	        }
    	}
    	return items;
    }

	public static JSONArray searchLocalContent(Context context, String dam_id, String searchString) {
		// Book names are searched first.
		return searchLocalContent(context, dam_id, searchString, false);
	}
    
    /**
     * Resolves search text step by step. With no book name match it searches chapters, with
     * exactly one match it lists that book's chapters as "Name N", and with several matches the
     * names themselves are returned. ignoreBooks treats the search text as the single matched
     * name. Example: "Gen" matching only "Genesis" gives "Genesis 1", "Genesis 2" and so on.
     */
    public static JSONArray searchLocalContent(Context context, String dam_id, String searchString, boolean ignoreBooks) {
    	JSONArray items;
    	if (ignoreBooks) {
    		items = new JSONArray();
    		items.add(searchString);
    	} else {
    		items = DBContent.searchBooks(context, dam_id, searchString);
    	}
    	if (items != null) {
    		if (items.isEmpty()) {
    	    	// Chapter search and chapter lists use the first eight characters of dam_id.
    	    	items = searchChapters(context, dam_id.substring(0, 8), searchString);
    		} else if (items.size() == 1) {
    			String key = (String) items.get(0);
    			if (key != null) {
		        	Book book = getBookFromName(context, dam_id, key);
		        	if (book == null) {
		        		items = searchChapters(context, dam_id.substring(0, 8), searchString);
		        	} else {
		    			JSONArray chapters = getChapters(context, dam_id.substring(0, 8), book.book_id);
		    			if (chapters == null) {
		    				// A matched book without stored chapters yields an empty list instead
		    				// of its name.
		    				items.clear();
		    			} else {
		    				items = new JSONArray();
					    	Iterator<?> iterator = chapters.iterator();
					        while (iterator.hasNext()) {
					        	Object o = iterator.next();
					        	if (o instanceof JSONObject) {
					        		JSONObject item = (JSONObject)o;
					        		items.add(key + " " + item.getString("chapter_id"));
					        	}
					        }
		    			}
		        	}
    			}
    		}
    	}

    	return items;
    }
    
    /**
     * Always throws, so clone never yields a copy.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
    	throw new CloneNotSupportedException();
    }
}
