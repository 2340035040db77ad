/*
 * Singleton SQLiteOpenHelper for the "bibleis_content_db" file at version 9 that builds its schema
 * in onOpen rather than onCreate. Each writable open re-runs CREATE TABLE IF NOT EXISTS for the
 * catalogue tables and adds volume_table.font_id when it is missing. It then drops every
 * book_table_% table that lacks a "chapters" column and runs the create statements for the verse,
 * book and chapter tables of two fixed ids. SQLiteOpenHelper calls onUpgrade before onOpen, so the
 * renames and column additions there act on tables that existed before this open.
 */
package com.mitemex.android.bibleis.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.mitemex.android.bibleis.datatables.TableBook;
import com.mitemex.android.bibleis.datatables.TableChapter;
import com.mitemex.android.bibleis.datatables.TableVerse;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Created on the first getDatabaseHelper call and shared afterwards.
     */
    private static DatabaseHelper mDbHelper;
    private static final int DATABASE_VERSION = 9;

    /**
     * Synchronized so two threads racing on the first call cannot build two helpers; the Context
     * from the first call is the one kept.
     */
    public static synchronized DatabaseHelper getDatabaseHelper(Context appC) {
        if (mDbHelper == null) {
            mDbHelper = new DatabaseHelper(appC);
            Log.d("DatabaseHelper", "New DatabaseHelper instance created");
        }

        Log.d("DatabaseHelper", "Returning DatabaseHelper instance");
        return mDbHelper;
    }

    /**
     * Empty because onOpen, which runs after onCreate on a new database, creates every table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {}

    private DatabaseHelper(Context appC) {
        super(appC, "bibleis_content_db", null, DATABASE_VERSION);
    }

    /**
     * Refusing to clone keeps the helper a singleton.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        try {
            // Skipped on a read-only handle, where these DDL statements would fail.
            if (!db.isReadOnly() ) {

                db.execSQL("create table IF NOT EXISTS volume_table (_id integer primary key autoincrement, language_name text not null, language_name_english text not null, language_iso text, language_iso_name text, language_family_code text, media text, media_type text, isdownloaded int, isfavorite int, last_opened int, version_code text, version_name text, volume_name text, right_to_left text, rich int, font_id text, dam_id text not null );");

                db.execSQL("create table IF NOT EXISTS country_language_table (_id integer primary key autoincrement, lang_name text not null, lang_code text not null, version_name text, region text, country_primary text, country_image text, iso_language_code text, regional_lang_name text, family_id text, primary_country_name text, last_opened int);");

                db.execSQL("create table IF NOT EXISTS cover_art_table (_id integer primary key autoincrement, dam_id text not null, size int, url text);");

                db.execSQL("create table IF NOT EXISTS videos_table (_id integer primary key autoincrement, segment_order int, title text, book_id text, path text, chapter_start text, verse_start text, chapter_end text, verse_end text, refs text, length int, dratevan_ref_id text, dratevan_language_id text, dratevan_video_urls text, dratevan_boxart_urls text);");

                db.execSQL("create table IF NOT EXISTS jesus_film_recent_language_table (_id integer primary key autoincrement, language_code text not null, last_opened int);");

                db.execSQL("create table IF NOT EXISTS banners_table (_id integer primary key autoincrement, id int, name text, url text, start_date int, end_date int, text text, title text, standard_image text, retina_image text);");

                db.execSQL("create table IF NOT EXISTS fonts (_id integer primary key autoincrement, font_id text, name text, url text, file text, UNIQUE(font_id, name) ON CONFLICT REPLACE);");

                //Check if font_id column is present in volume_table, if not alter table to add font_id column
                boolean fontColumnPresent = DBContent.checkForTableColumn(db, "volume_table", "font_id");
                // Needed only for a volume_table that was created before font_id was part of the
                // create statement above, because IF NOT EXISTS leaves an existing table
                // unchanged; SQLite accepts a column added with no declared type.
                if (!fontColumnPresent) {
                    db.execSQL("ALTER TABLE volume_table ADD COLUMN font_id");
                }

                // Check if "chapters" column exists in book_table_% tables, if not add to tables to drop list
                Cursor cursor = db.query("sqlite_master", null, "type=? AND name LIKE ?",
                        new String[]{"table", "book_table_%"}, null, null, null);
                // Names are collected while the cursor is open and dropped only after it is
                // closed, so sqlite_master is not changed during the iteration.
                ArrayList<String> tablesToDrop = new ArrayList<>();
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String tableName = cursor.getString(cursor.getColumnIndex("name"));
                        // A table with a null name is skipped and kept.
                        if (tableName != null && !DBContent.checkForTableColumn(db, tableName, "chapters")) {
                            tablesToDrop.add(tableName);
                        }
                    }
                    cursor.close();
                }

                //Drop tables with old schema
                for (String table: tablesToDrop) {
                    // The table name comes from sqlite_master and is concatenated unquoted into
                    // the statement.
                    db.execSQL("DROP TABLE IF EXISTS " + table);
                }

                //Create Static Tables
                TableVerse verseTable = new TableVerse("ENGESVO2");
                db.execSQL(verseTable.createString());
                TableVerse verseTablePlain = new TableVerse("ENGESVN2");
                db.execSQL(verseTablePlain.createString());
                TableBook bookTable = new TableBook("ENGESVO2");
                db.execSQL(bookTable.createString());
                TableBook bookTablePlain = new TableBook("ENGESVN2");
                db.execSQL(bookTablePlain.createString());
                TableChapter chapterTable = new TableChapter("ENGESVO2");
                db.execSQL(chapterTable.createString());
                TableChapter chapterTablePlain = new TableChapter("ENGESVN2");
                db.execSQL(chapterTablePlain.createString());
            }

        } catch (SQLiteException e) {
            // Errors are printed and swallowed, so opening still returns the database even when
            // the schema work stopped partway.
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative by old version: upgrading from 6 runs both statements, and
        // upgrading from 8 only adds rich.
        if (oldVersion < 7) {
            db.execSQL("ALTER TABLE language_table RENAME TO volume_table");
        }
        if (oldVersion < 9) {
            db.execSQL("ALTER TABLE volume_table ADD COLUMN rich int");
        }
    }
}
