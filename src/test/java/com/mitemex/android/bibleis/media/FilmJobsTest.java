package com.mitemex.android.bibleis.media;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.VideoView;

import com.mitemex.android.bibleis.AppTestCase;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.JesusFilmInfoActivity;
import com.mitemex.android.bibleis.activity.JesusFilmLanguagesActivity;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.activity.VideoActivity;
import com.mitemex.android.bibleis.adapters.MenuAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Films and sign-language video. */
public class FilmJobsTest extends AppTestCase {

    /** The film screen's request for a language (answered with the list's result). */
    private Intent askedForLanguage;

    /** The film's clips with their pictures; a clip plays, goes on to the next and back. */
    @Test
    public void browsesAndWatchesTheFilm() {
        NavigationActivity nav = openReader("ENGESVO2ET", "Gen", 1);   // no clips for Genesis
        ListView list = openFilm(nav);
        assertEquals(List.of("JESUS (sample) | 75 min | Film Clips (3)", "The Net Menders | Mark 1: 1-8",
                "The Lamp Maker and the Oil | John 3: 1-16", "The Lamp Maker's Daughter | John 3: 17-18"), rows(list));
        waitForPictures(nav);

        VideoActivity player = watch(list, 1);
        assertNull(player.getActionBar());   // full screen
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();   // not on Wi-Fi
        assertEquals(app.getString(R.string.network_warning_msg), shadowOf(warning).getMessage().toString());
        ((CheckBox) shadowOf(warning).getView()).setChecked(true);   // don't show this again
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        VideoView view = player.findViewById(R.id.videoView);
        assertTrue(shadowOf(view).getVideoURIString().startsWith(film("seg1.mp4?apiSessionId=")));
        prepare(view);
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());

        complete(view);
        assertTrue(shadowOf(view).getVideoURIString().startsWith(film("seg2.mp4?apiSessionId=")));
        playerButton(view, "prev").performClick();
        settle();
        assertTrue(shadowOf(view).getVideoURIString().startsWith(film("seg1.mp4?apiSessionId=")));
        playerButton(view, "prev").performClick();   // from the first clip to the last
        settle();
        assertTrue(shadowOf(view).getVideoURIString().startsWith(film("seg3.mp4?apiSessionId=")));

