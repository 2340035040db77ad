/*
 * Turns hardware media-button broadcasts into the app's own audio action broadcasts. Only key
 * releases count, so one press sends one broadcast. Play/pause, play, next and previous each map
 * to a separate action, and any other key, or an intent without a key event, sends nothing.
 */
package com.mitemex.android.bibleis.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

@SuppressWarnings({"UnusedDeclaration"})
public class RemoteControlEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        Intent service = null;

        // Filtering on ACTION_UP skips the down event that each press also delivers.
        if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                service = new Intent("com.mitemex.android.bibleis.AUDIO_TOGGLE_PLAY");
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
                service = new Intent("com.mitemex.android.bibleis.AUDIO_PLAY");
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) {
                service = new Intent("com.mitemex.android.bibleis.AUDIO_NEXT");
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                service = new Intent("com.mitemex.android.bibleis.AUDIO_PREV");
            }
        }

        if (service != null) {
            context.sendBroadcast(service);
        }
    }
}
