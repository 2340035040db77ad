package com.mitemex.android.bibleis.aidl;

import com.mitemex.android.bibleis.aidl.IReadingFragmentCallback;

/**
 * The audio player service (services.AudioService) as seen by its clients (ReadingFragment,
 * VideoActivity). Chapters travel as Chapter.toJSONString(); times are in milliseconds, the sleep
 * timer in seconds.
 */
interface IAudioService {
    boolean isPlaying();
    int getBufferPercentage();
    int getCurrentPosition();
    int getDuration();
    String getChapter();
    boolean isLoading();
    int getSleepTimerRemaining();
    void setSleepTimer(int seconds);
    void registerCallback(IReadingFragmentCallback callback);
    void unregisterCallback();
    boolean init();
    void pause();
    void stop();
    void seekTo(int milliseconds);
    void start();
    void setChapter(String chapter_json, boolean reading);
    void changeChapter(boolean forward);
    void cancelPlayerNotification();
}
