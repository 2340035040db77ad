/*
 * Drives the content database failure path end to end: a folder blocks the database file, startup
 * posts a notification, and its content intent leads to the error screen. The test then checks
 * what the screen's update, tell-friends and explore buttons start. Robolectric's package manager
 * is changed between steps, so the order matters: first only an app details settings handler is
 * registered, then a market handler is added, which changes what the same two buttons do. The
 * filter helper builds the intent filters those registrations need.
 */
package com.mitemex.android.bibleis.startup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import com.mitemex.android.bibleis.AppTestCase;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.ErrorScreenActivity;
import com.mitemex.android.bibleis.activity.NavigationActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Recover from a database error through the error screen. */
public class DatabaseErrorJobTest extends AppTestCase {

    @Test
    public void theDatabaseErrorNotificationOpensTheErrorScreenWithItsThreeButtons() throws Exception {
        // The content database can't be opened (its place is taken by a folder).
        app.getDatabasePath("bibleis_content_db").mkdirs();
        // The folder has to exist before launch, because the notification checked below is only
        // expected from a failed open during startup.
        launch();

        // getNotification returns null when nothing was posted under this id, so the assertNotNull
        // is the real check that the error was reported.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(532);
        assertNotNull(notification);
        // Sending the content intent acts as the user's tap; the activity it starts is read back
        // and built from that same intent.
        notification.contentIntent.send();
        Intent tapped = nextStarted();
        assertEquals(ErrorScreenActivity.class.getName(), tapped.getComponent().getClassName());
        Activity error = start(tapped);

        // No store app on the device: "update" says so, "tell friends" opens the app's details.
        shadowOf(app).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // With checkActivities(true), Robolectric makes startActivity fail for intents no
        // registered activity resolves. That is why "update" can fail while only this settings
        // activity is known.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("android.settings", "Details"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("android.settings", "Details"),
                filter(details.getAction(), "package"));
        // No registered activity handles a "market" URI yet, so the store can't be opened and the
        // app answers with an alert, which getLatestDialog picks up.
        error.findViewById(R.id.downloads_update_btn).performClick();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("The app store could not be opened.",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // Tell-friends falls back to the app details screen, whose data is "package:" followed by
        // the app's package name.
        error.findViewById(R.id.downloads_tell_friends_btn).performClick();
        Intent shown = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shown.getAction());
        assertEquals("package:" + app.getPackageName(), shown.getDataString());

        // With a store app: "update" and "tell friends" open the app's store page.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("store", "Store"));
        // Once this filter exists, both buttons resolve to the store page. The earlier checks
        // depended on it being absent, so this registration must stay after them.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("store", "Store"),
                filter(Intent.ACTION_VIEW, "market"));
        Uri store = Uri.parse("market://details?id=" + app.getPackageName());
        error.findViewById(R.id.downloads_update_btn).performClick();
        assertEquals(store, nextStarted().getData());
        error.findViewById(R.id.downloads_tell_friends_btn).performClick();
        assertEquals(store, nextStarted().getData());

        // "Explore" opens the app on its support view.
        error.findViewById(R.id.downloads_explore_btn).performClick();
        // Explore restarts NavigationActivity with the starting_view extra set to "support".
        Intent explore = nextStarted();
        assertEquals(NavigationActivity.class.getName(), explore.getComponent().getClassName());
        assertEquals("support", explore.getStringExtra("starting_view"));
    }

    /**
     * Implicit intents passed to startActivity carry CATEGORY_DEFAULT, so a filter without it
     * would never match. Each filter accepts one action and one data scheme.
     */
    private static IntentFilter filter(String action, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        return filter;
    }
}
