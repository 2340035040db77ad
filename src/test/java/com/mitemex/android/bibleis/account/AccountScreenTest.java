package com.mitemex.android.bibleis.account;

import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.AccountActivity;
import com.mitemex.android.bibleis.database.DBUser;
import com.mitemex.android.bibleis.dataclasses.BISAccount;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.utils.AccountInstance;
import com.mitemex.android.bibleis.utils.RestClient;
import com.mitemex.android.bibleis.widgets.EditTextFloatLabel;

import org.junit.Test;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The account screen of a logged-in user. */
public class AccountScreenTest extends AccountTestCase {

    private AccountActivity openAccount() {
        onServer("Ruth", "Mwangi", "ruth@example.org", "secret1", "city", "Nairobi", "country", "Kenya");
        logIn("ruth@example.org", "secret1");
        AccountActivity account = tapSettingsRow(R.id.settings_account_row);
        // Checking that the data layout is shown makes a failed login stop here, rather than at a
        // later field lookup.
        assertTrue(account.findViewById(R.id.layout_account_data).isShown());
        return account;
    }

    private static String field(AccountActivity account, int id) {
        // The ids name EditTextFloatLabel wrappers, so the text is read through the wrapper rather
        // than a plain EditText.
        return ((EditTextFloatLabel) account.findViewById(id)).getText().toString();
    }

    private static void fill(AccountActivity account, int id, String text) {
        ((EditTextFloatLabel) account.findViewById(id)).setText(text);
    }

    private static boolean on(AccountActivity account, int id) {
        // A switch that is on means the account is linked to that sign-in service.
        return ((Switch) account.findViewById(id)).isChecked();
    }

    @Test
    public void editProfile() {
        AccountActivity account = openAccount();
        assertEquals("Ruth", field(account, R.id.et_first_name));
        assertEquals("Mwangi", field(account, R.id.et_last_name));
        assertEquals("ruth@example.org", field(account, R.id.et_email));
        assertEquals("Nairobi", field(account, R.id.et_city));
        assertEquals("Kenya", field(account, R.id.et_country));

        // A required field left empty
        fill(account, R.id.et_last_name, " ");
        // A single space counts as empty: the save is refused with a toast, and the next check
        // shows that no update request reached the server.
        menu(account, R.id.menu_account_save);
        assertTrue(toasts().contains(string(R.string.required_account_fields)));
        assertTrue(bis("PUT /bis/users/user").isEmpty());

        fill(account, R.id.et_last_name, "Otieno");
        fill(account, R.id.et_city, "Mombasa");
        fill(account, R.id.et_phone, "555-0101");
        menu(account, R.id.menu_account_save);
        waitFor("the update", () -> toasts().contains(string(R.string.update_success)));
        // The refused save sent nothing, so the first PUT is this one; it carries the core fields
        // and the account id.
        String update = bis("PUT /bis/users/user").get(0);
        assertTrue(update, update.contains("id=1001") && update.contains("first_name=Ruth") && update.contains("last_name=Otieno"));
        // City and phone are not part of the PUT: each is sent as its own field_name/field_value
        // POST to users/profile, so all of these posts are joined before searching.
        String profile = String.join("\n", bis("POST /bis/users/profile"));
        assertTrue(profile, profile.contains("field_name=city&field_value=Mombasa") && profile.contains("field_name=phone&field_value=555-0101"));
        // The locally stored account is updated too, both the core field and the profile value.
        BISAccount stored = AccountInstance.getAccount(app);
        assertEquals("Otieno", stored.last_name);
        assertEquals("Mombasa", stored.getProfileValue("city"));
    }

    @Test
    public void changePassword() {
        AccountActivity account = openAccount();
        assertFalse(account.findViewById(R.id.et_old_password).isShown());
        account.findViewById(R.id.change_password).performClick();
        // Tapping change_password reveals the three password fields and hides the link itself.
        assertFalse(account.findViewById(R.id.change_password).isShown());
        for (int id : new int[] { R.id.et_old_password, R.id.et_password, R.id.et_password_confirm }) {
            // Each wrapper holds an inner edit_text, and that inner field is the one that must be
            // visible and mask the typed text.
            EditText typed = account.findViewById(id).findViewById(R.id.edit_text);
            assertTrue("hidden as typed", typed.isShown() && typed.getTransformationMethod() instanceof PasswordTransformationMethod);
        }

        // The new passwords differ
        fill(account, R.id.et_old_password, "secret1");
        fill(account, R.id.et_password, "secret2");
        fill(account, R.id.et_password_confirm, "secret3");
        menu(account, R.id.menu_account_save);
        // The two new passwords differ, so a dialog reports the mismatch.
        assertEquals(string(R.string.password_match), dialogMessage());
        // A wrong old password
        fill(account, R.id.et_old_password, "secret9");
        fill(account, R.id.et_password_confirm, "secret2");
        menu(account, R.id.menu_account_save);
        // The old password is checked by the server, so the dialog comes later and is polled for;
        // its message is the error string as a one-entry list, with a leading dash and a trailing
        // newline.
        waitFor("the check", () -> dialogShows("-" + string(R.string.incorrect_old_password) + "\n"));
        assertTrue(bis("PUT /bis/users/user").isEmpty());

        fill(account, R.id.et_old_password, "secret1");
        menu(account, R.id.menu_account_save);
        waitFor("the update", () -> toasts().contains(string(R.string.update_success)));
        // The first update request carries the new password, and after it the password fields are
        // hidden again.
        assertTrue(bis("PUT /bis/users/user").get(0).contains("password=secret2"));
        assertFalse(account.findViewById(R.id.et_old_password).isShown());
        // Logging in directly through RestClient with the new password returns user data, so the
        // server now accepts it.
        assertTrue(RestClient.BISPost(app, "users/login", new String[] { "login", "password" },
                new String[] { "ruth@example.org", "secret2" }).toString().contains("user_data"));
    }

