/*
 * Plays a video in a full-screen VideoView and lets the user step to the neighbouring video with
 * the controller's previous and next buttons. onCreate binds the audio service. Once it connects,
 * the connection either shows a network warning whose OK action starts playback, or pauses the
 * audio service and starts playback itself. streamVideo loads a URI and wires listeners; the
 * prepared listener cues the start, and the completion listener moves on to the next video.
 * Viewing time is measured between start and stop tracking calls, and is reported as analytics
 * when playback pauses, the activity pauses or the video changes.
 */
package com.mitemex.android.bibleis.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.aidl.IAudioService;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Video;
import com.mitemex.android.bibleis.fragments.JesusFilmFragment;
import com.mitemex.android.bibleis.services.AudioService;
import com.mitemex.android.bibleis.utils.AlertDialogStatic;
import com.mitemex.android.bibleis.utils.DrateVanUtilities;
import com.mitemex.android.bibleis.utils.Constants;
import com.mitemex.android.bibleis.utils.GlobalResources;

import java.util.Date;

public class VideoActivity extends BaseActivity implements MediaPlayer.OnErrorListener, MediaController.MediaPlayerControl
{

	/**
	 * Remote audio service proxy, set when the connection is made and cleared on disconnect or
	 * unbind; it is used only to pause audio before the first video streams.
	 */
	private IAudioService mAudioService;

	/**
	 * Kept so that unbinding uses the same connection object that was bound; null after unbinding.
	 */
	private AudioServiceConnection mConnection = null;
	
	/**
	 * Neighbouring videos of m_current_video. Each is null when there is no neighbour, when the
	 * type is neither JESUS_FILM nor DEAF, or, for JESUS_FILM, until the lookup callback fills it
	 * in. playNextVideo and playPreviousVideo do nothing while their field is null.
	 */
	private Video m_current_video = null;
	private Video m_prev_video = null;
	private Video m_next_video = null;
	
	/**
	 * Wall-clock start of the current viewing span in milliseconds. Any value of zero or below
	 * means no span is open: 0 before the first start and -1 after each stop.
	 */
	private long m_video_start_time;
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		hideActionBar();
		
		setContentView(R.layout.activity_video);
		// Screen-off broadcasts pause playback through ScreenReceiver.
		registerReceivers(new ScreenReceiver(), "android.intent.action.SCREEN_OFF");

