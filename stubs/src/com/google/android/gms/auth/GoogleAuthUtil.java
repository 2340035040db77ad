/*
 * Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil. Tokens are given
 * only for the test account set by Plus.setTestUser; any other account is refused.
 */
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.plus.Plus;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /**
     * An OAuth2 token of accountName for scope: a test token for the test account, otherwise
     * GoogleAuthException("BadUsername").
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        String testAccount = Plus.getTestAccountName();
        if (testAccount == null || !testAccount.equals(accountName)) {
            throw new GoogleAuthException("BadUsername");
        }
        return "test-google-token-" + Plus.getTestPerson().getId();
    }
}
