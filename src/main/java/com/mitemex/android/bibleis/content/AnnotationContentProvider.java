package com.mitemex.android.bibleis.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.mitemex.android.bibleis.database.DBUser;

/**
 * The provider for authority "bibleis.annotations". The annotation sync adapter runs only against
 * this provider. It serves the user database's "annotations" table through the two URIs of
 * AnnotationContentDescriptor: the whole table (code 100) and one row by its _id (code 200).
 */
public class AnnotationContentProvider extends ContentProvider {

    private static final String TABLE = "annotations";

    @Override
    public boolean onCreate() {
        // The database is opened on first use, through DBUser.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (AnnotationContentDescriptor.URI_MATCHER.match(uri)) {
            case 100:
                return "vnd.android.cursor.dir/vnd." + AnnotationContentDescriptor.AUTHORITY;
            case 200:
                return "vnd.android.cursor.item/vnd." + AnnotationContentDescriptor.AUTHORITY;
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = getDatabase(uri);
        if (db == null) {
            return null;
        }
        return db.query(TABLE, projection, getSelection(uri, selection), getSelectionArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows are added only through the table URI.
        SQLiteDatabase db = getDatabase(uri);
        if (db == null || AnnotationContentDescriptor.URI_MATCHER.match(uri) != 100) {
            return null;
        }
        long id = db.insert(TABLE, null, values);
        return (id >= 0) ? ContentUris.withAppendedId(uri, id) : null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDatabase(uri);
        if (db == null) {
            return 0;
        }
        return db.delete(TABLE, getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDatabase(uri);
        if (db == null) {
            return 0;
        }
        return db.update(TABLE, values, getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
    }

    /**
     * Null for a URI the descriptor does not match, or when the table does not exist (it is
     * dropped on log out).
     */
    private SQLiteDatabase getDatabase(Uri uri) {
        if (AnnotationContentDescriptor.URI_MATCHER.match(uri) == UriMatcher.NO_MATCH
                || !DBUser.checkIfTableExists(getContext(), TABLE)) {
            return null;
        }
        return DBUser.getDatabase(getContext());
    }

    /**
     * A single-row URI adds "_id=?" to the caller's selection.
     */
    private static String getSelection(Uri uri, String selection) {
        if (AnnotationContentDescriptor.URI_MATCHER.match(uri) == 200) {
            return (selection == null || selection.length() == 0) ? "_id=?" : "_id=? AND (" + selection + ")";
        }
        return selection;
    }

    /**
     * A single-row URI puts its last path segment, the row's _id, first among the arguments.
     */
    private static String[] getSelectionArgs(Uri uri, String[] selectionArgs) {
        if (AnnotationContentDescriptor.URI_MATCHER.match(uri) == 200) {
            int n = (selectionArgs != null) ? selectionArgs.length : 0;
            String[] args = new String[n + 1];
            args[0] = uri.getLastPathSegment();
            for (int i = 0; i < n; i++) {
                args[i + 1] = selectionArgs[i];
            }
            return args;
        }
        return selectionArgs;
    }
}
