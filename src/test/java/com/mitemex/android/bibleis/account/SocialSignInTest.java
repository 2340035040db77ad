/*
 * Covers logging in and signing up through each of three outside services, each test starting from
 * the settings rows. With Facebook, a login before any account exists gets the server's advice,
 * and a sign-up creates the user from the Facebook profile and links it. With Google+, a sign-up
 * for an address that is already registered is refused, and a login links the Google+ identity and
 * sends the profile. With Twitter, a separate connect screen handles the password and the follow
 * choice. Because Twitter gives no address, the login asks for one, and the sign-up takes it from
 * the form.
 */
package com.mitemex.android.bibleis.account;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.AccountLoginActivity;
import com.mitemex.android.bibleis.activity.TwitterLoginActivity;
import com.mitemex.android.bibleis.utils.AccountInstance;

import org.junit.Test;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in or signing up through Facebook, Google+ and Twitter. */
public class SocialSignInTest extends AccountTestCase {

    @Test
    public void facebook() {
        // No server account is set up, so the Facebook address matches no user.
        facebookUserNotSignedInHere(facebookUser("fb-501", "ann@example.org", "Ann", "Lee", -1, -1));
        openSettings();

        // Logging in before there is an account: the server's advice
        AccountLoginActivity login = tapSettingsRow(R.id.settings_account_row);
        login.findViewById(R.id.login_facebook).performClick();
        // Social logins are sent as a PUT to the login path. The test waits for the first one,
        // then settles so the answer's dialog is drawn.
        waitFor("the answer", () -> bis("PUT /bis/users/login").size() == 1);
        settle();
        assertEquals("No account uses the e-mail address ann@example.org. Please sign up first.\n", dialogMessage());
        // The refused login creates no device account and leaves the screen open.
        assertTrue(accounts().length == 0 && !login.isFinishing());

        // Signing up with Facebook: the user is made from the Facebook profile and linked to it
        AccountLoginActivity signUp = tapSettingsRow(R.id.settings_signup_row);
        signUp.findViewById(R.id.login_facebook).performClick();
        waitFor("the sign-up", signUp::isFinishing);
        // The second PUT is the sign-up. It carries the name from the profile and the remote type,
        // id and token, the token being "test-facebook-token-" followed by the Facebook id.
        String made = bis("PUT /bis/users/login").get(1);
        assertTrue(made, made.contains("first_name=Ann") && made.contains("remote_type=facebook")
                && made.contains("remote_id=fb-501") && made.contains("remote_token=test-facebook-token-fb-501"));
        // The new user is also linked to the Facebook id through a post to the remote path.
        assertTrue(bis("POST /bis/users/remote").get(0).contains("remote_id=fb-501"));
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        // The device account is named "ann", the part of the address before "@", while the
        // displayed name and the facebook_name preference both hold the full name.
        assertEquals("ann", accounts()[0].name);
        assertEquals("Ann Lee", AccountInstance.getAccountName(app));
        assertEquals("Ann Lee", PreferenceManager.getDefaultSharedPreferences(app).getString("facebook_name", null));
    }

    @Test
    public void googlePlus() {
        onServer("Gail", "Ortiz", "gail@example.org", "secret1");
        Plus.setTestUser("gail@example.org", new Person("g-77", new Person.Name("Gail", "Ortiz"),
                new Person.AgeRange(25, 34), 1, "es"));
        openSettings();

        // Signing up though the address has an account: the server's message
        AccountLoginActivity signUp = tapSettingsRow(R.id.settings_signup_row);
        // The Google+ button is shown on the sign-up form as well.
        assertTrue(signUp.findViewById(R.id.login_google).isShown());
        signUp.findViewById(R.id.login_google).performClick();
        waitFor("the answer", () -> bis("PUT /bis/users/login").size() == 1);
        settle();
        assertEquals("That e-mail address is already registered.\n", dialogMessage());

        // Logging in: the Google+ login is linked to the account, and the profile is sent
        AccountLoginActivity login = tapSettingsRow(R.id.settings_account_row);
        login.findViewById(R.id.login_google).performClick();
        waitFor("the login", login::isFinishing);
        // The second PUT is the login. Unlike the Facebook sign-up, it carries the remote fields
        // but no first_name.
        String first = bis("PUT /bis/users/login").get(1);
        assertTrue(first, first.contains("remote_type=google_plus") && first.contains("remote_id=g-77")
                && first.contains("remote_token=test-google-token-g-77") && !first.contains("first_name"));
        // Three PUTs are expected by the end: the refused sign-up, the login above and one more.
        assertEquals(3, bis("PUT /bis/users/login").size());
        assertEquals("Gail Ortiz", AccountInstance.getAccountName(app));
        String profile = String.join("\n", bis("POST /bis/users/profile"));
        assertTrue(profile, profile.contains("field_name=gender&field_value=female")
                && profile.contains("field_name=locale&field_value=es")
                && profile.contains("field_name=age_range&field_value=25-34"));
        assertEquals("25-34", AccountInstance.getAccount(app).getProfileValue("age_range"));
    }

