package com.mitemex.android.bibleis.aidl;

/**
 * Calls from the download service back into a download screen. They arrive on binder threads.
 */
interface IDownloadActivityCallback {
    void startWatchingProgress();
    void downloadComplete(String name);
    void downloadCanceled(String name);
    void allDownloadsFinished();
}
