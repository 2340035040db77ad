/*
 * Plays Bible chapter audio in an Android service that can be both started and bound. start()
 * looks for exactly one downloaded mp3 that matches the current chapter. If there is none, it
 * tries the network URLs from getAudioURLs in order, and loadAudio prepares the MediaPlayer.
 * Controls arrive through the AIDL binder, through broadcasts from the notification buttons, from
 * the phone-call listener and from the media-button receiver. A one-second Timer task refreshes
 * the notification, the bound callback and the lock-screen client, and it runs the sleep
 * countdown. The playback position is saved to default SharedPreferences under
 * "current_audio_position" and "current_audio_duration", so a paused player can resume there and
 * getters can answer while nothing plays.
 */
package com.mitemex.android.bibleis.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.aidl.IAudioService;
import com.mitemex.android.bibleis.aidl.IReadingFragmentCallback;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Book;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.dataclasses.Volume;
import com.mitemex.android.bibleis.receivers.RemoteControlEventReceiver;
import com.mitemex.android.bibleis.tasks.GetCoverArtImagesTask;
import com.mitemex.android.bibleis.utils.AudioDownloads;
import com.mitemex.android.bibleis.utils.Constants;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.mitemex.android.bibleis.utils.RestClient;
import com.mitemex.android.bibleis.utils.RichTextUtils;
import com.mitemex.dbt.Dbt;
import com.flurry.android.FlurryAgent;
import com.rendavio.library.Event;
import com.rendavio.library.RendaVio;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Implements OnAudioFocusChangeListener because initRemoteControlClient passes this service to
 * requestAudioFocus.
 */
