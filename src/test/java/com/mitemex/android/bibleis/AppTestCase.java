package com.mitemex.android.bibleis;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.view.ViewGroup;
import android.view.View;

import android.preference.PreferenceManager;

import com.mitemex.android.bibleis.activity.AccountLoginActivity;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.services.AudioService;
import com.mitemex.android.bibleis.services.DownloadService;
import com.mitemex.android.bibleis.utils.RestClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the stand-in server, fresh app state, and the host's part of Android
 * (building the activities and services the app starts, letting background work finish).
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestCase {

    protected Application app;
    /** The services bindable() created, which later start commands reach. */
    private final java.util.Map<Class<?>, Service> boundServices = new java.util.HashMap<>();
    private final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<?>> controllers = new java.util.HashMap<>();
    /** Every service the host created, destroyed when the test ends as the app's process would. */
    private final java.util.List<ServiceController<?>> services = new java.util.ArrayList<>();

    @Before
    public void startHost() throws Exception {
        // The shipped catalogue's image and font addresses name port 8089; -Dstandin.port picks another.
        StandInServer.start(Integer.getInteger("standin.port", 8089));
        app = RuntimeEnvironment.getApplication();
        // The app keeps its database helpers in statics, each holding the first test's context.
        clearStatic(com.mitemex.android.bibleis.database.DatabaseHelper.class, "mDbHelper");
        clearStatic(com.mitemex.android.bibleis.database.DBUser.DatabaseHelper.class, "mDbHelper");
        clearStatic(com.mitemex.android.bibleis.database.DBUser.class, "mDatabase");
        clearStatic(com.mitemex.android.bibleis.database.DBContent.class, "mDatabase");
        clearStatic(com.mitemex.android.bibleis.database.DBContentOld.class, "mDatabase");
        clearStatic(com.mitemex.android.bibleis.database.DBContentOld.DatabaseHelper.class, "mDbHelper");
        // Sticky events (a login's DownloadAgreementLoginEvent) would reach the next test's screens.
        de.greenrobot.event.EventBus.getDefault().removeAllStickyEvents();
        // A phone's shared storage is mounted (Robolectric's default is "removed", which makes the
        // start's migration put "null" + "BibleAudio/" in the working directory).
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Robolectric has no content service: sync status listeners (the notebook's) are taken and dropped.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.content.ContentResolver.class, "sContentService",
                java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {android.content.IContentService.class}, (proxy, method, args) -> null));
    }

    /**
     * The end of the app's process: its activities and services are destroyed (their players and
     * timers stop), and its background work ends (for at most ten seconds), so that none of it
     * reopens a database with this test's context after the next test has cleared the helpers.
     */
    @After
    public void stopHost() {
        settle();
        for (org.robolectric.android.controller.ActivityController<?> activity : controllers.values()) {
            try {
                activity.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already paused, stopped or destroyed by the test
            }
        }
        for (ServiceController<?> service : services) {
            try {
                service.destroy();
            } catch (RuntimeException e) {
                // already destroyed
            }
        }
        settle();
        for (int i = 0; i < 400 && appWorkRunning(); i++) {
            sleep(25);
        }
    }

    private static boolean appWorkRunning() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() != Thread.currentThread()) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().startsWith("com.mitemex.")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    protected static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper and waits until the app's background tasks are done. */
    protected static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        for (int i = 0; i < 400 && quiet < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (running the main looper) until the condition holds; fails after 20 seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 800; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(25);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Waits until the screen shows something, letting its frames (layout passes) run meanwhile. */
    protected static void waitForScreen(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            advance(20);
            return condition.getAsBoolean();
        });
    }

    /** Moves the main looper's clock on, running what falls due. */
    protected static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps the middle of the view as a finger would, through its window (what lies on top gets it). */
    protected static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        advance(500);
        settle();
    }

    /** Fills in AccountLoginActivity (opened in sign-up mode), confirms the address and waits. */
    protected void completeSignUp(AccountLoginActivity login, String email) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        ((EditText) login.findViewById(R.id.confirm)).setText("secret1");
        shadowOf(login).clickMenuItem(R.id.account_login_menu_login);
        clickPositive();
        waitFor("the new account", () -> login.isFinishing());
    }

    /** Presses the positive button of the latest dialog. */
    protected static void clickPositive() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull("a dialog", dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The shown text view (row, button, action mode item) with that text in the activity, or null. */
    protected static View shown(Activity activity, String text) {
        settle();
        return find(activity.getWindow().getDecorView(), text);
    }

    protected static View find(View view, String text) {
        return find(view, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown());
    }

    /** The first view in the tree, depth first, that the test accepts, or null. */
    protected static View find(View view, java.util.function.Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // A list's rows as its adapter builds them, read as the user sees them.

    /** The list row at a position (the list shows all its rows). */
    protected static View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** What each row of a list shows: its texts joined by " | ". */
    protected static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(text(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /** The text of each row's view with that id, or "-- " and the row's text for a row without one (a header). */
    protected static List<String> rows(ListView list, int textId) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(textId);
            rows.add(text != null ? text.getText().toString() : "-- " + text(row));
        }
        return rows;
    }

    /** The rows of a library list: each item's value of that key, or "-- name" for a section header. */
    protected static List<String> rows(ListView list, String key) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            java.util.Map<?, ?> item = (java.util.Map<?, ?>) list.getAdapter().getItem(i);
            rows.add(Boolean.TRUE.equals(item.get("separator")) ? "-- " + item.get("name") : (String) item.get(key));
        }
        return rows;
    }

    /** Taps the first row whose text contains the given text (a list item click if the row takes no tap). */
    protected static void tap(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row).contains(text)) {
                if (!row.performClick()) {
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                }
                settle();
                return;
            }
        }
        throw new AssertionError("no row shows " + text + " in " + rows(list));
    }

    /** The texts a view shows, joined by " | " (none for a view that is not visible). */
    protected static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String part = text(((ViewGroup) view).getChildAt(i));
                if (part.length() > 0) {
                    text.append(text.length() > 0 ? " | " : "").append(part);
                }
            }
        }
        return text.toString();
    }

    /** Starts the app as the launcher does. */
    protected Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, "com.mitemex.android.bibleis.activity.LaunchActivity");
        return start(intent);
    }

    /** A user who signed up earlier (on another device): the account server knows them. Returns their id. */
    protected long onServer(String first, String last, String email, String password, String... profile) {
        String id = RestClient.BISPost(app, "users/user",
                new String[] { "first_name", "last_name", "email", "password" },
                new String[] { first, last, email, password }).toString().replaceAll(".*?\"id\":\"(\\d+)\".*", "$1");
        for (int i = 0; i + 1 < profile.length; i += 2) {
            RestClient.BISPost(app, "users/profile", new String[] { "user_id", "field_name", "field_value" },
                    new String[] { id, profile[i], profile[i + 1] });
        }
        return Long.parseLong(id);
    }

    /**
     * A later start, once onboarding has chosen a Bible: the first start has set up the content
     * database, the Bible's books and the book's chapters are fetched as onboarding does, onboarding
     * is off and the default chapter is the given one; the services the reader binds are in place.
     * Launches the app and builds the reader it opens.
     */
    protected NavigationActivity openReader(String damId, String bookId, int chapter) {
        launch();
        shadowOf(app).clearNextStartedActivities();
        DBContent.getBooksIfNotDownloaded(app, damId);
        DBContent.getChaptersIfNotDownloaded(app, damId, bookId);
        Chapter start = new Chapter(damId, bookId, chapter);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("show_onboarding", false)
                .putString("chapter", start.toJSONString()).commit();
        bindable(AudioService.class);
        bindable(DownloadService.class);
        launch();
        return startNext();
    }

    /** Builds the activity an intent names, as the system would, and lets it settle. */
    protected <T extends Activity> T start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            T activity = controller.get();
            controllers.put(activity, controller);
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The controller of an activity start() built, to move it through its life (pause, resume, ...). */
    protected org.robolectric.android.controller.ActivityController<?> controllerOf(Activity activity) {
        return controllers.get(activity);
    }

    /** The next activity the app asked to start (failing when there is none). */
    protected Intent nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue("no activity was started", intent != null);
        return intent;
    }

    /** Builds the next activity the app started. */
    protected <T extends Activity> T startNext() {
        return start(nextStarted());
    }

    /** Runs each service the app started with startService, as the system would. */
    protected void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            runService(intent);
        }
        settle();
    }

    protected <S extends Service> S runService(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<S> type = (Class<S>) Class.forName(intent.getComponent().getClassName());
            // A service that is already running (bound) gets the start command itself, as on a device.
            S running = type.cast(boundServices.get(type));
            if (running != null) {
                running.onStartCommand(intent, 0, 1);
                return running;
            }
            ServiceController<S> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            services.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The running (bound) service of that class that bindable() created, or null. */
    protected <S extends Service> S running(Class<S> type) {
        return type.cast(boundServices.get(type));
    }

    /** Creates a service and hands its binder to every bindService call for it. */
    protected <S extends Service> S bindable(Class<S> type) {
        ServiceController<S> controller = Robolectric.buildService(type).create();
        services.add(controller);
        S service = controller.get();
        boundServices.put(type, service);
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.onBind(intent));
        return service;
    }
}
