package com.mitemex.android.bibleis.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.google.android.gms.plus.Plus;
import com.mitemex.android.bibleis.AppTestCase;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.AccountLoginActivity;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.adapters.MenuAdapter;
import com.mitemex.android.bibleis.utils.AlertDialogStatic;
import com.mitemex.android.bibleis.utils.TwitterInstance;

import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the account job tests: reaching the Settings screen from the reader's drawer,
 * filling in and confirming screens, and the outside sign-in services' users.
 */
public abstract class AccountTestCase extends AppTestCase {

    static final String TYPE = "com.mitemex.android.bibleis";

    /** The reader the Settings screen was opened in. */
    protected NavigationActivity nav;

    @Before
    public void nobodySignedIn() {
        // The sign-in stand-ins, the Twitter client and the open dialogs live in statics.
        Session.setActiveSession(null);
        Session.setTestUser(null);
        Plus.setTestUser(null, null);
        twitter4j.Twitter.setTestUser(0, null, null, null);
        TwitterInstance.logOut(app);
        AlertDialogStatic.hideAllDialogs();
    }

    /** A later start (reader open), then "Settings" in the drawer. */
    protected NavigationActivity openSettings() {
        nav = openReader("ENGESVN2ET", "John", 3);
        ListView drawer = nav.findViewById(R.id.left_drawer);
        int settings = ((MenuAdapter) drawer.getAdapter()).getPositionForId("settings");
        drawer.performItemClick(null, settings, settings);
        settle();
        shadowOf(app).clearNextStartedActivities();
        while (shadowOf(app).getNextStartedService() != null) {
            // Only what the account screens start is looked at.
        }
        return nav;
    }

    /** Taps a row of the Settings screen and builds the screen it opens. */
    protected <T extends Activity> T tapSettingsRow(int row) {
        return tap(nav, row);
    }

    /** Taps a view and builds the screen it opens. */
    protected <T extends Activity> T tap(Activity activity, int id) {
        assertTrue("shown: " + activity.getResources().getResourceEntryName(id), activity.findViewById(id).isShown());
        activity.findViewById(id).performClick();
        settle();
        return startNext();
    }

    /** The system brings the screen under a finished one back to the front. */
    protected void resume(Activity activity) {
        controllerOf(activity).pause().resume();
        settle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    protected static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a dialog", dialog);
        return dialog;
    }

    protected static String dialogMessage() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    /** Whether the latest dialog shows that message (false while there is none). */
    protected static boolean dialogShows(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE / _NEGATIVE) of the latest dialog. */
    protected static void press(int button) {
        dialog().getButton(button).performClick();
        settle();
    }

    /** Everything the toasts shown so far said, custom ones included. */
    protected String toasts() {
        StringBuilder text = new StringBuilder();
        for (Toast toast : shadowOf(app).getShownToasts()) {
            if (toast.getView() != null) {
                collectText(toast.getView(), text);
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            text.append(ShadowToast.getTextOfLatestToast());
        }
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    protected String string(int id) {
        return app.getString(id);
    }

    protected Account[] accounts() {
        return AccountManager.get(app).getAccountsByType(TYPE);
    }

    /** What the account server received, oldest first ("METHOD /bis/path?query\nbody"). */
    protected static List<String> bis(String startingWith) {
        List<String> found = new ArrayList<>();
        for (String request : StandInServer.received("bis")) {
            if (request.startsWith(startingWith)) {
                found.add(request);
            }
        }
        return found;
    }

    /** Logs in with e-mail and password from Settings' account row; back on Settings after. */
    protected NavigationActivity logIn(String email, String password) {
        openSettings();
        AccountLoginActivity login = tapSettingsRow(R.id.settings_account_row);
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        menu(login, R.id.account_login_menu_login);
        waitFor("the login", login::isFinishing);
        resume(nav);
        shadowOf(app).clearNextStartedActivities();
        return nav;
    }

    /** A Facebook user, as the Graph "me" object; age_range min/max, -1 for none. */
    protected static Map<String, Object> facebookUser(String id, String email, String first, String last, int min, int max) {
        Map<String, Object> me = new HashMap<>();
        me.put("id", id);
        me.put("email", email);
        me.put("first_name", first);
        me.put("last_name", last);
        me.put("gender", "female");
        me.put("locale", "en_US");
        if (min >= 0) {
            Map<String, Object> range = new HashMap<>();
            range.put("min", min);
            if (max >= 0) {
                range.put("max", max);
            }
            me.put("age_range", range);
        }
        return me;
    }

    /**
     * A Facebook user who is not signed in to Facebook on this device yet: the SDK's login
     * (its own dialog) signs them in when the app asks.
     */
    protected static void facebookUserNotSignedInHere(Map<String, Object> me) {
        Session.setTestUser(me);
        new Session.Builder(null).build().closeAndClearTokenInformation();
    }
}
