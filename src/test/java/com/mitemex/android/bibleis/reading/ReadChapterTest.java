/*
 * Checks the chapter page the reader loads into its WebView, for three sources. The first is
 * verses from the "dbt" text endpoint, with the reader's highlight, bookmark and note woven in.
 * The second is paragraphs from the "paras" endpoint, with hidden footnotes. The third is verses
 * stored earlier in the local tables. page, title and showsServedImage are imported by the other
 * reading tests, so a change to them affects those too. A final case opens an audio-only Bible,
 * where the page is hidden and the cover art is fetched.
 */
package com.mitemex.android.bibleis.reading;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitemex.android.bibleis.AppTestCase;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.database.DBUser;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.dataclasses.HighlightColors;
import com.mitemex.android.bibleis.utils.RestClient;

import org.junit.Test;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: read a chapter (the reader's page, built from the server or the local tables). */
public class ReadChapterTest extends AppTestCase {

    /** The HTML the reader last put into its page. */
    static String page(NavigationActivity nav) {
        WebView page = nav.findViewById(R.id.pageVerses);
        // Waiting keeps the test from reading before the chapter has loaded; data is the HTML that
        // was passed to loadDataWithBaseURL.
        waitFor("the chapter page", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    /** The "Book N" the reader shows in its action bar. */
    static String title(NavigationActivity nav) {
        View browse = shadowOf(nav).getOptionsMenu().findItem(R.id.menu_browse).getActionView();
        // The title is read from a text view inside the browse item's action view, not from the
        // action bar's own title.
        return ((TextView) browse.findViewById(R.id.readerToolbar_reader_version)).getText().toString();
    }

    /** True when the view shows an image of that width, as the stand-in serves them (not a placeholder). */
    static boolean showsServedImage(ImageView view, int width) {
        // A drawable that is not a bitmap, a missing bitmap or a bitmap of another width each give
        // false.
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width;
    }

    @Test
    public void readsAChapterFetchedFromTheServerWithTheReadersMarks() {
        // Launching first means the catalogue exists before the marks are saved and the reader
        // opens.
        launch(); // the first start installs the catalogue
        Chapter john3 = new Chapter("ENGESVN2ET", "John", 3);
        // One mark of each kind on a different verse: a highlight on 16, a bookmark on 2 and a
        // note on 5.
        DBUser.setHighlight(app, john3, 16, null, "yellow");
        DBUser.setBookmarked(app, john3, 2, null, true);
        DBUser.setNote(app, john3, 5, null, "Sela asks him to stay.");

        NavigationActivity nav = openReader("ENGESVN2ET", "John", 3);

        String html = page(nav);
        assertTrue(StandInServer.received("dbt").toString()
                .contains("text/verse?key=YOUR_DBT_API_KEY&v=2&dam_id=ENGESVN2ET&book_id=John&chapter_id=3"));
        assertTrue(html.contains("id=\"verse_1\"><span class=\"verse-number\">1"));
        assertTrue(html.contains("travellers on the mountain road"));
        assertTrue(html.contains("id=\"verse_18\""));
        String yellow = new HighlightColors(nav, false).getRGBCodeFromName("yellow");
        // The highlight becomes an inline background in the RGB code that HighlightColors gives
        // for "yellow".
        assertTrue(html.contains("id=\"verse_16\" onclick=\"verseclick(16);\" style=\"background: " + yellow));
        // (?s) lets .* cross newlines, and \w+ accepts any graphics folder name before the icon
        // file.
        String icon = "(?s).*id=\"verse_%d_img\" class=\"verse-img\"  src=\"webview_graphics/\\w+/%s\\.png\".*";
        assertTrue(html.matches(String.format(icon, 2, "icon_bookmark")));
        assertTrue(html.matches(String.format(icon, 5, "icon_note")));
        // Verse 3 has no mark, so its image gets the verse-no-img class and an empty source.
        assertTrue(html.contains("id=\"verse_3_img\" class=\"verse-no-img\"  src=\"\""));
        assertEquals("John 3", title(nav));
    }

    @Test
    public void readsRichTextAndDownloadedChaptersAndShowsTheCoverOfAnAudioOnlyOne() {
        NavigationActivity nav = openReader("SPNEJMN2ET", "John", 3);
        String html = page(nav);
        assertTrue(StandInServer.received("paras").contains(
                "GET /paras?dam_id=SPNEJMN2ET&chapter_number=3&book_code=JHN"));
        // The limit -1 keeps trailing empty pieces, so the number of pieces minus one is exactly
        // the number of paragraph tags: four.
        assertEquals(4, html.split("<p class=\"p\">", -1).length - 1);
        assertTrue(html.contains("id=\"verse_16\""));
        assertTrue(html.contains("<span class=\"footnote\" style=\"display:none;\" id=\"n_SPNEJMN2_JHN_3_6_0\">"
                + "El aceite nuevo es verde y algo amargo."));
        assertEquals("Juan 3", title(nav));
        nav.finish();

        // A downloaded book is read from the local table, without asking the server. The saved
        // chapter names a book this Bible lacks (Tobit): its first book opens.
        DBContent.storeVerses(app, "ENGESVN2ET", "Matt", RestClient.DBTGet(app, "text/verse",
                new String[] {"dam_id", "book_id"}, new String[] {"ENGESVN2ET", "Matt"}));
        // This Bible has no "TOB" book, so the reader falls back to Matthew 1, its first book,
        // which was just stored locally.
        nav = openReader("ENGESVN2ET", "TOB", 1);
        assertTrue(page(nav).contains("So Ada carried her cloth across the ice, and the market came to her side of the river."));
        assertEquals("Matthew 1", title(nav));
        // No request for that chapter reached the server, so the text came from the local table
        // filled above.
        assertFalse(StandInServer.received("dbt").toString()
                .contains("text/verse?key=YOUR_DBT_API_KEY&v=2&dam_id=ENGESVN2ET&book_id=Matt&chapter_id=1"));
        nav.finish();

        // A catalogue whose Old Testament has audio only, its cover not looked up yet.
        DBContent.getDatabase(app).delete("volume_table", "dam_id=?", new String[] {"ENGESVO2ET"});
        DBContent.getDatabase(app).delete("cover_art_table", "dam_id=?", new String[] {"ENGESV2"});
        nav = openReader("ENGESVO2DA", "Gen", 1);
        ImageView cover = nav.findViewById(R.id.reader_cover_art_background);
        waitFor("the cover art", () -> showsServedImage(cover, 300));
        assertTrue(StandInServer.received("files").contains("GET /files/art/ENGESVO2DA/Art/300x300/ENGESVO2DA.jpg"));
        // With no text to show, the verse page is hidden and the media tab is shown.
        assertEquals(View.GONE, nav.findViewById(R.id.pageVerses).getVisibility());
        assertEquals(View.VISIBLE, nav.findViewById(R.id.readerToolbar_media_tab).getVisibility());
        assertEquals("Genesis 1", title(nav));
    }
}
