package com.mitemex.android.bibleis.library;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.mitemex.android.bibleis.AppTestCase;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.datatables.TableFonts;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: a version whose script needs a font not yet on the device gets it from the server. */
public class CustomFontTest extends AppTestCase {

    @Test
    public void downloadsTheVersionsFontAndShowsTheChapterInIt() {
        NavigationActivity reader = openReader("BCHWBTP2ET", "Mark", 1);
        // The shipped catalogue names the font host at port 8089; here it is wherever the stand-in runs.
        ContentValues host = new ContentValues();
        host.put("url", System.getProperty("bibleis.server") + "/files/fonts/");
        DBContent.getDatabase(app).update("fonts", host, "font_id=?", new String[] {"1"});
        File font = new File(TableFonts.getFont(app, "BCHWBTP2ET").getFontFilePath());

        // The server can't be reached at the first try: no half-written font is left, and the
        // reader asks again.
        StandInServer.stop();
        retry("The download could not be completed. Try again?");
        assertFalse(font.exists());

        StandInServer.start(Integer.getInteger("standin.port", 8089));
        retry("The download could not be completed. Try again?");
        assertTrue(StandInServer.received("files").contains("GET /files/fonts/BachewaSerif.ttf"));
        assertEquals(new File("stubs/data/files/fonts/BachewaSerif.ttf").length(), font.length());

        WebView page = reader.findViewById(R.id.pageVerses);
        waitFor("the chapter in the font", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null
                && shadowOf(page).getLastLoadDataWithBaseURL().data.contains("font-family: \"customfont\""));
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("src: url(\"file://" + font.getParent() + "/BachewaSerif.ttf\")"));
        // The text panel names the font instead of offering serif or sans-serif.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.fonts_custom).getVisibility());
        assertEquals("Bachewa Serif", ((TextView) reader.findViewById(R.id.font_name)).getText().toString());
    }

    private static void retry(String question) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(question, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }
}
