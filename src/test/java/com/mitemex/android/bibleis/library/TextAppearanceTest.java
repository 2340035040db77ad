/*
 * Checks that font family, size and day, night or auto mode, set in the reader's text panel, reach
 * the chapter page as javascript: calls, are kept in default shared preferences, and show up again
 * in the Settings text screen. That screen's choices change its own sample page and overwrite the
 * same three keys. Each web view must finish loading before its calls are checked, and the light
 * sensor is added before auto mode is picked.
 */
package com.mitemex.android.bibleis.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.mitemex.android.bibleis.AppTestCase;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.activity.TextSettingsActivity;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: font family, size and day/night/auto mode, from the reader's text panel and from Settings. */
public class TextAppearanceTest extends AppTestCase {

    @Test
    public void changesFontSizeAndModeInTheReaderAndSettingsAndKeepsThem() {
        NavigationActivity reader = openReader("ENGESVN2ET", "John", 3);
        WebView page = reader.findViewById(R.id.pageVerses);
        pageLoaded(page);
        // The light sensor is added before the Auto button is clicked, so there is a sensor to use
        // when auto mode turns on.
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        SensorManager sensors = (SensorManager) reader.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(light);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        reader.findViewById(R.id.reader_text_toggle_container).performClick();
        settle();
        reader.findViewById(R.id.serif_button).performClick();
        assertEquals("javascript:setFontFamily(\"serif\");", shadowOf(page).getLastLoadedUrl());
        // Let go of the size bar between two dots: it takes the nearest, the 4th (22px).
        drag(reader.findViewById(R.id.font_seek_bar), 27);
        // The dot is asserted by its result: the call carries 22px for the text, and the size kept
        // below is index 3.
        assertEquals("javascript:setFontSize('22px', '34px')", shadowOf(page).getLastLoadedUrl());
        reader.findViewById(R.id.night_button).performClick();
        assertEquals("javascript:setNightMode(1)", shadowOf(page).getLastLoadedUrl());
        // Night mode also recolours the player's control strip; the check below sees it go back to
        // orange after daylight.
        assertEquals(color(R.color.dark_orange), background(reader.findViewById(R.id.player_control_buttons)));
        // Auto: dim light turns night on, daylight turns it off.
        reader.findViewById(R.id.auto_button).performClick();
        // Each shine sends five readings and then settles, so the mode is checked only after a
        // whole batch.
        shine(sensors, light, 3f);
        assertEquals("javascript:setNightMode(1)", shadowOf(page).getLastLoadedUrl());
        shine(sensors, light, 400f);
        assertEquals("javascript:setNightMode(0)", shadowOf(page).getLastLoadedUrl());
        assertEquals(color(R.color.orange), background(reader.findViewById(R.id.player_control_buttons)));
        // The kept values are indexes: font 1 after Serif, size 3 for the fourth dot and mode 2
        // for Auto. The checks at the end read 0 for each after Sans-Serif, the first dot and Day.
        assertEquals(1, prefs.getInt("font", -1));
        assertEquals(3, prefs.getInt("fontSize", -1));
        assertEquals(2, prefs.getInt("dayNightMode", -1));

        // Settings > Text shows the kept choices and changes them on its sample page.
        ListView drawer = reader.findViewById(R.id.left_drawer);
        // Position 6 of the side drawer is the item used to reach Settings.
        drawer.performItemClick(null, 6, drawer.getAdapter().getItemId(6));
        settle();
        reader.findViewById(R.id.settings_text_row).performClick();
        TextSettingsActivity settings = startNext();
        assertTrue(((RadioButton) settings.findViewById(R.id.serif_button)).isChecked());
        assertTrue(((RadioButton) settings.findViewById(R.id.auto_button)).isChecked());
        // The kept size index 3 appears as bar progress 30, the dot that 27 was snapped to.
        assertEquals(30, ((SeekBar) settings.findViewById(R.id.font_seek_bar)).getProgress());
        WebView sample = settings.findViewById(R.id.sample_text_web_view);
        pageLoaded(sample);
        assertTrue(shadowOf(sample).getLastLoadDataWithBaseURL().data.contains("travellers on the mountain road"));
        settings.findViewById(R.id.sans_serif_button).performClick();
        assertEquals("javascript:setFontFamily(\"Sans-Serif\");", shadowOf(sample).getLastLoadedUrl());
        drag(settings.findViewById(R.id.font_seek_bar), 0);
        // Progress 0, the first dot, gives the smallest size pair.
        assertEquals("javascript:setFontSize('14px', '22px')", shadowOf(sample).getLastLoadedUrl());
        settings.findViewById(R.id.day_button).performClick();
        assertEquals("javascript:setNightMode(0)", shadowOf(sample).getLastLoadedUrl());
        assertEquals(0, prefs.getInt("font", -1));
        assertEquals(0, prefs.getInt("fontSize", -1));
        assertEquals(0, prefs.getInt("dayNightMode", -1));
    }

    /** The web view has finished loading the page the app gave it. */
    private static void pageLoaded(WebView page) {
        // Waits for the app to load its HTML, then tells the app's own web view client that
        // loading finished and settles.
        waitFor("the page", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/");
        settle();
    }

    /**
     * Brackets setProgress with the start and stop tracking calls that a finger makes. The app
     * acts on the release, which is when it snaps to a dot.
     */
    private static void drag(SeekBar bar, int progress) {
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** Five light sensor readings of the given lux. */
    private static void shine(SensorManager sensors, Sensor light, float lux) {
        // One sensor event is sent per loop pass, with the lux as its only value.
        for (int i = 0; i < 5; i++) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {lux}).build());
        }
        settle();
    }

    private int color(int id) {
        return app.getResources().getColor(id);
    }

    private static int background(View view) {
        // This cast needs the view's background to be a plain colour; any other drawable fails the
        // test with a ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }
}
