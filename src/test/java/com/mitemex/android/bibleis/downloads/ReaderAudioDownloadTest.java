/*
 * Downloads audio from the reader's panel, first for one chapter and then for the whole book, and
 * then plays the chapter with the network gone. Each step runs the queued services and then waits
 * both for the file on disk and for the panel's own state, so the checks see what the user sees
 * and not only what the service wrote. Between the steps the toolbar icon turns from the download
 * arrow into the check mark. A second tap on a downloaded row must start no service. For the
 * offline part the chapter's file is registered with the media player shadow before play is
 * pressed.
 */
package com.mitemex.android.bibleis.downloads;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.adapters.ReaderDownloadAdapter;
import com.mitemex.android.bibleis.services.AudioService;
import com.mitemex.android.bibleis.utils.AudioDownloads;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import standin.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job: download chapter or book audio from the reader's download panel, then play it offline. */
public class ReaderAudioDownloadTest extends DownloadsTestCase {

    @Test
    public void downloadsChapterAndBookAudioAndPlaysItOffline() {
        NavigationActivity nav = openReader("ENGESVO2ET", "Gen", 1);
        ReaderDownloadAdapter panel = openDownloadPanel(nav);
        ListView list = nav.findViewById(R.id.listDownload);
        // Row 0 is this chapter and row 1 is the whole book.
        assertEquals("Genesis 1 (audio)", panel.getItem(0).getText());
        assertEquals("Download Genesis (audio)", panel.getItem(1).getText());
        File folder = new File(AudioDownloads.getAudioDownloadPath(app));
        // Chapter 2's file should appear only after the book download, not after the chapter
        // download.
        File chapter1 = new File(folder, "A01____1_Genesis_____ENGESVO2DA.mp3");
        File chapter2 = new File(folder, "A01____2_Genesis_____ENGESVO2DA.mp3");
        ImageButton toolbarButton = nav.findViewById(R.id.readerToolbar_downloads);
        assertEquals(R.drawable.ic_download_arrow, shadowOf(toolbarButton.getDrawable()).getCreatedFromResId());

        // This chapter's audio.
        list.performItemClick(null, 0, 0);
        runStartedServices();
        waitFor("the chapter shown as downloaded", () -> chapter1.exists() && panel.getItem(0).hasFile());
        // Downloading chapter 1 must not fetch its neighbour.
        assertFalse(chapter2.exists());
        waitFor("the toolbar's downloaded mark",
                () -> shadowOf(toolbarButton.getDrawable()).getCreatedFromResId() == R.drawable.ic_download_check);
        // A tap on what is there already downloads nothing.
        list.performItemClick(null, 0, 0);
        // No service was started, so a row that is already downloaded is not queued again.
        assertNull(shadowOf(app).getNextStartedService());

        // The whole book: both chapters, and the book's row then shows it downloaded, with no progress bar left.
        list.performItemClick(null, 1, 1);
        runStartedServices();
        // A negative progress value marks a row with no download running, and the row as drawn
        // must have hidden its progress bar too.
        waitFor("the book shown as downloaded", () -> chapter2.exists() && panel.getItem(1).hasFile()
                && panel.getProgress(1) < 0 && panelRow(nav, 1).findViewById(R.id.progress).getVisibility() == View.GONE);
        // The file on disk is the same size as the one served, so chapter 2 was written whole.
        assertEquals(new File(System.getProperty("user.dir"), "stubs/data/files/audio/ENGESVO2DA/Gen_002.mp3").length(), chapter2.length());
        // containsAll lets the request log hold other requests besides the two chapter fetches.
        assertTrue(StandInServer.received("files").containsAll(java.util.List.of(
                "GET /files/audio/ENGESVO2DA/Gen_001.mp3", "GET /files/audio/ENGESVO2DA/Gen_002.mp3")));

        // Offline, the chapter plays from the audio folder.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chapter1.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The media info, 2000 ms long with no preparation delay, is keyed on the local path.
        // After going offline, playback can only succeed from the file in the audio folder.
        goOffline();
        nav.findViewById(R.id.player_change_chapter_play).performClick();
        settle();
        runStartedServices();
        // running gives the started AudioService, and the wait passes once it reports that it is
        // playing.
        AudioService audio = running(AudioService.class);
        waitFor("the chapter playing", audio::isPlaying);
    }
}
