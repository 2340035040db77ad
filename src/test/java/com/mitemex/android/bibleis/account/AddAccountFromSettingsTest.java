/*
 * Plays the part of Android's account settings when it adds the app's account. The test finds the
 * app's authenticator service through the authenticator intent and reads the account type from
 * that service's metadata XML. It then binds the service and calls addAccount through the
 * IAccountAuthenticator binder interface. The response stub collects each result bundle in arrival
 * order. The first bundle carries the login intent, and the test expects a second bundle once the
 * login screen has done its work. Any error that is reported fails the test.
 */
package com.mitemex.android.bibleis.account;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.AccountLoginActivity;
import com.mitemex.android.bibleis.services.AuthenticationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Android's Settings adds the app's account through its authenticator. */
public class AddAccountFromSettingsTest extends AccountTestCase {

    @Test
    public void addAccountFromSettings() throws Exception {
        // The account must exist on the server before the login at the end, which checks the
        // address and the id "1001" in the second answer.
        onServer("Ruth", "Mwangi", "ruth@example.org", "secret1");
        launch();

        // Settings > Accounts > Add: the system finds the app's authenticator and its account type
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        // get(0) takes the first service declared for the authenticator intent in the app's own
        // package. If there is none, the call throws and the test fails.
        ResolveInfo found = app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA).get(0);
        XmlResourceParser xml = found.serviceInfo.loadXmlMetaData(app.getPackageManager(), AccountManager.AUTHENTICATOR_META_DATA_NAME);
        // Skips the document start and any other leading events up to the first start tag, the
        // authenticator element whose attributes are read next.
        while (xml.next() != XmlPullParser.START_TAG) {
            // to the authenticator element
        }
        // The attribute is android:accountType, so it is looked up by the Android resource
        // namespace URI rather than by its bare name.
        assertEquals(TYPE, xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"));

        // ... binds it and asks for a new account of that type
        assertEquals(AuthenticationService.class.getName(), found.serviceInfo.name);
        // Granted before binding, because Settings reaches the authenticator through the system,
        // which holds this permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // Robolectric creates the service and onBind returns its binder. In the same process,
        // asInterface hands back the local stub, so addAccount runs directly rather than across
        // processes.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(AuthenticationService.class, bind).create().get().onBind(bind));
        // Each onResult appends here, so index 0 is the first answer and index 1 is the answer
        // sent after the login completes.
        List<Bundle> answers = new ArrayList<>();
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                answers.add(value);
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Any error the authenticator reports ends the test with its message.
                throw new AssertionError(errorMessage);
            }
        }, TYPE, null, null, new Bundle());

        // ... and shows the screen it answers with: the login
        AccountLoginActivity login = start(answers.get(0).getParcelable(AccountManager.KEY_INTENT));
        type(login, R.id.email, "ruth@example.org");
        type(login, R.id.password, "secret1");
        menu(login, R.id.account_login_menu_login);
        waitFor("the login", login::isFinishing);

        assertEquals(1, accounts().length);
        // The second bundle is expected to carry the logged-in user's address and server id.
        assertEquals("ruth@example.org", answers.get(1).getString("email"));
        assertEquals("1001", answers.get(1).getString("id"));
    }
}
