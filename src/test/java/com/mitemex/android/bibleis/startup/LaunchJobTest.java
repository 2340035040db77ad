package com.mitemex.android.bibleis.startup;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.mitemex.android.bibleis.AppTestCase;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.activity.OnboardingActivity;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.services.AudioService;
import com.mitemex.android.bibleis.services.DownloadService;
import com.mitemex.android.bibleis.services.UpdateMigrationService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch and prepare the app. */
public class LaunchJobTest extends AppTestCase {

    @Test
    public void firstStartPreparesTheAppAndOpensOnboardingLaterStartOpensTheSavedChapter() {
        Activity splash = launch();

        // The splash screen shows the version; the shipped content database is in place.
        assertEquals("1.0", ((TextView) splash.findViewById(2131231378)).getText().toString());
        assertNotNull(DBContent.getVolumeByDamId(app, "ENGESVN2ET"));
        // The three update timers are set.
        Set<String> timers = new TreeSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            timers.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        assertEquals("[com.mitemex.android.bibleis.UPDATE_BANNER_DATA, com.mitemex.android.bibleis.UPDATE_BOOK_DATA, "
                + "com.mitemex.android.bibleis.UPDATE_JF_DATA]", timers.toString());
        // The migration is started, then onboarding opens and the splash screen closes.
        Intent migration = shadowOf(app).getNextStartedService();
        assertEquals(UpdateMigrationService.class.getName(), migration.getComponent().getClassName());
        assertEquals("com.mitemex.android.bibleis.START_UPDATE", migration.getAction());
        assertEquals(OnboardingActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // A later start: an older version left the chosen chapter in its own preferences file, and
        // its launch count as an int (the count restarts).
        app.getSharedPreferences("bibleis_preferences", 0).edit()
                .putString("chapter", new Chapter("ENGESVN2ET", "Mark", 2).toJSONString())
                .putBoolean("show_onboarding", false)
                .putInt("launch_count", 7).commit();
        // The Bible's books and the book's chapters, as onboarding fetched them.
        DBContent.getBooksIfNotDownloaded(app, "ENGESVN2ET");
        DBContent.getChaptersIfNotDownloaded(app, "ENGESVN2ET", "Mark");
        bindable(AudioService.class);
        bindable(DownloadService.class);
        launch();

        Intent reader = nextStarted();
        assertEquals(NavigationActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("Mark", reader.getStringExtra("book_id"));
        assertEquals("2", reader.getStringExtra("chapter"));
        NavigationActivity nav = start(reader);
        String page = shadowOf((WebView) nav.findViewById(R.id.pageVerses)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("One summer a storm broke the harbour wall."));
        assertEquals(1L, PreferenceManager.getDefaultSharedPreferences(app).getLong("launch_count", 0));
    }
}
