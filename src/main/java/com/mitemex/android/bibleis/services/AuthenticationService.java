/*
 * Bound service that exposes the app's account authenticator. The authenticator is built in
 * onCreate, which runs before onBind, so binding can hand out its binder.
 */
package com.mitemex.android.bibleis.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mitemex.android.bibleis.utils.BISAccountAuthenticator;

public class AuthenticationService extends Service {

    private BISAccountAuthenticator m_authenticator;

    @Override
    public void onCreate() {
        m_authenticator = new BISAccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return m_authenticator.getIBinder();
    }
}
