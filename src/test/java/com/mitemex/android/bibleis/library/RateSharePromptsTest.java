/*
 * Runs the app's launches one after another and checks which prompt each launch shows. The rate
 * prompt comes on launches 3 and 9, the share prompt on launch 5, and no prompt on the others.
 * Launch 6 is made offline. laterStart relaunches the app into the reader, checks that the stored
 * launch count is the expected number and returns whatever dialog is showing. The choices made in
 * each prompt decide what later launches show.
 */
package com.mitemex.android.bibleis.library;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.mitemex.android.bibleis.AppTestCase;
import com.mitemex.android.bibleis.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: the rate prompt every 3rd launch and the share prompt every 5th, online only. */
public class RateSharePromptsTest extends AppTestCase {

    @Test
    public void promptsToRateAndShareOnTheirLaunches() {
        openReader("ENGESVN2ET", "Mark", 1);
        // The first launch, made by openReader, shows nothing.
        assertNull(prompt());
        // The argument is the launch count expected after that launch. 2 is neither a third nor a
        // fifth launch.
        assertNull(laterStart(2));

        // Rate: "Remind me later" keeps it coming.
        Dialog rate = laterStart(3);
        assertEquals("Rate This App", title(rate));
        // Remind me later leaves the rate prompt on, so it comes back on launch 9.
        rate.findViewById(R.id.rate_maybe_button).performClick();
        assertNull(laterStart(4));

        // Share: "No, thanks" stops it.
        Dialog share = laterStart(5);
        assertEquals("Share App", title(share));
        // Declining switches the share prompt off, which is why launch 10, a multiple of 5, shows
        // nothing.
        share.findViewById(R.id.rate_ignore_button).performClick();

        // Offline, no prompt.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With Wi-Fi reported disconnected, launch 6 shows nothing, though it is a rate launch.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertNull(laterStart(6));
        // The connection comes back before the next launches so that launch 9 can prompt.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        assertNull(laterStart(7));
        assertNull(laterStart(8));
        rate = laterStart(9);
        assertEquals("Rate This App", title(rate));
        // Rating starts a view intent for the app's store page, closes the dialog and stores
        // show_rate_dialog as false, so launch 10 shows no prompt.
        rate.findViewById(R.id.rate_rate_button).performClick();
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertFalse(rate.isShowing());
        assertNull(laterStart(10));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_rate_dialog", true));
    }

    /** The n-th start of the app, into the reader; the prompt it shows, if any. */
    private Dialog laterStart(long n) {
        // Clearing the shadow's dialogs means prompt() can only return a dialog shown by this
        // launch.
        ShadowDialog.reset();
        launch();
        startNext();
        // Checking the count proves the launch really was the n-th, so the result belongs to that
        // number.
        assertEquals(n, PreferenceManager.getDefaultSharedPreferences(app).getLong("launch_count", 0));
        return prompt();
    }

    private static Dialog prompt() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so only a dialog that is showing is
        // returned.
        return (dialog != null && dialog.isShowing()) ? dialog : null;
    }

    private static String title(Dialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }
}
