package com.mitemex.android.bibleis.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.mitemex.android.bibleis.dataclasses.Annotation;
import com.mitemex.android.bibleis.dataclasses.AnnotationCounts;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.dataclasses.HighlightColors;
import com.mitemex.android.bibleis.dataclasses.Volume;
import com.mitemex.android.bibleis.datatables.TableAnnotations;
import com.mitemex.android.bibleis.utils.AnnotationSync;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The DBUser class contains methods used to read data from and write data to the Bible Is user database.
 */
public class DBUser
{
    private static SQLiteDatabase					mDatabase;

    /**
     * Returns an instance of SQLiteDatabase for the user database
     * @param context - required to access the database
     * @return - instance of SQLiteDatabase
     */
    public static synchronized SQLiteDatabase getDatabase(Context context)
    {
        // One writable connection is cached for the life of the process and shared by every
        // method. With a null context and no cached instance this returns null.
        if (mDatabase == null && context != null) {
            mDatabase = DatabaseHelper.getDatabaseHelper(context).getWritableDatabase();
            Log.d("DBUser", "New SQLiteDatabase instance created");
        }
        return mDatabase;
    }

    /**
     * Prevents cloning
     * @return - not relevent... always throws an exception
     * @throws CloneNotSupportedException
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Always throws, so the class has no copies.
        throw new CloneNotSupportedException();
    } // end clone()


    /**
     * Check for the existence of a specific table by name
     * @param context
     * @param tableName - table name to check for
     * @return - true if table exists
     */
    public static boolean checkIfTableExists(Context context, String tableName)
    {
        boolean tableExists = false;
        SQLiteDatabase database = getDatabase(context);
        try {
            // sqlite_master lists the database's schema objects, so this checks for a table only,
            // not an index or view. Errors are printed and reported as false.
            Cursor cursor = database.query("sqlite_master",
                    new String[] {"name"},
                    "type=? AND name=?",
                    new String[] {"table", tableName},
                    null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String tableNameFromDb = cursor.getString(0);
                    tableExists = tableNameFromDb.equals(tableName);
                }
                cursor.close();
            }
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
        return tableExists;
    } // end checkIfTableExists()

    /**
     * Check if a specific column exists for a specific table
     * @param db - database
     * @param tblName - table name
     * @param colName - column name
     * @return - true if column exists
     */
    public static boolean checkForTableColumn(SQLiteDatabase db, String tblName, String colName)
    {
        boolean exists;
        try {
            // Selecting the column is used as the existence test. SQLite rejects the query with
            // SQLiteException when the column or the table is missing, and that yields false.
            Cursor cursor = db.query(tblName, new String[] {colName}, null, null, null, null, null);
            if (cursor == null) {
                return false;
            }
            exists = true;

            try {
                cursor.close();
            } catch(SQLiteException sqe) {}
        } catch (SQLiteException sqe)
        {
            exists = false;
        }
        return exists;
    } // end checkForTableColumn()

    /**
     * Check for table structure incompatibility with prior versions.
     * @param db -instance of the database.
     */
    public static void fixDatabaseTables(SQLiteDatabase db)
    {
        // Order matters here. When bookmark_timestamp is missing, which includes a missing table,
        // the table is dropped and recreated with the full column set, and every stored annotation
        // is lost. The ALTER checks that follow then find each column present and do nothing. An
        // SQLiteException stops the remaining steps and is only printed.
        try {
            // check if the old "Annotations" table needs to be erased and recreated
            if (checkForTableColumn(db, "annotations", "bookmark_timestamp") == false) {
                db.execSQL("DROP TABLE IF EXISTS annotations");
                String sql = "create table IF NOT EXISTS annotations (_id integer primary key autoincrement, dam_id text not null, " +
                "book_id text, book_name text, book_order int, " +
                "chapter_id int, verse_id int, bookmark int, " +
                "highlight text, verse_text text, note text, " +
                "note_timestamp text, bookmark_timestamp text, " +
                "highlight_timestamp text, note_id text, " +
                "bookmark_id text, highlight_id text, " +
                "highlight_cover_art_url text, version_name text" +
                ");";
                db.execSQL(sql);
            }
            if (checkForTableColumn(db, "annotations", "book_name") == false) {
                // Columns added here go to the end of existing tables, so code must read columns
                // by name, not by position.
                db.execSQL("ALTER TABLE annotations ADD COLUMN book_name text");
            }
            if (checkForTableColumn(db, "annotations", "book_order") == false) {
                db.execSQL("ALTER TABLE annotations ADD COLUMN book_order text");
            }
            if (checkForTableColumn(db, "annotations", "highlight_cover_art_url") == false) {
                db.execSQL("ALTER TABLE annotations ADD COLUMN highlight_cover_art_url text");
            }
            if (checkForTableColumn(db, "annotations", "version_name") == false) {
                db.execSQL("ALTER TABLE annotations ADD COLUMN version_name text");
            }
            if (checkForTableColumn(db, "annotations", "bookmark_id") == false) {
                db.execSQL("ALTER TABLE annotations ADD COLUMN bookmark_id text");
            }
            if (checkForTableColumn(db, "annotations", "highlight_id") == false) {
                db.execSQL("ALTER TABLE annotations ADD COLUMN highlight_id text");
            }
            if (checkForTableColumn(db, "annotations", "note_id") == false) {
                db.execSQL("ALTER TABLE annotations ADD COLUMN note_id text");
            }
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
        }
    } // end fixDatabaseTables()

