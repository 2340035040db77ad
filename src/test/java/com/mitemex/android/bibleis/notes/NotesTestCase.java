package com.mitemex.android.bibleis.notes;

import android.accounts.Account;
import android.app.Activity;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.mitemex.android.bibleis.AppTestCase;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.AccountLoginActivity;
import com.mitemex.android.bibleis.activity.AnnotationsActivity;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.adapters.MenuAdapter;
import com.mitemex.android.bibleis.services.AnnotationDownloadService;
import com.mitemex.android.bibleis.services.SyncService;
import com.mitemex.android.bibleis.utils.AccountInstance;
import com.mitemex.android.bibleis.utils.AnnotationSync;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the annotation job tests: signing up or in through the app, another device of
 * the user (annotations stored on the stand-in server directly), the page script's calls into the
 * reader, and the host's part of the annotation download and of a sync (running the adapter the
 * app's SyncService hands out, as the system's sync manager does when the app has asked for one).
 */
public abstract class NotesTestCase extends AppTestCase {

    static final String AUTHORITY = "bibleis.annotations";

    @Before
    public void resetSync() {
        // AnnotationSync keeps its progress in statics.
        AnnotationSync.reset();
    }

    /** Signs a new e-mail user up through the app, and lets the first annotation download run. */
    protected void signUp(String email) {
        AccountLoginActivity login = start(new Intent(app, AccountLoginActivity.class)
                .putExtra("account_sign_up", true));
        completeSignUp(login, email);
        runDownload();
    }

    /** Runs the annotation download the app started (the host starts the service) to its end. */
    protected void runDownload() {
        startDownload();
        waitFor("the download", () -> !AnnotationSync.isSyncing());
        settle();
    }

    /** Drawer, "notebook": the notebook replaces the reader. */
    protected void openNotebook(NavigationActivity nav) {
        ListView drawer = nav.findViewById(R.id.left_drawer);
        int notebook = ((MenuAdapter) drawer.getAdapter()).getPositionForId("notebook");
        drawer.performItemClick(null, notebook, notebook);
        settle();
        shadowOf(app).clearNextStartedActivities();
    }

    /** Drawer, "notebook", then one of its rows (R.id.view_bookmarks ...): the list it opens. */
    protected AnnotationsActivity openNotebookList(NavigationActivity nav, int row) {
        openNotebook(nav);
        assertTrue("enabled", nav.findViewById(row).isEnabled());
        nav.findViewById(row).performClick();
        return startNext();
    }

    /** What an annotation list shows, row by row: "-- Book" for a book's header, else the reference. */
    protected static List<String> rows(AnnotationsActivity list) {
        return rows((ListView) list.findViewById(R.id.list), R.id.annotation_title);
    }

    /** Taps a row of an annotation list and builds the screen it opens. */
    protected <T extends Activity> T tapRow(AnnotationsActivity list, int position) {
        ListView rows = list.findViewById(R.id.list);
        shadowOf(rows).populateItems();
        rows.performItemClick(rows.getChildAt(position), position, position);
        settle();
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        return start(request != null ? request.intent : nextStarted());
    }

    /** Logs an existing e-mail user in through AccountLoginActivity (login mode). */
    protected void logIn(AccountLoginActivity login, String email) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        shadowOf(login).clickMenuItem(R.id.account_login_menu_login);
        waitFor("the account", () -> login.isFinishing());
    }

    /**
     * Another device of the user: stores or deletes annotations on the server (type, dam, book,
     * chapter, verse, value - colour or note text).
     */
    protected static long storedElsewhere(long user, String type, String book, int chapter, int verse, String value)
            throws IOException {
        return storedElsewhere(user, type, "ENGESVN2ET", book, chapter, verse, value);
    }

    /** Returns the server's id of the annotation. */
    protected static long storedElsewhere(long user, String type, String dam, String book, int chapter, int verse,
            String value) throws IOException {
        String answer = bis("POST", "annotations/" + type, "user_id=" + user + "&dam_id=" + dam + "&book_id=" + book
                + "&chapter_id=" + chapter + "&verse_id=" + verse
                + (type.equals("note") ? "&note=" : "&color=") + (value != null ? value : ""));
        return id(answer);
    }

    protected static void deletedElsewhere(String type, long id) throws IOException {
        String answer = bis("DELETE", "annotations/" + type + "?id=" + id, null);
        assertTrue(answer, answer.contains("Done"));
    }

    private static long id(String answer) {
        Matcher id = Pattern.compile("\"id\":\"?(\\d+)").matcher(answer);
        assertTrue(answer, id.find());
        return Long.parseLong(id.group(1));
    }

    private static String bis(String method, String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("bibleis.server") + "/bis/" + path)
                .openConnection();
        connection.setRequestMethod(method);
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Starts the annotation download the app asked for (the host starts the service). */
    protected void startDownload() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(AnnotationDownloadService.class.getName())) {
                runService(intent);
                return;
            }
        }
        fail("no annotation download was started");
    }


    /** The reader's page once the WebView has loaded the chapter the app built. */
    protected static WebView page(Activity reader) {
        WebView page = reader.findViewById(R.id.pageVerses);
        waitFor("the chapter page", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        // The WebView finishes loading it (once: later script calls are no page loads).
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/");
        settle();
        return page;
    }

    /** Calls one of the reader's "jscallback" methods as the page script does. */
    protected static void pageCalls(WebView page, String name, Object... args) {
        Object callback = shadowOf(page).getJavascriptInterface("jscallback");
        try {
            for (Method method : callback.getClass().getMethods()) {
                if (method.getName().equals(name)) {
                    method.setAccessible(true);
                    method.invoke(callback, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        settle();
    }

    /** The page's verseclick: a tap on the verse, low on a 600 unit high window. */
    protected static void tapVerse(WebView page, int verse) {
        pageCalls(page, "JSshowVersePopup", 10, 300, 340, 340, 40, 600, verse);
    }

    protected Account account() {
        return AccountInstance.getAndroidAccount(app);
    }

    /** The syncs the app has asked Android for (for the signed-in account). */
    protected ShadowContentResolver.Status syncStatus() {
        return ShadowContentResolver.getStatus(account(), AUTHORITY);
    }

    /**
     * The host's part of the last requested sync: binds the app's SyncService and starts its
     * adapter with the requested extras, then waits for the adapter to report the end.
     */
    protected void runRequestedSync() throws Exception {
        runSync(syncStatus().syncExtras);
    }

    /** The host runs a sync of the account with these extras (e.g. a periodic one). */
    protected void runSync(Bundle extras) throws Exception {
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent(app, SyncService.class)));
        AtomicBoolean finished = new AtomicBoolean();
        // The system's sync manager is the caller.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.set(true);
            }
        }, AUTHORITY, account(), extras != null ? extras : new Bundle());
        ShadowBinder.reset();
        waitFor("the sync", finished::get);
    }
}
