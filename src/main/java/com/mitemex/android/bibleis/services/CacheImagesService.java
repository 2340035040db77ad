/*
 * Downloads images into the app's cache from a queue of URLs fed by start requests. Each request
 * adds its URLs to a shared queue, skipping any already queued. A background task starts only when
 * none is running, and a running task keeps taking URLs from the same queue, so it also handles
 * later requests. Progress and failures go to an optional ResultReceiver, and the task stops the
 * service once the queue is empty.
 */
package com.mitemex.android.bibleis.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.mitemex.android.bibleis.utils.GlobalResources;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class CacheImagesService extends Service {

    /**
     * The main thread adds URLs and the task's background thread removes them, so every access to
     * the contents locks on the list itself.
     */
    private List<String> m_url_queue = null;
    private int m_update_interval = 5;
    private CacheImagesTask m_cache_task = null;
    private ResultReceiver m_update_callback = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (m_url_queue == null) {
            m_url_queue = new ArrayList<>();
        }

        if (intent != null) {
            synchronized(m_url_queue) {
                String url = intent.getStringExtra("image_url");
                if (url != null && !m_url_queue.contains(url)) {
                    m_url_queue.add(url);
                }

                String[] urls = intent.getStringArrayExtra("image_urls");
                if (urls != null) {
                    for (String modUrl : urls) {
                        if (!m_url_queue.contains(modUrl)) {
                            m_url_queue.add(modUrl);
                        }
                    }
                }
            }

            // Neither helper below sets this extra, so it falls back to 5. Every start request
            // replaces the stored value.
            m_update_interval = intent.getIntExtra("update_interval", 5);
            // The first receiver offered is kept until the service is destroyed. No receiver is
            // kept while the interval is zero or below.
            if (m_update_callback == null && m_update_interval > 0) {
                m_update_callback = intent.getParcelableExtra("result_receiver");
            }

            boolean forceReload = intent.getBooleanExtra("force_reload", false);

            // getRealStatus reports FINISHED as soon as the task finds the queue empty, before
            // AsyncTask's own status leaves RUNNING. URLs that arrive in that window therefore get
            // a new task instead of sitting in the queue.
            AsyncTask.Status status = m_cache_task != null ? m_cache_task.getRealStatus() : null;
            if (status == null || m_cache_task.getRealStatus() == AsyncTask.Status.FINISHED) {
                if (m_url_queue != null && m_url_queue.size() > 0) {
                    m_cache_task = new CacheImagesTask();
                    m_cache_task.execute(forceReload);
                } else {
                    stopSelf();
                    return START_NOT_STICKY;
                }
            } else {
                // A task is still draining the queue and will take the URLs just added.
                return START_NOT_STICKY;
            }

            return START_STICKY;
        }

        // A null intent means a sticky restart with nothing to queue, so the service stops at
        // once.
        stopSelf();
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        m_update_callback = null;
        m_update_interval = 5;

        m_cache_task = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void cacheImage(Context context, String url, ResultReceiver updateCallback, boolean forceReload) {
        Bundle args = new Bundle();
        args.putString("image_url", url);
        if (updateCallback != null) {
            args.putParcelable("result_receiver", updateCallback);
        }
        args.putBoolean("force_reload", forceReload);

        Intent intent = new Intent(context, CacheImagesService.class);
        intent.putExtras(args);
        context.startService(intent);
    }

    public static void cacheImages(Context context, ArrayList<String> urls, ResultReceiver updateCallback, boolean forceReload) {
        cacheImages(context, urls.toArray(new String[0]), updateCallback, forceReload);
    }

    public static void cacheImages(Context context, String[] urls, ResultReceiver updateCallback, boolean forceReload) {
        Bundle args = new Bundle();
        args.putStringArray("image_urls", urls);
        if (updateCallback != null) {
            args.putParcelable("result_receiver", updateCallback);
        }
        args.putBoolean("force_reload", forceReload);

        Intent intent = new Intent(context, CacheImagesService.class);
        intent.putExtras(args);
        context.startService(intent);
    }

    private class CacheImagesTask extends AsyncTask<Boolean, Void, Void> {
        /**
         * Null until the task finds the queue empty or leaves its loop. The main thread reads it
         * through getRealStatus.
         */
        Boolean m_finished = null;

        @Override
        protected Void doInBackground(Boolean... params) {
            if (m_url_queue != null) {
                try {
                    boolean forceReload = false;
                    if (params != null && params.length > 0) {
                        forceReload = params[0];
                    }
                    int count = 0;
                    // The queue is checked again on each pass, so URLs added mid-run are handled
                    // by this task.
                    while (m_url_queue != null && hasMoreUrls()) {
                        try {
                            String url;
                            synchronized (m_url_queue) {
                                url = m_url_queue.remove(0);
                            }

                                if (url != null) {
                                    // URLs that are already cached are skipped unless a reload is
                                    // forced, and skipped URLs do not advance the count.
                                    if (forceReload || !GlobalResources.IsImageCached(url, CacheImagesService.this)) {
                                        if (GlobalResources.CacheImage(url, CacheImagesService.this)) {
                                            // With the default interval of 5, count is 0 for the
                                            // first download, so code 200 is sent after downloads
                                            // 1, 6, 11 and so on. count also rises on failures, so
                                            // a failure shifts which successes report.
                                            if (m_update_interval > 0 && count% m_update_interval == 0 && m_update_callback != null) {
                                                m_update_callback.send(200, null);
                                            }
                                        } else {
                                            // Failures are reported whenever a receiver is set,
                                            // regardless of the interval. They use code 201 and
                                            // carry the failing URL under "url".
                                            if (m_update_callback != null) {
                                                Bundle b = new Bundle();
                                                b.putString("url", url);
                                                m_update_callback.send(201, b);
                                            }
                                        }
                                        count++;
                                    }
                                }

                        } catch (MalformedURLException me) {
                            me.printStackTrace();
                        } catch (IOException ie) {
                            ie.printStackTrace();
                        } catch (InterruptedException ie2) {
                            ie2.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Marks the task finished even when the loop ended through an exception, so the next
            // start request can launch a new task.
            m_finished = true;
            CacheImagesService.this.stopSelf();
            return null;
        }

        private boolean hasMoreUrls() {
            synchronized (m_url_queue) {
                if (m_url_queue.isEmpty()) {
                    m_finished = true;
                    return false;
                }
                return true;
            }
        }

        public AsyncTask.Status getRealStatus() {
            if (m_finished != null && m_finished) {
                return Status.FINISHED;
            } else {
                return super.getStatus();
            }
        }
    }
}
