package com.mitemex.android.bibleis.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mitemex.android.bibleis.adapters.SyncAdapter;

/**
 * Hosts the annotation sync adapter. The system binds here for authority "bibleis.annotations"
 * and gets the adapter's binder, which runs SyncAdapter.onPerformSync.
 */
public class SyncService extends Service {

    private SyncAdapter m_sync_adapter;

    @Override
    public void onCreate() {
        m_sync_adapter = new SyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return m_sync_adapter.getSyncAdapterBinder();
    }
}
