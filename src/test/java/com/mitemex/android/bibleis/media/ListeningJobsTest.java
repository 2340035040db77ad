package com.mitemex.android.bibleis.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mitemex.android.bibleis.AppTestCase;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.services.AudioService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Listening. */
public class ListeningJobsTest extends AppTestCase {

    private static final int PLAYER_NOTIFICATION = 281;
    private static final int SLEEP_TIMER_NOTIFICATION = 321;

    @Before
    public void recordings() {
        // The device's player streams the address it is given: each recording the server sends lasts a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try (InputStream in = new URL(ReflectionHelpers.<String>getField(source, "dataSource")).openStream()) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            } catch (IOException e) {
                return null;
            }
        });
    }

    /** Play streams the chapter, the controls move, and at its end playing goes on with the next one. */
    @Test
    public void listensToAChapterAndGoesOnToTheNext() {
        NavigationActivity nav = openReader("ENGESVN2ET", "Mark", 1);
        AudioService audio = play(nav);
        assertTrue(requested("audio/path?key=YOUR_DBT_API_KEY&v=2&dam_id=ENGESVN2DA&book_id=Mark&chapter_id=1"));
        assertTrue(requested("audio/location"));
        assertEquals(R.drawable.ic_pause, iconOf(nav.findViewById(R.id.player_change_chapter_play_iv)));

        advance(5000);
        SeekBar bar = nav.findViewById(R.id.readerToolbar_seekbar);
        waitFor("the seek bar to move", () -> bar.getProgress() >= 5000);
        assertEquals(60000, bar.getMax());
        assertEquals("0:05", ((TextView) nav.findViewById(R.id.readerToolbar_audio_time)).getText().toString());
        assertEquals("-0:55", ((TextView) nav.findViewById(R.id.readerToolbar_audio_negative_time)).getText().toString());

        // The chapter ends: the service goes on with Mark 2 and the reader follows; Mark 2 has no recording.
        advance(56000);
        WebView page = nav.findViewById(R.id.pageVerses);
        waitFor("the reader at Mark 2", () -> shadowOf(page).getLastLoadDataWithBaseURL().data
                .contains("One summer a storm broke the harbour wall."));
        waitFor("the message", () -> app.getString(R.string.audio_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(requested("audio/path?key=YOUR_DBT_API_KEY&v=2&dam_id=ENGESVN2DA&book_id=Mark&chapter_id=2"));
        assertFalse(audio.isPlaying());
        waitFor("the play icon", () -> iconOf(nav.findViewById(R.id.player_change_chapter_play_iv)) == R.drawable.ic_play);
    }

    /** The notification's buttons and the headset's keys act on the service; a tap opens the playing chapter. */
    @Test
    public void controlsPlaybackFromOutsideTheApp() {
        NavigationActivity nav = openReader("ENGESVN2ET", "John", 1);
        AudioService audio = play(nav);
        assertEquals("John 1", notification(PLAYER_NOTIFICATION).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification(PLAYER_NOTIFICATION).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        controllerOf(nav).pause().stop();   // the user leaves the app

        press(R.id.notification_play);
        assertFalse(audio.isPlaying());
        assertEquals(R.drawable.ic_notification_play, iconOf(button(R.id.notification_play)));
        press(R.id.notification_play);
        waitFor("playing again", audio::isPlaying);

        press(R.id.notification_next);   // John 2 has no recording
        waitFor("John 2", () -> "John 2".equals(notification(PLAYER_NOTIFICATION).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        assertFalse(audio.isPlaying());
        press(R.id.notification_next);
        waitFor("John 3 playing", audio::isPlaying);

        headset(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);   // only the key's release counts
        assertTrue(audio.isPlaying());
        headset(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(audio.isPlaying());
        headset(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY);
        waitFor("playing after the play key", audio::isPlaying);

        // Tapping the notification opens the reader at the chapter that plays, not the one the user left.
        NavigationActivity reader = start(shadowOf(notification(PLAYER_NOTIFICATION).contentIntent).getSavedIntent());
        WebView page = reader.findViewById(R.id.pageVerses);
        waitFor("the reader at John 3", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null
                && shadowOf(page).getLastLoadDataWithBaseURL().data.contains("The olive pressers lived in a long stone house by a stream."));

        // Closing the notification while John 3 plays, half a minute in by the wall clock (which
        // Robolectric can't move), stops playback and keeps the time listened.
        ReflectionHelpers.setField(audio, "mTimeStartListen", new Date(System.currentTimeMillis() - 30000));
        press(R.id.notification_close_button);
        assertNull(notification(PLAYER_NOTIFICATION));
        assertFalse(audio.isPlaying());
        assertEquals(30, PreferenceManager.getDefaultSharedPreferences(app).getInt("listening_time", 0), 1);
        waitFor("the usage event", () -> String.join("\n", StandInServer.received("rendavio")).matches("(?s).*\"visit_duration\":(29|30|31)\\.0.*"));
    }

    /**
     * The text panel's sleep timer counts down in the service and pauses playback at zero; here
     * of a rich-text Bible, whose chapter audio the rich-text API names on the audio host.
     */
    @Test
    public void sleepTimerPausesPlayback() {
        NavigationActivity nav = openReader("SPNEJMN2ET", "John", 3);
        AudioService audio = play(nav);
        assertEquals(List.of("GET /mp3audiobibles2/SPNEJMN2DA/JHN_003.mp3"), StandInServer.received("mp3audiobibles2"));
        nav.findViewById(R.id.reader_text_toggle_container).performClick();
        settle();
        SeekBar dots = nav.findViewById(R.id.seek_sleep_timer);
        SeekBar countdown = nav.findViewById(R.id.sleep_timer_seek_bar);

        touch(dots, 0);   // releasing on the first dot leaves the timer off
        assertEquals(0, audio.getSleepTimerRemaining());
        assertFalse(countdown.isShown());

        touch(dots, 1);   // ten minutes
        assertEquals("10:00", ShadowToast.getTextOfLatestToast());
        assertTrue(audio.getSleepTimerRemaining() > 590 && audio.getSleepTimerRemaining() <= 600);
        waitFor("the countdown in the panel", () -> countdown.isShown() && countdown.getProgress() < 600);

        // The timer counts by the wall clock, which Robolectric can't move: the device sleeps through
        // the ten minutes (and a little more), so its next tick finds them gone.
        waitFor("the timer to pause playback", () -> {
            if (audio.getSleepTimerRemaining() > 0) {
                ReflectionHelpers.setField(audio, "m_last_timer_tick", System.currentTimeMillis() - 11 * 60 * 1000);
            }
            return !audio.isPlaying();
        });
        waitFor("the sleep timer's notice", () -> notification(SLEEP_TIMER_NOTIFICATION) != null);
        assertEquals(app.getString(R.string.audio_timer_expired_title),
                notification(SLEEP_TIMER_NOTIFICATION).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    /** Taps the reader's play button and starts the service as the system does; waits until it plays. */
    private AudioService play(NavigationActivity nav) {
        shadowOf(app).clearStartedServices();
        nav.findViewById(R.id.player_change_chapter_play).performClick();
        settle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("the service was not started", started);
        AudioService audio = runService(started);
        waitFor("playing", audio::isPlaying);
        return audio;
    }

    private boolean requested(String request) {
        return StandInServer.received("dbt").stream().anyMatch(r -> r.startsWith("GET /dbt/" + request));
    }

    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    /** A button of the player notification as the shade shows it. */
    private View button(int id) {
        return notification(PLAYER_NOTIFICATION).contentView.apply(app, new FrameLayout(app)).findViewById(id);
    }

    /** Presses a button of the notification once it has left its loading state (which hides the buttons). */
    private void press(int id) {
        waitFor("the notification's buttons", () -> button(R.id.notification_play).getVisibility() == View.VISIBLE);
        button(id).performClick();
        settle();
    }

    private void headset(int action, int key) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key)));
        settle();
    }

    private static int iconOf(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** A finger put down and lifted on the given dot of a dotted bar. */
    private static void touch(SeekBar bar, int dot) {
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float x = bar.getPaddingLeft() + width * dot / (float) bar.getMax();
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }
}
