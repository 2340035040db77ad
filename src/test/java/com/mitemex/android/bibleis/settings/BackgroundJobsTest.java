/*
 * Tests the app's background work. One test covers the three repeating alarms that refresh the
 * content database from the server. The other covers the usage events that the RendaVio tracker
 * stores and posts. Before each test the tracker's static instance is cleared and the application
 * is created again, so the tracker serves this test's app. Results are checked in StandInServer's
 * request logs, in the content database through rows(), in the tracker's own events database
 * through storedEvents(), and in the shadow AlarmManager through alarm().
 */
package com.mitemex.android.bibleis.settings;

import android.app.AlarmManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.mitemex.android.bibleis.AppTestCase;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.services.AudioService;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.rendavio.library.RendaVio;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import standin.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Background jobs: the scheduled catalogue updates and the usage events.
 */
public class BackgroundJobsTest extends AppTestCase {

    /**
     * The intent actions of the scheduled update alarms; alarm() matches them against each pending
     * intent's action.
     */
    private static final String BOOKS = "com.mitemex.android.bibleis.UPDATE_BOOK_DATA";
    private static final String FILMS = "com.mitemex.android.bibleis.UPDATE_JF_DATA";
    private static final String BANNERS = "com.mitemex.android.bibleis.UPDATE_BANNER_DATA";
    private static final long MINUTE = 60 * 1000L;

    /** RendaVio is set up once per process (BibleIs.onCreate): it may hold an earlier test's application. */
    @Before
    public void startTrackerWithThisApp() throws Exception {
        // The clear must come before onCreate, so that the set-up run by onCreate starts from no
        // instance.
        clearStatic(RendaVio.class, "sInstance");
        app.onCreate();
    }

    /** The start's alarms reach the receiver and each update refreshes its tables from the server. */
    @Test
    public void scheduledUpdatesRefreshTheCatalogue() throws Exception {
        NavigationActivity nav = openReader("ENGESVN2ET", "Mark", 1);
        // 7 * 24 * 60 minutes is one week, 604,800,000 ms; the film and banner intervals of 24 *
        // 60 minutes are one day, 86,400,000 ms.
        assertEquals(7 * 24 * 60 * MINUTE, alarm(BOOKS).interval);
        assertEquals(24 * 60 * MINUTE, alarm(FILMS).interval);
        assertEquals(24 * 60 * MINUTE, alarm(BANNERS).interval);
        // The reader has stored the film clip of its chapter; the film update fetches the whole film.
        waitFor("the chapter's film clip", () -> rows("SELECT title FROM videos_table").contains("The Net Menders"));
        assertFalse(rows("SELECT title FROM videos_table").contains("JESUS (sample)"));
        String server = System.getProperty("bibleis.server");
        // Before the update the font URL does not start with the server base; after it, it equals
        // that base plus "/files/fonts/".
        assertFalse(rows("SELECT url FROM fonts").get(0).startsWith(server));
        // The request count before the alarms fire lets the check below look only at requests made
        // by the updates.
        int before = StandInServer.received("dbt").size();

        for (String action : new String[] { BOOKS, FILMS, BANNERS }) {
            alarm(action).operation.send();
        }
        settle();
        waitFor("the flags", () -> {
            // Services started by the alarms are run on every poll, so work they start in turn
            // gets run as well.
            runStartedServices();
            return GlobalResources.IsImageCached(server + "/files/flags/80X60/pg.png", app);
        });

        List<String> asked = StandInServer.received("dbt").subList(before, StandInServer.received("dbt").size());
        for (String request : new String[] { "library/book?key=YOUR_DBT_API_KEY&v=2&dam_id=ENGESVO2ET",
                "library/chapter?key=YOUR_DBT_API_KEY&v=2&dam_id=ENGESVO2ET&book_id=Gen", "country/countrylang?",
                "library/volumelanguagefamily?", "library/volume?", "library/asset?", "video/jesusfilm?" }) {
            // startsWith lets any further query parameters follow each expected prefix; entries
            // ending in "?" match any parameters at all.
            assertTrue(request, asked.stream().anyMatch(r -> r.startsWith("GET /dbt/" + request)));
        }
        assertEquals(Arrays.asList("Gen", "Ps"), rows("SELECT DISTINCT book_id FROM chapter_table_ENGESVO2 ORDER BY 1"));
        assertEquals(Arrays.asList("BCH", "ENG", "SPN"), rows("SELECT language_family_code FROM language_table ORDER BY 1"));
        assertEquals(Arrays.asList(server + "/files/flags/80X60/pg.png", server + "/files/flags/80X60/us.png"),
                rows("SELECT DISTINCT country_image FROM country_language_table ORDER BY 1"));
        assertTrue(GlobalResources.IsImageCached(server + "/files/flags/80X60/us.png", app));
        assertEquals(server + "/files/fonts/", rows("SELECT url FROM fonts").get(0));
        assertTrue(rows("SELECT url FROM cover_art_table WHERE dam_id = ? AND size = 2", "ENGESV2").get(0).startsWith(server));
        assertTrue(rows("SELECT title FROM videos_table").containsAll(
                Arrays.asList("The Net Menders", "The Lamp Maker and the Oil", "JESUS (sample)")));
        assertEquals(Arrays.asList("reading_plan"), rows("SELECT name FROM banners_table"));

        // Offline, the book update is put off: its alarm is set again for five minutes on.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Clearing the started services first means the null check below proves this alarm started
        // none.
        shadowOf(app).clearStartedServices();
        alarm(BOOKS).operation.send();
        settle();
        assertNull(shadowOf(app).getNextStartedService());
        // triggerAtTime minus now must fall in (4, 5] minutes; the lower bound leaves room for the
        // time the test itself spends.
        long due = alarm(BOOKS).triggerAtTime - System.currentTimeMillis();
        assertTrue(due > 4 * MINUTE && due <= 5 * MINUTE);
    }