        // Later the user comes back to the film: the clips keep their pictures and play without the warning.
        controllerOf(player).pause().stop().destroy();
        ListView again = openFilm(nav);
        waitForPictures(nav);
        player = watch(again, 3);   // it streams at once
        view = player.findViewById(R.id.videoView);
        assertTrue(shadowOf(view).getVideoURIString().startsWith(film("seg3.mp4?apiSessionId=")));
    }

    /** Another film language, found by search, reloads the list; a recent language can be removed. */
    @Test
    public void changesTheFilmLanguage() {
        NavigationActivity nav = openReader("ENGESVO2ET", "Gen", 1);
        openFilm(nav);
        JesusFilmLanguagesActivity languages = openLanguages(nav);
        ListView choices = languages.findViewById(R.id.list_view);
        assertEquals("Languages (2)", languages.getActionBar().getTitle().toString());
        // The recent section's header row is hidden: the pinned label above the list shows it.
        assertEquals(List.of("", "English", "E", "English", "Español - Spanish"), rows(choices));
        SearchView search = (SearchView) shadowOf(languages).getOptionsMenu().findItem(R.id.menu_item_search).getActionView();
        search.setQuery("Latin", false);   // no film in that language
        assertEquals(List.of(), rows(choices));
        search.setQuery("Span", false);
        assertEquals(List.of("E", "Español - Spanish"), rows(choices));
        tap(choices, "Español - Spanish");
        chosen(nav, languages);

        waitFor("the Spanish clips", () -> rows(clips(nav)).size() == 3
                && rows(clips(nav)).get(0).equals("JESÚS (muestra) | 75 min | Film Clips (2)"));
        assertTrue(rows(clips(nav)).get(1).startsWith("Los remendadores de redes"));
        assertTrue(rows(clips(nav)).get(2).startsWith("El lamparero y el aceite"));
        assertEquals("Español", text(shadowOf(nav).getOptionsMenu().findItem(R.id.language).getActionView()));
        assertTrue(StandInServer.received("dbt").contains(
                "GET /dbt/video/jesusfilm?key=YOUR_DBT_API_KEY&v=2&dam_id=SPNJFVS2DV&encoding=mp4&resolution=med"));

        // Both languages are recent now; the user removes English from them.
        languages = openLanguages(nav);
        ListView recent = languages.findViewById(R.id.list_view);
        assertEquals(Set.of("English", "Español - Spanish"), Set.copyOf(rows(recent).subList(1, 3)));
        for (int i = 0; i < recent.getChildCount(); i++) {
            if (text(recent.getChildAt(i)).equals("English")) {
                recent.getChildAt(i).performLongClick();
                break;
            }
        }
        ActionMode editing = ReflectionHelpers.getField(languages, "m_action_mode");
        assertEquals("1 " + app.getString(R.string.selected), editing.getTitle().toString());
        editing.getMenu().performIdentifierAction(R.id.menu_collection_delete, 0);
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(List.of("", "Español - Spanish", "E", "English", "Español - Spanish"),
                rows((ListView) languages.findViewById(R.id.list_view)));
    }

    /** The film's information page, whose text links to the film's web site. */
    @Test
    public void readsAboutTheFilm() {
        NavigationActivity nav = openReader("ENGESVO2ET", "Gen", 1);
        openFilm(nav);
        shadowOf(nav).clickMenuItem(R.id.action_jesus_film_info);
        settle();
        JesusFilmInfoActivity info = startNext();
        assertEquals(app.getString(R.string.AboutJesusFilmPrompt), info.getActionBar().getTitle().toString());
        TextView about = info.findViewById(R.id.txt_jesus_film_is);
        Spanned text = (Spanned) about.getText();
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals(0, text.getSpanStart(links[0]));
        assertEquals(text.length(), text.getSpanEnd(links[0]));

        links[0].onClick(about);   // the page is outside the app: the user is asked first, and says no
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());
        links[0].onClick(about);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.jesusfilmmedia.org", browser.getDataString());
    }

    /** The reader's toolbar shows the clips of its chapter; play opens the player. */
    @Test
    public void watchesClipsForTheChapter() {
        NavigationActivity nav = openReader("ENGESVN2ET", "John", 3);
        View button = nav.findViewById(R.id.readerToolbar_play_jesus);
        waitFor("the film button", () -> button.getVisibility() == View.VISIBLE && button.isEnabled());
        button.performClick();
        ViewGroup strip = nav.findViewById(R.id.readingPage_jesus_film_preview_linear_layout);
        waitFor("the clips", () -> strip.getChildCount() == 2);
        assertEquals("The Lamp Maker and the Oil | John 3: 1-16", text(strip.getChildAt(0)));
        assertEquals("The Lamp Maker's Daughter | John 3: 17-18", text(strip.getChildAt(1)));
        for (int i = 0; i < 2; i++) {
            ImageView picture = strip.getChildAt(i).findViewById(R.id.readingPage_jesus_film_cinematic);
            assertTrue(picture.getDrawable() instanceof BitmapDrawable);
        }

        strip.getChildAt(1).findViewById(R.id.readingPage_jesus_film_play_button).performClick();
        settle();
        VideoActivity player = startNext();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // not on Wi-Fi
        settle();
        VideoView view = player.findViewById(R.id.videoView);
        assertTrue(shadowOf(view).getVideoURIString().startsWith(film("seg3.mp4?apiSessionId=")));
        prepare(view);
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());

        // Back in the reader, a chapter without clips has no film button.
        controllerOf(player).pause().stop().destroy();
        nav.findViewById(R.id.player_change_chapter_prev).performClick();
        settle();
        waitFor("John 2 without the film button", () -> button.getVisibility() != View.VISIBLE && !button.isEnabled());
    }

    /** A verse's sign-language link opens the video for that passage; the player moves through the Bible's clips. */
    @Test
    public void watchesASignLanguageVideo() {
        NavigationActivity nav = openReader("ENGESVN2ET", "Mark", 1);
        WebView page = nav.findViewById(R.id.pageVerses);
        waitFor("the chapter page", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        Matcher links = Pattern.compile("href=\"(app://video/[^\"]*)\"").matcher(shadowOf(page).getLastLoadDataWithBaseURL().data);
        assertTrue(links.find() && links.find());   // the second passage's link, at Mark 1:5
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, links.group(1)));
        VideoActivity player = startNext();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // not on Wi-Fi
        settle();
        VideoView view = player.findViewById(R.id.videoView);
        assertTrue(shadowOf(view).getVideoURIString().endsWith(signed("mrk1b.mp4")));
        prepare(view);
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
        complete(view);   // the last passage: the first comes next
        assertTrue(shadowOf(view).getVideoURIString().endsWith(signed("mrk1a.mp4")));
        playerButton(view, "prev").performClick();
        settle();
        assertTrue(shadowOf(view).getVideoURIString().endsWith(signed("mrk1b.mp4")));
    }

    // The user's steps

    private ListView openFilm(NavigationActivity nav) {
        ListView drawer = nav.findViewById(R.id.left_drawer);
        MenuAdapter menu = (MenuAdapter) drawer.getAdapter();
        shadowOf(drawer).performItemClick(menu.getPositionForId("bible"));
        settle();
        shadowOf(drawer).performItemClick(menu.getPositionForId("jesus_film"));
        settle();
        ListView list = nav.findViewById(R.id.listVideos);
        waitFor("the film's clips", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        return list;
    }

    /** Taps the film language in the action bar. */
    private JesusFilmLanguagesActivity openLanguages(NavigationActivity nav) {
        shadowOf(nav).getOptionsMenu().findItem(R.id.language).getActionView().performClick();
        settle();
        askedForLanguage = shadowOf(nav).getNextStartedActivityForResult().intent;
        return start(askedForLanguage);
    }

    /** The language list closed with the user's choice, which goes back to the film screen. */
    private void chosen(NavigationActivity nav, JesusFilmLanguagesActivity languages) {
        assertTrue(languages.isFinishing());
        shadowOf(nav).receiveResult(askedForLanguage, shadowOf(languages).getResultCode(), shadowOf(languages).getResultIntent());
        settle();
    }

    private static ListView clips(NavigationActivity nav) {
        return nav.findViewById(R.id.listVideos);
    }

    /** Taps a clip's play button and builds the player it starts. */
    private VideoActivity watch(ListView list, int row) {
        list.getAdapter().getView(row, null, list).findViewById(R.id.play_button).performClick();
        settle();
        return startNext();
    }

    private static String film(String file) {
        return System.getProperty("bibleis.server") + "/files/video/ENGJFVS2DV/" + file;
    }

    /** The clips of the sign-language Bible are rows of the content database the app ships. */
    private static String signed(String file) {
        return "/files/video/ENGESVN2DV/" + file;
    }

    /** The device's player prepares the view's address (ShadowMediaPlayer knows the server's file). */
    private static void prepare(VideoView view) {
        shadowOf(view).getOnPreparedListener().onPrepared(devicePlayer(view));
        settle();
    }

    private static void complete(VideoView view) {
        shadowOf(view).getOnCompletionListener().onCompletion(devicePlayer(view));
        settle();
    }

    private static MediaPlayer devicePlayer(VideoView view) {
        String uri = shadowOf(view).getVideoURIString();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(40000, 0));
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(uri);
            player.prepare();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return player;
    }

    /** A button ("prev" or "next") of the media controller the player gave its video view. */
    private static View playerButton(VideoView view, String name) {
        MediaController controller = ReflectionHelpers.getField(view, "mMediaController");
        return controller.findViewById(Resources.getSystem().getIdentifier(name, "id", "android"));
    }

    /** Waits until each clip's row shows its picture from the server (320 pixels wide, not the placeholder). */
    private static void waitForPictures(NavigationActivity nav) {
        for (int row = 1; row < clips(nav).getAdapter().getCount(); row++) {
            int clip = row;
            waitFor("the picture of clip " + clip, () -> {
                ImageView picture = clips(nav).getAdapter().getView(clip, null, clips(nav)).findViewById(R.id.cinematic_image);
                return picture.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 320;
            });
        }
    }
}
