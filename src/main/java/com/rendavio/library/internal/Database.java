/*
 * Stores Event objects in a local SQLite table, with each row holding the event serialized to JSON
 * by Gson and a flag derived from its coordinates. Saving converts an event to ContentValues and
 * inserts it. Reading runs a full-table query, walks the cursor, rebuilds each event from its JSON
 * and then overwrites its id with the row's _id. Deleting removes every row in a single call.
 */
package com.rendavio.library.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.rendavio.library.Event;

import java.util.ArrayList;
import java.util.List;

public class Database extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "internal_events_db";
    private static final int VERSION = 1;

    private final Gson gson = new Gson();

    public Database(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(
                "CREATE TABLE " + TABLE_NAME + " (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COL_EVENT_JSON + " TEXT NOT NULL, " +
                        COL_HAS_LOCATION + " INTEGER NOT NULL" +
                ");"
        );
    }

    /**
     * Empty, so raising VERSION leaves an existing table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) { }

    //// API

    public long saveEvent(Event event) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues eventValues = toContentValuesFrom(event);
        // Returns the new row id, or -1 if the insert fails, for example when a positive event id
        // already exists as _id.
        return db.insert(TABLE_NAME, null, eventValues);
    }

    public List<Event> getAllEvents() {
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(query, null);
        List<Event> events = getEventsFromCursor(cursor);
        // The cursor is closed only after every row has been converted.
        cursor.close();
        return events;
    }

    private List<Event> getEventsFromCursor(Cursor cursor) {
        List<Event> events = new ArrayList<>();
        // On an empty table moveToFirst returns false, so the loop is skipped and an empty list is
        // returned.
        boolean ready = cursor.moveToFirst();
        while(ready) {
            events.add(toEventFrom(cursor));
            ready = cursor.moveToNext();
        }
        return events;
    }

    public boolean deleteEvents() {
        int numberOfRowsDeleted =
                getWritableDatabase().delete(TABLE_NAME, null, null);
        // An empty table deletes zero rows and yields false.
        return numberOfRowsDeleted > 0;
    }

    //// INTERNALS

    private static final String TABLE_NAME = "events_table";
    private static final String COL_EVENT_JSON = "event_json";
    private static final String COL_HAS_LOCATION = "has_location";

    ContentValues toContentValuesFrom(Event event) {
        ContentValues eventValues = new ContentValues();
        // Ids of zero or below are left out so that AUTOINCREMENT assigns a fresh _id.
        if(event.getId() > 0) {
            eventValues.put("_id", event.getId());
        }
        String eventJson = gson.toJson(event);
        eventValues.put(COL_EVENT_JSON, eventJson);
        double latitude = event.getLatitude();
        double longitude = event.getLongitude();
        // Both coordinates must be strictly positive: latitude 48.1 with longitude -2.3 gives
        // false, and so does 0 with 0.
        boolean hasLocation = latitude > 0 && longitude > 0;
        eventValues.put(COL_HAS_LOCATION, hasLocation);
        return eventValues;
    }

    Event toEventFrom(Cursor cursor) {
        int idIdx = cursor.getColumnIndex("_id");
        int eventJsonIdx = cursor.getColumnIndex(COL_EVENT_JSON);
        String eventJson = cursor.getString(eventJsonIdx);
        Event event = gson.fromJson(eventJson, Event.class);
        // The id parsed from the JSON is replaced by the row's _id, so the event matches its
        // stored row.
        event.setId(cursor.getLong(idIdx));
        return event;
    }

}
