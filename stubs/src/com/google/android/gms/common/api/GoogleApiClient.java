/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (the
 * members the app calls, and the Builder GlobalResources.buildGoogleApiClient uses). connect()
 * succeeds only for the test account set by Plus.setTestUser (and only if the client was not
 * built for another account); otherwise it fails with SIGN_IN_REQUIRED. The callbacks are told
 * on the main thread.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.plus.Plus;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Play services, which signs in through the device's accounts, a connection here depends
 * only on the test account set in Plus; the APIs and scopes given to the Builder play no part.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
        private String accountName = null;

        public Builder(Context context) {
        }

        /**
         * The api is ignored, unlike the real Builder, which adds that API to the client it
         * builds.
         */
        public Builder addApi(Api api) {
            return this;
        }

        /**
         * The scope is ignored too, where the real Builder adds it to the scopes the client asks
         * for.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            connectionCallbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /** Connect as this account only. */
        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final String accountName;

    private boolean connecting = false;
    private boolean connected = false;

    private GoogleApiClient(Builder builder) {
        connectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.connectionCallbacks);
        failedListeners = new ArrayList<OnConnectionFailedListener>(builder.failedListeners);
        accountName = builder.accountName;
    }

    /** Connects later on the main thread, telling the callbacks or the failure listeners. */
    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                String testAccount = Plus.getTestAccountName();
                if (testAccount != null && (accountName == null || accountName.equals(testAccount))) {
                    connected = true;
                    for (ConnectionCallbacks callbacks : connectionCallbacks) {
                        callbacks.onConnected(null);
                    }
                } else {
                    ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
                    for (OnConnectionFailedListener listener : failedListeners) {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }
}