    /** Reading and listening events are stored and posted; events the tracker can't take are sent later. */
    @Test
    public void readingAndListeningEventsReachTheTracker() throws Exception {
        // The shadow player only plays data sources registered this way; MediaInfo gives a 60000
        // ms (60 s) duration and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(System.getProperty("bibleis.server")
                + "/files/audio/ENGESVN2DA/Mark_001.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        NavigationActivity nav = openReader("ENGESVN2ET", "Mark", 1);

        shadowOf(app).clearStartedServices();
        nav.findViewById(R.id.player_change_chapter_play).performClick();
        settle();
        // The play tap starts the audio service, which the test runs itself to get the
        // AudioService instance.
        AudioService audio = runService(shadowOf(app).getNextStartedService());
        waitFor("playing", audio::isPlaying);
        // The listening event is waited for after this second tap on the same button.
        nav.findViewById(R.id.player_change_chapter_play).performClick();
        waitFor("the listening event", () -> posted().contains("\"event_type\":\"audio\""));
        assertTrue(posted().contains("\"dam_id\":\"ENGESVN2DA\""));

        controllerOf(nav).pause();   // the user leaves the reader
        waitFor("the reading event", () -> posted().contains("\"event_type\":\"read\""));
        assertTrue(posted().contains("\"dam_id\":\"ENGESVN2ET\""));
        assertTrue(posted().contains("\"app_name\":\"Bible Reader\""));
        // Once the tracker has finished, an empty events table shows that the posted events were
        // removed from storage.
        trackerDone();
        assertEquals(0, storedEvents());

        // The tracker can't be reached: the event stays stored and goes with the next one.
        int port = Integer.parseInt(System.getProperty("bibleis.server").replaceAll(".*:", ""));
        StandInServer.stop();
        // Another resume and pause makes a new read event while the server is down, so that event
        // can only stay stored.
        controllerOf(nav).resume().pause();
        trackerDone();
        int kept = storedEvents();
        assertTrue(kept > 0);
        StandInServer.start(port);
        controllerOf(nav).resume().pause();
        waitFor("the next post", () -> !StandInServer.received("rendavio").isEmpty());
        String post = StandInServer.received("rendavio").get(0);
        // split with limit -1 keeps trailing empty strings, so k occurrences give k + 1 pieces;
        // the post must carry the kept events plus the new one.
        assertEquals(post, kept + 1, post.split("\"event_type\":\"read\"", -1).length - 1);
        settle();
        trackerDone();
        assertEquals(0, storedEvents());
    }

    /**
     * Returns the first scheduled alarm whose pending intent has that action, and fails the test
     * when none does.
     */
    private ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm for " + action);
    }

    private static String posted() {
        return String.join("\n", StandInServer.received("rendavio"));
    }

    /** Waits until the tracker has done what it was given. */
    private static void trackerDone() throws Exception {
        // sExecutor is read from RendaVio's static field through reflection.
        ExecutorService tracker = ReflectionHelpers.getStaticField(RendaVio.class, "sExecutor");
        // get() blocks until the empty task has run, so work queued on the tracker before it has
        // been taken up.
        tracker.submit(() -> { }).get();
    }

    private int storedEvents() {
        // The tracker's database is opened read-only by its path and closed in the finally, so
        // each count leaves no handle open.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("internal_events_db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            return (int) android.database.DatabaseUtils.queryNumEntries(db, "events_table");
        } finally {
            db.close();
        }
    }

    /** The first column of the rows the app's content database gives for the query. */
    private List<String> rows(String sql, String... args) {
        List<String> rows = new ArrayList<>();
        // args are bound to the ? placeholders of the SQL, and the cursor is closed by
        // try-with-resources; a query with no rows gives an empty list.
        try (Cursor c = DBContent.getDatabase(app).rawQuery(sql, args)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0));
            }
        }
        return rows;
    }
}