    /**
     * Instances of inner class DatabaseHelper extend the SQLiteOpenHelper class.  This singleton facilitates creating,
     * accessing, and managing the database.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper
    {
        private static final String     DATABASE_NAME = "bibleis_user_db";
        /**
         * Changing this would make onUpgrade run, and onUpgrade does nothing. Structure changes
         * are handled in fixDatabaseTables instead.
         */
        private static final int        DATABASE_VERSION = 1;
        private static DatabaseHelper   mDbHelper;

        /**
         * The class constructor creates an instance of SQLiteOpenHelper. The class is private to prevent instantiation
         * using the 'new' operator.
         *
         * @param context - Creating an instance of this class requires an Android context.
         */
    	private DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        } // end Constructor()

        /**
         * Returns an instance of this singleton.
         *
         * @param context - required to create a new instance of this singleton class (optional when returning the
         *                  existing instance)
         * @return - instance of this singleton class
         */
        public static synchronized DatabaseHelper getDatabaseHelper(Context context)
        {
            // The context is used only on first creation. A null context before that returns null.
            if (mDbHelper == null && context != null) {
                mDbHelper = new DatabaseHelper(context);
                Log.d("DatabaseHelper", "New DatabaseHelper instance created");
            }
            Log.d("DatabaseHelper", "Returning DatabaseHelper instance");
            return mDbHelper;
        } // end getDatabaseHelper()

        /**
         * Prevents cloning the DatabaseHelper instance
         * @return
         * @throws CloneNotSupportedException
         */
        @Override
        public Object clone() throws CloneNotSupportedException
        {
            // Always throws, so the single helper instance can't be duplicated.
            throw new CloneNotSupportedException();
        } // end clone()

        /**
         * Does nothing; the tables are created in onOpen().
         * @param database - instance of SQLiteDatabase.
         */
        @Override
        public void onCreate(SQLiteDatabase database) { }

        /**
         * Called every time the database is opened.  When the database is writable, the annotations table is
         * created if missing and its structure is fixed for compatibility with prior versions.
         *
         * @param database - instance of SQLiteDatabase.
         */
        @Override
        public void onOpen(SQLiteDatabase database)
        {
            // onCreate is empty, so the schema comes only from here, on every writable open.
            // DATABASE_VERSION stays 1 with an empty onUpgrade, so schema changes rely on
            // fixDatabaseTables, which must stay idempotent because it runs on every open.
            if (!database.isReadOnly()) {
                // create the table if it doesn't exist
                String sql = "create table IF NOT EXISTS annotations (_id integer primary key autoincrement, dam_id text not null, " +
                        "book_id text, book_name text, book_order int, " +
                        "chapter_id int, verse_id int, bookmark int, " +
                        "highlight text, verse_text text, note text, " +
                        "note_timestamp text, bookmark_timestamp text, " +
                        "highlight_timestamp text, note_id text, " +
                        "bookmark_id text, highlight_id text, " +
                        "highlight_cover_art_url text, version_name text" +
                        ");";
                database.execSQL(sql);

                fixDatabaseTables(database);

            }
        }

        /**
         * Used for incremental database updates.
         *
         * @param db - instance of SQLiteDatabase.
         * @param oldVersion - int
         * @param newVersion - int
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    } // end DatabaseHelpr class

    /**
     * Deletes the annotations table.
     * @param context - required to create a new instance of SQLiteDatabase (if necessary)
     */
    public static void deleteAnnotationsTable(Context context)
    {
        SQLiteDatabase db = getDatabase(context);
        String sql = "DROP TABLE IF EXISTS annotations";
        // Drops the table with all annotations. The next writable open of the database, or
        // createAnnotationsTable, creates it again empty.
        db.execSQL(sql);
    }

    /**
     * Creates the annotations table.
     * @param context - required to create instance of SQLiteDatabase (if necessary)
     */
    public static void createAnnotationsTable(Context context)
    {
        SQLiteDatabase db = getDatabase(context);
        String sql = "create table IF NOT EXISTS annotations (_id integer primary key autoincrement, dam_id text not null, " +
                "book_id text, book_name text, book_order int, " +
                "chapter_id int, verse_id int, bookmark int, " +
                "highlight text, verse_text text, note text, " +
                "note_timestamp text, bookmark_timestamp text, " +
                "highlight_timestamp text, note_id text, " +
                "bookmark_id text, highlight_id text, " +
                "highlight_cover_art_url text, version_name text" +
                ");";
        // IF NOT EXISTS makes this a no-op when the table is present. It doesn't add missing
        // columns; fixDatabaseTables does that.
        db.execSQL(sql);
    }

    /**
     * Get a cursor of annotations by book for the specified filters.
     * @param context - required by database
     * @param dam_id - the volume code of the dam ID prefix, or null for all volumes
     * @param annoType
     * @param highlight - the highlight color name (#00112233 format color codes will be changed to names)
     * @return - Cursor
     */
    public static Cursor getAnnotationBookNumbersCursor(Context context, String dam_id, Annotation.AnnotationType annoType, String highlight)
    {
        // Volumes are matched in SQL by the stored dam_id's first six characters plus its eighth,
        // leaving out the seventh. For a stored "ABCDEFGHIJ" the code is "ABCDEFH". Rows that
        // differ only in the seventh character, or after the eighth, therefore count as one
        // volume. When volumeCode is null or empty, no volume filter is added and all volumes are
        // included.
        String volumeCode = Volume.getVolumeCode(dam_id);
        // create or open the user database
        boolean tableExists = DBUser.checkIfTableExists(context, "annotations");
        Cursor cursor = null;
        if (tableExists) {
            SQLiteDatabase db = DBUser.getDatabase(context);
            if (db != null) {
                String [] cols = new String[] {"book_order"};
                String where = null;
                ArrayList<String> whereArgList = new ArrayList<String>();

                HighlightColors hc = new HighlightColors(context, false);

                // Bookmarks
                if (annoType == Annotation.AnnotationType.BOOKMARK) {
                    where = "bookmark=?";
                    whereArgList.add("1");
                }

                // Highlights
                else if (annoType == Annotation.AnnotationType.HIGHLIGHT) {
                    if (highlight == null) {
                        where = "highlight!=?";
                        // "highlight != ''" skips both empty strings and NULL, since a comparison
                        // with NULL is never true. So this matches any set highlight.
                        whereArgList.add("");
                    } else {
                        // if requesting specific color scheme, ensure
                        // highlight param is color name rather than a hexcode color string
                        if (highlight.length() > 0 && highlight.charAt(0) == '#') {
                            // Only values starting with '#' are taken as a color code and
                            // converted to the stored color name. Any other value, including an
                            // empty string, is matched as given, and an empty string matches rows
                            // with no highlight.
                            String colorName = hc.getNameFromCode(highlight);
                            highlight = colorName;
                        }
                        where = "highlight=?";
                        whereArgList.add(highlight);
                    }
                }
                // Notes
                else if (annoType == Annotation.AnnotationType.NOTE) {
                    where = "note!=?";
                    whereArgList.add("");
                }

                // restrict to the volume code of the dam ID
                if (volumeCode != null && !volumeCode.equals("")) {
                    where += " AND (substr(dam_id, 1, 6) || substr(dam_id, 8, 1))=?";
                    whereArgList.add(volumeCode);
                }

                String[] whereArgs = null;
                if (where != null && whereArgList != null) {
                    whereArgs = whereArgList.toArray(new String[0]);
                    // Grouping by book_order gives one row per book that has at least one matching
                    // annotation, in book order. A null is returned when the table is missing or
                    // annoType matches none of the three types. The caller must close the cursor.
                    String groupBy = "book_order";
                    String orderBy = "book_order,chapter_id,verse_id";
                    cursor = db.query("annotations", cols, where, whereArgs, groupBy, null, orderBy);
                }
            }
        }
        return cursor;
    }

    /**
     * Get a count of annotations by book for the specified filters.
     * @param context - required by database
     * @param dam_id - the volume code of the dam ID prefix, or null for all volumes
     * @param annoType
     * @param highlight - the highlight color name (#00112233 format color codes will be changed to names)
     * @param book_order - the order number of the book
     * @return - number of annotations found
     */
    public static int getAnnotationsCountByBook(Context context, String dam_id, Annotation.AnnotationType annoType, String highlight, int book_order)
    {
        int count = 0;
        String volumeCode = Volume.getVolumeCode(dam_id);
        // create or open the user database
        boolean tableExists = DBUser.checkIfTableExists(context, "annotations");
        if (tableExists) {
            SQLiteDatabase db = DBUser.getDatabase(context);
            String [] cols = new String[] {"book_id", "book_order", "book_name"};
            // The book filter is always present, so the type and volume clauses are appended with
            // AND. The count is the number of matching rows for that book.
            String where = "book_order=?";

            ArrayList<String> whereArgList = new ArrayList<String>();
            whereArgList.add(String.valueOf(book_order));


            HighlightColors hc = new HighlightColors(context, false);

            // Bookmarks
            if (annoType == Annotation.AnnotationType.BOOKMARK) {
                where += " AND bookmark=?";
                whereArgList.add("1");
            }

            // Highlights
            else if (annoType == Annotation.AnnotationType.HIGHLIGHT) {
                if (highlight == null) {
                    where += " AND highlight!=?";
                    whereArgList.add("");
                } else {
                    // if requesting specific color scheme, ensure
                    // highlight param is color name rather than a hexcode color string
                    if (highlight.length() > 0 && highlight.charAt(0) == '#') {
                        String colorName = hc.getNameFromCode(highlight);
                        highlight = colorName;
                    }
                    where += " AND highlight=?";
                    whereArgList.add(highlight);
                }
            }
            // Notes
            else if (annoType == Annotation.AnnotationType.NOTE) {
                where += " AND note!=?";
                whereArgList.add("");
            }

            // restrict to the volume code of the dam ID
            if (volumeCode != null && !volumeCode.equals("")) {
                where += " AND (substr(dam_id, 1, 6) || substr(dam_id, 8, 1))=?";
                whereArgList.add(volumeCode);
            }

            String[] whereArgs = null;
            if (where != null && whereArgList != null) {
                whereArgs = whereArgList.toArray(new String[0]);
                Cursor cursor = db.query("annotations", cols, where, whereArgs, null, null, null);
                if (cursor != null) {
                    count = cursor.getCount();
                    cursor.close();
                }
            }
        }
        return count;
    }

    public static List<String> getAnnotationDamIds(Context context, Annotation.AnnotationType anno_type)
    {
        List<String> damids = new ArrayList<String>();
        // Yields one dam_id per volume code, in the order of getAnnotationCursorByVersion (most
        // annotations first). The list is empty when the table is missing or anno_type is null.
        Cursor c = getAnnotationCursorByVersion(context, anno_type);
        if (c != null) {
            while (c.moveToNext()) {
                String dam_id = c.getString(c.getColumnIndex("dam_id"));
                damids.add(dam_id);
            }
            c.close();
        }
        return damids;
    }

    public static Cursor getAnnotationCursorByVersion(Context context, Annotation.AnnotationType anno_type)
    {
        Cursor cursor = null;
        boolean tableExists = DBUser.checkIfTableExists(context, "annotations");
        if (tableExists && anno_type != null) {
            SQLiteDatabase db = DBUser.getDatabase(context);
            String [] cols = null;
            String where = null;
            String[] whereArgs = null;
            // One row is returned per volume code, built as first six plus eighth character of
            // dam_id. The "*" columns of each row come from one of the grouped rows, not from a
            // chosen one. Groups are ordered so the volume with the most matching annotations
            // comes first. The result is null when the table is missing or anno_type is null, and
            // the caller must close the cursor.
            String groupBy = "(substr(dam_id, 1, 6) || substr(dam_id, 8, 1))";
            String orderBy = null;

            if (anno_type == Annotation.AnnotationType.BOOKMARK) {
                cols = new String[] {"*", "count(bookmark = '1')"};
                where = "bookmark=?";
                whereArgs = new String[] {"1"};
                orderBy = "count(bookmark = '1') desc";
            } else if (anno_type == Annotation.AnnotationType.HIGHLIGHT) {
                cols = new String[] {"*", "count(highlight != '')"};
                where = "highlight!=?";
                whereArgs = new String[] {""};
                orderBy = "count(highlight != '') desc";
            } else if (anno_type == Annotation.AnnotationType.NOTE) {
                cols = new String[] {"*", "count(note = '1')"};
                where = "note!=?";
                whereArgs = new String[] {""};
                orderBy = "count(note = '1') desc";
            }
            cursor = db.query("annotations", cols, where, whereArgs, groupBy, null, orderBy);
        }
        return cursor;
    }

    /**
     * Returns a cursor which iterates an ordered list of {@link Annotation} objects.
     * @param context - the context from which the database will be accessed
     * @param dam_id - the volume code of the dam ID prefix, or null for all volumes
     * @param annoType
     * @param highlight - the highlight color name (#00112233 format color codes will be changed to names)
     * @param search
     * @param includeNotes - also match the search string against notes
     * @return Cursor
     */
    public static Cursor getAnnotationListCursor(Context context, String dam_id, Annotation.AnnotationType annoType, String highlight, String search, boolean includeNotes)
    {
        Cursor cursor = null;
        try { // catch (SQLiteException)
            String volumeCode = Volume.getVolumeCode(dam_id);
            // create or open the user database
            boolean tableExists = DBUser.checkIfTableExists(context, "annotations");
            if (tableExists) {
                SQLiteDatabase db = DBUser.getDatabase(context);

                String [] sel = null; // null => select all columns
                String where = null;
                ArrayList<String> whereArgList = new ArrayList<String>();

                // Bookmarks
                if (annoType == Annotation.AnnotationType.BOOKMARK) {
                    where = "bookmark=?";
                    whereArgList.add("1");
                }
                // Highlights
                else if (annoType == Annotation.AnnotationType.HIGHLIGHT) {
                    HighlightColors hc = new HighlightColors(context, false);
                    // If null, query for any highlight; empty string is color NONE
                    if (highlight == null) {
                        where = "highlight!=?";
                        whereArgList.add("");
                    }
                    // else query with highlight color.
                    // Assumed that when other than null this will be
                    // the actual hexcode color string or color name.
                    else {
                        // if requesting specific color scheme, ensure
                        // highlight param is color name rather than a hexcode color string
                        if (highlight.length() > 0 && highlight.charAt(0) == '#') {
                            String colorName = hc.getNameFromCode(highlight);
                            highlight = colorName;
                        }

                        where= "highlight=?";
                        whereArgList.add(highlight);
                    }

                }
                // Notes
                else if (annoType == Annotation.AnnotationType.NOTE) {
                    where = "note!=?";
                    whereArgList.add("");
                }

                if (volumeCode != null && volumeCode.length() > 0) {
                    where += " AND (substr(dam_id, 1, 6) || substr(dam_id, 8, 1))=?";
                    whereArgList.add(volumeCode);
                }

                // Use this param to search the book name, chapter, verse and (optionally) note columns.
                if (search != null) {
                    if (search.length() > 0) {
                        String book = null;
                        Integer chapter = null;
                        boolean chapterExclusive = false;
                        Integer verse = null;
                        String note = null;

                        // The search is split on single spaces. When it has more than one word,
                        // the last word may give the chapter or chapter:verse, and the words
                        // before it are the book name. For "John 3:16" the chapter is exactly 3,
                        // the verse is LIKE "16%", and the book is "John". For "1 John 2" the book
                        // is "1 John" and the chapter is LIKE "2%". A single word is matched
                        // against the book name and, when includeNotes is set, against the note as
                        // well.
                        String[] words = search.split(" ");
                        // If there is more than one word, take the last word on the string and check if it's a
                        // number or chapter:verse string.
                        if (words.length > 1) {
                            String lastWord = words[(words.length - 1)];
                            if (lastWord != null && lastWord.length() > 0) {

                                if (lastWord.contains(":")) {
                                    String[] strings = lastWord.split(":");
                                    if (strings != null) {
                                        try {
                                            if (strings.length > 0) {
                                                // A chapter given before a colon is matched exactly
                                                // (chapterExclusive). A bare trailing number is
                                                // matched only as a prefix. A part that doesn't
                                                // parse leaves chapter null, and then no chapter
                                                // filter is added.
                                                chapter = Integer.parseInt(strings[0]);
                                                chapterExclusive = true;
                                            }
                                        } catch (Exception e) {}
                                        // the verse is only read after a valid chapter
                                        if (chapter != null) {
                                            // The verse is read only after the chapter has parsed.
                                            // "3:" gives chapter 3 with no verse filter. ":16"
                                            // gives neither a chapter nor a verse filter.
                                            try {
                                                if (strings.length > 1) {
                                                    verse = Integer.parseInt(strings[1]);
                                                }
                                            } catch (Exception e) {}
                                        }
                                    }
                                }
                                else {
                                    try {
                                        // The last word is still left out of the book name when it
                                        // isn't a number, so "Song of Songs" searches book "Song
                                        // of" with no chapter filter.
                                        chapter = Integer.parseInt(lastWord);
                                    } catch (Exception e) {}
                                }
                            }



                            // Whether the last word was a number or not,
                            // build a book name string using all of the words
                            // except the last
                            book = "";
                            for (int i=0; i < words.length-1; i++) {
                                String word = words[i];
                                if (word != null) {
                                    book += word + " ";
                                }
                            }
                            // trim whitespace off end of string
                            book = book.trim();
                        }
                        // otherwise the whole search string is matched
                        // against the book name and the note
                        else {
                            // A search of only spaces splits into no words and lands here with an
                            // empty book. The book name patterns then become "%" and "% %", and
                            // notes are left out because note is empty.
                            book = search.trim();
                            note = search.trim();
                        }
                        if (chapter != null) {
                            if (chapterExclusive) {
                                where += " AND chapter_id=?";
                                whereArgList.add(String.valueOf(chapter));
                            } else {
                                where += " AND chapter_id LIKE ?";
                                // LIKE compares the number as text, so a prefix of "2%" matches
                                // chapters 2, 20 to 29, 200 and so on, not only chapter 2.
                                whereArgList.add(String.valueOf(chapter + "%"));
                            }
                        }
                        if (verse != null) {
                            where += " AND verse_id LIKE ?";
                            // The verse is always matched as a prefix, even after an exact
                            // chapter, so "3:1" also matches verses 10 to 19 of chapter 3.
                            whereArgList.add(String.valueOf(verse + "%"));
                        }
                        if (book != null) {
                            where += " AND (book_name LIKE ? OR book_name LIKE ?";
                            if (includeNotes && note != null && note.length() > 0) {
                                where += " OR note LIKE ? OR note LIKE ?)";
                                // Each term is matched both at the start of the column and after
                                // any space. "John%" and "% John%" together match both "John" and
                                // "1 John". Notes are searched only for a single-word search with
                                // includeNotes set, because note stays null in the multi-word
                                // branch.
                                whereArgList.add(book + "%");
                                whereArgList.add("% " + book + "%");
                                whereArgList.add(note + "%");
                                whereArgList.add("% " + note + "%");
                            } else {
                                where += ")";
                                // The argument count must stay in step with the placeholders added
                                // above: two for the book alone, four when notes are included.
                                whereArgList.add(book + "%");
                                whereArgList.add("% " + book + "%");
                            }
                        }

                    }
                }

                String[] whereArgs = null;
                if (where != null && whereArgList != null) {
                    whereArgs = whereArgList.toArray(new String[0]);
                    String groupBy = null;
                    // dam_id is last in the sort, so the same verse saved in several volumes
                    // appears in a fixed order.
                    String orderBy = "book_order,chapter_id,verse_id,dam_id";
                    // The caller must close this cursor. Any SQLiteException results in null.
                    cursor = db.query("annotations", sel, where, whereArgs, groupBy, null, orderBy);
                }
            }
        } catch (SQLiteException sqe) {

        }
        return cursor;
    }


    /**
     * Returns the total number of annotations found, broken down by bookmarks, highlights, and notes by searching
     * the annotations table for non-empty values in each of the corresponding 'bookmark', 'highlight', and 'note'
     * columns.
     *
     * @param context - the context from which the database will be accessed
     * @return AnnotationCounts
     */
    public static AnnotationCounts getAnnotationCounts(Context context)
    {
        AnnotationCounts annotationCounts = new AnnotationCounts();
        annotationCounts.bookmarks  = getAnnotationCount(context, null, Annotation.AnnotationType.BOOKMARK);
        annotationCounts.highlights = getAnnotationCount(context, null, Annotation.AnnotationType.HIGHLIGHT);
        annotationCounts.notes      = getAnnotationCount(context, null, Annotation.AnnotationType.NOTE);
        return annotationCounts;
    } // end getAnnotationCounts()

    public static int getAnnotationCount(Context context, String dam_id, Annotation.AnnotationType type)
    {
        // Counts every matching row without a search or highlight filter. A missing table or a
        // query error gives 0.
        Cursor cursor = getAnnotationListCursor(context, dam_id, type, null, null, false);
        int count;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        } else {
            count = 0;
        }
        return count;
    }

    public static Annotation getLatestAnnotation(Context context)
    {
        Annotation latestAnno = null;
        TreeMap<Long, Annotation> timeMap = new TreeMap<Long, Annotation> ();

        Annotation anno;
        Long timestamp;


        // The three results are put in a fixed order: bookmark, highlight, note. On equal
        // timestamps a later put replaces an earlier one, so on a tie the note wins over the
        // highlight and the highlight over the bookmark.
        anno = getLatestAnnotation(context, Annotation.AnnotationType.BOOKMARK);
        if (anno != null) {
            timestamp = anno.getTimestamp(Annotation.AnnotationType.BOOKMARK);
            timeMap.put(timestamp, anno);
        }
        anno = getLatestAnnotation(context, Annotation.AnnotationType.HIGHLIGHT);
        if (anno != null) {
            timestamp = anno.getTimestamp(Annotation.AnnotationType.HIGHLIGHT);
            timeMap.put(timestamp, anno);
        }
        anno = getLatestAnnotation(context, Annotation.AnnotationType.NOTE);
        if (anno != null) {
            timestamp = anno.getTimestamp(Annotation.AnnotationType.NOTE);
            timeMap.put(timestamp, anno);
        }
        if (timeMap.size() > 0) {
            List<Long> timeKeys = new ArrayList();
            timeKeys.addAll(timeMap.keySet());
            if (!timeKeys.isEmpty()) {
                // Keys of a TreeMap come out in ascending order, so the last key is the newest
                // timestamp.
                long lastUpdatedTime = timeKeys.get(timeKeys.size() - 1);
                latestAnno = timeMap.get(lastUpdatedTime);
            }
        }
        return latestAnno;
    } // end getLatestAnnotation()

    /**
     * Search through the database for the latest timestamp of an annotation of the specified type which is not
     * for deletion.
     *
     * @param context - required to access the database
     * @param type - The type of annotation (bookmark, highlight, note) to check for.
     * @return Annotation - an instance of the latest annotation of the specified type, or null if not found.
     */
    public static Annotation getLatestAnnotation(Context context, Annotation.AnnotationType type)
    {
        Annotation annotation = null;
        SQLiteDatabase db     = DBUser.getDatabase(context);
        if (db != null && context != null && type != null) {
            String column = null;
            if (type == Annotation.AnnotationType.BOOKMARK) {
                column = "bookmark_timestamp";
            } else if (type == Annotation.AnnotationType.HIGHLIGHT) {
                column = "highlight_timestamp";
            } else if (type == Annotation.AnnotationType.NOTE) {
                column = "note_timestamp";
            }

            if (column != null) {
                try {
                    // Determine the WHERE clause and values for selecting the annotations.
                    String selection = null;
                    String[] whereArgs = null;

                    if (type == Annotation.AnnotationType.BOOKMARK) {
                        selection = "bookmark=?";
                        whereArgs = new String[] {"1"};
                    } else if (type == Annotation.AnnotationType.HIGHLIGHT) {
                        selection = "highlight!=?";
                        whereArgs = new String[] {""};
                    } else if (type == Annotation.AnnotationType.NOTE) {
                        selection = "note!=?";
                        whereArgs = new String[] {""};
                    }

                    // LIMIT is appended to the ORDER BY text because query() builds it into the
                    // SQL, so at most one row comes back. The timestamp columns are declared text,
                    // so this sorts text. It agrees with numeric order only while all stored
                    // values have the same number of digits. Any exception is swallowed and null
                    // is returned.
                    String orderBy = column + " DESC LIMIT 1";
                    Cursor cursor = null;
                    cursor = db.query("annotations", null, selection, whereArgs, null, null, orderBy);
                    if (cursor == null) {
                        return annotation;
                    }
                    if (cursor.moveToFirst()) {
                        annotation = Annotation.getAnnotationFromCursor(cursor);
                    }
                    try {
                        cursor.close();
                    } catch (Exception e) {}
                } catch (Exception ex) {}
            }
        }
        return annotation;

    }

    /**
     * Get an Annotation instance matching the book name, chapter #, and verse #.
     * @param context - required for accessing database
     * @param chapter - information about the book/chapter
     * @param verse - the relative verse number of the chapter
     * @return Annotation instance or null
     */
    public static Annotation getAnnotation(Context context, Chapter chapter, int verse)
    {
        SQLiteDatabase db = getDatabase(context);
        Annotation annotation = null;
        if (chapter != null) {
            Cursor cursor;
            try {
                // Lookups always use the dam_id with its media code set to "ET". This matches the
                // form saveAnnotation stores, so the same verse is found whatever media type the
                // chapter came from.
                String dam_id = Volume.setMediaCodeForDamId(chapter.dam_id, "ET");
                cursor = db.query("annotations", null, "dam_id=? AND book_id=? AND chapter_id=? AND verse_id=?",
                        new String []{dam_id, chapter.book_id, String.valueOf(chapter.chapter_id), String.valueOf(verse)}, null, null, null);
                if (cursor == null) {
                    return annotation;
                }
                if (cursor.moveToFirst()) {
                    annotation = new Annotation();
                    String book_name = cursor.getString(cursor.getColumnIndex("book_name"));
                    if (book_name != null) {
                        // The caller's chapter object is changed: its book_name is replaced by the
                        // stored name when one exists. This happens before the copy below, so the
                        // copy carries the stored name too.
                        chapter.book_name = book_name;
                    }
                    annotation.chapter = new Chapter(chapter);
                    annotation.verse_id          = verse;
                    annotation.bookmark          = cursor.getInt(cursor.getColumnIndex("bookmark")) == 1;
                    annotation.highlight         = cursor.getString(cursor.getColumnIndex("highlight"));
                    annotation.verse_text        = cursor.getString(cursor.getColumnIndex("verse_text"));
                    annotation.note              = cursor.getString(cursor.getColumnIndex("note"));
                    // The timestamp columns are parsed as numbers. The ID columns below are parsed
                    // only when non-empty, and are otherwise left at their Annotation defaults.
                    annotation.note_time         = Long.parseLong(cursor.getString(cursor.getColumnIndex("note_timestamp")));
                    annotation.bookmark_time     = Long.parseLong(cursor.getString(cursor.getColumnIndex("bookmark_timestamp")));
                    annotation.highlight_time    = Long.parseLong(cursor.getString(cursor.getColumnIndex("highlight_timestamp")));
                    String note_id = cursor.getString(cursor.getColumnIndex("note_id"));
                    if (note_id != null && !note_id.equals("")) {
                        annotation.note_id = Long.parseLong(note_id);
                    }
                    String bookmark_id = cursor.getString(cursor.getColumnIndex("bookmark_id"));
                    if (bookmark_id != null && !bookmark_id.equals("")) {
                        annotation.bookmark_id = Long.parseLong(bookmark_id);
                    }
                    String highlight_id = cursor.getString(cursor.getColumnIndex("highlight_id"));
                    if (highlight_id != null && !highlight_id.equals("")) {
                        annotation.highlight_id = Long.parseLong(highlight_id);
                    }
                }
                try {
                    cursor.close();
                } catch (SQLiteException e) {}
            } catch (SQLiteException sqe) {
            }
        }
        return annotation;
    } // end getAnnotation()

    /**
     * Save an annotation to the user database. If the Annotation object already exists
     * then its information will be updated, otherwise it will create a new entry in the user database.
     * @param context - needed to access database
     * @param anno - the Annotation object to save (nothing is saved if anno parameter is null)
     * @param annoType - The Annotation Type (a sync is requested when not null)
     */
    public static void saveAnnotation(Context context, Annotation anno, Annotation.AnnotationType annoType)
    {

        if (anno != null) {
            // The lookup uses the chapter's dam_id before it is rewritten below. getAnnotation
            // applies the same "ET" rewrite, so both address the same row.
            Annotation oldAnno = getAnnotation(context, anno.chapter, anno.verse_id);
            boolean oldAnnoExists = oldAnno != null ? true : false;

            // Check if anno is empty
            boolean delete = (anno.bookmark == false &&
                    (anno.highlight == null || anno.highlight.length() == 0) &&
                    (anno.note == null || anno.note.length() == 0)) ? true : false;

            if (anno.chapter != null && anno.chapter.dam_id != null) {
                // This rewrites the caller's chapter object in place, and the same rewritten
                // dam_id is used in the WHERE arguments and stored by the insert.
                anno.chapter.dam_id = Volume.setMediaCodeForDamId(anno.chapter.dam_id, "ET");
            }

            SQLiteDatabase db = getDatabase(context);
            String [] whereArgs = new String []{anno.chapter.dam_id, anno.chapter.book_id, String.valueOf(anno.chapter.chapter_id), String.valueOf(anno.verse_id)};

            // Delete annotation if it exists and new annotation is empty
            if (delete && oldAnnoExists) {
                // An annotation with no bookmark, no highlight and no note has its row deleted.
                // When no row exists, nothing is written at all.
                db.delete("annotations", "dam_id=? AND book_id=? AND chapter_id=? AND verse_id=?", whereArgs);
            }

            // Otherwise we update the annotation if it exists or insert a new annotation
            // if it didn't exist in the database.
            else {
                // If old annotation exists combine parameters of both into newAnno
                if (oldAnnoExists) {
                    // Combines the stored row into anno before writing, so fields not set by the
                    // caller are carried over from the database.
                    anno.merge(oldAnno);
                }

                // convert Annotation to ContentValues and put in user db
                ContentValues cv = TableAnnotations.getContentValues(anno);

                // add cover art url and version name for the dam_id when available
                String dam_id = anno.chapter.dam_id;

                // Cover art URL and version name are looked up from the content database on each
                // save. A failed lookup leaves these columns at their stored value on update, or
                // empty on insert.
                String cover_art_url = DBContent.getCoverArtUrl(context, dam_id, 2);
                if (cover_art_url != null) {
                    cv.put("highlight_cover_art_url", cover_art_url);
                }

                Volume volume = DBContent.getVolumeByDamId(context, dam_id);
                if (volume != null) {
                    cv.put("version_name", volume.getDisplayName());
                }

                // Update if annotation is not being deleted and exists in database
                if (!delete && oldAnnoExists) {
                    db.update("annotations", cv, "dam_id=? AND book_id=? AND chapter_id=? AND verse_id=?", whereArgs);
                }

                // Insert if annotation is not being deleted and does not exist in database
                else if (!delete && !oldAnnoExists) {
                    db.insert("annotations", null, cv);
                }

            }

            // A sync is requested even when the row was deleted or nothing was written, as long as
            // annoType is given.
            if (annoType != null) {
                AnnotationSync.requestSync(context, anno.chapter, anno.verse_id, annoType);
            }

        } // end if (anno != null)
    } // end saveAnnotation()


    public static synchronized void saveAnnotationCoverArt(Context context, String volumeCode, String coverArtUrl)
    {
        if (volumeCode != null && coverArtUrl != null) {
            boolean tableExists = DBUser.checkIfTableExists(context, "annotations");
            if (tableExists) {
                SQLiteDatabase db = DBUser.getDatabase(context);
                if (db != null) {

                    ContentValues cv = new ContentValues();
                    cv.put("highlight_cover_art_url", coverArtUrl);

                    // Updates every row whose volume code, first six plus eighth character of
                    // dam_id, equals volumeCode. Calls are serialized on the DBUser class lock.
                    db.update("annotations", cv, "(substr(dam_id, 1, 6) || substr(dam_id, 8, 1))=?", new String[] {volumeCode});
                }
            }

        }
    }

    /**
     * Is the specified chapter/verse bookmarked?
     * @param context - required for accessing database
     * @param chapter - information about the book/chapter
     * @param verse - the relative verse number of the chapter
     * @return true if the chapter/verse is bookmarked
     */
    public static boolean getBookmarked(Context context, Chapter chapter, int verse)
    {
        boolean bookmarked = false;
        Annotation anno = getAnnotation(context, chapter, verse);
        if (anno != null) {
            bookmarked = anno.bookmark;
        }
        return bookmarked;
    } // end getBookmarked()

    /**
     * Set the bookmark for the specified chapter/verse.
     * @param context - required for accessing database
     * @param chapter - information about the book/chapter
     * @param verse - the relative verse number of the chapter
     * @param verseText
     * @param bookmarked
     */
    public static void setBookmarked(Context context, Chapter chapter, int verse, String verseText, boolean bookmarked)
    {
        if (chapter != null) {
            // set the bookmark value in the annotations table
            Annotation anno = getAnnotation(context, chapter, verse);
            if (anno == null) {
                // Starting from the stored annotation keeps the highlight and note, so setting one
                // type doesn't clear the others.
                anno = new Annotation(chapter, verse);
            }
            if (verseText != null) {
                // A null verseText keeps the text already stored for the verse.
                anno.verse_text = verseText;
            }
            anno.bookmark = bookmarked;
            // The timestamp is set even when unbookmarking. When a bookmark is cleared and no
            // highlight or note is left, saveAnnotation deletes the row.
            anno.bookmark_time = System.currentTimeMillis();

            saveAnnotation(context, anno, Annotation.AnnotationType.BOOKMARK);
        }
    } // end setBookmarked()

    /**
     * Get the highlight for the specified chapter/verse.
     * @param context - required for accessing database
     * @param chapter - information about the book/chapter
     * @param verse - the relative verse number of the chapter
     * @return highlight value
     */
    public static String getHighlight(Context context, Chapter chapter, int verse)
    {
        String highlight = null;
        Annotation anno = getAnnotation(context, chapter, verse);
        if (anno != null) {
            highlight = anno.highlight;
        }
        return highlight;
    } // end getHighlight()

    /**
     * Set the highlight for the specified chapter/verse.
     * @param context - required for accessing database
     * @param chapter - information about the book/chapter
     * @param verse - the relative verse number of the chapter
     * @param verseText - String
     * @param highlight
     */
    public static void setHighlight(Context context, Chapter chapter, int verse, String verseText, String highlight)
    {
        if (chapter != null) {
            // set the highlight value in the annotations table
            Annotation anno = getAnnotation(context, chapter, verse);
            if (anno == null) {
                anno = new Annotation(chapter, verse);
            }
            if (verseText != null) {
                anno.verse_text = verseText;
            }
            anno.highlight = highlight;
            // A null or empty highlight, with no bookmark or note, makes saveAnnotation delete the
            // row.
            anno.highlight_time = System.currentTimeMillis();

            saveAnnotation(context, anno, Annotation.AnnotationType.HIGHLIGHT);
        }
    } // end setHighlight()

    /**
     * Get the note for the specified chapter/verse.
     * @param context - required for accessing database
     * @param chapter - information about the book/chapter
     * @param verse - the relative verse number of the chapter
     * @return note
     */
    public static String getNote(Context context, Chapter chapter, int verse)
    {
        String note = null;
        Annotation anno = getAnnotation(context, chapter, verse);
        if (anno != null && anno.note != null) {
            // Returned trimmed, so it can differ from the stored text.
            note = anno.note.trim();
        }
        return note;
    } // end getNote()

    /**
     * Set the note for the specified chapter/verse.
     * @param context - required for accessing database
     * @param chapter - information about the book/chapter
     * @param verse - the relative verse number of the chapter
     * @param verseText
     * @param note
     */
    public static void setNote(Context context, Chapter chapter, int verse, String verseText, String note)
    {
        if (chapter != null) {
            // set the note value in the annotations table
            Annotation anno = getAnnotation(context, chapter, verse);
            if (anno == null) {
                anno = new Annotation(chapter, verse);
            }
            // A null or empty note, with no bookmark or highlight, makes saveAnnotation delete the
            // row.
            anno.note = note;
            if (verseText != null) {
                anno.verse_text = verseText;
            }
            anno.note_time = System.currentTimeMillis();

            saveAnnotation(context, anno, Annotation.AnnotationType.NOTE);

        }
    } // end setNote()

}
