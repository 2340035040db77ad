/*
 * Checks the reader's Share menu item: it sends a chooser that wraps a plain-text send, with the
 * chapter's link when online and the apps page when offline. The one reader is shared twice, so
 * the second share reads the connectivity that was changed in between.
 */
package com.mitemex.android.bibleis.library;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mitemex.android.bibleis.AppTestCase;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.NavigationActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: share a link to the chapter being read. */
public class ShareChapterLinkTest extends AppTestCase {

    @Test
    public void sharesALinkToTheChapterOrTheAppsPageWithoutOne() {
        // The version id, book and chapter given here are the three path parts expected at the end
        // of the link below.
        NavigationActivity reader = openReader("ENGESVN2ET", "John", 3);
        assertEquals("I am reading the Bible with this app. Try it:\n\nhttps://share.reader.example/ENGESVN2ET/John/3",
                share(reader));

        // Offline no link can be made: the apps page goes instead.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's connectivity shadow now reports a disconnected Wi-Fi network as the active
        // one.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals("I am reading the Bible with this app. Try it:\n\nhttp://www.reader.example/apps", share(reader));
    }

    /** Picks Share in the reader's menu; the text the share sheet gets. */
    private String share(NavigationActivity reader) {
        // The chooser is checked to wrap an ACTION_SEND of type text/plain; only its text is
        // returned, so both calls in the test compare just the message.
        shadowOf(reader).clickMenuItem(R.id.menu_share_app);
        settle();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