public class AudioService extends BaseService
							implements AudioManager.OnAudioFocusChangeListener
{
	private MediaPlayer mPlayer;
	private RemoteControlClient mRemoteClient;
	private ComponentName mRemoteControlEventReceiver;
	private Date mTimeStartListen  = null; // The time we started to listen to audio
	private Chapter mCurrentChapter = null;
	/**
	 * Last percentage given by the buffering listener; the binder hands it out through
	 * getBufferPercentage().
	 */
	private int mBufferPercentage;
	private Bitmap m_cover_art_bitmap = null;
	/**
	 * Seconds left on the sleep timer. ProgressUpdateTask counts it down and the expanded
	 * notification shows it as m:ss.
	 */
	private int m_countdown_remaining = 0;
	/**
	 * Wall-clock time in milliseconds of the last countdown step; the next tick subtracts the
	 * seconds elapsed since this value.
	 */
	private long m_last_timer_tick = 0;

	/**
	 * Set by loadAudio and read once by the prepared listener, which calls start() when it is true
	 * and then clears it.
	 */
	private boolean mShouldAutoPlay = false;
	private boolean m_sleep_timer_enabled = false;
	private boolean mIsDestroyed = false;
	/**
	 * Together with mNotificationShowing, this decides whether stop(), pause() and onUnbind() may
	 * call stopSelf(); the service stays alive while either is true.
	 */
	private boolean mBound = false;
	private boolean mIsLoadingAudio = false;
	private boolean mNotificationShowing = false;
	private boolean mDownloadingCoverArt = false;
	/**
	 * Guards startForeground() in showPlayerNotification so that the once-a-second refresh does
	 * not call it again; every path that calls stopForeground() clears it.
	 */
	private boolean mIsForeground = false;

	private ProgressUpdateTask m_progress_update_task = null;
	private NotificationCompat.Builder m_player_notification_builder = null;

	/**
	 * ID of the ongoing player notification. The sleep-timer notice uses this value plus 40, so it
	 * does not replace the player notification.
	 */
	private static final int AUDIO_NOTIFICATION_ID = 281;

	private IReadingFragmentCallback mReadingFragmentCallback = null;

	private Timer mProgressUpdateTimer = null;

	private PhoneCallListener m_phone_listener = null;
	private ActionBroadcastReceiver m_action_broadcast_receiver = null;

	/**
	 * Broadcast actions behind the notification buttons. onStartCommand registers them for
	 * ActionBroadcastReceiver, which maps each one to a service call.
	 */
	private static final String ACTION_STOP         = "com.mitemex.android.bibleis.AUDIO_STOP";
	private static final String ACTION_PLAY         = "com.mitemex.android.bibleis.AUDIO_PLAY";
	private static final String ACTION_TOGGLE_PLAY  = "com.mitemex.android.bibleis.AUDIO_TOGGLE_PLAY";
	private static final String ACTION_NEXT         = "com.mitemex.android.bibleis.AUDIO_NEXT";
	private static final String ACTION_PREV         = "com.mitemex.android.bibleis.AUDIO_PREV";
	public  static final String ACTION_CLOSE_NOTIFICATION = "com.mitemex.android.bibleis.AUDIO_CLOSE_NOTIFICATION";

	/**
	 * A filter class for finding audio chapter files by DAM id, book name, and
	 * chapter number.
	 * This is primarily used with the File class and FilenameFilter.
	 *
	 */

	public static class AudioFilenameFilter implements FilenameFilter {
		private String m_dam_id = null;
		private String m_book_name = null;
		private Integer m_chapter_number = null;

		public void setDamId(String dam_id) {
			m_dam_id = dam_id;
		}
		public void setBookName(String book_name) {
			m_book_name = book_name;
		}
		public void setChapterNumber(Integer chapter_number) {
			m_chapter_number = chapter_number;
		}

		/**
		 * Accepts a file only when the name ends in .mp3, contains the DAM id and the book name,
		 * and contains the chapter number framed as "_<n>_<book>" with zero, one or two leading
		 * zeros. For example, chapter 3 of "Genesis" matches "_3_Genesis", "_03_Genesis" or
		 * "_003_Genesis". If any of the three criteria was never set, every file is rejected.
		 */
		@Override
		public boolean accept(File dir, String filename) {
			if (filename == null || m_dam_id == null
					|| m_book_name == null || m_chapter_number == null) {
				return false;
			}
			boolean has_mp3_ext = filename.endsWith(".mp3") ? true : false;
			boolean has_dam_id = filename.contains(m_dam_id) ? true : false;
			boolean has_book_name = filename.contains(m_book_name) ? true : false;
			boolean has_chapter_number = false;
			if (filename.contains("_" + m_chapter_number + "_" + m_book_name)
					|| filename.contains("_0" + m_chapter_number + "_" + m_book_name)
					|| filename.contains("_00" + m_chapter_number + "_" + m_book_name))
			{
				has_chapter_number = true;
			}
			if (has_mp3_ext && has_dam_id && has_book_name && has_chapter_number) {
				return true;
			}
			return false;
		}
	}


	/**
	 * Builds candidate stream URLs for one chapter, and start() tries them in array order until
	 * one loads. For a volume that is not rich text, the audio DAM id for the chapter's testament
	 * is looked up, and the first item of the "audio/path" reply is joined to each root from
	 * getAudioRootURLs in ascending priority. For a rich-text volume, the matching chapter's audio
	 * path is appended to the audio.server system property. An unknown volume, a missing audio DAM
	 * id, an empty reply or an exception in the rich-text branch gives an empty array.
	 */
	public static String[] getAudioURLs(Context context, String dam_id, String book_id, int chapter_id)
    {
        ArrayList<String> url_list = new ArrayList<String>();

        Volume volume = DBContent.getVolumeByDamId(context, dam_id);
        if (volume != null && !volume.isRichText) {
            // The testament letter passed to getDamId comes from Volume.isDamIdOT: 'O' for Old
            // Testament DAM ids and 'N' otherwise.
            Boolean is_ot = Volume.isDamIdOT(dam_id);
            String audio_dam_id = volume.getDamId("audio", is_ot ? 'O' : 'N');

            if (audio_dam_id != null && audio_dam_id.length() > 0) {
                JSONArray json = RestClient.DBTGet(context, "audio/path", new String[]{"dam_id", "book_id", "chapter_id"}, new String[]{audio_dam_id, book_id, Integer.toString(chapter_id)});
                String url = "";
                if (json.size() > 0) {
                    JSONObject item = (JSONObject) json.get(0);
                    TreeMap<Integer, String> root_paths = getAudioRootURLs(context);
                    url = item.getString("path");
                    if (root_paths != null) {
                        Set<Integer> keys = root_paths.keySet();
                        Iterator<Integer> iter = keys.iterator();
                        while (iter.hasNext()) {
                            Integer key = iter.next();
                            String path = root_paths.get(key) + "/" + url;
                            url_list.add(path);
                        }
                    }
                }
            }
        } else if (volume != null) {
			try {
				List<com.mitemex.dbt.model.Chapter> chapters = Dbt.getChapterInfo(dam_id, RichTextUtils.getServerName(book_id), Integer.toString(chapter_id));
				for(com.mitemex.dbt.model.Chapter chapter : chapters) {
					// Only chapters whose number string equals the requested chapter id are used,
					// so one URL is added for each matching chapter.
					if(chapter.getNumber().equals(Integer.toString(chapter_id))) {
						String url = System.getProperty("audio.server", "http://cloud.example") + "/mp3audiobibles2/" + dam_id + "/" + chapter.getAudioPath();
						url_list.add(url);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
        return url_list.toArray(new String[0]);
    }


    public static TreeMap<Integer, String> getAudioRootURLs(Context context)
    {
        TreeMap<Integer, String> map = new TreeMap<Integer, String>();

        JSONArray json = RestClient.DBTGet(context, "audio/location", new String[]{"protocol"}, new String[]{"http"});
        for (int ii=0; ii<json.size(); ii++) {
            try {
                JSONObject item = (JSONObject) json.get(ii);
                int priority = 0;
                if (item.containsKey("priority")) {
                    try {
                        priority = Integer.parseInt(item.getString("priority"));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                if (item.containsKey("server") && item.containsKey("root_path")) {
                    String uri = "http://" + item.getString("server") + item.getString("root_path");
                    map.put(priority, uri);
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Find the set of chapters that have the specified {book_id, chapter_number} and sharing the specified DAM id.
	 * This should be a set of size 0 or 1. There should never be more than one item in the array.
	 *
     * @param context
     * @param dam_id
     * @param book_id
     * @param chapter_number
     * @return An array of chapter names (bible texts) with audios; or empty array.
     */
	public static String[] findAudioChapters(Context context,
			String dam_id, String book_id, Integer chapter_number)
	{
		// Lists matching files in the audio download directory with AudioFilenameFilter. Spaces
		// are removed from the book value before matching, and start() passes the book's name here
		// rather than its id. When the directory is missing, the result is an empty array;
		// File.list itself may return null on an I/O error, which start() checks for.
		String audio_root = AudioDownloads.getAudioDownloadPath(context);
		String[] doc_ids = new String[0];

		File dir = new File(audio_root);
		if (dir.exists() && dir.isDirectory()) {
			AudioFilenameFilter filter = new AudioFilenameFilter();
			if (dam_id != null) {
				filter.setDamId(dam_id);
			}
			if (book_id != null)
			{
				filter.setBookName(book_id.replace(" ", ""));
			}
			if (chapter_number != null)
			{
				filter.setChapterNumber(chapter_number);
			}
			doc_ids = dir.list(filter);
		}
		return doc_ids;
	}
	/**
	 * Remove the last saved audio position from the preferences.
	 *
	 * @param context
	 */
	public static void clearSavedAudioPosition(Context context)
	{
		// Removes the same two keys that pause() and seekTo() write, so a later start() resumes at
		// position 0. A null context does nothing.
		if (context != null)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			Editor editor = prefs.edit();
			editor.remove("current_audio_position");
			editor.remove("current_audio_duration");
			editor.commit();
		}
	}

	/**
	 * On Wi-Fi network-state changes it only re-runs the shared connectivity check; onStartCommand
	 * registers it through registerReceivers.
	 */
	public class WiFiStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				GlobalResources.checkForNetworkConnectivity(AudioService.this);
			}
		}
	}

	public int getBufferPercentage() {
		return mBufferPercentage;
	}

	/**
	 * While the player is playing, this returns its live position. Otherwise it returns the value
	 * that pause() or seekTo() last saved, so a paused or released player still reports where it
	 * stopped. Any exception gives 0.
	 */
	public int getCurrentPosition() {
		try {
			return mPlayer != null && mPlayer.isPlaying() ? mPlayer.getCurrentPosition() :
				PreferenceManager.getDefaultSharedPreferences(this).getInt("current_audio_position", 0);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return 0;
	}

	/**
	 * Same fallback as getCurrentPosition, but for the total length in milliseconds from the
	 * player or from "current_audio_duration".
	 */
	public int getDuration() {
		try {
			return mPlayer != null && mPlayer.isPlaying() ? mPlayer.getDuration() :
				PreferenceManager.getDefaultSharedPreferences(this).getInt("current_audio_duration", 0);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return 0;
	}

	public boolean isPlaying() {
		try {
			return mPlayer != null && mPlayer.isPlaying();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}

	public boolean isLoading() {
		return mIsLoadingAudio;
	}

	public int getSleepTimerRemaining() {
		return m_countdown_remaining;
	}

	/**
	 * A positive count arms the countdown and resets the tick time, so the first step measures
	 * from now. The progress timer is then started through a Handler on the main looper rather
	 * than on the calling thread. Zero or a negative count switches the sleep timer off. start()
	 * calls this with the remaining count after each resume, so a countdown already at 0 stays
	 * off.
	 */
	public void setSleepTimerSeconds(int seconds) {
		if (seconds > 0) {
			m_last_timer_tick = new Date().getTime();
			m_sleep_timer_enabled = true;
			m_countdown_remaining = seconds;

			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					startProgressTimer();
				}
			});
		}
		else {
			m_sleep_timer_enabled = false;
			m_countdown_remaining = 0;
		}
	}

	/**
	 * Called by the currently active activity/fragment.
	 *
	 * @param seconds
	 */
	public void setSleepTimer(int seconds)
	{
		setSleepTimerSeconds(seconds);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// mIsDestroyed is set before the player is released, so a prepared callback that arrives
		// later releases the player instead of starting it.
		super.onDestroy();

		if (m_phone_listener != null) {
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			tm.listen(m_phone_listener, PhoneStateListener.LISTEN_NONE);
		}

        mIsDestroyed = true;
        unregisterReceivers();

		if (m_action_broadcast_receiver != null) {
			unregisterReceiver(m_action_broadcast_receiver);
		}

		destroyMediaPlayer();

		Log.d(LOG_TAG, "Destroyed.");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start command. It assigns the inherited LOG_TAG, registers the Wi-Fi
		// receiver, registers the action receiver for the six notification actions, and attaches
		// the call-state listener the first time only.
		int ret = super.onStartCommand(intent, flags, startId);
		LOG_TAG = AudioService.class.getSimpleName();
        registerReceivers(new WiFiStateReceiver(), WifiManager.NETWORK_STATE_CHANGED_ACTION);

		if (m_action_broadcast_receiver == null)
			m_action_broadcast_receiver = new ActionBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_STOP);
		filter.addAction(ACTION_PLAY);
		filter.addAction(ACTION_TOGGLE_PLAY);
		filter.addAction(ACTION_NEXT);
		filter.addAction(ACTION_PREV);
		filter.addAction(ACTION_CLOSE_NOTIFICATION);
		registerReceiver(m_action_broadcast_receiver, filter);

		if (m_phone_listener == null) {
			m_phone_listener = new PhoneCallListener();
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			tm.listen(m_phone_listener, PhoneStateListener.LISTEN_CALL_STATE);
		}

		return ret;
	}

	@Override
	public void onTaskRemoved (Intent rootIntent) {
		// When the app's task is removed, the service leaves the foreground, cancels the player
		// notification and clears mNotificationShowing before stop(). That order lets stop() reach
		// stopSelf() when no client is bound.
		stopForeground(true);
		mIsForeground = false;
		NotificationManagerCompat.from(this).cancel(AUDIO_NOTIFICATION_ID);
		mNotificationShowing = false;
		stop();
	}

	/**
	 * Pauses playback when a call rings or goes off-hook. A return to idle does not resume; the
	 * user restarts playback.
	 */
	private class PhoneCallListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (AudioService.this.getBaseContext() == null) {
				return;
			}
			if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
				AudioService.this.pause();
			}
		}
	}

	/**
	 * Maps each notification broadcast to a service call. The toggle action checks isPlaying() to
	 * choose between pause() and start().
	 */
	private class ActionBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ACTION_STOP))
				AudioService.this.stop();
			else if (action.equals(ACTION_PLAY))
				AudioService.this.start();
			else if (action.equals(ACTION_TOGGLE_PLAY)) {
				if (AudioService.this.isPlaying())
					AudioService.this.pause();
				else
					AudioService.this.start();
			}
			else if (action.equals(ACTION_NEXT))
				AudioService.this.changeChapter(true);
			else if (action.equals(ACTION_PREV))
				AudioService.this.changeChapter(false);
			else if (action.equals(ACTION_CLOSE_NOTIFICATION))
				AudioService.this.cancelPlayerNotification();
		}
	}

	/**
	 * Stop playback, release the media player and clear the current chapter.
	 * This is used by the public interface.
	 *
	 */
	public void stop() {
		// Releases the player and the lock-screen client, drops the cover art and reports how long
		// the user listened. The duration is reported only when a listen start time and a chapter
		// exist, and it is also saved as "listening_time". The current chapter is then cleared,
		// and the service stops itself only when it is neither bound nor showing a notification.
		// Exceptions are printed and swallowed.
		try {

			destroyMediaPlayer();
			setWidgetPlayMode(false);
			m_cover_art_bitmap = null;

			if (mTimeStartListen != null && mCurrentChapter != null) {
				String dam_id = mCurrentChapter.dam_id;
				Date now = new Date();
				// Elapsed milliseconds become rounded seconds, for example 90,400 ms gives 90. The
				// Integer.MAX_VALUE check keeps the later int cast from overflowing.
				double duration = Math.round((now.getTime() - mTimeStartListen.getTime()) / 1000.00);
				if (dam_id != null && duration <= Integer.MAX_VALUE) {
					trackEvent("Listen", dam_id, (int) duration);
					Event event = new Event();
					event.setDamId(dam_id);
					event.setStreaming(true);
					event.setVisitDuration((long) duration);
					event.setTimeZoneOffset(getTimeZoneOffset());
					event.setEventType("audio");
					RendaVio.getInstance().trackEvent(event);
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					Editor editor = prefs.edit();
					editor.putInt("listening_time", (int) duration);
					editor.commit();
				}
			}
			mCurrentChapter = null;

			if (!mBound && !mNotificationShowing) {
				stopSelf();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Pause is the public entry to pausing audio. It pauses the media player and saves the playback position.
	 */
	public void pause() {

		// Pauses without releasing the player and saves the position and duration, so start() can
		// seek back to them. It records the chapter as the default chapter, reports the listening
		// time and clears mTimeStartListen so the same span is not reported twice. The
		// notification is refreshed with force_foreground false, so it stays visible and shows the
		// play icon while the service is no longer in the foreground.
		try {

			stopForeground(false);
			mIsForeground = false;

			if (mPlayer != null && mCurrentChapter != null) {

				mPlayer.pause();
				if (mRemoteClient != null) {
					mRemoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
				}
				setWidgetPlayMode(false);
				stopProgressTimer();

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				Editor editor = prefs.edit();
				editor.putInt("current_audio_position", mPlayer.getCurrentPosition());
				editor.putInt("current_audio_duration", mPlayer.getDuration());
				editor.commit();

				GlobalResources.setDefaultChapter(this, mCurrentChapter);

				String dam_id = mCurrentChapter.dam_id;
				Date now = new Date();
				double duration = mTimeStartListen == null ? 0 : Math.round((now.getTime() - mTimeStartListen.getTime()) / 1000.00);
				if (dam_id != null && mTimeStartListen != null && duration <= Integer.MAX_VALUE) {
					trackEvent("Listen", dam_id, (int) duration);
					Event event = new Event();
					event.setDamId(dam_id);
					event.setStreaming(true);
					event.setVisitDuration((long) duration);
					event.setTimeZoneOffset(getTimeZoneOffset());
					event.setEventType("audio");
					RendaVio.getInstance().trackEvent(event);
				}
				mTimeStartListen = null;
			}

			showPlayerNotification(false);

			if (!mBound && !mNotificationShowing) {
				stopSelf();
			}

		}  catch (Exception ex)  {
			ex.printStackTrace();
		}
	}

	/**
	 * Seek to the specified position.
	 *
	 * @param position
	 *            Number of milliseconds to seek to.
	 */
	public void seekTo(int position) {
		// The new position is saved as well, because start() seeks to the saved position before
		// resuming; without it, a resume would jump back to the last paused spot. With no player,
		// nothing happens.
		try {
			if (mPlayer != null) {
				mPlayer.seekTo(position);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				Editor editor = prefs.edit();
				editor.putInt("current_audio_position", position);
				editor.putInt("current_audio_duration", mPlayer.getDuration());
				editor.commit();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Starts or resumes playback
	 */
	public synchronized void start() {

		// Synchronized because it is reached from binder calls, broadcasts, the prepared listener
		// and the worker thread in changeChapter. With a valid chapter and an existing player, it
		// resumes from the saved position. With a valid chapter and no player, it loads a local
		// file or a network URL, and when the player reports prepared it calls this method again,
		// which then takes the resume path. Without a valid chapter, it falls back to the stored
		// default chapter through setChapter, which calls start() again.
		try {
			if (mCurrentChapter != null && mCurrentChapter.validate())
			{
				// The loading flag is set and the notification is shown before the slow lookups,
				// so the notification shows its spinner and hides its buttons while loading.
				mIsLoadingAudio = true;
				showPlayerNotification();

				String dam_id = mCurrentChapter.dam_id;
				String book_id = mCurrentChapter.book_id;
				Book book = DBContent.getBook(this, mCurrentChapter);
				String book_name = book.name;
				int chapter_id = mCurrentChapter.chapter_id;
				String file_name = null;
				String message = getString(R.string.audio_error);

				Map<String, String> eventParams = new HashMap<String, String>();
				eventParams.put("damId", dam_id);
				eventParams.put("chapterId", String.valueOf(chapter_id));
				eventParams.put("bookId", book_id);
				FlurryAgent.logEvent("AUDIO_PLAYED", eventParams);

				if (mPlayer != null) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					int position = prefs.getInt("current_audio_position", 0);
					mPlayer.seekTo(position);
					mPlayer.start();
					if (mRemoteClient != null) {
						mRemoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
					}
					// Re-arms a sleep timer that pause() stopped, using the seconds left; at 0 the
					// timer stays off.
					setSleepTimerSeconds(m_countdown_remaining);
					mIsLoadingAudio = false;
					showPlayerNotification();
					startProgressTimer();
					mTimeStartListen = new Date();
				}
				else {
					String chapterPath = null;
					String[] files = findAudioChapters(this, dam_id,
							book_name, chapter_id);
					// Exactly one local match is needed to play offline; zero or several matches
					// fall through to the network branch.
					if (files != null && files.length == 1) {
						String root_path = AudioDownloads.getAudioDownloadPath(this);
						file_name = root_path + files[0];
						chapterPath = loadAudio(file_name, true);
					}
					else if (GlobalResources.checkForNetworkConnectivity(this)) {
						// A chapter id of 0 skips the network lookup, so chapterPath stays null
						// and the generic error message is shown.
						if (mCurrentChapter.chapter_id != 0) {
							String[] url_list = getAudioURLs(this, dam_id, book_id, chapter_id);
							for (String url : url_list) {
								chapterPath = loadAudio(url, true);
								// loadAudio returns "OK" or an error message. The first "OK" ends
								// the loop; otherwise the last URL's message becomes the toast
								// text.
								if (chapterPath.equals("OK")) {
									break;
								}
							}
						}
					}
					mIsLoadingAudio = false;
					boolean success = false;
					if (chapterPath != null) {
						if (chapterPath.equals("OK")) {
							success = true;
						}
						else {
							message = chapterPath;
						}
					}
					if (!success) {
						Log.e(LOG_TAG, "Unable to load audio");
						// The notification leaves its loading state, so its buttons work again.
						showPlayerNotification(false);
						if (mReadingFragmentCallback != null) {
							mReadingFragmentCallback.toastNotification(message, Toast.LENGTH_LONG);
						}
					}
				}
			} else {

				Chapter default_chapter = GlobalResources.getDefaultChapter(this);
				if (default_chapter != null && default_chapter.validate()) {
					setChapter(default_chapter.toJSONString(), true);
				}
			}
		} catch (Exception ex) {
			// Any exception while starting releases the player, so the next start() loads the
			// audio again instead of resuming a broken player.
			destroyMediaPlayer();
			ex.printStackTrace();
		}

		// The bound UI is refreshed after every attempt, whether it succeeded or failed.
		if (mReadingFragmentCallback != null) {
			try {
				mReadingFragmentCallback.updateUI();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reports audio as available when a downloaded file is named for the chapter's audio DAM id,
	 * or when the network is up and the volume has audio for the testament. The testament is read
	 * from the seventh character of the DAM id, where 'O' means Old Testament. loadAudio checks
	 * this before touching the player.
	 */
	public boolean hasAudio() {

		if (mCurrentChapter != null && mCurrentChapter.validate()) {
			String src_dam_id = mCurrentChapter.dam_id;
			Volume volume = DBContent.getVolumeByDamId(this, src_dam_id);
			if (volume != null) {
				String audio_dam_id = volume.getDamId("audio", src_dam_id.charAt(6));
				String book_id = mCurrentChapter.book_id;
				int chapter_id = mCurrentChapter.chapter_id;
				String filename = null;
				if (audio_dam_id != null && book_id != null) {
					filename = AudioDownloads.getFilenameForChapter(this, new Chapter(audio_dam_id, book_id, chapter_id));
				}
				if ((filename != null && !filename.equals(""))
						|| (GlobalResources.checkForNetworkConnectivity(this)
							&& (audio_dam_id.charAt(6) == 'O' ? volume.hasOTAudio() : volume.hasNTAudio())))
				{
					return true;
				}
			}
		}
		return false;
	}

	// ////////////////////////////////////////////////////////////////////////////
	//
	// Methods for binding and registering callbacks
	//
	// ////////////////////////////////////////////////////////////////////////////

	public void cancelPlayerNotification() {
		// Removes the notification and leaves the foreground. If audio is playing, stop() ends
		// playback and may stop the service; otherwise the service stops itself directly.
		stopForeground(true);
		mIsForeground = false;
		NotificationManagerCompat.from(this).cancel(AUDIO_NOTIFICATION_ID);
		mNotificationShowing = false;
		if (isPlaying()) {
			stop();
		}
		else {
			stopSelf();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		mBound = true;
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		mBound = true;
		Log.d(LOG_TAG, "Rebind.");
	}

	@Override
	public boolean onUnbind(Intent intent) {

		Log.d(LOG_TAG, "Unbind.");

		unregisterReceivers();
		mBound = false;

		if (!isPlaying() && !mNotificationShowing) {
			stopSelf();
		}
		return super.onUnbind(intent);
	}

	/**
	 * Parses the chapter JSON and replaces its DAM id with DBContent.getCorrectDamId(..., "DA")
	 * before comparing, so the equality check uses the corrected id. For the same chapter,
	 * playback starts only when reading is true and nothing is playing. For a different chapter,
	 * the saved position is cleared (only when a chapter was already set) and the player is
	 * released so the next start() loads the new audio. A null or invalid chapter changes nothing.
	 */
	public void setChapter(String chapter_json, boolean reading) {
		if (chapter_json != null) {
			Chapter chapter = new Chapter(chapter_json);
			if (chapter != null && chapter.validate()) {
				chapter.dam_id = DBContent.getCorrectDamId(this, chapter.dam_id, chapter.book_id, "DA");
				if (mCurrentChapter != null && mCurrentChapter.equals(chapter)) {
					if (!isPlaying() && reading) {
						start();
					}
				} else {
					if (mCurrentChapter != null) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
						Editor editor = prefs.edit();
						editor.remove("current_audio_position");
						editor.remove("current_audio_duration");
						editor.commit();
					}
					mCurrentChapter = chapter;
					destroyMediaPlayer();
					if (reading) {
						start();
					}
				}
			}
		}
	}

	/**
	 * Holds one callback at a time; registering again replaces the previous one.
	 */
	protected void registerCallback(IReadingFragmentCallback callback) {
		mReadingFragmentCallback = callback;
	}

	protected void unregisterCallback() {
		mReadingFragmentCallback = null;
	}

	// ////////////////////////////////////////////////////////////////////////////
	//
	// BINDER
	//
	// ////////////////////////////////////////////////////////////////////////////

	private final IAudioService.Stub mBinder = new IAudioService.Stub() {
		@Override
		public boolean isPlaying() throws RemoteException {
			return AudioService.this.isPlaying();
		}

		@Override
		public int getBufferPercentage() {
			return AudioService.this.getBufferPercentage();
		}

		@Override
		public int getCurrentPosition() {
			return AudioService.this.getCurrentPosition();
		}

		@Override
		public int getDuration() {
			return AudioService.this.getDuration();
		}

		@Override
		public String getChapter() throws RemoteException {
			return (mCurrentChapter != null ? mCurrentChapter.toJSONString() : null);
		}

		@Override
		public boolean isLoading() throws RemoteException {
			return AudioService.this.isLoading();
		}

        @Override
        public int getSleepTimerRemaining() throws RemoteException {
            return AudioService.this.getSleepTimerRemaining();
        }

		@Override
		public void setSleepTimer(int seconds) throws RemoteException {
			AudioService.this.setSleepTimer(seconds);
		}

		@Override
		public void registerCallback(IReadingFragmentCallback callback)
				throws RemoteException {
			AudioService.this.registerCallback(callback);
		}

		@Override
		public void unregisterCallback() throws RemoteException {
			AudioService.this.unregisterCallback();
		}

		@Override
		public boolean init() throws RemoteException {
			return false;
		}

		@Override
		public void pause() throws RemoteException {
			AudioService.this.pause();
		}

		@Override
		public void stop() throws RemoteException {
			AudioService.this.stop();
		}

		@Override
		public void seekTo(int milliseconds) throws RemoteException {
			AudioService.this.seekTo(milliseconds);
		}

		@Override
		public void start() throws RemoteException {
			AudioService.this.start();
		}

		@Override
		public void setChapter(String chapter_json, boolean reading)
				throws RemoteException {
			AudioService.this.setChapter(chapter_json, reading);
			if (mReadingFragmentCallback != null) {
				mReadingFragmentCallback.updateUI();
			}
		}

		@Override
		public void changeChapter(boolean forward) throws RemoteException {
			AudioService.this.changeChapter(forward);
		}

		@Override
		public void cancelPlayerNotification() throws RemoteException {
			AudioService.this.cancelPlayerNotification();
		}

	};

	// ////////////////////////////////////////////////////////////////////////////
	//
	// MEDIA PLAYER
	//
	// ////////////////////////////////////////////////////////////////////////////

	private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			mBufferPercentage = percent;
			if (mReadingFragmentCallback != null) {
				try {
					mReadingFragmentCallback.updateBuffering(percent);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int arg1, int arg2) {
			if (arg1 == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
				Log.e(LOG_TAG, "MediaPlayerError: " + arg1 + ", " + arg2);
			}
			return true;
		}
	};

	private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			changeChapter(true);
		}
	};

	private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			if (mIsDestroyed) {
				destroyMediaPlayer();
			} else if (mShouldAutoPlay) {
				start();
			}
			mShouldAutoPlay = false;
		}
	};

	/**
	 * The player is created once, with all four listeners. The remote client is set up on every
	 * call because destroyMediaPlayer(true) removes it while the player may be recreated later.
	 */
	private void initMediaPlayer() {
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
			mPlayer.setOnPreparedListener(mPreparedListener);
			mPlayer.setOnErrorListener(mErrorListener);
			mPlayer.setOnCompletionListener(mCompletionListener);
		}
		initRemoteControlClient();
	}

	/**
	 * Puts a lock-screen title of book name plus chapter number, such as "Genesis 3", and the
	 * volume's display name as album when the volume is found.
	 */
	private void updateRemoteControlClientName() {
		if (mRemoteClient != null && mCurrentChapter != null && mCurrentChapter.validate()) {
			Volume volume = DBContent.getVolumeByDamId(this, mCurrentChapter.dam_id);
			RemoteControlClient.MetadataEditor editor = mRemoteClient.editMetadata(false);
			Book book = DBContent.getBook(this, mCurrentChapter);
			String title = book.name + " " + mCurrentChapter.chapter_id;
			if (volume != null) {
				editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, volume.getDisplayName());
			}
			editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
			editor.apply();
		}
	}

	/**
	 * The client and the media-button receiver are registered only when audio focus is granted. If
	 * focus is denied, nothing is created and the next initMediaPlayer() tries again. The
	 * transport flags enable play/pause, next and previous.
	 */
	private void initRemoteControlClient() {
		if (mRemoteClient == null) {
			mRemoteControlEventReceiver = new ComponentName(getPackageName(), RemoteControlEventReceiver.class.getName());
			AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int result = manager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				manager.registerMediaButtonEventReceiver(mRemoteControlEventReceiver);
				// Build the PendingIntent for the remote control client
				Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
				mediaButtonIntent.setComponent(mRemoteControlEventReceiver);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, 0);
				// Create and register the remote control client
				mRemoteClient = new RemoteControlClient(pendingIntent);
				mRemoteClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
						RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
						RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);
				manager.registerRemoteControlClient(mRemoteClient);
				updateRemoteControlClientName();
			}
		}
	}

	/**
	 * Gives up audio focus and unregisters the client and the media-button receiver, so a later
	 * initRemoteControlClient starts from scratch.
	 */
	private void destroyRemoteControlClient() {
		if (mRemoteClient != null) {
			AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			manager.abandonAudioFocus(this);
			manager.unregisterRemoteControlClient(mRemoteClient);
			if (mRemoteControlEventReceiver != null) {
				manager.unregisterMediaButtonEventReceiver(mRemoteControlEventReceiver);
				mRemoteControlEventReceiver = null;
			}
			mRemoteClient = null;
		}
	}

	@Override
	public void onAudioFocusChange(int focus_change) {
		// Audio focus changes are not acted on; playback is left as it is.
	}

	private void destroyMediaPlayer() {
		destroyMediaPlayer(true);
	}

	/**
	 * Stops the progress timer and leaves the foreground, while the notification stays. stop() and
	 * release() each have their own try, so release() still runs when stop() throws in an
	 * unsuitable player state. Passing false keeps the lock-screen client, which changeChapter
	 * uses so the controls survive a chapter change.
	 */
	private synchronized void destroyMediaPlayer(boolean remove_remote) {

		mIsLoadingAudio = false;
		stopProgressTimer();
		stopForeground(false);
		mIsForeground = false;

		if (mPlayer != null) {
			try {
				mPlayer.stop();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				mPlayer.release();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			mPlayer = null;
		}
		if (remove_remote) {
			destroyRemoteControlClient();
		}
	}

	/**
	 * Runs once a second on the Timer thread. The countdown subtracts the rounded wall-clock
	 * seconds since the last tick, so a delayed tick subtracts more. For example, 5 s remaining
	 * and a tick 2.4 s after the last one gives round(2.4) = 2, leaving 3.
	 */
	private class ProgressUpdateTask extends TimerTask {
		@Override
		public void run() {
			setWidgetProgress(getCurrentPosition(), getDuration());
			updateProgressBar();

			if (m_sleep_timer_enabled) {
				long now = new Date().getTime();
				int seconds_elapsed = Math.round((now - m_last_timer_tick) / 1000.0f);
				m_countdown_remaining -= seconds_elapsed;

				if (m_countdown_remaining <= 0) {
					// Playback is paused, with a notice, when the countdown ends while audio is
					// playing, also when a late tick takes it below zero. Otherwise only the timer
					// stops. In both cases the sleep timer is switched off below.
					if (AudioService.this.isPlaying()) {
						AudioService.this.pause();
						showSleepTimerNotification();
					}
					else {
						AudioService.this.stopProgressTimer();
					}
					m_countdown_remaining = 0;
					m_sleep_timer_enabled = false;
				}

				m_last_timer_tick = now;
			}
		}
	}

	private void setWidgetPlayMode(boolean is_playing) {
	}

	private void setWidgetProgress(int position, int duration) {
	}

	/**
	 * Does nothing while a timer already exists. A new task is made after each stop, since a
	 * cancelled TimerTask cannot be scheduled again. The first run happens at once, then every
	 * 1000 ms.
	 */
	private void startProgressTimer() {
		if (mProgressUpdateTimer == null) {
			mProgressUpdateTimer = new Timer("progress_update_task");
			if (m_progress_update_task == null)
				m_progress_update_task = new ProgressUpdateTask();
			m_last_timer_tick = new Date().getTime();
			mProgressUpdateTimer.schedule(m_progress_update_task, 0, 1000);
		}
	}

	/**
	 * Cancels and purges the timer and nulls both references, so startProgressTimer creates a
	 * fresh timer and task next time.
	 */
	private void stopProgressTimer() {
		if (mProgressUpdateTimer != null) {
			mProgressUpdateTimer.cancel();
			mProgressUpdateTimer.purge();
			mProgressUpdateTimer = null;
			m_progress_update_task = null;
		}
	}

	/**
	 * Refreshes the bound UI, the notification (from Jelly Bean on, where the expanded view shows
	 * progress) and the lock-screen state. The lock-screen state includes the position only from
	 * Jelly Bean MR2 on, where the three-argument setPlaybackState exists.
	 */
	private void updateProgressBar() {
		if (mReadingFragmentCallback != null) {
			try {
				mReadingFragmentCallback.updateProgressBar();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (mNotificationShowing) {
				showPlayerNotification();
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (mRemoteClient != null) {
				mRemoteClient.setPlaybackState(isPlaying() ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED, getCurrentPosition(), 1.0f);
			}
		}
	}

	/**
	 * Returns "OK" on success or a localized error message, and start() compares the result
	 * against "OK". The player is reset before setDataSource because a data source can only be set
	 * on an idle player. prepare() is synchronous, so this blocks the calling thread until the
	 * stream or file is ready. Setting mShouldAutoPlay first lets the prepared listener start
	 * playback.
	 */
	private String loadAudio(String filename, boolean auto_play) {

		String ret = "OK";

		if (GlobalResources.getBuildType() == Constants.BuildType.TEST_BUILD) {
			Log.d(LOG_TAG, "loadAudio(\"" + filename + "\", " + String.valueOf(auto_play) + ")");
		}

		try {

			if (!hasAudio()) {
				ret = getString(R.string.audio_chapter_not_available);
			}
			else {
				initMediaPlayer();
				if (mPlayer.isPlaying()) {
					mPlayer.stop();
				}

				mShouldAutoPlay = auto_play;
				mPlayer.reset();
				try {
					mPlayer.setDataSource(filename);
				} catch (IOException e) {
					e.printStackTrace();
					ret = getString(R.string.audio_error);
				}
				try {
					mPlayer.prepare();
				}  catch (IllegalStateException ex) {
					// An IllegalStateException from prepare() is ignored.
				}
				catch (IOException e) {
					e.printStackTrace();
					ret = getString(R.string.audio_not_found);
				}
			}
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
			ret = getString(R.string.audio_invalid_argument);
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
			ret = getString(R.string.audio_invalid_state);
		}
		return ret;
	}

	// ////////////////////////////////////////////////////////////////////////////
	//
	// NOTIFICATION
	//
	// ////////////////////////////////////////////////////////////////////////////

	/**
	 * Notify the user of the sleep timer completion.
	 */
	private void showSleepTimerNotification() {

		// Posts a separate, auto-cancelling notice when the sleep timer pauses playback. Tapping
		// it broadcasts ACTION_PLAY, which resumes playback through ActionBroadcastReceiver.
		android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(this, "bibleis_channel")
				.setSmallIcon(R.drawable.notification)
				.setAutoCancel(true)
				.setContentTitle(getString(R.string.audio_timer_expired_title))
				.setContentText(getString(R.string.audio_timer_expired_text))
				.setPriority(NotificationCompat.PRIORITY_LOW);

		PendingIntent pi = PendingIntent.getBroadcast(this, 1703, new Intent(ACTION_PLAY), PendingIntent.FLAG_CANCEL_CURRENT);
		builder.setContentIntent(pi);

		NotificationManagerCompat nm = NotificationManagerCompat.from(this);
		nm.notify(AUDIO_NOTIFICATION_ID + 40, builder.build());
	}

	/**
	 * Caches the cover image on a background thread. mDownloadingCoverArt keeps
	 * getNotificationCoverArt from starting a second download. On success, the notification is
	 * redrawn, and that redraw finds the image in the cache.
	 */
	private void downloadNotificationCoverArt(String cover_art_url) {
		new AsyncTask<String, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				mDownloadingCoverArt = true;
				Boolean success = false;
				if (params != null && params.length > 0) {
					String url = params[0];
					try {
						success = GlobalResources.CacheImage(url, AudioService.this);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				return success;
			}
			@Override
			protected void onPostExecute(Boolean success) {
				if (success) {
					// Force an update of the notification now that the image is cached.
					mDownloadingCoverArt = false;
					showPlayerNotification();
				}
			}
		}.execute(cover_art_url);
	}

	/**
	 * Loads the cover art synchronously only when it is already cached. Otherwise it starts a
	 * download when online, and the bitmap appears on a later notification refresh.
	 */
	private void getNotificationCoverArt(String dam_id) {
		String url = GetCoverArtImagesTask.getCoverArtURL(this, dam_id, 3, false);
		if (url != null) {

			if (GlobalResources.IsImageCached(url, this)) {
				try {
					m_cover_art_bitmap = GlobalResources.GetCachedImage(url, this);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			else if (GlobalResources.checkForNetworkConnectivity(this)) {
				if (!mDownloadingCoverArt) {
					downloadNotificationCoverArt(url);
				}
			}
		}
	}

	private void showPlayerNotification() {
		showPlayerNotification(true);
	}

	/**
	 * Redraws the player notification for the current chapter and does nothing without a valid
	 * chapter. While loading, the buttons are hidden and left without click handlers. The builder
	 * is kept across calls, so the ticker, content intent and ongoing flag are set only once. The
	 * notification is posted on every call so that its progress stays current. A
	 * NullPointerException, for example from a missing book, leaves the notification unchanged.
	 */
	private void showPlayerNotification(boolean force_foreground) {

		if (mCurrentChapter != null && mCurrentChapter.validate())
		{
			String dam_id = mCurrentChapter.dam_id;
			Book book = DBContent.getBook(this, mCurrentChapter);

			try {
				Intent intent = new Intent(this, NavigationActivity.class).putExtra("starting_view", "bible").putExtra("update_from_audio", true).
						setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				String ticker = getString(R.string.audio_chapter_playing);
				String title = book.name + " " + mCurrentChapter.chapter_id;
				// All four button intents share one request code but differ by action, so the
				// system keeps them as separate PendingIntents; FLAG_CANCEL_CURRENT replaces each
				// one on every refresh.
				PendingIntent prev_pi = PendingIntent.getBroadcast(this, 1703, new Intent(ACTION_PREV), PendingIntent.FLAG_CANCEL_CURRENT);
				PendingIntent next_pi = PendingIntent.getBroadcast(this, 1703, new Intent(ACTION_NEXT), PendingIntent.FLAG_CANCEL_CURRENT);
				PendingIntent pause_pi = PendingIntent.getBroadcast(this, 1703, new Intent(ACTION_TOGGLE_PLAY), PendingIntent.FLAG_CANCEL_CURRENT);
				PendingIntent close_pi = PendingIntent.getBroadcast(this, 1703, new Intent(ACTION_CLOSE_NOTIFICATION), PendingIntent.FLAG_CANCEL_CURRENT);

				RemoteViews small_content_view = new RemoteViews(getPackageName(), R.layout.notification_layout);
				small_content_view.setTextViewText(R.id.notification_title, title);
				if (m_cover_art_bitmap == null) {
					getNotificationCoverArt(dam_id);
				}
				if (m_cover_art_bitmap != null) {
					small_content_view.setImageViewBitmap(R.id.notification_audio_thumbnail, m_cover_art_bitmap);
				}
				small_content_view.setImageViewResource(R.id.notification_play, isPlaying() ? R.drawable.ic_notification_pause : R.drawable.ic_notification_play);
				small_content_view.setViewVisibility(R.id.notification_loading, mIsLoadingAudio ? View.VISIBLE : View.GONE);
				small_content_view.setViewVisibility(R.id.notification_prev, mIsLoadingAudio ? View.INVISIBLE : View.VISIBLE);
				small_content_view.setViewVisibility(R.id.notification_next, mIsLoadingAudio ? View.INVISIBLE : View.VISIBLE);
				small_content_view.setViewVisibility(R.id.notification_play, mIsLoadingAudio ? View.INVISIBLE : View.VISIBLE);

				if (!mIsLoadingAudio) {
					small_content_view.setOnClickPendingIntent(R.id.notification_prev, prev_pi);
					small_content_view.setOnClickPendingIntent(R.id.notification_next, next_pi);
					small_content_view.setOnClickPendingIntent(R.id.notification_play, pause_pi);
					small_content_view.setOnClickPendingIntent(R.id.notification_close_button, close_pi);
				}

				if (m_player_notification_builder == null) {
					m_player_notification_builder = new NotificationCompat.Builder(this, "bibleis_channel");
					m_player_notification_builder.setSmallIcon(R.drawable.ic_statusbar)
							.setTicker(ticker)
							.setContentIntent(pi)
							.setOngoing(true);
				}

				m_player_notification_builder.setContentText(title).setContent(small_content_view).setPriority(NotificationCompat.PRIORITY_LOW);

				Notification player_notification = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					player_notification = m_player_notification_builder.build();
				}
				else {
					player_notification = m_player_notification_builder.getNotification();
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					RemoteViews big_content_view = new RemoteViews(getPackageName(), R.layout.notification_layout_expanded);
					big_content_view.setTextViewText(R.id.notification_title, title);
					if (m_cover_art_bitmap != null) {
						big_content_view.setImageViewBitmap(R.id.notification_audio_thumbnail, m_cover_art_bitmap);
					}
					big_content_view.setImageViewResource(R.id.notification_play, isPlaying() ? R.drawable.ic_notification_pause : R.drawable.ic_notification_play);
					big_content_view.setViewVisibility(R.id.notification_loading, mIsLoadingAudio ? View.VISIBLE : View.GONE);
					big_content_view.setViewVisibility(R.id.notification_prev, mIsLoadingAudio ? View.INVISIBLE : View.VISIBLE);
					big_content_view.setViewVisibility(R.id.notification_next, mIsLoadingAudio ? View.INVISIBLE : View.VISIBLE);
					big_content_view.setViewVisibility(R.id.notification_play, mIsLoadingAudio ? View.INVISIBLE : View.VISIBLE);

					if (!mIsLoadingAudio) {
						big_content_view.setOnClickPendingIntent(R.id.notification_prev, prev_pi);
						big_content_view.setOnClickPendingIntent(R.id.notification_next, next_pi);
						big_content_view.setOnClickPendingIntent(R.id.notification_play, pause_pi);
						big_content_view.setOnClickPendingIntent(R.id.notification_close_button, close_pi);
					}

					int current_position = getCurrentPosition();
					int duration = getDuration();
					// The bar uses milliseconds for both its maximum and its current value, and
					// the texts below round to whole seconds.
					big_content_view.setProgressBar(R.id.notification_progress_bar, duration, current_position, false);

					// Time, sleep timer, countdown progress
					//
					int[] elapsed = {0, 0};
					int[] remaining = {0, 0};
					NumberFormat form_00 = new DecimalFormat("00");
					NumberFormat form_0 = new DecimalFormat("0");

					// Example: a position of 125,400 ms rounds to 125 s, which shows as "2:05". A
					// duration of 300,000 ms leaves 174,600 ms, which rounds to 175 s and shows as
					// "-2:55". A sleep timer with 90 s left shows as "1:30".
					double rounded_elapsed = Math.round(current_position / 1000.0);
					elapsed[0] = (int) rounded_elapsed / 60;
					elapsed[1] = (int) rounded_elapsed - elapsed[0] * 60;
					String time_elapsed = form_0.format(elapsed[0]) + ":" + form_00.format(elapsed[1]);

					double rounded_remaining = Math.round((duration - current_position) / 1000.0);
					remaining[0] = (int) rounded_remaining / 60;
					remaining[1] = (int) rounded_remaining - remaining[0] * 60;
					String time_remaining = "-" + form_0.format(remaining[0]) + ":" + form_00.format(remaining[1]);

					String sleep_timer = "";
					if (m_sleep_timer_enabled) {
						int[] remaining_timer = {0, 0};
						remaining_timer[0] = m_countdown_remaining / 60;
						remaining_timer[1] = m_countdown_remaining - remaining_timer[0] * 60;
						sleep_timer = getString(R.string.audio_timer) + " " + form_0.format(remaining_timer[0]) + ":" + form_00.format(remaining_timer[1]);
					}

					big_content_view.setTextViewText(R.id.notification_time_elapsed, time_elapsed);
					big_content_view.setTextViewText(R.id.notification_time_remaining, time_remaining);
					big_content_view.setTextViewText(R.id.notification_sleep_timer, sleep_timer);

					player_notification.bigContentView = big_content_view;
				}

				// pause() and the load-failure path pass false, so the notification is updated
				// without making the service a foreground service again.
				if (force_foreground && mIsForeground == false) {
					startForeground(AUDIO_NOTIFICATION_ID, player_notification);
					mIsForeground = true;
				}

				NotificationManagerCompat nm = NotificationManagerCompat.from(this);
				nm.notify(AUDIO_NOTIFICATION_ID, player_notification);

				mNotificationShowing = true;

			} catch (NullPointerException ex) {
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	//
	// NAVIGATION
	//
	// ////////////////////////////////////////////////////////////////////////////

	/**
	 * Move to the next or previous chapter or set of chapters.
	 *
	 * @param forward
	 *            True to go to the next chapter; false to go to the previous
	 *            chapter.
	 */
	private void changeChapter(boolean forward) {

		// The player is released but the lock-screen client is kept, and start() on a worker
		// thread loads the new chapter. For the two listed DAM ids, chapter 1 going back, or
		// chapterCount - 1 going forward, takes one extra step before the regular one. If
		// DBContent returns null, the current chapter becomes null, and start() falls back to the
		// stored default chapter.
		destroyMediaPlayer(false);

		if (mCurrentChapter != null) {

			// Special case for these volumes:
			// Force a jump to OT or NT if one next to an endpoint.
			if (mCurrentChapter.dam_id.equals("ENGNABN2ET") || mCurrentChapter.dam_id.equals("ENGNABN2DA")) {
				Book book = DBContent.getBook(this, mCurrentChapter);
				if (mCurrentChapter.chapter_id == 1 && !forward) {
					mCurrentChapter = DBContent.getPrevChapter(this, mCurrentChapter);
				}
				else if (mCurrentChapter.chapter_id == book.chapterCount - 1 && forward) {
					mCurrentChapter = DBContent.getNextChapter(this, mCurrentChapter);
				}
			}

			mCurrentChapter = forward ? DBContent.getNextChapter(this, mCurrentChapter) : DBContent.getPrevChapter(this, mCurrentChapter);
		}

		// The old position is cleared so the new chapter starts at 0, and the new chapter is saved
		// under "chapter".
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor = prefs.edit();
		editor.remove("current_audio_position");
		editor.remove("current_audio_duration");
		if (mCurrentChapter != null) {
			editor.putString("chapter", mCurrentChapter.toJSONString());
		}
		editor.commit();

		// Start on a worker thread, since start() may do network I/O.
		new Thread(new Runnable() {
			@Override
			public void run() {
				AudioService.this.start();
			}
		}).start();

		// The UI and the lock-screen title are updated right away, which may be before the worker
		// thread has finished loading.
		if (mReadingFragmentCallback != null) {
			try {
				mReadingFragmentCallback.updateChapterFromAudioService();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		updateRemoteControlClientName();
	}


	/**
	 * SimpleDateFormat formats with the device's default time zone, so the result is the local UTC
	 * offset in "Z" form, such as "-0500". The GMT calendar only supplies the current instant.
	 * pause() and stop() attach it to analytics events.
	 */
	public static String getTimeZoneOffset()
	{
		String ret = "";
		TimeZone tz = TimeZone.getTimeZone("GMT");
		Calendar cal = Calendar.getInstance(tz, Locale.getDefault());
		Date currentLocalTime = cal.getTime();
		SimpleDateFormat date = new SimpleDateFormat("Z");
		ret = date.format(currentLocalTime);
		return ret;
	}
}
