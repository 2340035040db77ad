/*
 * Checks that a Facebook user's age range, gender and locale reach the account server as separate
 * profile posts, after a Facebook login started from settings. At a later launch, with the age
 * range changed, the profile is sent once more and the sendFBData preference is then set to false.
 * A further launch posts nothing more.
 */
package com.mitemex.android.bibleis.account;

import android.preference.PreferenceManager;

import com.facebook.Session;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.AccountLoginActivity;
import com.mitemex.android.bibleis.utils.AccountInstance;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A Facebook user's profile data reaches the account server, after login and at launch. */
public class FacebookProfileDataTest extends AccountTestCase {

    @Test
    public void profileDataAfterLoginAndAtLaunch() {
        // The server account uses the same address as the Facebook user, so the Facebook login
        // finds it.
        onServer("Ann", "Lee", "ann@example.org", "secret1");
        openSettings();
        AccountLoginActivity login = tapSettingsRow(R.id.settings_account_row);
        facebookUserNotSignedInHere(facebookUser("fb-7", "ann@example.org", "Ann", "Lee", 18, 20));
        login.findViewById(R.id.login_facebook).performClick();
        waitFor("the login", login::isFinishing);
        // All profile posts are joined so that one check covers the three fields, whichever order
        // or request they came in.
        String sent = String.join("\n", bis("POST /bis/users/profile"));
        assertTrue(sent, sent.contains("user_id=1001&field_name=age_range&field_value=18-20")
                && sent.contains("field_name=gender&field_value=female") && sent.contains("field_name=locale&field_value=en_US"));
        assertEquals("18-20", AccountInstance.getAccount(app).getProfileValue("age_range"));

        // A later start: the profile (a year older now) is sent once more, then no more
        Session.setTestUser(facebookUser("fb-7", "ann@example.org", "Ann", "Lee", 21, -1));
        launch();
        waitFor("the profile", () -> bis("POST /bis/users/profile").toString().contains("field_value=21%2B"));
        settle();
        // The default of true means a missing preference would fail this check. Only a stored
        // false passes.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sendFBData", true));
        int posts = bis("POST /bis/users/profile").size();
        launch();
        // The same count before and after the third launch means the profile was not sent again.
        assertEquals(posts, bis("POST /bis/users/profile").size());
    }
}
