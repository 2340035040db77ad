/*
 * Signs a new user up with the reader on John 3, bookmarks verses 16 and 14 from the verse popup
 * and then takes 14 off again. After each click it checks the stored bookmark, the script sent to
 * the page and the button's drawable, and once the requested sync.
 */
package com.mitemex.android.bibleis.notes;

import android.webkit.WebView;
import android.widget.ImageButton;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.database.DBUser;
import com.mitemex.android.bibleis.dataclasses.Chapter;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Bookmark a verse from the verse popup, and take the bookmark off again. */
public class BookmarkJobTest extends NotesTestCase {

    @Test
    public void bookmarksVersesAndTogglesOneOff() {
        NavigationActivity nav = openReader("ENGESVN2ET", "John", 3);
        WebView page = page(nav);
        signUp("naomi@example.org");
        Chapter john3 = new Chapter("ENGESVN2ET", "John", 3);

        // Before the click the button shows its touch drawable; afterwards it shows the selected
        // one, and the page is told to draw the bookmark icon at verse 16.
        tapVerse(page, 16);
        ImageButton bookmark = nav.findViewById(R.id.verse_popup_bookmark_button);
        assertEquals(R.drawable.icon_bookmark_touch, shadowOf(bookmark.getDrawable()).getCreatedFromResId());
        bookmark.performClick();
        assertTrue(DBUser.getBookmarked(app, john3, 16));
        assertEquals("javascript: setVerseImage('16', 'webview_graphics/mdpi/icon_bookmark.png');", shadowOf(page).getLastLoadedUrl());
        assertEquals(R.drawable.icon_bookmark_selected, shadowOf(bookmark.getDrawable()).getCreatedFromResId());
        // Adding the bookmark asks for a bookmark sync.
        assertEquals("bookmark", syncStatus().syncExtras.getString("annotation_type"));

        // A second verse; tapping the page again first closes the open popup.
        tapVerse(page, 16);
        tapVerse(page, 14);
        nav.findViewById(R.id.verse_popup_bookmark_button).performClick();
        assertTrue(DBUser.getBookmarked(app, john3, 14));

        // A second tap on the same button takes the bookmark off.
        bookmark = nav.findViewById(R.id.verse_popup_bookmark_button);
        bookmark.performClick();
        assertFalse(DBUser.getBookmarked(app, john3, 14));
        // The page is told to change the image at verse 14 only.
        assertEquals("javascript: setVerseImage('14', '');", shadowOf(page).getLastLoadedUrl());
        assertEquals(R.drawable.icon_bookmark_touch, shadowOf(bookmark.getDrawable()).getCreatedFromResId());
        // Taking 14 off leaves verse 16's bookmark in place.
        assertTrue(DBUser.getBookmarked(app, john3, 16));
    }
}
