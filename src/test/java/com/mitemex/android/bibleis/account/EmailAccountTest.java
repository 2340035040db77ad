/*
 * Drives the account login activity, opened from the settings rows, through e-mail sign-up and
 * e-mail login. signUpWithEmail runs in landscape: it checks that the form scrolls, then works
 * through the form's checks one at a time until the user is created. It then checks the stored
 * account, the first annotation download and the settings rows. logInWithEmail covers the
 * forgotten-password link, a refused password shown with the server's own text, and a successful
 * login with its profile data. Both tests read what reached the server through bis, keyed by
 * method and path.
 */
package com.mitemex.android.bibleis.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.AccountLoginActivity;
import com.mitemex.android.bibleis.services.AnnotationDownloadService;
import com.mitemex.android.bibleis.utils.AccountInstance;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing up and logging in with an e-mail address and a password. */
public class EmailAccountTest extends AccountTestCase {

    @Test
    @Config(qualifiers = "land")
    public void signUpWithEmail() {
        openSettings();
        AccountLoginActivity signUp = tapSettingsRow(R.id.settings_signup_row);
        assertTrue(signUp.findViewById(R.id.confirm).isShown());
        // Turned sideways, the form scrolls below the fields to its last button.
        View surface = signUp.findViewById(R.id.login_surface);
        View twitter = signUp.findViewById(R.id.login_twitter);
        // With immediate set to true, the parents scroll at once to bring the Twitter button fully
        // into view; settle then lets the layout catch up.
        twitter.requestRectangleOnScreen(new Rect(0, 0, twitter.getWidth(), twitter.getHeight()), true);
        settle();
        int[] at = new int[2], end = new int[2];
        twitter.getLocationInWindow(at);
        surface.getLocationInWindow(end);
        assertTrue(at[1] + twitter.getHeight() <= end[1] + surface.getHeight() - surface.getPaddingBottom());

        // Nothing filled in: the fields turn red and the address is refused
        menu(signUp, R.id.account_login_menu_login);
        // With every field empty, the e-mail field takes the top invalid background and the
        // confirm field the bottom one. The dialog reports the address, the first check that
        // fails.
        assertEquals(R.drawable.field_top_invalid, shadowOf(signUp.findViewById(R.id.email).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.field_bottom_invalid, shadowOf(signUp.findViewById(R.id.confirm).getBackground()).getCreatedFromResId());
        assertEquals(string(R.string.dialogEmailInvalid), dialogMessage());
        // The passwords differ
        type(signUp, R.id.email, "ruth@example.org");
        type(signUp, R.id.password, "secret1");
        type(signUp, R.id.confirm, "secret2");
        menu(signUp, R.id.account_login_menu_login);
        // Once the address is valid, the password mismatch is the next check to fail.
        assertEquals(string(R.string.dialogPasswordNoMatch), dialogMessage());
        // The filled-in address is no longer marked red
        assertEquals(R.drawable.field_top, shadowOf(signUp.findViewById(R.id.email).getBackground()).getCreatedFromResId());
        // An address without "@"
        type(signUp, R.id.email, "ruth.example.org");
        type(signUp, R.id.confirm, "secret1");
        menu(signUp, R.id.account_login_menu_login);
        assertEquals(string(R.string.dialogEmailInvalid), dialogMessage());
        // None of the refused attempts sent a user to the server.
        assertTrue(bis("POST /bis/users/user").isEmpty());

        // Right: the address is confirmed, then the user is created
        type(signUp, R.id.email, " ruth@example.org ");
        menu(signUp, R.id.account_login_menu_login);
        // The confirmation dialog ends with the address on its own line, and the user is created
        // only after the positive button is pressed.
        assertTrue(dialogMessage().endsWith("\nruth@example.org"));
        press(BUTTON_POSITIVE);
        waitFor("the sign-up", signUp::isFinishing);

        String created = bis("POST /bis/users/user").get(0);
        // The created user's form fields: the encoded address, the password, a first name of "."
        // and e-mail updates set to 1.
        assertTrue(created, created.contains("email=ruth%40example.org") && created.contains("password=secret1")
                && created.contains("first_name=.") && created.contains("email_updates=1"));
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        assertEquals(1, accounts().length);
        // The device account is expected to be named from the start of the address, here "ruth".
        assertTrue(accounts()[0].name.startsWith("ruth"));
        assertEquals("ruth@example.org", AccountInstance.getAccount(app).email);
        // The first annotation download starts, and Settings shows the account
        assertEquals(AnnotationDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Resuming the settings screen refreshes its rows: sign-up is hidden and the account info
        // is shown.
        resume(nav);
        assertEquals(View.GONE, nav.findViewById(R.id.settings_signup_row).getVisibility());
        assertTrue(nav.findViewById(R.id.settings_account_info_layout).isShown());
    }

    @Test
    public void logInWithEmail() {
        onServer("Ruth", "Mwangi", "ruth@example.org", "secret1", "city", "Nairobi", "phone", "555-0100");
        openSettings();
        AccountLoginActivity login = tapSettingsRow(R.id.settings_account_row);
        assertFalse(login.findViewById(R.id.confirm).isShown());

        // Forgotten password: the warning before leaving the app, then the browser
        login.findViewById(R.id.accountForgotPassword).performClick();
        assertEquals(string(R.string.link_warning), dialogMessage());
        press(BUTTON_POSITIVE);
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("/forgot", browser.getData().getPath());

        // A wrong password: the server's message
        type(login, R.id.email, "ruth@example.org");
        type(login, R.id.password, "secret9");
        menu(login, R.id.account_login_menu_login);
        // Waits until exactly one login post has reached the server, then settles so the answer's
        // dialog is drawn. The server's text is shown with a trailing newline.
        waitFor("the answer", () -> bis("POST /bis/users/login").size() == 1);
        settle();
        assertEquals("Invalid e-mail address or password.\n", dialogMessage());
        // A refused login leaves the form open for another try.
        assertFalse(login.isFinishing());

        type(login, R.id.password, "secret1");
        menu(login, R.id.account_login_menu_login);
        waitFor("the login", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // After a successful login, the profile is fetched once for user 1001, and the name, city
        // and phone are stored from it.
        assertEquals(1, bis("GET /bis/users/profile?user_id=1001").size());
        assertEquals("Ruth Mwangi", AccountInstance.getAccountName(app));
        assertEquals("Nairobi", AccountInstance.getAccount(app).getProfileValue("city"));
        assertEquals("555-0100", AccountInstance.getAccount(app).getProfileValue("phone"));
        resume(nav);
        assertEquals("Ruth Mwangi", ((TextView) nav.findViewById(R.id.settings_bible_is_account_text)).getText().toString());
    }
}
