package com.mitemex.android.bibleis.downloads;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.mitemex.android.bibleis.AppTestCase;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.DownloadChaptersActivity;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.adapters.MenuAdapter;
import com.mitemex.android.bibleis.adapters.ReaderDownloadAdapter;
import com.mitemex.android.bibleis.aidl.IDownloadActivityCallback;
import com.mitemex.android.bibleis.services.DownloadService;
import com.mitemex.android.bibleis.utils.AudioDownloads;

import org.junit.Before;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import de.greenrobot.event.EventBus;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Offline downloads. The download service's queue, progress and clients (statics that outlive a
 * test) and the event bus start empty; the progress map and client list are kept here, so that a
 * test can hold a download at a known step by holding their locks, as the service's own threads do.
 */
public abstract class DownloadsTestCase extends AppTestCase {

    /** DownloadService's progress per download; its reports wait while a test holds this lock. */
    protected final Map<String, Integer> downloadProgress = new HashMap<>();
    /** DownloadService's clients; its broadcasts wait while a test holds this lock. */
    protected final RemoteCallbackList<IDownloadActivityCallback> downloadClients = new RemoteCallbackList<>();
    /** Set by openDownloadScreen: the audio download folder, and Genesis 2's file (sample Old Testament audio) in it. */
    protected File folder;
    protected File genesis2;

    @Before
    public void freshDownloads() throws Exception {
        Timer timer = (Timer) staticField(DownloadService.class, "m_queue_timer").get(null);
        if (timer != null) {
            timer.cancel();
        }
        clearStatic(DownloadService.class, "m_queue_timer");
        clearStatic(DownloadService.class, "m_download_tasks");
        clearStatic(DownloadService.class, "m_canceled_name");
        staticField(DownloadService.class, "m_download_progress").set(null, downloadProgress);
        staticField(DownloadService.class, "m_callback_list").set(null, downloadClients);
        // Subscribers left by earlier tests' screens.
        clearStatic(EventBus.class, "defaultInstance");
    }

    private static Field staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The device loses its connection (and the server is gone too). */
    protected void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        StandInServer.stop();
    }

    /** Opens the reader's download panel and waits for its items. */
    protected ReaderDownloadAdapter openDownloadPanel(NavigationActivity nav) {
        nav.findViewById(R.id.readerToolbar_downloads).performClick();
        ListView list = nav.findViewById(R.id.listDownload);
        waitFor("the download panel", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return (ReaderDownloadAdapter) list.getAdapter();
    }

    /** A row of the reader's download panel, as the list draws it now. */
    protected static View panelRow(NavigationActivity nav, int position) {
        ListView list = nav.findViewById(R.id.listDownload);
        return list.getAdapter().getView(position, null, list);
    }

    /** Opens "My Downloads" from the navigation menu. */
    protected static ListView openMyDownloads(NavigationActivity nav) {
        ListView menu = nav.findViewById(R.id.left_drawer);
        int position = ((MenuAdapter) menu.getAdapter()).getPositionForId("downloads");
        menu.performItemClick(null, position, position);
        settle();
        return nav.findViewById(R.id.activity_downloads_list);
    }

    /**
     * The licence agreement of the reader's Bible text (the open download panel's last row), with a
     * new account signed up on the way through its "Create an Account": the agreement's "I Accept".
     */
    protected Button textAgreement(NavigationActivity nav, String email) {
        ListView list = nav.findViewById(R.id.listDownload);
        int text = list.getAdapter().getCount() - 1;
        list.performItemClick(null, text, text);
        settle();
        Button button = nav.findViewById(R.id.text_download_is_logged_button);
        button.performClick();
        controllerOf(nav).pause().stop();
        completeSignUp(startNext(), email);
        controllerOf(nav).restart().start().resume();
        settle();
        return button;
    }

    /** Genesis 1's audio downloaded earlier, then the Bible's download screen, opened from My Downloads. */
    protected DownloadChaptersActivity openDownloadScreen() {
        NavigationActivity nav = openReader("ENGESVN2ET", "John", 1);
        folder = new File(AudioDownloads.getAudioDownloadPath(app));
        genesis2 = new File(folder, "A01____2_Genesis_____ENGESVO2DA.mp3");
        DownloadService.startDownload(nav, "ENGESVO2ET", "Gen", "1");
        runStartedServices();
        waitFor("an earlier download", () -> folder.list().length == 1);
        row(openMyDownloads(nav), "Sample Edition Non-Drama").performClick();
        return start(nextStarted());
    }

    /** Runs the start commands the app sent to services, without waiting for background work. */
    protected void deliverStartCommands() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            runService(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of the list that shows the text. */
    protected static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The chapters stored in a verse table, as "BOOK chapter", or none when there is no table. */
    protected List<String> storedChapters(String table) {
        List<String> chapters = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("bibleis_content_db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT book_id, chapter_id FROM " + table + " ORDER BY book_order, chapter_id", null)) {
            while (c.moveToNext()) {
                chapters.add(c.getString(0) + " " + c.getInt(1));
            }
        } catch (SQLiteException noTable) {
            // nothing stored
        } finally {
            db.close();
        }
        return chapters;
    }
}
