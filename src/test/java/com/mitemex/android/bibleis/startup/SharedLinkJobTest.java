/*
 * Starts LaunchActivity with a VIEW intent carrying a share URL and checks where the user is sent.
 * A URL without a chapter falls back to onboarding, and one giving Bible id, book and chapter
 * opens the reader there. link() builds each intent; the checks run in order, and the reader case
 * comes last, after the services it needs are made bindable.
 */
package com.mitemex.android.bibleis.startup;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.mitemex.android.bibleis.AppTestCase;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.activity.OnboardingActivity;
import com.mitemex.android.bibleis.services.AudioService;
import com.mitemex.android.bibleis.services.DownloadService;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Open a shared chapter link. */
public class SharedLinkJobTest extends AppTestCase {

    private Intent link(String url) {
        // The class is named directly, so the intent reaches LaunchActivity without relying on
        // manifest filters for this host.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .setClassName(app, "com.mitemex.android.bibleis.activity.LaunchActivity");
    }

    @Test
    public void aSharedChapterLinkOpensTheReaderThereAndSkipsOnboarding() {
        // A link that names no chapter starts the app as usual: onboarding.
        start(link("https://share.reader.example/"));
        assertEquals(OnboardingActivity.class.getName(), nextStarted().getComponent().getClassName());
        // So does a link that names a book but no chapter.
        start(link("https://share.reader.example/ENGESVN2ET/John"));
        // Bible id and book alone are not enough; the chapter segment is what turns a link into a
        // reader start.
        assertEquals(OnboardingActivity.class.getName(), nextStarted().getComponent().getClassName());

        bindable(AudioService.class);
        bindable(DownloadService.class);
        // The path segments are Bible id, book and chapter, so this link targets John 3 of
        // ENGESVN2ET.
        start(link("https://share.reader.example/ENGESVN2ET/John/3"));
        Intent reader = nextStarted();
        assertEquals(NavigationActivity.class.getName(), reader.getComponent().getClassName());
        NavigationActivity nav = start(reader);
        String page = shadowOf((WebView) nav.findViewById(R.id.pageVerses)).getLastLoadDataWithBaseURL().data;
        // The sentence is text from that chapter, so finding it shows the reader opened at the
        // linked place.
        assertTrue(page, page.contains("The olive pressers lived in a long stone house by a stream."));
    }
}
