/*
 * Runs a one-shot download of the signed-in user's annotations and then turns on ongoing sync for
 * them. Each start launches a background task that marks a sync as started, makes sure the
 * annotations table exists, and fetches all remote annotations. Once the task finishes the service
 * stops itself, whatever the result.
 */
package com.mitemex.android.bibleis.services;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import com.mitemex.android.bibleis.database.DBUser;
import com.mitemex.android.bibleis.dataclasses.BISAccount;
import com.mitemex.android.bibleis.utils.AccountInstance;
import com.mitemex.android.bibleis.utils.AnnotationSync;
import com.mitemex.android.bibleis.utils.GlobalResources;

public class AnnotationDownloadService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        GlobalResources.executeThreads(new DownloadAnnotationsTask());
        return START_STICKY;
    }

    public static void startDownload(Context context) {
        context.startService(new Intent(context.getApplicationContext(), AnnotationDownloadService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class DownloadAnnotationsTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // Stays false when no account is signed in, so no sync gets scheduled afterwards.
            boolean result = false;

            BISAccount account = AccountInstance.getAccount(AnnotationDownloadService.this);
            if (account != null) {
                AnnotationSync.syncStarted(AnnotationDownloadService.this);

                DBUser.createAnnotationsTable(AnnotationDownloadService.this);

                result = AnnotationSync.getAllRemoteAnnotations(AnnotationDownloadService.this, account);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            Account androidAccount = AccountInstance.getAndroidAccount(AnnotationDownloadService.this);
            // Sync setup needs both a successful download and an Android account; without either,
            // the service just stops.
            if (success && androidAccount != null) {
                // Setup sync adapter
                ContentResolver.requestSync(androidAccount, "bibleis.annotations", new Bundle());
                ContentResolver.setSyncAutomatically(androidAccount, "bibleis.annotations", true);
                // Together with the two lines above, this requests an immediate sync and turns on
                // automatic sync for the authority. It also adds a periodic sync every 86400
                // seconds, which is once a day.
                ContentResolver.addPeriodicSync(androidAccount, "bibleis.annotations", new Bundle(), 86400L);
            }

            stopSelf();
        }
    }
}
