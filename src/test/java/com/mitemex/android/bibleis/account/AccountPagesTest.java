/*
 * Drives three account-related screens through the UI and checks what each shows. termsAndPrivacy
 * reaches the terms screen from the sign-up row of Settings. It checks that each of the two
 * action-bar tabs loads its own page in a WebView, and that tab selection and pager position
 * follow each other in both directions. accountExplainers opens one explainer from the notebook
 * drawer entry while logged out and the other from the account screen after a login.
 * facebookScreen starts the Facebook login screen directly and walks through a refused login, a
 * successful one, the auto-share preference and the logout.
 */
package com.mitemex.android.bibleis.account;

import android.app.ActionBar;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.AccountActivity;
import com.mitemex.android.bibleis.activity.AccountLoginActivity;
import com.mitemex.android.bibleis.activity.AccountWallInfoActivity;
import com.mitemex.android.bibleis.activity.AccountsInfoActivity;
import com.mitemex.android.bibleis.activity.FacebookLoginActivity;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.activity.TermsPrivacyActivity;
import com.mitemex.android.bibleis.adapters.MenuAdapter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The terms, the account explainers and the Facebook screen. */
public class AccountPagesTest extends AccountTestCase {

    @Test
    public void termsAndPrivacy() {
        openSettings();
        // Nobody is logged in here, since nobodySignedIn runs before each test, so the sign-up row
        // opens the login screen that links to the terms.
        AccountLoginActivity signUp = tapSettingsRow(R.id.settings_signup_row);
        TermsPrivacyActivity terms = tap(signUp, R.id.accountTermsText);

        ActionBar bar = terms.getActionBar();
        assertEquals(2, bar.getTabCount());
        assertEquals(string(R.string.terms_of_use), bar.getTabAt(0).getText());
        assertEquals(string(R.string.privacy_policy), bar.getTabAt(1).getText());
        List<String> pages = new ArrayList<>();
        // The list comparison below expects one fragment per tab, in tab order: terms first, then
        // privacy.
        for (Fragment page : terms.getSupportFragmentManager().getFragments()) {
            pages.add(shadowOf((WebView) page.getView().findViewById(R.id.webview)).getLastLoadedUrl());
        }
        assertEquals(List.of("http://scripture-reader.example/mobile/terms", "http://scripture-reader.example/mobile/privacy"), pages);

        // The tabs and the pages follow each other
        ViewPager pager = terms.findViewById(R.id.pager);
        // The tab is changed first and then the pager, so both directions of the link are tested;
        // settle runs before each check so the other side can catch up.
        bar.selectTab(bar.getTabAt(1));
        settle();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        settle();
        assertEquals(0, bar.getSelectedNavigationIndex());
    }

    @Test
    public void accountExplainers() {
        // Logged out, from the notebook
        NavigationActivity reader = openReader("ENGESVN2ET", "John", 3);
        ListView drawer = reader.findViewById(R.id.left_drawer);
        // The drawer position is looked up by id rather than fixed, and performItemClick gets no
        // view and the position as both position and id.
        int notebook = ((MenuAdapter) drawer.getAdapter()).getPositionForId("notebook");
        drawer.performItemClick(null, notebook, notebook);
        settle();
        // This drops the screens the drawer click started, so that tap's startNext builds the one
        // opened by the online features view.
        shadowOf(app).clearNextStartedActivities();
        AccountWallInfoActivity wall = tap(reader, R.id.online_features_layout);
        assertEquals(string(R.string.account_wall_info_text),
                ((TextView) wall.findViewById(R.id.account_wall_info_text)).getText().toString());

        // Logged in, from the account screen
        onServer("Ruth", "Mwangi", "ruth@example.org", "secret1");
        logIn("ruth@example.org", "secret1");
        AccountActivity account = tapSettingsRow(R.id.settings_account_row);
        AccountsInfoActivity info = tap(account, R.id.account_login_info);
        assertEquals(string(R.string.accounts_info_text),
                ((TextView) info.findViewById(R.id.accounts_info_text)).getText().toString());
    }

    @Test
    public void facebookScreen() {
        // The app is launched first, so the Facebook screen is started inside a running app.
        launch();
        // Nothing in the app opens this screen: it is started as its intent names it
        FacebookLoginActivity screen = start(new Intent(app, FacebookLoginActivity.class));
        Button button = screen.findViewById(R.id.loginout_button);
        assertEquals(string(R.string.AuthorizeUser_L_InBtn), button.getText().toString());
        assertFalse(screen.findViewById(R.id.text_logged_in_name).isShown());

        // Nobody to log in: Facebook refuses
        button.performClick();
        settle();
        // nobodySignedIn cleared the Facebook test user, so the SDK login has nobody to sign in
        // and the screen shows its browser error dialog.
        assertEquals(string(R.string.facebook_authorize_from_browser_error_message), dialogMessage());

        // Passing -1 twice leaves out age_range; the helper also closes any cached session, so
        // this click goes through the SDK login.
        facebookUserNotSignedInHere(facebookUser("fb-3", "ann@example.org", "Ann", "Lee", -1, -1));
        button.performClick();
        settle();
        // The label is built from the first and last name of the Graph object set above.
        assertEquals("Logged in as Ann Lee", ((TextView) screen.findViewById(R.id.text_logged_in_name)).getText().toString());
        assertEquals(string(R.string.AuthorizeUser_L_OutBtn), button.getText().toString());
        ((CheckBox) screen.findViewById(R.id.chkbox_auto_share)).performClick();
        // The checkbox writes auto_share to the default shared preferences straight away, with no
        // save step.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("auto_share", false));

        button.performClick();
        assertEquals("Log out of Facebook?", dialogMessage());
        press(BUTTON_POSITIVE);
        // The logout is waited for by polling until the screen finishes.
        waitFor("the logout", screen::isFinishing);
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("facebook_name", null));
        // A fresh instance shows the login label again, so the logged-out state is read from
        // storage and is not left over from the finished screen.
        FacebookLoginActivity again = start(new Intent(app, FacebookLoginActivity.class));
        assertEquals(string(R.string.AuthorizeUser_L_InBtn), ((Button) again.findViewById(R.id.loginout_button)).getText().toString());
    }
}
