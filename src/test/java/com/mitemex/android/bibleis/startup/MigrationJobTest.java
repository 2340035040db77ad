/*
 * Seeds what an older app version left behind: two mp3 files in two external folders, and a
 * version-7 bibleis_db with bookmark and note tables. It then launches and checks what the
 * migration carried into DBUser and where the audio went. Migration runs through started services,
 * so the test runs them and waits until the old database file is gone before reading annotations.
 * Audio takes two launches: the first moves the files out of their old folders, and the second
 * puts them into the BibleAudio folder.
 */
package com.mitemex.android.bibleis.startup;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.mitemex.android.bibleis.AppTestCase;
import com.mitemex.android.bibleis.database.DBUser;
import com.mitemex.android.bibleis.dataclasses.Annotation;
import com.mitemex.android.bibleis.dataclasses.Chapter;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Migrate bookmarks, notes and audio left by an older version of the app. */
public class MigrationJobTest extends AppTestCase {

    /**
     * Creates an empty file, making its folders first. Only its name and existence are checked
     * later. The mkdirs result is ignored, so an existing folder is fine.
     */
    private static File file(File dir, String name) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        new FileOutputStream(file).close();
        return file;
    }

    @Test
    public void bookmarksNotesAndAudioOfAnOlderVersionMoveIntoTheApp() throws Exception {
        // What an older version left: audio in its two folders, bookmarks and notes in bibleis_db.
        File root = Environment.getExternalStorageDirectory();
        File mark = file(new File(root, "BibleIs/Audio"), "B02___01_Mark________ENGESVN2DA.mp3");
        // The two files sit in different old folders, so both locations the migration reads from
        // are covered.
        File john = file(new File(root, "Android/data/" + app.getPackageName() + "/Audio"), "B04___03_John________ENGESVN2DA.mp3");
        File oldDb = app.getDatabasePath("bibleis_db");
        oldDb.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(oldDb, null);
        old.execSQL("CREATE TABLE bookmark_table (_id integer primary key autoincrement, dam_id text, book_number int, "
                + "chapter_number int, verse_number int, verse text, timestamp int)");
        old.execSQL("CREATE TABLE note_table (_id integer primary key autoincrement, dam_id text, book_number int, "
                + "chapter_number int, verse_number int, note_text text, note_color text, timestamp int)");
        String bookmark = "INSERT INTO bookmark_table (dam_id, book_number, chapter_number, verse_number, verse, timestamp) VALUES (?, ?, ?, ?, ?, ?)";
        // Book 41, chapter 1, verse 3 is read back below as Mark 1:3, and 43/3/16 as John 3:16.
        old.execSQL(bookmark, new Object[] {"ENGESVN2ET", 41, 1, 3, "Grandmother Penn tied the knots faster than anyone in town.", 1300000000000L});
        old.execSQL(bookmark, new Object[] {"ENGESVN2ET", 43, 3, 16, "So the lamps of the market ...", 1300000001000L});
        String note = "INSERT INTO note_table (dam_id, book_number, chapter_number, verse_number, note_text, note_color, timestamp) VALUES (?, ?, ?, ?, ?, ?, ?)";
        // This colour comes back as the highlight "orange"; the same verse also carries the
        // bookmark above, so one annotation merges both rows.
        old.execSQL(note, new Object[] {"ENGESVN2ET", 41, 1, 3, "Knots again", "#FCB96A", 1300000002000L});
        // A colour the highlights never had: the note comes over without a highlight.
        old.execSQL(note, new Object[] {"ENGESVN2ET", 43, 1, 1, "Olive oil", "#123456", 1300000003000L});
        // No colour at all: the same.
        old.execSQL(note, new Object[] {"ENGESVN2ET", 43, 1, 2, "Pressed olives", null, 1300000004000L});
        old.setVersion(7);
        old.close();

        launch();
        runStartedServices();
        // The old file's removal is taken as the end of the migration; annotations are read only
        // after it is gone.
        waitFor("the migration", () -> !oldDb.exists());

        Annotation knots = DBUser.getAnnotation(app, new Chapter("ENGESVN2ET", "Mark", 1), 3);
        assertTrue(knots.bookmark);
        assertEquals("Knots again", knots.note);
        assertEquals("orange", knots.highlight);
        assertTrue(DBUser.getAnnotation(app, new Chapter("ENGESVN2ET", "John", 3), 16).bookmark);
        Annotation olive = DBUser.getAnnotation(app, new Chapter("ENGESVN2ET", "John", 1), 1);
        assertEquals("Olive oil", olive.note);
        assertFalse(olive.bookmark);
        // Either null or an empty string is accepted as "no highlight".
        assertTrue(olive.highlight == null || olive.highlight.isEmpty());
        // The note with a null colour still brings its text over.
        assertEquals("Pressed olives", DBUser.getAnnotation(app, new Chapter("ENGESVN2ET", "John", 1), 2).note);

        // The audio is moved on; the next start brings it into the audio folder.
        assertFalse(mark.exists());
        assertFalse(john.exists());
        launch();
        // The target folder is the app's external files dir "BibleAudio/", and the file names are
        // unchanged.
        File audio = app.getExternalFilesDir("BibleAudio/");
        assertTrue(new File(audio, mark.getName()).exists());
        assertTrue(new File(audio, john.getName()).exists());
    }
}