    @Test
    public void twitter() {
        twitter4j.Twitter.setTestUser(42L, "tessa", "Tessa Vale", "tw-pass");
        openSettings();
        AccountLoginActivity login = tapSettingsRow(R.id.settings_account_row);
        login.findViewById(R.id.login_twitter).performClick();
        // The Twitter button sends nothing to the server. It starts the connect screen for a
        // result.
        Intent connect = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(TwitterLoginActivity.class.getName(), connect.getComponent().getClassName());

        TwitterLoginActivity screen = start(connect);
        // A wrong password
        type(screen, R.id.username_field, "tessa");
        type(screen, R.id.password_field, "wrong");
        menu(screen, R.id.menu_login);
        // A wrong password shows the bad username or password dialog and stays on the connect
        // screen.
        waitFor("the answer", () -> dialogShows(string(R.string.bad_username_password)));
        // The right one: connected, and following the app's account is offered
        type(screen, R.id.password_field, "tw-pass");
        menu(screen, R.id.menu_login);
        // A successful connection is shown by the follow box becoming checked and by a logged-in
        // line naming "tessa".
        waitFor("the login", () -> ((CheckBox) screen.findViewById(R.id.follow_check_box)).isChecked());
        assertTrue(screen.findViewById(R.id.logged_in_text).isShown());
        assertTrue(((TextView) screen.findViewById(R.id.logged_in_text)).getText().toString().contains("tessa"));
        // Running the screen through pause, stop and destroy is what applies the follow. Opening
        // it again shows the box still checked.
        controllerOf(screen).pause().stop().destroy();
        settle();
        // The follow was applied when the screen closed: a later visit shows it
        TwitterLoginActivity again = start(connect);
        waitFor("the follow state", () -> ((CheckBox) again.findViewById(R.id.follow_check_box)).isChecked());

        // Back on the login screen: Twitter gives no e-mail address, so the app asks for one
        shadowOf(login).receiveResult(connect, Activity.RESULT_CANCELED, null);
        waitFor("the message", () -> dialogShows(string(R.string.accountTwitterEmailMissing) + "\n"));
        assertTrue(bis("PUT /bis/users/login").isEmpty());
        assertFalse(login.isFinishing());

        // Signing up instead: Twitter is connected already, the app asks for the form's e-mail
        AccountLoginActivity signUp = tapSettingsRow(R.id.settings_signup_row);
        signUp.findViewById(R.id.login_twitter).performClick();
        // On the sign-up form, Twitter is already connected, so the button only shows advice as a
        // toast and the address comes from the form.
        waitFor("the advice", () -> toasts().contains(string(R.string.accountTwitterDetail)));
        type(signUp, R.id.email, "tessa@example.org");
        type(signUp, R.id.password, "secret1");
        type(signUp, R.id.confirm, "secret1");
        menu(signUp, R.id.account_login_menu_login);
        // Submitting a valid form shows the address confirmation, and the positive button sends
        // the sign-up.
        press(BUTTON_POSITIVE);
        waitFor("the sign-up", signUp::isFinishing);
        assertTrue(bis("POST /bis/users/remote").get(0).contains("remote_id=42&remote_type=twitter"));
        assertEquals("tessa@example.org", AccountInstance.getAccount(app).email);
    }
}
