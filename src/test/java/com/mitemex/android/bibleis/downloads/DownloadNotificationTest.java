/*
 * Follows one book download from its start to its end through the app's download notification:
 * none before, one while the download runs, none after. The test holds the inherited
 * downloadClients lock around the middle steps, so the service cannot announce the book as
 * complete while the notification is checked and its tap is opened. Releasing the lock lets the
 * download finish, and the last wait checks that the notification has gone and the panel row has
 * its file. Every check on the notification goes through shown().
 */
package com.mitemex.android.bibleis.downloads;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.widget.ListView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.adapters.ReaderDownloadAdapter;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job: the download notification shows while downloads run, opens the downloads screen, goes when all are done. */
public class DownloadNotificationTest extends DownloadsTestCase {

    /**
     * Scans the active notifications for id 532 and returns the first match's Notification, or
     * null when none is active.
     */
    private Notification shown(NotificationManager notifications) {
        for (StatusBarNotification n : notifications.getActiveNotifications()) {
            if (n.getId() == 532) {
                return n.getNotification();
            }
        }
        return null;
    }

    @Test
    public void notificationShowsWhileDownloadsRun() {
        NavigationActivity nav = openReader("ENGESVO2ET", "Gen", 1);
        ReaderDownloadAdapter panel = openDownloadPanel(nav);
        ListView list = nav.findViewById(R.id.listDownload);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Nothing is showing before a download is asked for, so the notification found later can
        // only come from this download.
        assertNull(shown(notifications));
        // The service tells its clients the book is complete only once the test lets go of this lock.
        synchronized (downloadClients) {
            // Position 1 of this reader's panel is the book row, so this asks for the whole book.
            list.performItemClick(null, 1, 1);
            // Runs the start command without waiting for background work, so the download goes on
            // in the service's threads while the lock is still held.
            deliverStartCommands();
            waitFor("the notification", () -> shown(notifications) != null);
            Notification notification = shown(notifications);
            assertEquals("Downloading Bible content", notification.tickerText.toString());
            // The ongoing flag keeps the user from swiping the notification away while the
            // download runs.
            assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
            // Inflates the notification's custom view to prove that it carries a progress bar.
            assertNotNull(notification.contentView.apply(app, null).findViewById(R.id.progress_bar));
            // A tap opens My Downloads, with the Bible whose audio is arriving.
            NavigationActivity downloads = start(shadowOf(notification.contentIntent).getSavedIntent());
            ListView bibles = downloads.findViewById(R.id.activity_downloads_list);
            // The list must have exactly one row, which is the Bible whose audio is arriving.
            waitForScreen("My Downloads", () -> bibles.getChildCount() == 1);
            assertEquals(java.util.List.of("Sample Edition Non-Drama"), rows(bibles, R.id.version_title));
        }
        // Out of the synchronized block the service can send its broadcasts. The wait passes only
        // once both hold: the notification is removed and the book row reports its file.
        waitFor("the notification gone", () -> shown(notifications) == null && panel.getItem(1).hasFile());
    }
}
