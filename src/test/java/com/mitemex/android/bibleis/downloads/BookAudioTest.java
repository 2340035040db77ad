package com.mitemex.android.bibleis.downloads;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.DownloadChaptersActivity;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.services.DownloadService;
import com.mitemex.android.bibleis.utils.AudioDownloads;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job: per book and chapter audio on a Bible's download screen (audio tab). */
@Config(qualifiers = "h900dp")   // tall enough to show the five books
public class BookAudioTest extends DownloadsTestCase {

    private ListView books;

    /** The chapter button of the book's grid. */
    private Button chapter(String bookAndChapter) {
        return books.findViewWithTag(bookAndChapter).findViewById(R.id.download_audio_chapter);
    }

    private boolean shownDownloaded(String bookAndChapter) {
        View background = chapter(bookAndChapter);
        return background.getBackground() instanceof ColorDrawable && ((ColorDrawable) background.getBackground()).getColor()
                == app.getResources().getColor(R.color.chapter_downloaded);
    }

    @Test
    public void downloadsOpensAndDeletesChapterAudio() {
        DownloadChaptersActivity screen = openDownloadScreen();
        books = screen.findViewById(R.id.download_audio_list);
        assertEquals(List.of("Genesis", "Psalms", "Matthew", "Mark", "John"), rows(books, R.id.download_menu_text_title));
        waitForScreen("Genesis 1 shown downloaded", () -> shownDownloaded("Gen 1") && !shownDownloaded("Gen 2"));

        // All of a book: the chapter still missing.
        Button genesisAll = row(books, "Genesis").findViewById(R.id.download_book);
        assertEquals("Download All", genesisAll.getText().toString());
        genesisAll.performClick();
        settle();
        runStartedServices();
        waitForScreen("Genesis shown downloaded", () -> genesis2.exists() && shownDownloaded("Gen 2")
                && row(books, "Genesis").findViewById(R.id.download_book).getVisibility() == View.GONE);

        // All of Mark, whose chapter 2 has no recording: the rest is stored and the row can start again.
        row(books, "Mark").findViewById(R.id.download_book).performClick();
        settle();
        runStartedServices();
        waitForScreen("Mark 1 shown downloaded", () -> folder.list().length == 3 && shownDownloaded("Mark 1")
                && "Download All".equals(((Button) row(books, "Mark").findViewById(R.id.download_book)).getText().toString()));
        assertFalse(shownDownloaded("Mark 2"));

        // Delete: a long press on a downloaded chapter selects it; pick another, delete, confirm.
        chapter("Mark 1").performLongClick();
        waitForScreen("the delete mode", () -> "Select All".equals(((Button) row(books, "Genesis")
                .findViewById(R.id.download_book)).getText().toString())
                && books.findViewWithTag("Mark 1").findViewById(R.id.download_selected_marker).isShown());
        chapter("Gen 1").performClick();
        shown(screen, "Delete").performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete the selected audio chapters from this device?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(List.of(genesis2.getName()), List.of(folder.list()));
        // The screen is back to downloading, Genesis 1 to download again.
        waitForScreen("the download mode", () -> "Download All".equals(((Button) row(books, "Genesis")
                .findViewById(R.id.download_book)).getText().toString()) && !shownDownloaded("Gen 1"));
        assertNull(shown(screen, "Delete"));

        // A downloaded chapter opens in the reader.
        chapter("Gen 2").performClick();
        settle();
        Intent reader = nextStarted();
        assertEquals(NavigationActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(List.of("ENGESVO2ET", "Gen", "2"), List.of(reader.getStringExtra("dam_id"),
                reader.getStringExtra("book_id"), reader.getStringExtra("chapter")));

        // Search the books; a search that finds none leaves the list empty.
        SearchView search = (SearchView) shadowOf(screen).getOptionsMenu().findItem(R.id.menu_item_search).getActionView();
        search.setQuery("Ma", false);
        settle();
        books = screen.findViewById(R.id.download_audio_list);
        waitForScreen("the found book", () -> rows(books, R.id.download_menu_text_title).equals(List.of("Matthew", "Mark")));
        search.setQuery("Xy", false);
        settle();
        waitForScreen("no book", () -> books.getChildCount() == 0);

        // Offline, only the books with downloaded chapters show.
        goOffline();
        DownloadChaptersActivity offline = start(screen.getIntent());
        books = offline.findViewById(R.id.download_audio_list);
        waitForScreen("the downloaded book", () -> rows(books, R.id.download_menu_text_title).equals(List.of("Genesis")));
    }

    /** All of a book whose chapters are not stored yet: they are fetched, then each is downloaded. */
    @Test
    public void downloadsABookBeforeItsChaptersAreKnown() {
        NavigationActivity nav = openReader("ENGESVN2ET", "John", 1);
        File audio = new File(AudioDownloads.getAudioDownloadPath(app));
        DownloadService.startDownload(nav, "ENGESVO2ET", "Gen");
        runStartedServices();
        waitFor("Genesis 1 and 2", () -> audio.list() != null && audio.list().length == 2);
    }
}
