/*
 * Walks first-run onboarding through three activities started for result: the welcome screen,
 * LanguageActivity and BiblesActivity. Robolectric does not pass results between activities by
 * itself, so the test hands each result back with receiveResult, from the innermost activity
 * outward, and checks at each level whether the parent finishes. First a cancelled Bible pick must
 * leave the language list open. Then picking ESV fetches the Bible's books and chapters, turns
 * onboarding off, and the reader opens at that Bible.
 */
package com.mitemex.android.bibleis.startup;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.mitemex.android.bibleis.AppTestCase;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.BiblesActivity;
import com.mitemex.android.bibleis.activity.LanguageActivity;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.services.AudioService;
import com.mitemex.android.bibleis.services.DownloadService;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First-run onboarding - choose a language and a Bible. */
public class OnboardingJobTest extends AppTestCase {

    @Test
    public void choosingALanguageAndABibleEndsOnboardingAndOpensThatBible() {
        launch();
        Activity onboarding = startNext();
        onboarding.findViewById(R.id.welcome_select_bible).performClick();
        // The started intent is kept, because receiveResult later needs it to match the result to
        // this request.
        ShadowActivity.IntentForResult pickLanguage = shadowOf(onboarding).getNextStartedActivityForResult();
        assertEquals(LanguageActivity.class.getName(), pickLanguage.intent.getComponent().getClassName());
        Activity languages = start(pickLanguage.intent);

        ListView languageList = languages.findViewById(R.id.languages_list);
        // The rows are joined into one string so a failing assert shows every language that was
        // listed.
        String shown = rows(languageList).toString();
        assertTrue(shown, shown.contains("English") && shown.contains("Spanish") && shown.contains("Bachewa"));

        // The wrong language first: backing out of its Bibles leaves the language list open.
        tap(languageList, "Spanish");
        ShadowActivity.IntentForResult pickBible = shadowOf(languages).getNextStartedActivityForResult();
        assertEquals(BiblesActivity.class.getName(), pickBible.intent.getComponent().getClassName());
        // A cancelled result with no data is what backing out of the Bible list delivers.
        shadowOf(languages).receiveResult(pickBible.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertFalse(languages.isFinishing());

        tap(languageList, "English");
        pickBible = shadowOf(languages).getNextStartedActivityForResult();
        Activity bibles = start(pickBible.intent);
        ListView bibleList = bibles.findViewById(R.id.list);
        // The row is found by its text "ESV"; the Bible id is only checked later, by prefix.
        tap(bibleList, "ESV");
        settle();

        // The Bible's books and chapters come from the server and onboarding is off.
        assertTrue(bibles.isFinishing());
        String requests = StandInServer.received("dbt").toString();
        // Both the book and the chapter requests must appear among the requests recorded for
        // "dbt".
        assertTrue(requests, requests.contains("library/book") && requests.contains("library/chapter"));
        // The default is true, so a missing key fails here just like a true value does.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_onboarding", true));

        // The choice goes back up; the welcome screen and the language list close and the reader
        // opens at that Bible.
        shadowOf(languages).receiveResult(pickBible.intent, shadowOf(bibles).getResultCode(),
                shadowOf(bibles).getResultIntent());
        settle();
        assertTrue(languages.isFinishing());
        // The language list's result goes to the welcome screen in the same way, closing
        // onboarding.
        shadowOf(onboarding).receiveResult(pickLanguage.intent, shadowOf(languages).getResultCode(),
                shadowOf(languages).getResultIntent());
        assertTrue(onboarding.isFinishing());

        bindable(AudioService.class);
        bindable(DownloadService.class);
        Intent reader = nextStarted();
        assertEquals(NavigationActivity.class.getName(), reader.getComponent().getClassName());
        // The prefix check accepts any ENGESV id, and the failure message shows the id actually
        // sent.
        assertTrue(reader.getStringExtra("dam_id"), reader.getStringExtra("dam_id").startsWith("ENGESV"));
        NavigationActivity nav = start(reader);
        String page = shadowOf((WebView) nav.findViewById(R.id.pageVerses)).getLastLoadDataWithBaseURL().data;
        // The page text comes from the last loadDataWithBaseURL call on the verses WebView.
        assertTrue(page, page.contains("The village of Merrow stood on a hill with no well."));
    }
}
