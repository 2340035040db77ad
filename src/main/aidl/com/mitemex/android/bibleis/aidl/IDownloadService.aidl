package com.mitemex.android.bibleis.aidl;

import com.mitemex.android.bibleis.aidl.IDownloadActivityCallback;

/**
 * The download service (services.DownloadService) as seen by the download screens. Download names
 * are "damId", "damId bookId" or "damId bookId chapter"; progress is a percentage, -1 if unknown.
 */
interface IDownloadService {
    Map getCurrentDownloads();
    void registerCallback(IDownloadActivityCallback callback);
    void unregisterCallback(IDownloadActivityCallback callback);
    boolean isDownloading(String name);
    int getDownloadProgress(String name);
    int getTotalDownloadProgress();
    int getBookDownloadProgress(String name);
    int getDownloadProgresses(in List<String> names);
}
