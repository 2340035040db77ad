package com.rendavio.library;

import android.content.Context;
import android.util.Log;

import com.rendavio.library.internal.Database;
import com.rendavio.library.internal.EtResponse;
import com.rendavio.library.internal.TrackerService;
import com.rendavio.library.internal.Utils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * RendaVio is a singleton that handles sending events to the MI6 Tracker web service.  Initialization is
 * simple.
 *
 * Example<br><br>
 *
 * <pre>
 *   {@code
 *     RendaVio.initializeWithApiKey(this, apiKey, appDomain, appName, appVersion);
 *     RendaVio instance = RendaVio.getInstance();
 *   }
 * </pre>
 *
 * To send an event, create an instance of the event, then pass it to the instance of RendaVio.
 * Events are saved in a local database and kept there until they have been sent or can't be sent.
 */
public class RendaVio {

    /**
     * Set once by initializeWithApiKey and never reset, so the first call's settings hold for the
     * process.
     */
    private static RendaVio sInstance;
    /**
     * One worker thread runs every save and sync in submission order, so a sync never overlaps
     * another sync or a save.
     */
    private static ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    private final String apiKey;
    private final String appName;
    private final String appVersion;
    private final String appDomain;
    private final Context context;

    private final Utils.Prefs prefs;

    private TrackerService service;
    private Database database;

    private OnSyncListener listener;

    /**
     * True only while syncToWeb runs. It is guarded by this object's monitor because trackEvent
     * reads it on the caller's thread.
     */
    private boolean isSyncingToWeb;

    /**
     * Creates the RendaVio object using the values passed in by the initializeWithApiKey method.
     * @param apiKey The API key to be used to send data to the web app.
     */
    private RendaVio(Context context, String apiKey, String appDomain, String appName, String appVersion) {
        this.context = context;
        this.apiKey = apiKey;
        this.appDomain = appDomain;
        this.appName = appName;
        this.appVersion = appVersion;

        prefs = new Utils.Prefs(context);
    }

    /**
     * Built lazily on first use. Synchronized so callers on different threads share one instance.
     */
    synchronized TrackerService getService() {
        if (service == null) {
            service = Utils.buildService(apiKey);
        }

        return service;
    }

    synchronized Database getDatabase() {
        if (database == null) {
            database = new Database(context);
        }

        return database;
    }

    /**
     * Gets the RendaVio singleton instance or null if the RendaVio has not been instantiated.
     * @return the RendaVio instance, or null if the RendaVio has not been initialized.
     */
    public static synchronized RendaVio getInstance() {
        // Does not create an instance. Callers must handle the null returned before
        // initialization.
        if (sInstance == null) {
            Log.e("RendaVio", "RendaVio was not first initialized.");
        }

        return sInstance;
    }

    /**
     * Adds an event to the list of events to be sent to the web app.  Events are saved into a local database
     * on a background thread and, unless a sync is already running, the event and any other waiting events
     * are sent.  If there is a recoverable network error, the events are kept and resent with the next sync.
     * @param event The event to be sent to the web app.
     */
    public void trackEvent(final Event event) {
        // Without a key the event is dropped, not saved for later.
        if (this.apiKey == null) {
            Log.e("RendaVio", "Event tracker API key not set.  Tracking events will not be logged");
            return;
        }

        addAppInfo(event);

        // During a sync the event is only saved. It goes out with the sync started by a later
        // trackEvent, not by this call.
        if (isSyncingToWeb()) {
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Database db = getDatabase();
                    db.saveEvent(event);
                }
            });
        }
        else {
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Database db = getDatabase();
                    db.saveEvent(event);

                    syncToWeb(db);
                }
            });
        }
    }

    private synchronized boolean isSyncingToWeb() {
        return isSyncingToWeb;
    }

    private void syncToWeb(Database database) {
        try {
            synchronized (this) {
                isSyncingToWeb = true;
            }

            // Sends every stored event in one request.
            List<Event> allEvents = database.getAllEvents();

            TrackerService service = getService();

            EtResponse response = service.postEvents(new TrackerService.ListOfEvents(allEvents));

            // deleteEvents removes all stored rows. In this class saves run only on the same
            // single thread after this task, so none saved meanwhile is lost unsent.
            if (response.getCode() == 200 || !Utils.isRecoverable(response.getCode())) {
                // Either all is well, or the error is not recoverable.  Don't keep the events anymore.
                database.deleteEvents();

                if (listener != null) {
                    listener.onSyncComplete();
                }
            }
            // else, it is recoverable.  Keep the events for the next sync.
        } catch (RetrofitError e) {
            RetrofitError.Kind kind = e.getKind();

            Response response = e.getResponse();
            // NETWORK errors and recoverable HTTP statuses keep the events. Conversion or
            // unexpected errors and other HTTP statuses delete them for good, without calling the
            // listener.
            if (kind == RetrofitError.Kind.NETWORK
                    || (kind == RetrofitError.Kind.HTTP && Utils.isRecoverable(response.getStatus()))) {
                // Recoverable error: keep the events for the next sync.
            }
            else {
                database.deleteEvents();
            }
        }
        finally {
            // In finally so the flag is cleared even when an unchecked exception escapes. A stuck
            // flag would leave later events saved but never sent.
            synchronized (this) {
                isSyncingToWeb = false;
            }
        }
    }

    /**
     * Stamps app details and the time when tracked, before queueing. Time is in whole seconds,
     * e.g. 12,345 ms becomes 12.
     */
    private void addAppInfo(Event event) {
        event.setAppDomain(this.appDomain);
        event.setAppName(this.appName);
        event.setAppVersion(this.appVersion);

        // update the timestamp on the event
        event.setTimestamp(System.currentTimeMillis() / 1000);
    }

    /**
     * Called once to set the singleton instance.
     * @param context The context used to send information to the web app from.
     * @param apiKey The API key to be used.
     * @param appDomain An application identifier.
     * @param appName An arbitrary application name to be passed in.
     * @param appVersion The version of the application.
     */
    public static void initializeWithApiKey(Context context, String apiKey, String appDomain, String appName, String appVersion) {
        // A later call is ignored along with its arguments, even a different key.
        if (sInstance == null) {
            sInstance = new RendaVio(context, apiKey, appDomain, appName, appVersion);
        }
        else {
            Log.i("RendaVio", "RendaVio was already initialized");
        }
    }

}
