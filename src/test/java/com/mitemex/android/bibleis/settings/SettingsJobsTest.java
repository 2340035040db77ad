/*
 * Tests the screens reached from the drawer: the settings screen with its language, about, support
 * and debug rows, plus the share, donate and push message screens. Most tests open the reader and
 * load a drawer entry with openFromDrawer, which returns the view of the fragment tagged
 * "loaded_fragment". Dialogs and toasts are read through the Robolectric shadows' latest
 * instances, so each helper sees only the most recent one. The default Locale is saved before each
 * test and put back after it, so a language chosen in one test does not carry into the next. One
 * test runs with a debuggable application subclass so that the debug row appears.
 */
package com.mitemex.android.bibleis.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitemex.android.bibleis.AppTestCase;
import com.mitemex.android.bibleis.BibleIs;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.DisplayLanguageActivity;
import com.mitemex.android.bibleis.activity.MessagesActivity;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.activity.SupportActivity;
import com.mitemex.android.bibleis.adapters.MenuAdapter;
import com.mitemex.android.bibleis.services.DataUpdateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import standin.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs of the settings screen and the other screens of the drawer.
 */
public class SettingsJobsTest extends AppTestCase {

    private Locale locale;

    @Before
    public void keepLocale() {
        locale = Locale.getDefault();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /** The app's translations are listed; the chosen one is stored and the screens reload in it. */
    @Test
    public void displayLanguageReloadsTheScreensInTheChosenLanguage() {
        NavigationActivity nav = openReader("ENGESVN2ET", "Mark", 1);
        View settings = openFromDrawer(nav, "settings");
        settings.findViewById(R.id.settings_language_row).performClick();
        // The language row starts DisplayLanguageActivity for a result; the same request intent is
        // used to start it and, later, to hand its result back.
        ShadowActivity.IntentForResult request = shadowOf(nav).getNextStartedActivityForResult();
        DisplayLanguageActivity languages = start(request.intent);
        ListView list = languages.findViewById(R.id.lvLanguages);
        assertEquals(Arrays.asList("English", "Español - Spanish"), rows(list, R.id.language_name));
        // The phone is in English (en-US): its row is marked as the current language.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.flag_current).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.flag_current).getVisibility());

        // Cancel in the warning keeps the screen open.
        list.performItemClick(null, 1, 0);
        button(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(languages.isFinishing());

        list.performItemClick(null, 1, 0);
        assertEquals("Change the display language to Spanish?", dialogMessage());
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(languages.isFinishing());
        // The positive button finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(languages).getResultCode());

        // receiveResult delivers the language screen's result intent to the reader, as if
        // returning from it.
        shadowOf(nav).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(languages).getResultIntent());
        assertEquals("es", PreferenceManager.getDefaultSharedPreferences(app).getString("display_language", null));
        assertTrue(nav.isFinishing());
        // The reader finishes and starts a new one, whose drawer entries must now show in Spanish.
        NavigationActivity reloaded = startNext();
        assertEquals(Arrays.asList("Biblia", "Cuaderno", "Descargas", "Película Jesús", "Compartir la app", "Donar", "Ajustes"),
                rows(reloaded.findViewById(R.id.left_drawer), R.id.name));
    }

    /** The about row warns that a page outside the app opens, then opens it; release builds have no debug row. */
    @Test
    public void aboutWarnsThenOpensTheAboutPage() {
        NavigationActivity nav = openReader("ENGESVN2ET", "Mark", 1);
        View settings = openFromDrawer(nav, "settings");
        // The test application is not debuggable here, so the debug row is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.settings_debug_row).getVisibility());

        settings.findViewById(R.id.settings_about_bible_row).performClick();
        assertEquals("This link opens a page outside the app. Continue?", dialogMessage());
        button(AlertDialog.BUTTON_NEGATIVE);
        // The negative button opens nothing, so no activity was started.
        assertNull(shadowOf(app).getNextStartedActivity());

        settings.findViewById(R.id.settings_about_bible_row).performClick();
        button(AlertDialog.BUTTON_POSITIVE);
        Intent page = nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page opens with ACTION_VIEW, and its address carries the app's language code, en.
        assertEquals("http://scripture.example/mobile/about/language/en?version=1.0", page.getDataString());
    }

    /** A too-short message is refused; a good one opens a ticket, posts the message and confirms. */
    @Test
    public void supportSendsATicketAndItsMessage() {
        NavigationActivity nav = openReader("ENGESVN2ET", "Mark", 1);
        openFromDrawer(nav, "settings").findViewById(R.id.settings_support_row).performClick();
        SupportActivity support = startNext();
        EditText email = support.findViewById(R.id.txtSupportEmail);
        EditText message = support.findViewById(R.id.SupportText);
        email.setText("hal.penn@example.org");

        message.setText("hi");
        // A two-letter message is refused with a toast, and no request reaches the support server.
        shadowOf(support).clickMenuItem(R.id.action_send);
        settle();
        assertEquals("Your message cannot be sent now. Please try again later.", toastText());
        assertTrue(StandInServer.received("sirportly").isEmpty());

        message.setText("The audio stops after the first verse.");
        shadowOf(support).clickMenuItem(R.id.action_send);
        // The confirmation toast comes after the server round trips, so the test polls for it.
        waitFor("the confirmation", () -> "Your message was sent.".equals(toastText()));
        assertTrue(support.isFinishing());
        List<String> sent = StandInServer.received("sirportly");
        // The first request creates the ticket and the second posts the message text with the
        // ticket from the first reply. The form encoding turns "@" into %40, "[" and "]" into %5B
        // and %5D, and spaces into "+".
        assertEquals(2, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith("POST /sirportly/submit\n"));
        assertTrue(sent.get(0), sent.get(0).contains("contact_method_data=hal.penn%40example.org&contact_name=hal.penn"));
        assertTrue(sent.get(0), sent.get(0).contains("custom%5Bapp-damid%5D=ENGESVN2ET"));
        assertEquals("POST /sirportly/post_update\nticket=SR-1001&message=The+audio+stops+after+the+first+verse.", sent.get(1));
    }

    /** The share screen asks for its banner verse and its button opens the share sheet; not offline. */
    @Test
    public void shareTheAppOpensTheShareSheet() {
        NavigationActivity nav = openReader("ENGESVN2ET", "Mark", 1);
        View share = openFromDrawer(nav, "share_app");
        // Its banner verse, Mark 16:15, is not stored, so it is asked for (the sample library has no Mark 16).
        assertTrue(StandInServer.received("dbt").toString(), StandInServer.received("dbt").contains("GET /dbt/text/verse"
                + "?key=YOUR_DBT_API_KEY&v=2&dam_id=ENGESVN2ET&book_id=Mark&chapter_id=16&verse_start=15&verse_end=15"));

        share.findViewById(R.id.share_facebook_button).performClick();
        Intent chooser = nextStarted();
        // The share button wraps an ACTION_SEND plain-text intent in a chooser, found under
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Read and listen to the Bible in your language with this app:\n\nhttp://www.scripture.example/apps",
                send.getStringExtra(Intent.EXTRA_TEXT));

        // Offline the screen says so, and its button does nothing.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Going to the Bible screen first means the share screen is loaded again, this time
        // without a network.
        openFromDrawer(nav, "bible");
        View offline = openFromDrawer(nav, "share_app");
        assertEquals("This needs an internet connection. Please connect and try again.", dialogMessage());
        offline.findViewById(R.id.share_facebook_button).performClick();
        // Offline, the button starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The donate screen loads the donation form in the app's language. */
    @Test
    public void donateLoadsTheDonationPage() {
        NavigationActivity nav = openReader("ENGESVN2ET", "Mark", 1);
        WebView form = openFromDrawer(nav, "donate").findViewById(R.id.webview);
        assertEquals("https://www.ministry.example/donate/form/183/en", shadowOf(form).getLastLoadedUrl());
        // The donation form is loaded with JavaScript turned on in the WebView settings.
        assertTrue(form.getSettings().getJavaScriptEnabled());
    }

    /** A test build: the application is debuggable when it starts. */
    public static class TestBuild extends BibleIs {
        @Override
        public void onCreate() {
            // The flag is set before super.onCreate, so the application already counts as
            // debuggable during its own set-up.
            getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            super.onCreate();
        }
    }

    /** In a test build the debug row refreshes the banners (from the test server) and the catalogue. */
    @Test
    @Config(application = TestBuild.class)
    public void debugRowRefreshesBannersAndCatalogue() {
        NavigationActivity nav = openReader("ENGESVN2ET", "Mark", 1);
        View settings = openFromDrawer(nav, "settings");
        // With the debuggable TestBuild the debug row is shown.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_debug_row).getVisibility());

        settings.findViewById(R.id.settings_debug_checkbox).performClick();
        settle();
        // Checking the box stores debug_mode as true and triggers a banner fetch from the
        // "bis-test" server log.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("debug_mode", false));
        assertTrue(StandInServer.received("bis-test").toString(),
                StandInServer.received("bis-test").contains("GET /bis-test/banners/banner?platform=android&status=active"));

        shadowOf(app).clearStartedServices();
        // The download button starts DataUpdateService with the book-data action and the Bible
        // open in the reader.
        settings.findViewById(R.id.settings_debug_download_button).performClick();
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(DataUpdateService.class.getName(), update.getComponent().getClassName());
        assertEquals("com.mitemex.android.bibleis.UPDATE_BOOK_DATA", update.getAction());
        assertEquals("ENGESVN2ET", update.getStringExtra("dam_id"));
    }

    /** A push message shows in a dialog whose Close ends the screen; one without text shows nothing. */
    @Test
    public void pushMessageShowsItsText() {
        launch();
        // A payload with a title but no "alert" text shows no dialog, and the screen stays open.
        MessagesActivity empty = start(new Intent(app, MessagesActivity.class)
                .putExtra("com.parse.Data", "{\"title\":\"Bible Reader\"}"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(empty.isFinishing());

        MessagesActivity messages = start(new Intent(app, MessagesActivity.class)
                .putExtra("com.parse.Data", "{\"alert\":\"A new reading plan starts today.\"}"));
        // The payload's "alert" text becomes the dialog message; its positive button ends the
        // screen.
        assertEquals("A new reading plan starts today.", dialogMessage());
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(messages.isFinishing());
    }

    /** Taps a drawer entry and returns the view of the screen it loads. */
    private static View openFromDrawer(NavigationActivity nav, String entry) {
        ListView drawer = nav.findViewById(R.id.left_drawer);
        // getPositionForId turns the entry name into its row position in the drawer list.
        drawer.performItemClick(null, ((MenuAdapter) drawer.getAdapter()).getPositionForId(entry), 0);
        settle();
        Fragment screen = nav.getSupportFragmentManager().findFragmentByTag("loaded_fragment");
        return screen.getView();
    }

    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog must exist and still be showing; a dialog that was already dismissed
        // fails here.
        assertTrue("no dialog shows", dialog != null && dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    private static void button(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        settle();
    }

    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null when no toast has been shown yet, so waitFor can keep polling.
        if (toast == null) {
            return null;
        }
        ViewGroup view = (ViewGroup) toast.getView();
        // The text is read from the last child of the toast's view group, cast to a TextView.
        return ((TextView) view.getChildAt(view.getChildCount() - 1)).getText().toString();
    }
}
