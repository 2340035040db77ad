/*
 * Queues and runs downloads of Bible text and audio chapters, keeping at most three tasks running
 * and reporting their progress to bound app screens and to a foreground notification. Requests
 * arrive as intents from the static startDownload and cancelDownload helpers, reach
 * onStartCommand, and go to queueDownload or cancelDownload; both then lead to updateQueue, which
 * starts pending tasks and drops finished ones. A one-second timer and each task's onPostExecute
 * call updateQueue again until nothing is active, and then stopQueueTimer clears all state and
 * tells listeners that all downloads have finished. Progress is kept in a static map keyed by
 * space-joined names ("damid", "damid book" or "damid book chapter"), which ProgressCallback
 * writes and the AIDL getters read under the map's lock.
 */
package com.mitemex.android.bibleis.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.aidl.IDownloadActivityCallback;
import com.mitemex.android.bibleis.aidl.IDownloadService;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.utils.AudioDownloads;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.mitemex.android.bibleis.utils.RestClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DownloadService extends BaseService {

   /**
    * Queued, running and finished tasks in insertion order; created lazily by queueDownload,
    * trimmed by updateQueue, and set to null once it empties. Because the field is static, it
    * outlives any one service instance.
    */
   private static ArrayList<DownloadTask> m_download_tasks        = null;
   /**
    * Non-null exactly while the polling timer exists, so isDownloading(null) treats its presence
    * as "something is downloading".
    */
   private static Timer                   m_queue_timer           = null;
   /**
    * Percent (0-100) per download name, shared by all threads under its own lock. updateQueue adds
    * an entry at 0 for a pending task, ProgressCallback raises it, cancels remove it, and
    * stopQueueTimer and onDestroy clear it.
    */
   private static Map<String, Integer>    m_download_progress     = new HashMap<String, Integer>();
   /**
    * Chapters still outstanding for each whole-book download, keyed "damid book". queueDownload
    * adds one per queued chapter and updateQueue subtracts one per finished chapter, so a
    * 3-chapter book goes 3, 2, 1 and then its key is removed and completion is broadcast.
    */
   private        Map<String, Integer>    m_book_chapters_downloading = null;
   /**
    * Name from the latest cancel request; destroyDownloadNotification deletes that item's stored
    * data once the queue stops, then resets this to null.
    */
   private static String                  m_canceled_name         = null;
   /**
    * Every use is wrapped in a lock on this list because RemoteCallbackList allows only one
    * beginBroadcast/finishBroadcast pair open at a time.
    */
   private static RemoteCallbackList<IDownloadActivityCallback> m_callback_list = new RemoteCallbackList<>();
   private boolean                        isAudio = false;

   /**
    * Kept so that a new lookup starts only when no earlier one is still running; see
    * getBooksIfNotDownloaded and getChaptersIfNotDownloaded.
    */
   private        GetBooksTask            m_get_books_task = null;
   private        GetChaptersTask         m_get_chapters_task = null;

   /**
    * True between onBind/onRebind and onUnbind; while it is true, destroyDownloadNotification
    * leaves the service running.
    */
   private boolean                        mBound = false;

   // This class is for interfacing with the app
   private final IDownloadService.Stub mBinder = new IDownloadService.Stub()
   {
      public Map<?, ?>getCurrentDownloads() {
         return DownloadService.this.getCurrentDownloads();
      }

      // After registering, every listener, including the new one, is told to start watching
      // progress, so a screen that attaches mid-download begins polling at once.
      public void registerCallback(IDownloadActivityCallback callback) {
         if (m_callback_list != null) {
            synchronized (m_callback_list) {
               m_callback_list.register(callback);
            }
            startWatchingProgress();
         }
      }

      public void unregisterCallback(IDownloadActivityCallback callback) {
         if (m_callback_list != null) {
            synchronized (m_callback_list) {
               m_callback_list.unregister(callback);
            }
         }
      }

      // A null id asks whether the queue is active at all, not whether a given item is.
      public boolean isDownloading(String damid) {
         return DownloadService.this.isDownloading(damid);
      }

      public int getDownloadProgress(String damid) {
         return DownloadService.this.getDownloadProgress(damid);
      }

      public int getTotalDownloadProgress() {
         return DownloadService.this.getTotalDownloadProgress();
      }

      public int getBookDownloadProgress(String damid) {
         return DownloadService.this.getBookDownloadProgress(damid);
      }

      // Averages only the listed names that have an entry; see the outer method for the -1 case.
      public int getDownloadProgresses(List<String> names) {
         return DownloadService.this.getDownloadProgresses(names);
      }

   };

   /**
    * Tells every listener that the named item finished. The loop walks the broadcast from the last
    * listener to the first, and a RemoteException from a dead listener is swallowed so the rest
    * still get the call.
    */
   private void broadcastDownloadComplete(String name)
   {
      if (m_callback_list != null) {
         synchronized (m_callback_list) {
            final int count = m_callback_list.beginBroadcast();
            // Counts down from count, decrementing before use, so the indexes run count-1 through
            // 0.
            for (int i = count; i > 0;) {
               i--;
               try {
                  m_callback_list.getBroadcastItem(i).downloadComplete(name);
               } catch (RemoteException e) {
               }
            }
            m_callback_list.finishBroadcast();
         }
      }
   }

   /**
    * Same broadcast pattern as broadcastDownloadComplete; used by ProgressCallback when a report
    * is negative.
    */
   private void broadcastDownloadCanceled(String name)
   {
      if (m_callback_list != null) {
         synchronized (m_callback_list) {
            final int count = m_callback_list.beginBroadcast();
            for (int i = count; i > 0;) {
               i--;
               try {
                  m_callback_list.getBroadcastItem(i).downloadCanceled(name);
               } catch (RemoteException e) {
               }
            }
            m_callback_list.finishBroadcast();
         }
      }
   }

   /**
    * Same broadcast pattern; sent from destroyDownloadNotification each time the queue stops.
    */
   private void broadcastAllDownloadsFinished()
   {
      if (m_callback_list != null) {
         synchronized (m_callback_list) {
            final int count = m_callback_list.beginBroadcast();
            for (int i = count; i > 0;) {
               i--;
               try {
                  m_callback_list.getBroadcastItem(i).allDownloadsFinished();
               } catch (RemoteException e) {
               }
            }
            m_callback_list.finishBroadcast();
         }
      }
   }

   /**
    * Rebuilds the whole notification on every progress report from ProgressCallback.run: a custom
    * view with the summary text and the rounded mean of all entries, which opens
    * NavigationActivity on its downloads view when tapped.
    */
   private void showDownloadNotification()
   {
      String contentText = getString(R.string.download_notification);
      NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "bibleis_channel")
         .setSmallIcon(android.R.drawable.stat_sys_download)
         .setTicker(contentText)
         .setWhen(System.currentTimeMillis())
         .setPriority(NotificationCompat.PRIORITY_LOW)
         ;

      Intent resultIntent = new Intent(this, NavigationActivity.class);
      resultIntent.putExtra("starting_view", "downloads");
      resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its extras
      // instead of creating a new one on each rebuild.
      PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      mBuilder.setContentIntent(resultPendingIntent);

      RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.notification_download_progress);
      String progress_text = getDownloadProgressText();
      // The layout's own default text stays if the summary comes back empty.
      if (progress_text != null && progress_text.length() > 0) {
         remoteView.setTextViewText(R.id.notification_text, progress_text);
      }
      int progress = getTotalDownloadProgress();
      // The maximum of 100 matches the 0-100 mean returned by getTotalDownloadProgress.
      remoteView.setProgressBar(R.id.progress_bar, 100, progress, false);

      mBuilder.setCustomContentView(remoteView);
      mBuilder.setOngoing(true);

      // Using the same id 532 for startForeground and notify makes each call replace the one
      // notification rather than add another.
      this.startForeground(532, mBuilder.build());
      NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);
      mNotificationManager.notify(532, mBuilder.build());
   }

   /**
    * Runs from stopQueueTimer whenever the queue goes idle or is emptied. It stops the service
    * only when no client is bound, deletes the data of the last canceled item, tells listeners
    * that everything finished, and removes the foreground notification.
    */
   private void destroyDownloadNotification()
   {
      if (!mBound) {
         stopSelf();
      }

      // Data for a cancel is deleted here, after the queue has stopped, rather than inside
      // cancelDownload.
      if (m_canceled_name != null) {
         deleteDownloaded(m_canceled_name);
         m_canceled_name = null;
      }
      broadcastAllDownloadsFinished();
      stopForeground(true);
   }

   /**
    * Works out what to delete from the number of space-separated parts in the name. One part is a
    * text id, two parts are a whole book of audio, and three parts are a single audio chapter
    * file.
    */
   private void deleteDownloaded(String name)
   {
      if (name != null) {
         String[] names = name.split(" ");
         if (names != null && names.length > 0) {
            String dam_id = names[0];
            if (names.length == 1) {
               // Only 10-character ids are handled; the stored key takes characters 0-5 plus
               // character 7, so "ABCDEFGHIJ" becomes "ABCDEFH".
               if (dam_id != null && dam_id.length() == 10) {
                  String damid6 = dam_id.substring(0, 6) + dam_id.substring(7, 8);
                  DBContent.deleteVerses(this, damid6);
               }
            } else if (names.length == 2) {
               String book_id = names[1];
               String audio_download_path = AudioDownloads.getAudioDownloadPath(this);
               String partial = AudioDownloads.getPartialFilename(this, dam_id, book_id);
               File[] files = new File(audio_download_path).listFiles();
               // File.listFiles returns null when the directory is missing or cannot be read, so
               // an empty array stands in and nothing is deleted.
               for (File file : files != null ? files : new File[0]) {
                  // Deletes every file whose name contains the partial name for this id and book,
                  // which removes all of that book's chapters at once.
                  if (file.getName().contains(partial)) {
                     file.delete();
                  }
               }
            } else if (names.length == 3) {
               // A chapter part that is not a number makes parseInt throw; the exception is logged
               // and nothing is deleted.
               try {
                  String book_id = names[1];
                  String chapter = names[2];
                  Chapter ch = new Chapter(dam_id, book_id, Integer.parseInt(chapter));
                  String audio_download_path = AudioDownloads.getAudioDownloadPath(this);
                  String filename = AudioDownloads.getFilenameForChapter(this, ch);
                  if (audio_download_path != null && filename != null) {
                     File file = new File(audio_download_path, filename);
                     if (file.exists()) {
                        file.delete();
                     }
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }
      }
   }

   /**
    * With a null id, returns whether the polling timer exists. Otherwise returns whether the name
    * has a progress entry, which holds at any percent, including 100.
    */
   private boolean isDownloading(String damid)
   {
      boolean downloading = false;
      if (damid == null) {
         if (m_queue_timer != null) {
            downloading = true;
         }
      } else if (m_download_progress != null && m_download_progress.containsKey(damid)) {
         downloading = true;
      }
      return downloading;
   }

   /**
    * Builds the notification summary from entries below 100 percent. One-part names count as
    * texts, and three-part names whose id lacks "DA" count as chapters. For {"X":40, "Y Gen
    * 1":100, "Y Gen 2":10} that gives one text and one chapter, written as the prefix, then " 1
    * <text>", then ", 1 <chapter>".
    */
   private String getDownloadProgressText()
   {
      StringBuilder builder = new StringBuilder();
      builder.append(getString(R.string.cache_in_progress));
      if (m_download_progress != null) {
         int text_downloads = 0;
         int audio_downloads = 0;
         synchronized (m_download_progress) {
            for (String name : m_download_progress.keySet()) {
               int progress = m_download_progress.get(name);
               if (progress != 100 && name != null) {
                  String[] names = name.split(" ");
                  if (names != null) {
                     if (names.length == 1) {
                        text_downloads++;
                     } else if (names.length == 3 && !names[0].contains("DA")) {
                        audio_downloads++;
                     }
                  }
               }
            }
         }

         if (text_downloads == 1) {
            builder.append(" "+String.valueOf(text_downloads)+" "+getString(R.string.text));
         } else if (text_downloads > 1) {
            builder.append(" "+String.valueOf(text_downloads)+" "+getString(R.string.texts));
         }
         if (audio_downloads == 1) {
            if (text_downloads > 0) {
               builder.append(",");
            }
            builder.append(" "+String.valueOf(audio_downloads)+" "+getString(R.string.chapter));
         } else if (audio_downloads > 1) {
            if (text_downloads > 0) {
               builder.append(", ");
            }
            builder.append(" "+String.valueOf(audio_downloads)+" "+getString(R.string.chapters));
         }
      }
      return builder.toString();
   }

   /**
    * If a lookup is still running, this request is dropped, not queued; the lookup is not awaited
    * either.
    */
   private void getBooksIfNotDownloaded(String dam_id)
   {
      if (m_get_books_task == null || m_get_books_task.getStatus() == AsyncTask.Status.FINISHED) {
         m_get_books_task = new GetBooksTask();
         m_get_books_task.execute(dam_id);
      }
   }

   /**
    * Same guard as getBooksIfNotDownloaded. The task started here calls queueDownload again if it
    * had to fetch the chapters.
    */
   private void getChaptersIfNotDownloaded(String dam_id, String book_id)
   {
      if (m_get_chapters_task == null || m_get_chapters_task.getStatus() == AsyncTask.Status.FINISHED) {
         m_get_chapters_task = new GetChaptersTask();
         m_get_chapters_task.execute(dam_id, book_id);
      }
   }

   /**
    * Takes 1 name (text), 2 (whole book of audio) or 3 (one audio chapter). It is synchronized on
    * the service, like cancelDownload and updateQueue, so that timer threads, post-execute threads
    * and intents change the task list one at a time.
    */
   private synchronized void queueDownload(String... names)
   {
      if (names != null && names.length > 0) {
         if (m_download_tasks == null) {
            m_download_tasks = new ArrayList<DownloadTask>();
         }

         String dam_id =  names[0];

         // Runs for every request shape, in the background, without waiting for the result.
         getBooksIfNotDownloaded(dam_id);
         try {
            if (names.length == 1) {
               queueTextDownload(dam_id);
            } else if (names.length == 2) {
               String book_id = names[1];

               // Get the dam_id for the book chapters download
               dam_id = DBContent.getCorrectDamId(this, dam_id, book_id, null);

               // If the chapters are not stored yet, getChapters below may find none and nothing
               // is queued; GetChaptersTask then calls queueDownload again with this resolved id
               // and book once it has stored them.
               getChaptersIfNotDownloaded(dam_id, book_id);
               JSONArray json_array = DBContent.getChapters(this, dam_id, book_id);
               if (json_array != null) {
                  if (m_book_chapters_downloading == null) {
                     m_book_chapters_downloading = new HashMap<>();
                  }
                  String book_chapter_name = dam_id + " " + book_id;
                  for (JSONObject obj : (Iterable<JSONObject>) json_array) {
                     // The chapter number comes from "chapter_id", except for that one id, which
                     // uses "id". A value that will not parse throws into the catch below, and
                     // chapters queued before it stay queued.
                     Integer chapter = Integer.parseInt(!dam_id.equals("ENGNABN2ET") ? obj.getString("chapter_id") : obj.getString("id"));
                     queueAudioDownload(dam_id, book_id, chapter);

                     int count = 0;
                     // Counts accumulate, so queueing the same book twice doubles its outstanding
                     // count.
                     if (m_book_chapters_downloading.containsKey(book_chapter_name)) {
                        count = m_book_chapters_downloading.get(book_chapter_name);
                     }
                     count++;
                     m_book_chapters_downloading.put(book_chapter_name, count);
                  }
               }
            }
            if (names.length == 3) {
               String book_id = names[1];
               String chapter = names[2];

               dam_id = DBContent.getCorrectDamId(this, dam_id, book_id, null);
               queueAudioDownload(dam_id, book_id, Integer.parseInt(chapter));
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
         // Starts up to three tasks, then asks listeners to begin polling.
         updateQueue();
         startWatchingProgress();
      }
   }

   /**
    * Expects m_download_tasks to exist already, which queueDownload guarantees. The task's name,
    * and so its progress key, is the bare id.
    */
   private void queueTextDownload(String dam_id)
   {
      if (dam_id != null) {
         m_download_tasks.add(new DownloadTextTask(dam_id));
         trackEvent("TextDownload", dam_id, 1);
      }
   }

   /**
    * The queued task's name becomes "damid book chapter", which is the key every later progress
    * report and cancel uses.
    */
   private void queueAudioDownload(String dam_id, String book_id, Integer chapter_id)
   {
      if (dam_id != null && book_id != null && chapter_id != null) {
         m_download_tasks.add(new DownloadAudioTask(dam_id, book_id, chapter_id));
         trackEvent("AudioDownload", dam_id+":"+book_id+":"+chapter_id, 1);
      }
   }

   /**
    * Sets m_canceled_name from the request shape and cancels the matching tasks. active_downloads
    * starts at the total number of tasks, whatever their state, and drops by one per cancel; at
    * zero the whole queue is stopped. For example, canceling one of two tasks leaves 1 and the
    * queue keeps going, while canceling the only task leaves 0.
    */
   private synchronized void cancelDownload(String... names)
   {
      int active_downloads = 0;
      if (names != null && names.length > 0) {
         if (m_download_tasks != null) {
            active_downloads = m_download_tasks.size();
            boolean whole_book = false;
            if (names.length == 1) {
               // A text cancel uses the bare id and matches only a task with exactly that name.
               m_canceled_name = names[0];
            } else if (names.length == 2) {
               String dam_id = names[0];
               String book_id = names[1];
               if (dam_id != null && book_id != null) {
                  m_canceled_name = dam_id + " " + book_id;
                  whole_book = true;
               }
            } else if (names.length == 3) {
               try {
                  String dam_id = names[0];
                  String book_id = names[1];
                  String chapter = names[2];
                  if (dam_id != null && book_id != null && chapter != null) {
                     m_canceled_name = dam_id + " " + book_id + " " + chapter;
                  }
               } catch (Exception e) {}
            }

            // Loop through all download tasks to find and cancel a task matching the name
            for (Iterator<DownloadTask> iter = m_download_tasks.iterator(); iter.hasNext();) {
               DownloadTask task = iter.next();
               String name = task.getName();

               // Remove all matches if the cancel_download is for an entire book
               if (whole_book) {
                  if (m_canceled_name != null && name != null) {
                     // A prefix match on "damid book" catches every chapter task of that book.
                     if (name.indexOf(m_canceled_name) == 0) {
                        task.cancelDownload();
                        active_downloads--;
                        if (m_download_progress != null) {
                           synchronized (m_download_progress) {
                              // Dropping the entry keeps the canceled item out of the summary text
                              // and the averages.
                              m_download_progress.remove(name);
                           }
                        }
                        if (m_book_chapters_downloading != null) {
                           m_book_chapters_downloading.remove(m_canceled_name);
                        }
                     }
                  }
               } else { // otherwise only remove the first matched download
                  if (m_canceled_name != null && name != null) {
                     if (name.equals(m_canceled_name)) {
                        task.cancelDownload();
                        active_downloads--;
                        if (m_download_progress != null) {
                           synchronized (m_download_progress) {
                              m_download_progress.remove(m_canceled_name);
                           }
                        }
                        // Only the first exact match is canceled for a text or single-chapter
                        // request.
                        break;
                     }
                  }
               }
            }
         }
      }
      // Also reached when there is no task list at all, so a stray cancel still stops the queue
      // and notifies listeners.
      if (active_downloads <= 0) {
         stopQueueTimer();
      }
   }

   /**
    * Scheduler pass. It sorts tasks into pending, finished and running, starts enough pending
    * tasks to fill three slots, removes the finished ones, and then keeps or stops the polling
    * timer. finished() is tested before RUNNING, so an audio task that set its flag at the end of
    * doInBackground counts as done even while its status is still RUNNING.
    */
   private synchronized void updateQueue()
   {
      if (m_download_tasks != null && !m_download_tasks.isEmpty()) {
         Queue<Integer> inactive_tasks = new LinkedList<Integer>();
         // Reverse order makes removal go from the highest index down. Removing 1 before 3 would
         // shift the old index 3 to 2 and remove the wrong task.
         TreeSet<Integer> finished_tasks = new TreeSet<Integer>(Collections.reverseOrder());
         int active_downloads = 0;
         for (int i=0; i<m_download_tasks.size(); i++) {
            DownloadTask task = m_download_tasks.get(i);
            AsyncTask.Status status = task.getStatus();
            if (status == AsyncTask.Status.PENDING) { // not active
               inactive_tasks.add(i);
               if (m_download_progress == null) {
                  m_download_progress = new HashMap<String, Integer>();
               }
               synchronized (m_download_progress) {
                  // This is written on every pass while the task is pending, so a pending item
                  // always reads 0.
                  m_download_progress.put(task.getName(), 0);
               }
            } else if (task.finished()) { // done
               finished_tasks.add(i);

               // handle book-chapter progress callbacks
               String name = task.getName();
               // Only tasks that belong to a whole-book download adjust the chapter counts.
               if (name != null && m_book_chapters_downloading != null && m_book_chapters_downloading.size() > 0) { // book-chapter
                  String[] names = name.split(" ");
                  if (names != null && names.length > 1) {
                     // Rebuilds the "damid book" key that queueDownload used, from the first two
                     // parts of the chapter name.
                     String key = names[0] + " " + names[1];
                     if (m_book_chapters_downloading.containsKey(key)) {
                        int count = 0;
                        if (m_book_chapters_downloading != null && m_book_chapters_downloading.containsKey(key)) {
                           count = m_book_chapters_downloading.get(key);
                        }
                        if (count > 1) {
                           count--;
                           m_book_chapters_downloading.put(key, count);
                        } else {
                           m_book_chapters_downloading.remove(key);
                           // When the last chapter of a book finishes, the completion broadcast
                           // carries that chapter's full three-part name, not the book key.
                           broadcastDownloadComplete(name);
                        }
                     }
                  }
               }
            } else if (status == AsyncTask.Status.RUNNING) { // active
               active_downloads++;
            }
         }

         // Free slots are 3 minus the running count, clamped to between 0 and the number pending.
         // With 1 running and 5 pending, 2 start; with 4 running, the result -1 becomes 0; with
         // none running and 1 pending, 3 becomes 1.
         int start = 3 - active_downloads;
         if (start > inactive_tasks.size()) {
            start = inactive_tasks.size();
         } else if (start < 0) {
            start = 0;
         }
         for (int i=start; i>0; i--) {
            Integer task_index = inactive_tasks.poll();
            if (task_index != null) {
               GlobalResources.executeThreads(m_download_tasks.get(task_index));
               active_downloads++;
            }
         }

         for (Integer index : finished_tasks) {
            if (index < m_download_tasks.size()) {
               // The int cast selects List.remove(int index); an Integer argument would call
               // remove(Object) and look for an equal element instead.
               m_download_tasks.remove((int)index);
            }
         }
         if (m_download_tasks.isEmpty()) {
            m_download_tasks = null;
         }
         // The count includes tasks started just above. With none active, stopQueueTimer clears
         // the map and list and tells listeners that everything finished.
         if (active_downloads > 0) {
            startQueueTimer();
         } else {
            stopQueueTimer();
         }
      } else {
         stopQueueTimer();
      }
   }

   /**
    * Creates at most one timer. It fires every 1000 ms after an initial 1000 ms delay, and each
    * tick starts a new thread that calls updateQueue, which waits on the service lock if another
    * pass is in progress.
    */
   private void startQueueTimer()
   {
      if (m_queue_timer == null) {
         m_queue_timer = new Timer();
         m_queue_timer.schedule(new TimerTask() {
            public void run() {
               new Thread(new Runnable() {
                  public void run() {
                     updateQueue();
                  }
               }).start();
            }
         }, 1000, 1000);
      }
   }

   /**
    * Tears down the queue: it removes the notification (see destroyDownloadNotification), cancels
    * the timer, and empties the progress map and the task list.
    */
   private void stopQueueTimer()
   {
      destroyDownloadNotification();
      if (m_queue_timer != null) {
         synchronized (m_queue_timer) {
            m_queue_timer.cancel();
            // A canceled java.util.Timer cannot take new tasks, so the field is nulled and
            // startQueueTimer creates a fresh timer.
            m_queue_timer = null;
         }
      }
      if (m_download_progress != null) {
         synchronized (m_download_progress) {
            m_download_progress.clear();
         }
      }
      if (m_download_tasks != null) {
         synchronized (m_download_tasks) {
            m_download_tasks.clear();
         }
      }
   }

   /**
    * Asks every listener to begin polling the getters. An IllegalStateException from
    * beginBroadcast is logged rather than thrown to the caller.
    */
   private void startWatchingProgress()
   {
      if (m_callback_list != null) {
         synchronized (m_callback_list) {
            try {
               final int count = m_callback_list.beginBroadcast();
               for (int i = count; i > 0;) {
                  i--;
                  try {
                     m_callback_list.getBroadcastItem(i).startWatchingProgress();
                  } catch (RemoteException e) {
                  }
               }
               m_callback_list.finishBroadcast();
            } catch (IllegalStateException e) {
               e.printStackTrace();
            }
         }
      }
   }

   /**
    * Intents come from the static helpers below. If both flags are set, the queue request wins.
    * START_STICKY lets the system restart the service with a null intent, which the null check
    * skips.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      Log.d("DownloadService", "Start");

      if (intent != null) {
         Bundle extras = intent.getExtras();
         if (extras != null) {
            String[] download_info = extras.getStringArray("download_info");
            if (extras.getBoolean("queue_download", false)) {
               queueDownload(download_info);
            } else if (extras.getBoolean("cancel_download", false)) {
               cancelDownload(download_info);
            }
         }
      }

      return START_STICKY;
   }

   @Override
   public IBinder onBind(Intent intent) {
      Log.d("DownloadService", "Bind");
      mBound = true;
      return mBinder;
   }

   @Override
   public void onRebind(Intent intent) {
      Log.d("DownloadService", "Rebind");
      mBound = true;
      super.onRebind(intent);
   }

   @Override
   public boolean onUnbind(Intent intent) {
      Log.d("DownloadService", "Unbind");
      mBound = false;
      return super.onUnbind(intent);
   }

   /**
    * The static progress map outlives the instance, so it is emptied here to stop a later instance
    * from reporting stale entries.
    */
   @Override
   public void onDestroy()
   {
      Log.d("DownloadService", "Destroy");
      if (m_download_progress != null) {
         synchronized (m_download_progress) {
            m_download_progress.clear();
         }
      }
      super.onDestroy();
   }

   ////////////////////////////////////////////////////////////////////////////////////////////////
   // Methods to be accessed via AIDL
   ////////////////////////////////////////////////////////////////////////////////////////////////
   public Map<?, ?> getCurrentDownloads()
   {
      // Returns a copy made under the lock, so callers can iterate it while tasks keep updating
      // the live map.
      Map<String, Integer> results = new HashMap<String, Integer>();
      if (m_download_progress != null) {
         synchronized (m_download_progress) {
            results = new HashMap<String, Integer>(m_download_progress);
         }
      }
      return results;
   }

   /**
    * Rounded mean over all entries: {40, 100, 10} gives 150 / 3 = 50. With an empty map the float
    * division is 0/0, which is NaN, and Math.round(NaN) returns 0.
    */
   private int getTotalDownloadProgress()
   {
      int progress = 0;
      if (m_download_progress != null) {
         synchronized (m_download_progress) {
            for (String name : m_download_progress.keySet()) {
               progress += m_download_progress.get(name);
            }
            progress = Math.round((float) progress / m_download_progress.size());
         }
      }
      return progress;
   }

   /**
    * Returns -1 when the book has no outstanding chapter count. Otherwise it returns the rounded
    * mean of entries whose names start with "damid book", so "A Gen 1":100 and "A Gen 2":0 give
    * 50. With no matching entries the division is 0/0, and the result rounds to 0.
    */
   public int getBookDownloadProgress(String book_chapter_name)
   {
      int progress = 0;
      if (m_book_chapters_downloading == null || !m_book_chapters_downloading.containsKey(book_chapter_name)) {
         progress = -1;
      } else if (m_download_progress != null && book_chapter_name != null) {
         synchronized (m_download_progress) {
            int count = 0;
            for (String name : m_download_progress.keySet()) {
               if (name.indexOf(book_chapter_name) == 0) {
                  progress += m_download_progress.get(name);
                  count++;
               }
            }
            progress = Math.round((float) progress / count);
         }
      }
      return progress;
   }

   /**
    * Returns -1 for a name with no entry, which includes finished items once stopQueueTimer has
    * cleared the map.
    */
   public int getDownloadProgress(String name)
   {
      int progress = -1;
      if (m_download_progress != null) {
         synchronized (m_download_progress) {
            if (m_download_progress.containsKey(name)) {
               progress = m_download_progress.get(name);
            }
         }
      }
      return progress;
   }

   /**
    * Averages only the names that have an entry and ignores the rest: for ["a","b","c"] with a=20,
    * b=50 and no c, the result is 35. Returns -1 when none are found.
    */
   public int getDownloadProgresses(List<String> names)
   {
      int progress = -1;
      if (m_download_progress != null && names != null && names.size() > 0) {
         synchronized (m_download_progress) {
            int count = 0;
            int total_progress = 0;
            for (String name : names) {
               if (name != null && m_download_progress.containsKey(name)) {
                  total_progress += m_download_progress.get(name);
                  count++;
               }
            }
            if (count > 0) {
               progress = Math.round((float) total_progress / count);
            }
         }
      }
      return progress;
   }

   ////////////////////////////////////////////////////////////////////////////////////////////////
   // Static methods
   ////////////////////////////////////////////////////////////////////////////////////////////////
   public static void cancelDownload(Context context, String... download_info)
   {
      // Only sends the request; onStartCommand does the canceling on the main thread.
      if (context != null && download_info != null && download_info.length > 0) {
         Intent intent = new Intent(context, DownloadService.class);
         intent.putExtra("cancel_download", true);
         intent.putExtra("download_info", download_info);
         context.startService(intent);
      }
   }

   /**
    * Returns false when the arguments are missing or GlobalResources.checkNetworkWithError returns
    * false. True means only that the intent was sent, not that anything was queued.
    */
   public static boolean startDownload(Context context, String... download_info)
   {
      boolean download_started = true;
      if (context != null && download_info != null && download_info.length > 0) {
         if (GlobalResources.checkNetworkWithError(context)) {
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra("queue_download", true);
            intent.putExtra("download_info", download_info);
            context.startService(intent);
         } else {
            download_started = false;
         }
      } else {
         download_started = false;
      }
      return download_started;
   }

   ////////////////////////////////////////////////////////////////////////////////////////////////
   // Inner Classes
   ////////////////////////////////////////////////////////////////////////////////////////////////
   public class ProgressCallback extends GlobalResources.ProgressCallback {
      /**
       * Set by the owning task, so that getName rebuilds the same key the task was queued under.
       */
      String m_dam_id = null;
      String m_book_id = null;
      Integer m_chapter_id = null;
      public void setDamid(String in) { m_dam_id = in; }
      public void setBookid(String in) { m_book_id = in; }
      public void setChapterId(Integer in) { m_chapter_id = in; }
      /**
       * Same format as DownloadAudioTask.getName. Text tasks set only the id, which gives the
       * one-part name.
       */
      public String getName()
      {
         StringBuilder builder = new StringBuilder();
         if (m_dam_id != null) {
            builder.append(m_dam_id);
         }
         if (m_book_id != null) {
            builder.append(" "+m_book_id);
         }
         if (m_chapter_id != null) {
            builder.append(" "+m_chapter_id);
         }
         return builder.toString();
      }
      /**
       * Applies one progress report to the shared map. A negative percent removes the entry and
       * broadcasts a cancel. A percent of 100 or more sets the entry to 100 once and broadcasts
       * completion only when no whole-book counts are active, since updateQueue handles book
       * completion. Any other value is stored unless the entry already reached 100. Reports that
       * arrive after stopQueueTimer has emptied the map are dropped.
       */
      public void run()
      {
         int percent = this.getProgress();
         String name = getName();
         if (name != null && name.length() > 0) {
            if (m_download_progress == null) {
               m_download_progress = new HashMap<String, Integer>();
            }
            synchronized (m_download_progress) {
               if (!m_download_progress.isEmpty()) {
                  if (percent < 0) {
                     m_download_progress.remove(name);
                     broadcastDownloadCanceled(name);
                  } else if (percent >= 100) {
                     if (!m_download_progress.containsKey(name) || m_download_progress.get(name) < 100) {
                        m_download_progress.put(name, 100);
                        if (m_book_chapters_downloading == null || m_book_chapters_downloading.isEmpty()) {
                           broadcastDownloadComplete(name);
                        }
                     }
                     // showDownloadNotification takes this same map lock again inside
                     // getTotalDownloadProgress, which works because Java monitors are reentrant.
                     showDownloadNotification();
                  } else {
                     if (!m_download_progress.containsKey(name) || m_download_progress.get(name) < 100) {
                        m_download_progress.put(name, percent);
                     }
                     showDownloadNotification();
                  }
               }
            }
         }
      }
   }

   /**
    * Base class for queued tasks. updateQueue reads finished() to drop a task, and cancelDownload
    * is called from the service's cancelDownload.
    */
   abstract private class DownloadTask extends AsyncTask<Void, Void, Void> {

      /**
       * Only DownloadAudioTask sets this flag, at the end of its doInBackground.
       */
      protected boolean m_finished = false;
      protected ProgressCallback m_callback = null;

      public boolean finished() {
         return m_finished;
      }

      /**
       * Signals the callback so a running loop or transfer can see canceled(), then cancels the
       * AsyncTask with interruption. After an AsyncTask is canceled, onCancelled runs in place of
       * onPostExecute.
       */
      public void cancelDownload()
      {
         if (m_callback != null) {
            m_callback.cancel();
         }
         cancel(true);
      }

      public abstract String getName();

      protected Void doInBackground(Void... params)
      {
         return null;
      }

      /**
       * Runs on the main thread. updateQueue is moved to a new thread so the main thread never
       * waits on the service lock.
       */
      @Override
      protected void onPostExecute(Void bool)
      {
         new Thread(new Runnable() {
            public void run() {
               updateQueue();
            }
         }).start();
      }
   }

   /**
    * Downloads the verses of every book for one text id, under the bare id as its name.
    */
   private class DownloadTextTask extends DownloadTask {

      private String m_dam_id = null;

      public DownloadTextTask(String dam_id) {
         super();
         // The callback is created in the constructor, so a cancel that arrives before execution
         // is still seen by the loop.
         m_callback = new ProgressCallback();
         m_dam_id = dam_id;
      }

      public String getName()
      {
         return m_dam_id;
      }

      @Override
      protected Void doInBackground(Void... params)
      {
         if (m_dam_id != null) {
            DBContent.getBooksIfNotDownloaded(DownloadService.this, m_dam_id);
            Cursor books_cursor = DBContent.getBookCursor(DownloadService.this, m_dam_id);

            // With no book list, the task reports -1, which removes its entry and broadcasts a
            // cancel.
            if (books_cursor == null) {
               if (m_callback != null) {
                  m_callback.setDamid(m_dam_id);
                  m_callback.cancel();
                  m_callback.setProgress(-1);
                  m_callback.run();
               }
            } else {
               m_callback.setDamid(m_dam_id);

               int books_count = books_cursor.getCount();
               int books_downloaded = 0;
               int last_progress = 0;
               // Stops early once canceled. Progress is computed before each book, so with 10
               // books the loop reports 10, 20, ..., 90 and the final report below adds 100.
               while (books_cursor.moveToNext() && !m_callback.canceled()) {
                  int progress = Math.round(books_downloaded * 100f / books_count);
                  // only report when progress moved by at least 2 percent since the previous book
                  if (progress - last_progress >= 2) {
                     m_callback.setProgress(progress);
                     m_callback.run();
                  }

                  String book_id = books_cursor.getString(books_cursor.getColumnIndex("book_id"));
                  // The verses are fetched under the text ("ET") id resolved for this book, which
                  // may differ from the queued id.
                  String dam_id = DBContent.getCorrectDamId(DownloadService.this, m_dam_id, book_id, "ET");

                  // Every book's chapter list is stored too (here, on this thread), so the text
                  // can be browsed offline.
                  DBContent.getChaptersIfNotDownloaded(DownloadService.this, dam_id, book_id);

                  String[] param1 = {"dam_id", "book_id"};
                  String[] param2 = {dam_id, book_id};
                  // Requests the whole book's verses in one call to the "text/verse" endpoint.
                  JSONArray verses = RestClient.DBTGet(DownloadService.this, "text/verse", param1, param2);
                  if (verses != null && verses.size() > 0) {
                     try {
                        JSONObject value = (JSONObject) verses.get(0);
                        // The verses are stored only when the first element carries a "book_name"
                        // key; otherwise this book is skipped silently.
                        if (value.containsKey("book_name")) {
                           DBContent.storeVerses(DownloadService.this, dam_id, book_id, verses);
                        }
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  }
                  books_downloaded++;
                  last_progress = progress;
               }
               books_cursor.close();

               // The final report is -1 after a cancel and 100 otherwise.
               if (m_callback.canceled()) {
                  m_callback.setProgress(-1);
                  m_callback.run();
               } else {
                  m_callback.setProgress(100);
                  m_callback.run();
               }
               // Once this is cleared, a later cancelDownload only cancels the AsyncTask itself.
               m_callback = null;
            }
         }
         return null;
      }
   }

   /**
    * Downloads one audio chapter file. Its name is "damid book chapter" built from the queued
    * values.
    */
   private class DownloadAudioTask extends DownloadTask {

      private String m_dam_id = null;
      private String m_book_id = null;
      private Integer m_chapter_id = null;

      public DownloadAudioTask(String dam_id, String book_id, Integer chapter_id)
      {
         super();
         m_dam_id = dam_id;
         m_book_id = book_id;
         m_chapter_id = chapter_id;
         isAudio = true;
      }

      @Override
      protected Void doInBackground(Void... args)
      {
         String download_path = AudioDownloads.getAudioDownloadPath(DownloadService.this);
         if (download_path != null && m_dam_id != null && m_book_id != null && m_chapter_id != null) {
            try {
               // The audio id is kept apart: getName() reads m_dam_id, and the progress key built
               // from it must stay the name the download was queued and is watched under.
               String dam_id = DBContent.getCorrectDamId(DownloadService.this, m_dam_id, m_book_id, "DA");
               // The audio URLs are looked up under the audio ("DA") id, while the file and
               // progress key keep the queued id.
               String[] urls = AudioService.getAudioURLs(DownloadService.this, dam_id, m_book_id, m_chapter_id);
               m_finished = false;
               // A fresh callback is made on each run. Before this point m_callback is null, so an
               // early cancelDownload can only cancel the AsyncTask.
               m_callback = new ProgressCallback();
               m_callback.setDamid(m_dam_id);
               m_callback.setBookid(m_book_id);
               m_callback.setChapterId(m_chapter_id);
               if (urls != null && urls.length > 0) {
                  // The file name is built from the queued id, which matches what deleteDownloaded
                  // computes from the cancel name.
                  Chapter chapter = new Chapter(m_dam_id, m_book_id, m_chapter_id);
                  if (chapter != null && chapter.validate()) {
                     String filename = AudioDownloads.getFilenameForChapter(DownloadService.this, chapter);
                     // Only the first URL is used. The callback passed here is the one that
                     // cancelDownload signals.
                     GlobalResources.downloadFile(urls[0], filename, download_path, m_callback, DownloadService.this);
                  } else {
                     m_callback.setProgress(-1);
                     m_callback.run();
                  }
               }
               // A cancel or an empty URL list ends with a -1 report, which removes the entry and
               // broadcasts a cancel.
               if (m_callback.canceled() || urls == null || urls.length == 0) {
                  m_callback.setProgress(-1);
                  m_callback.run();
               }
               m_callback = null;
               // Lets the next updateQueue pass drop this task and update its book's chapter
               // count.
               m_finished = true;
            } catch (Exception e) {
               e.printStackTrace();
               // A new callback is used because m_callback may still be null here. It sends a -1
               // report under this task's name.
               ProgressCallback callback = new ProgressCallback();
               callback.setDamid(m_dam_id);
               callback.setBookid(m_book_id);
               callback.setChapterId(m_chapter_id);
               callback.setProgress(-1);
               callback.run();
               m_callback = null;
               m_finished = true;
            }
         }
         return null;
      }

      public String getName()
      {
         StringBuilder builder = new StringBuilder();
         if (m_dam_id != null) {
            builder.append(m_dam_id);
         }
         if (m_book_id != null) {
            builder.append(" "+m_book_id);
         }
         if (m_chapter_id != null) {
            builder.append(" "+m_chapter_id);
         }
         return builder.toString();
      }
   }

   /**
    * Makes sure the book list for the id is stored. The result is not used.
    */
   private class GetBooksTask extends AsyncTask<String, Void, Boolean>
   {
      protected Boolean doInBackground(String... params)
      {
         if (params != null && params.length > 0) {
            String dam_id = params[0];
            DBContent.getBooksIfNotDownloaded(DownloadService.this, dam_id);
         }
         return true;
      }

      protected void onPostExecute(Boolean bool)
      {
      }

   }

   private class GetChaptersTask extends AsyncTask<String, Void, Boolean>
   {
      /**
       * Holds the (id, book) pair so onPostExecute can pass it back to queueDownload.
       */
      private String[] m_book = null;

      /**
       * True when the chapters were not stored yet, so that queueDownload found none to queue.
       */
      protected Boolean doInBackground(String... params)
      {
         boolean fetched = false;
         if (params != null && params.length > 1) {
            String dam_id = params[0];
            String book_id = params[1];
            m_book = params;
            // Checked before fetching, so the flag records whether this run had to store the
            // chapters.
            fetched = !DBContent.areChaptersDownloaded(DownloadService.this, dam_id, book_id, true);
            DBContent.getChaptersIfNotDownloaded(DownloadService.this, dam_id, book_id);
         }
         return fetched;
      }

      protected void onPostExecute(Boolean fetched)
      {
         // The book is queued again now that its chapters are stored.
         if (fetched) {
            // Runs on the main thread. With the chapters now stored, queueDownload finds them and
            // queues each one.
            queueDownload(m_book);
         }
      }

   }
}
