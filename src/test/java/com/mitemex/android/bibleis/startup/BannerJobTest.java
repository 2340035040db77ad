package com.mitemex.android.bibleis.startup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.mitemex.android.bibleis.AppTestCase;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.NavigationActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** See and open the promotional banner at the top of the drawer. */
public class BannerJobTest extends AppTestCase {

    @Test
    public void theServersBannerShowsInTheDrawerAndLearnMoreOpensItsPage() throws Exception {
        NavigationActivity nav = openReader("ENGESVN2ET", "Mark", 1);
        View banner = nav.findViewById(R.id.nav_banner);
        // No banner fetched yet: the banner area stays hidden.
        assertEquals(View.GONE, banner.getVisibility());

        // The banner timer set at the first start goes off and the update fetches the banners.
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            PendingIntent operation = alarm.operation;
            if ("com.mitemex.android.bibleis.UPDATE_BANNER_DATA".equals(shadowOf(operation).getSavedIntent().getAction())) {
                operation.send();
            }
        }
        settle();
        runStartedServices();
        String requests = StandInServer.received("bis").toString();
        assertTrue(requests, requests.contains("GET /bis/banners/banner?"));

        // A new banner is loaded each time the drawer closes.
        DrawerLayout drawer = nav.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        drawer.closeDrawer(GravityCompat.START, false);
        settle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Read every day", ((TextView) banner.findViewById(R.id.title)).getText().toString());
        assertEquals("A short sample reading plan for the whole year.",
                ((TextView) banner.findViewById(R.id.message)).getText().toString());
        assertTrue(banner.getBackground() instanceof BitmapDrawable);

        // The button keeps its size inside the banner's image-ratio height, and a tap opens the page.
        drawer.openDrawer(GravityCompat.START, false);
        settle();
        View learnMore = banner.findViewById(R.id.learn_more_btn);
        assertTrue(learnMore.isShown() && learnMore.getHeight() >= learnMore.getMinimumHeight()
                && learnMore.getBottom() <= banner.getHeight());
        tap(learnMore);
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.org/reading-plan", browser.getDataString());
    }
}
