/*
 * Keeps one writable SQLite database for the whole process, opened through a nested singleton
 * helper on the "bibleis_db" file at schema version 7. The helper's create, open and upgrade
 * callbacks are empty, so this class builds and migrates no tables itself. Both classes refuse
 * cloning so each keeps a single instance.
 */
package com.mitemex.android.bibleis.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBContentOld     {

	/**
	 * Shared by every caller once it is set and never reset here.
	 */
	private static SQLiteDatabase mDatabase;
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();   
	}
	
	/**
	 * @return The database for the application.
	 */
	public static synchronized SQLiteDatabase getDatabase(Context appC) {
		// Synchronized, so concurrent first calls open the database only once; the Context from
		// the first call is the one kept, and later contexts are ignored.
		if (mDatabase == null) {
			DatabaseHelper dbHelper = DatabaseHelper.getDatabaseHelper(appC);
			mDatabase = dbHelper.getWritableDatabase();
		}
		return mDatabase;
	}
	
	public static class DatabaseHelper extends SQLiteOpenHelper {
		private static DatabaseHelper mDbHelper;
		private static final int DATABASE_VERSION = 7;
		
		@Override
		public void onCreate(SQLiteDatabase db) {
		}
	
		private DatabaseHelper(Context appC) {
			super(appC, "bibleis_db", null, DATABASE_VERSION);
		}
		
		/**
		 * @return The database helper for this application.
		 */
		public static synchronized DatabaseHelper getDatabaseHelper(Context appC) {
			if (mDbHelper == null) {
				mDbHelper = new DatabaseHelper(appC);
			}
			return mDbHelper;
		}
		
		@Override
		public Object clone() throws CloneNotSupportedException {
			throw new CloneNotSupportedException();   
		}
		
		@Override
		public void onOpen(SQLiteDatabase db) {			
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {			
		}
		
	}
}
