package com.mitemex.android.bibleis.library;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitemex.android.bibleis.AppTestCase;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.FrontMatterActivity;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.activity.VersionDetailsActivity;

import org.junit.Test;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: a version's details (what it has, marks, rights holders) and a rich Bible's front matter. */
public class VersionDetailsTest extends AppTestCase {

    @Test
    public void showsAVersionsDetailsAndARichBiblesFrontMatter() throws Exception {
        // "Learn More" under a chapter of a plain Bible opens the version's details.
        NavigationActivity reader = openReader("ENGESVN2ET", "John", 3);
        assertTrue(page(reader).contains("<a onclick=\"copyrightClick()\""));
        callPage(reader, "JScopyrightClick");
        VersionDetailsActivity details = startNext();
        assertEquals("ENGESVN2ET", details.getIntent().getStringExtra("dam_id"));

        assertIcon(details, R.id.ot_text_icon, R.drawable.icon_text_available);
        assertIcon(details, R.id.nt_text_icon, R.drawable.icon_text_available);
        assertIcon(details, R.id.ot_audio_icon, R.drawable.icon_audio_available);
        assertIcon(details, R.id.nt_audio_icon, R.drawable.icon_audio_available);
        assertIcon(details, R.id.pt_text_icon, R.drawable.icon_text_unavailable);
        assertIcon(details, R.id.pt_audio_icon, R.drawable.icon_audio_unavailable);
        // Text mark, then the audio mark with the sound-recording sign as a circled P.
        assertEquals("Sample text written for testing. Free to copy.\n\n\u24df Sample recordings made for testing.",
                text(details, R.id.bible_mark_audio_text));
        // Both holders, each linked; the publisher is left out.
        TextView ntText = details.findViewById(R.id.nt_script_copyright_text);
        assertEquals("Text provided by Sample Text Society, Sample Readers Guild", ntText.getText().toString());
        URLSpan[] links = ((Spanned) ntText.getText()).getSpans(0, ntText.length(), URLSpan.class);
        assertEquals(2, links.length);
        assertEquals("http://www.example.org/sample-readers-guild", links[1].getURL());
        assertEquals("Audio provided by Sample Text Society, Sample Readers Guild", text(details, R.id.ot_audio_copyright_text));
        // No font of its own: no font lines.
        assertEquals(View.GONE, details.findViewById(R.id.font_name_lbl).getVisibility());

        // A rich-text Bible's chapter (its books go by OSIS ids) links to its front matter instead.
        reader = openReader("SPNEJMN2ET", "John", 3);
        assertTrue(page(reader).contains("<a onclick=\"displayFrontMatter()\""));
        callPage(reader, "JSdisplayFrontMatter");
        FrontMatterActivity frontMatter = startNext();
        WebView web = frontMatter.findViewById(R.id.webview);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Texto de muestra escrito para pruebas.")
                && html.contains("Sociedad de Textos de Muestra"));
    }

    private static String page(NavigationActivity reader) {
        WebView page = reader.findViewById(R.id.pageVerses);
        waitFor("the chapter page", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    /** Calls a method of the page's "jscallback" object, as the page's script does. */
    private static void callPage(NavigationActivity reader, String name) throws Exception {
        Object jscallback = shadowOf((WebView) reader.findViewById(R.id.pageVerses)).getJavascriptInterface("jscallback");
        Method method = jscallback.getClass().getMethod(name);
        method.setAccessible(true);
        method.invoke(jscallback);
    }

    private static void assertIcon(VersionDetailsActivity details, int view, int drawable) {
        assertEquals(drawable, shadowOf(((ImageView) details.findViewById(view)).getDrawable()).getCreatedFromResId());
    }

    private static String text(VersionDetailsActivity details, int view) {
        return ((TextView) details.findViewById(view)).getText().toString();
    }
}
