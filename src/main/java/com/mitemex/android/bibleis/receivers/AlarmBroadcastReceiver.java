package com.mitemex.android.bibleis.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mitemex.android.bibleis.services.DataUpdateService;

/**
 * Receives the update alarms set by DataUpdateService and starts the service with the alarm's
 * action.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.mitemex.android.bibleis.UPDATE_BOOK_DATA".equals(action)) {
            // The alarm intent carries no extras. startBookDataUpdate adds the "dam_id" the
            // service needs, and re-arms the timer instead when there is no network.
            DataUpdateService.startBookDataUpdate(context);
        } else if ("com.mitemex.android.bibleis.UPDATE_JF_DATA".equals(action)
                || "com.mitemex.android.bibleis.UPDATE_BANNER_DATA".equals(action)) {
            DataUpdateService.startDataUpdate(context, action, null);
        }
    }
}
