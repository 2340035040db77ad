package com.mitemex.android.bibleis;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * The host's account store as Android keeps it: user data whose value is null is stored (read back
 * as null), where Robolectric's own shadow fails on it.
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    @Implementation
    @Override
    protected boolean addAccountExplicitly(Account account, String password, Bundle userdata) {
        Bundle kept = null;
        if (userdata != null) {
            kept = new Bundle();
            for (String key : userdata.keySet()) {
                if (userdata.getString(key) != null) {
                    kept.putString(key, userdata.getString(key));
                }
            }
        }
        return super.addAccountExplicitly(account, password, kept);
    }
}