    @Test
    public void linkAndUnlinkFacebookAndGoogle() {
        // The Facebook user's e-mail differs from the account's, while the Google+ test user's
        // matches it, so only the Facebook link will be refused.
        facebookUserNotSignedInHere(facebookUser("fb-8", "ruth.m@elsewhere.example", "Ruth", "Mwangi", -1, -1));
        Plus.setTestUser("ruth@example.org", new Person("g-9", new Person.Name("Ruth", "Mwangi"), null, 1, "en"));
        AccountActivity account = openAccount();
        assertFalse(on(account, R.id.facebook_switch) || on(account, R.id.google_plus_switch));

        // A Facebook login under another address is refused
        account.findViewById(R.id.facebook_remote).performClick();
        // This confirms the connect warning; advance and settle then let the Facebook login finish
        // before the refusal dialog is checked.
        press(BUTTON_POSITIVE);
        advance(200);
        settle();
        assertEquals(string(R.string.unable_to_link_facebook_or_google_plus_account), dialogMessage());
        // The refused link sends no link request and leaves the screen out of its in-progress
        // state.
        assertTrue(bis("POST /bis/users/remote").isEmpty());
        assertFalse(account.isInProgress());

        // Same account name, now with the account's own e-mail, so this link is accepted.
        facebookUserNotSignedInHere(facebookUser("fb-9", "ruth@example.org", "Ruth", "Mwangi", -1, -1));
        account.findViewById(R.id.facebook_remote).performClick();
        assertEquals(string(R.string.facebook_connect_warning), dialogMessage());
        press(BUTTON_POSITIVE);
        waitFor("Facebook linked", () -> on(account, R.id.facebook_switch));
        assertTrue(toasts().contains(string(R.string.facebook_connect_success)));
        account.findViewById(R.id.google_plus_remote).performClick();
        assertEquals(string(R.string.google_plus_connect_warning), dialogMessage());
        press(BUTTON_POSITIVE);
        waitFor("Google+ linked", () -> on(account, R.id.google_plus_switch));
        assertTrue(toasts().contains(string(R.string.google_connect_success)));
        String links = String.join("\n", bis("POST /bis/users/remote"));
        // Each link is a POST to users/remote naming the remote id and the service type.
        assertTrue(links, links.contains("remote_id=fb-9&remote_type=facebook") && links.contains("remote_id=g-9&remote_type=google_plus"));

        // Unlinking Facebook while Google+ stays: one warning
        account.findViewById(R.id.facebook_remote).performClick();
        assertEquals(string(R.string.facebook_disconnect_warning), dialogMessage());
        press(BUTTON_POSITIVE);
        // After the warning is confirmed, the clock is moved on before polling for the switch to
        // turn off.
        advance(200);
        waitFor("Facebook unlinked", () -> !on(account, R.id.facebook_switch));
        assertTrue(toasts().contains(string(R.string.facebook_disconnected)));
        // Unlinking the last one: a second warning about the password
        account.findViewById(R.id.google_plus_remote).performClick();
        assertEquals(string(R.string.google_plus_disconnect_warning), dialogMessage());
        press(BUTTON_POSITIVE);
        advance(200);
        // Google+ is the last linked service, so a second warning follows the first and must be
        // confirmed as well.
        assertEquals(string(R.string.both_disconnect_warning), dialogMessage());
        press(BUTTON_POSITIVE);
        waitFor("Google+ unlinked", () -> !on(account, R.id.google_plus_switch));
        assertTrue(toasts().contains(string(R.string.google_disconnected)));
        // Exactly two unlink requests were sent, one for each service.
        assertEquals(2, bis("DELETE /bis/users/remote").size());
    }

    @Test
    public void logOut() {
        AccountActivity account = openAccount();
        Chapter john3 = new Chapter("ENGESVN2ET", "John", 3);
        // A bookmark and a note are stored locally first, so the logout can be shown to remove the
        // user's annotations.
        DBUser.setBookmarked(app, john3, 16, "For God so loved the world", true);
        DBUser.setNote(app, john3, 17, "For God sent not his Son", "Read with verse 16");

        account.findViewById(R.id.log_out).performClick();
        assertEquals(string(R.string.LOGOUT_warning), dialogMessage());
        press(BUTTON_POSITIVE);
        waitFor("the logout", account::isFinishing);
        // No account of the app's type is left in the account manager.
        assertEquals(0, accounts().length);
        assertNull(DBUser.getAnnotation(app, john3, 16));
        assertNull(DBUser.getAnnotation(app, john3, 17));
        // Settings is paused and resumed so that it reloads and shows the logged-out text and the
        // sign-up row again.
        resume(nav);
        assertEquals(string(R.string.reg_cloud_are_not_logged),
                ((TextView) nav.findViewById(R.id.settings_bible_is_account_text)).getText().toString());
        assertTrue(nav.findViewById(R.id.settings_signup_row).isShown());
    }
}