		// Playback does not start here; it begins from AudioServiceConnection.onServiceConnected
		// once the bind completes.
		bindAudioService();
	}
	
	/***********
	 * Binds the audio service connection
	 */
	private void bindAudioService()
	{
		final Intent i = new Intent(this, AudioService.class);
		// An existing connection object is reused so that a later unbindService matches the one
		// that was bound.
		if (mConnection == null)
		{
			mConnection = new AudioServiceConnection();
		}
		bindService(i, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	
	private void unbindAudioService()
	{
		// Exceptions from unbinding are ignored, and the connection is cleared so a repeated call
		// does nothing; the service proxy is dropped either way.
		try
		{
			if (mConnection != null)
			{
				unbindService(mConnection);
				mConnection = null;
			}
		}
		catch (Exception e) { }
		mAudioService = null;
	}
	
	private void streamInitialVideo()
	{
		// The launching intent must carry the current video as a string extra under
		// "video_object", from which a Video is built.
		Intent intent = getIntent();
		String video_object = intent.getStringExtra("video_object");
		m_current_video = new Video(video_object);
		if (m_current_video != null) {
			String video_url = m_current_video.getVideoUrl();
			// The neighbour lookups start before streaming so that the previous and next buttons
			// have targets.
			getPreviousVideo();
			getNextVideo();
			if (GlobalResources.getBuildType() == Constants.BuildType.TEST_BUILD) {
				Log.d("VideoActivity", "video_url = " + video_url);
			}
			AlertDialogStatic.showProgressDialog(this, getString(R.string.loading), getString(R.string.waiting));
			// Playback starts automatically only when the keyguard is not restricting input; on a
			// locked screen the video is prepared and left paused at the start.
			KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			streamVideo(video_url, 0, !km.inKeyguardRestrictedInputMode());
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		// Receivers are unregistered and the service is unbound before the superclass teardown.
		unregisterReceivers();
		unbindAudioService();
		
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		// Leaving the activity closes the open viewing span so that its time is reported.
		stopTrackingVideoEvent();
		
		super.onPause();
	}
	
	protected void startTrackingVideoEvent()
	{
		// Any span still open is reported first, so restarting does not drop the earlier span's
		// time.
		stopTrackingVideoEvent();
		m_video_start_time = new Date().getTime();
	}

	protected boolean isTrackingVideoEvent()
	{
		return (m_video_start_time > 0);
	}
	
	protected void stopTrackingVideoEvent()
	{
		// Reports the open span and then closes it. view_time is whole seconds, rounded: a start
		// of 10,000 ms and a stop of 12,600 ms gives 2.6, reported as 3. JESUS_FILM videos send
		// two events keyed by the session id taken from the video URL, skipped when that id or the
		// reference id is null, and store the view time in default preferences. Videos of other
		// types send a "See" event labelled by type. Nothing is sent when no span is open or the
		// type is null.
		if (m_current_video != null) {
			if (isTrackingVideoEvent()) {
				long stop_time = new Date().getTime();
				int view_time = (int)Math.round(((double)(stop_time - m_video_start_time)) / 1000.0);
				Video.VideoType current_type = m_current_video.type;
				if (current_type != null) {
					if (current_type == Video.VideoType.JESUS_FILM) {
						String jf_api_session_id = DrateVanUtilities.getSessionId(m_current_video.getVideoUrl());
						String jf_dratevan_id = m_current_video.dratevan_ref_id;
						if ((jf_api_session_id != null) && (jf_dratevan_id != null)) {
							String jf_event = "mediaComplete";
							int jf_progress = 0;
							// This value is the stop time in seconds since the epoch, rounded, not
							// a duration.
							String milliseconds = String.valueOf((int)Math.round(((double)stop_time) / 1000.0));
							String[] keys = {"apiSessionId"};
							String[] values = {jf_api_session_id};
							trackEventJFM(jf_dratevan_id, jf_event, milliseconds, jf_progress, keys, values);

							jf_event = "mediaViewTime";
							// The second event carries the span length in seconds instead.
							milliseconds = String.valueOf(view_time);
							trackEventJFM(jf_dratevan_id, jf_event, milliseconds, jf_progress, keys, values);
							
							SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
							SharedPreferences.Editor editor = mySharedPreferences.edit();
							editor.putInt("jf_viewing_time", view_time);
							editor.commit();
						}
					}
					else {
						String category = "See";
						String label = Video.typeToString(current_type);
						trackEvent(category, label, view_time);
					}
				}
			}
		}
		// Cleared even when nothing was reported, so a second stop call reports nothing.
		m_video_start_time = -1;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

	}
	
	/********************************************
	 * 
	 * Below are implemented methods that are part of our MediaPlayerControl
	 * 
	 *******************************************/

	@Override
	public boolean canPause()
	{
		// Each MediaPlayerControl query below forwards to the VideoView and falls back to false or
		// 0 when the view is not found.
		boolean flag = false;
		VideoView video = (VideoView) findViewById(R.id.videoView);
		if (video != null)
		{
			flag = video.canPause();
		}
		return flag;
	}

	@Override
	public boolean canSeekBackward()
	{
		boolean flag = false;
		VideoView video = (VideoView) findViewById(R.id.videoView);
		if (video != null)
		{
			flag = video.canSeekBackward();
		}
		return flag;
	}

	@Override
	public boolean canSeekForward()
	{
		boolean flag = false;
		VideoView video = (VideoView) findViewById(R.id.videoView);
		if (video != null)
		{
			flag = video.canSeekForward();
		}
		return flag;
	}

	@Override
	public int getAudioSessionId()
	{
		// Always 0; no audio session is exposed to the controller.
		return 0;
	}

	@Override
	public int getBufferPercentage()
	{
		int perc = 0;
		VideoView video = (VideoView) findViewById(R.id.videoView);
		if (video != null)
		{
			perc = video.getBufferPercentage();
		}
		return perc;
	}

	@Override
	public int getCurrentPosition()
	{
		int pos = 0;
		VideoView video = (VideoView) findViewById(R.id.videoView);
		if (video != null)
		{
			pos = video.getCurrentPosition();
		}
		return pos;
	}

	@Override
	public int getDuration()
	{
		int dur = 0;
		VideoView video = (VideoView) findViewById(R.id.videoView);
		if (video != null)
		{
			dur = video.getDuration();
		}
		return dur;
	}

	@Override
	public boolean isPlaying()
	{
		boolean flag = false;
		VideoView video = (VideoView) findViewById(R.id.videoView);
		if (video != null)
		{
			flag = video.isPlaying();
		}
		return flag;
	}

	@Override
	public void pause()
	{
		// Pausing closes the viewing span and lets the screen turn off again; an
		// IllegalArgumentException from the view is swallowed.
		stopTrackingVideoEvent();

		VideoView video = (VideoView) findViewById(R.id.videoView);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.refReadingTextRL1);
		rl.setKeepScreenOn(false);
		try
		{
			video.pause();
		}
		catch (IllegalArgumentException e)
		{
		}
	}

	@Override
	public void seekTo(int pos)
	{
		VideoView video = (VideoView) findViewById(R.id.videoView);
		video.seekTo(pos);
	}

	@Override
	public void start()
	{
		// Starting opens a new viewing span and keeps the screen on while playing.
		startTrackingVideoEvent();

		VideoView video = (VideoView) findViewById(R.id.videoView);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.refReadingTextRL1);
		rl.setKeepScreenOn(true);
		video.start();
	}

	/**********************************************************************************
	 * End MediaPlayerControl methods
	 **********************************************************************************/

	protected void streamVideo(String video_url, final int final_pos, final boolean final_play)
	{
		// Loads video_url into the view with a fresh controller and listeners; final_pos and
		// final_play are applied later by the prepared listener through cueVideo. Returns before
		// touching the view if the network check fails or the URL is null.
		if (GlobalResources.getBuildType() == Constants.BuildType.TEST_BUILD) {
			Log.d("VideoActivity", "streamVideo(" + video_url + ", " + final_pos + ", " + final_play + ")");
		}
		boolean ok = GlobalResources.checkNetworkWithError(this);
		if ((ok == false) || (video_url == null)) {
			return;
		}
		final Uri video_uri = Uri.parse(video_url);

		final VideoView video = (VideoView) findViewById(R.id.videoView);
		// Any previous source is stopped and cleared before the new URI is set; a failure while
		// clearing is only logged.
		if (video.isPlaying()) {
			video.stopPlayback();
		}
		try{
			video.setVideoURI(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		final MediaController mc = new MediaController(this);
		mc.setMediaPlayer(this);
		mc.setAnchorView(video);
		// setPrevNextListeners takes the next listener first, then the previous one.
		mc.setPrevNextListeners(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playNextVideo();
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playPreviousVideo();
			}
		});
		video.setMediaController(mc);
		// Playback errors go to onError, which shows dialog 543.
		video.setOnErrorListener(this);		

		if (GlobalResources.getBuildType() == Constants.BuildType.TEST_BUILD) {
			Log.d("VideoActivity", "video.setVideoURI(" + video_uri + ")");
		}
		try {
			video.setVideoURI(video_uri);

	    	// For JESUS_FILM, the start is reported as a "domain" event when both ids exist and as
	    	// a "JesusFilm" event whose value is the segment order. After that the report hook
	    	// runs and a viewing span opens.
	    	if (m_current_video != null) {
				Video.VideoType current_type = m_current_video.type;
				if (current_type != null) {
					if (current_type == Video.VideoType.JESUS_FILM) {
						String jf_api_session_id = DrateVanUtilities.getSessionId(video_url);
						String jf_dratevan_id = m_current_video.dratevan_ref_id;
						if ((jf_api_session_id != null) && (jf_dratevan_id != null)) {
							String jf_event = "domain";
							int jf_progress = 0;
							String milliseconds = "FCBH";
							String[] keys = {"apiSessionId"};
							String[] values = {jf_api_session_id};
							trackEventJFM(jf_dratevan_id, jf_event, milliseconds, jf_progress, keys, values);
						}
						trackEvent("JesusFilm", m_current_video.dratevan_lang_id + ": " + m_current_video.title, m_current_video.segment_order.intValue());
					}
				}

				// Hook that subclasses may override; here it reports nothing.
				setPlayEventReport(video_url);
				startTrackingVideoEvent();
	    	}


	        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	        	@Override
	        	public void onPrepared(MediaPlayer player) {
	        		// Hides the loading dialog shown by the caller once the source is ready.
	        		AlertDialogStatic.hideAllDialogs();
	        		cueVideo(final_pos, final_play);
	        	}
	        });

	        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaplayer) {
	        		// Finishing a video advances automatically; when m_next_video is null, nothing
	        		// happens.
	        		playNextVideo();
				}
	        });
		
		} catch (Exception e){
			// Any exception while setting up the source stops playback and shows an alert whose OK
			// button closes the activity.
			video.stopPlayback();

			e.printStackTrace();
			// this crash happens on some devices (like Archos tablets), cause unknown
			new VideoActivity.CustomVideoException().setStackTrace(e.getStackTrace());
			DialogInterface.OnClickListener okAction = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			};
			AlertDialogStatic.showSimpleAlertDialogWithCallback(this,
					getString(R.string.sorry_video_cannot_be_played),
					getString(R.string.sorry_video_cannot_be_played_long),
					getString(R.string.ok),
					okAction
					);
		}		
	}
	
	private class CustomVideoException extends Exception {
		public CustomVideoException()
		{
			super("Crash occurs on some devices (like Archos tablets). Cause unknown.");
		}
	}

	protected void getPreviousVideo() {
		// For JESUS_FILM, the neighbour from the database is passed to getDratevanVideoInfo, and
		// m_prev_video is set only when the callback's run finds m_video, which it also stores in
		// the database. For DEAF, the database result is used directly.
		m_prev_video = null;
    	if (m_current_video == null) {
    		return;
    	}
       	if (m_current_video.type == Video.VideoType.JESUS_FILM) {
        	JesusFilmFragment.DratevanCallback callback = new JesusFilmFragment.DratevanCallback() {
        		@Override
        		public void run() {
        			super.run();
        			if (m_video != null) {
	        			DBContent.storeVideo(VideoActivity.this, m_video);
	    				m_prev_video = new Video(m_video);
	    				// The type is copied so that, once this video becomes current, tracking
	    				// and further lookups take the same branch.
	    				m_prev_video.type = m_current_video.type;
        			}
        		}
        	};
    		Video item = DBContent.getPreviousVideo(this, m_current_video);
    		JesusFilmFragment.getDratevanVideoInfo(this, item, callback);
    	}
    	else if (m_current_video.type == Video.VideoType.DEAF) {
    		m_prev_video = DBContent.getPreviousVideo(this, m_current_video);
    		if (m_prev_video != null) {
    			m_prev_video.type = m_current_video.type;
    		}
    	}
	}
	
	protected void getNextVideo() {
		// Mirrors getPreviousVideo for the following video.
		m_next_video = null;
    	if (m_current_video == null) {
    		return;
    	}
       	if (m_current_video.type == Video.VideoType.JESUS_FILM) {
        	JesusFilmFragment.DratevanCallback callback = new JesusFilmFragment.DratevanCallback() {
        		@Override
        		public void run() {
        			super.run();
        			if (m_video != null) {
	        			DBContent.storeVideo(VideoActivity.this, m_video);
	    				m_next_video = new Video(m_video);
	    				m_next_video.type = m_current_video.type;
        			}
        		}
        	};
    		Video item = DBContent.getNextVideo(this, m_current_video);
    		JesusFilmFragment.getDratevanVideoInfo(this, item, callback);
    	}
    	else if (m_current_video.type == Video.VideoType.DEAF) {
    		m_next_video = DBContent.getNextVideo(this, m_current_video);
    		if (m_next_video != null) {
    			m_next_video.type = m_current_video.type;
    		}
    	}
	}
	
	protected void playNextVideo() {
		// Switching pauses first, which reports the old span. It then makes a copy of the
		// neighbour current, refreshes both neighbours from it and streams it from position 0,
		// auto-playing unless the keyguard restricts input. For example, on video B between A and
		// C, next makes C current and then looks up B and D.
		if (m_next_video != null) {
			pause();
    		m_current_video = new Video(m_next_video);
    		String video_url = m_current_video.getVideoUrl();
    		getPreviousVideo();
    		getNextVideo();
    		if (GlobalResources.getBuildType() == Constants.BuildType.TEST_BUILD) {
    			Log.d("VideoActivity", "video_url = " + video_url);
    		}
    		AlertDialogStatic.showProgressDialog(VideoActivity.this, getString(R.string.loading), getString(R.string.waiting));
			KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    		streamVideo(video_url, 0, !km.inKeyguardRestrictedInputMode());
		}
	}
	
	protected void playPreviousVideo() {
		// Same steps as playNextVideo, using the previous video.
		if (m_prev_video != null) {
			pause();
    		m_current_video = new Video(m_prev_video);
    		String video_url = m_current_video.getVideoUrl();
    		getPreviousVideo();
    		getNextVideo();
    		if (GlobalResources.getBuildType() == Constants.BuildType.TEST_BUILD) {
    			Log.d("VideoActivity", "video_url = " + video_url);
    		}
    		AlertDialogStatic.showProgressDialog(VideoActivity.this, getString(R.string.loading), getString(R.string.waiting));
			KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    		streamVideo(video_url, 0, !km.inKeyguardRestrictedInputMode());
		}
	}
	
	protected void cueVideo(int pos, boolean play) {
		VideoView video = (VideoView) findViewById(R.id.videoView);
		// A position of 0 or below skips the seek. When play is false, the video is started and at
		// once paused, leaving it ready at pos.
		if (pos > 0) {
			video.seekTo(pos);
		}
		video.start();
		if (play == false) {
			video.pause();
		}
	}
	
	protected void showNetworkWarning()
	{
		// The checkbox dialog uses the same title, message and trailing value 2 that
		// onServiceConnected passes to checkIfDialogShouldShow; its OK action starts the first
		// video.
		AlertDialogStatic.showSimpleAlertDialogWithCheckbox(
				VideoActivity.this,
				R.string.network_warning_title,
				R.string.network_warning_msg,
				R.string.ok, new Runnable()
				{
					public void run()
					{
						streamInitialVideo();
					}
				},
				2
				);
	}
	
	
	protected void setPlayEventReport(String video_url) {
		// don't report in VideoView
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		AlertDialog.Builder builder;

		switch (id)
		{
		// Id 543 is the one onError passes to showDialog; this non-cancelable dialog closes the
		// activity on OK. Other ids return null.
		case 543:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.network_error)
			.setMessage(R.string.network_error_msg)
			.setCancelable(false)
			.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(final DialogInterface dialog, final int id)
				{
					dialog.dismiss();
					finish();
				}
			});
			dialog = builder.create();

			break;
		}
		return dialog;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		// Returning true marks the error as handled, so MediaPlayer does not also call the
		// completion listener. The loading dialog is hidden first, and a failure to show the error
		// dialog is ignored.
		AlertDialogStatic.hideAllDialogs();
		try {
			showDialog(543);
		} catch (Exception e) {}
		return true;
	}

	public class ScreenReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
			{
				// Screen-off pauses only a playing video, and that pause also reports its viewing
				// span.
				if (isPlaying()) pause();
			}
		}
	}

	public class AudioServiceConnection implements ServiceConnection
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mAudioService = IAudioService.Stub.asInterface(service);

			// The warning path is taken only when checkIfDialogShouldShow allows it and Wi-Fi is
			// absent; otherwise audio playback is paused and the first video streams. If the proxy
			// is null, or pause throws RemoteException, the video is not started.
			if (AlertDialogStatic.checkIfDialogShouldShow(VideoActivity.this, R.string.network_warning_title, R.string.network_warning_msg, 2)
					&& !GlobalResources.checkForWifi(VideoActivity.this))
			{
				showNetworkWarning();
			}
			else
			{
				if (mAudioService != null)
				{
					try
					{
						mAudioService.pause();
						streamInitialVideo();
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the proxy is cleared; the connection object stays for unbinding.
			mAudioService = null;
		}
	}

}
