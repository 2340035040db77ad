package com.mitemex.android.bibleis.aidl;

/**
 * Calls from the audio service back into the reading screen. They arrive on binder threads.
 */
interface IReadingFragmentCallback {
    void updateProgressBar();
    void updateBuffering(int percent);
    void toastNotification(String message, int length);
    void updateUI();
    void updateChapterFromAudioService();
}
