/*
 * Holds the reader's day/night mode, font and font size as integers, with -1 meaning unset, and
 * loads them from the default shared preferences.
 */
package com.mitemex.android.bibleis.dataclasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class TextSettings {

    public int day_night_mode = -1;

    public int font = -1;

    public int font_size = -1;

    public TextSettings(int day_night_mode, int font, int font_size) {
        this.day_night_mode = day_night_mode;
        this.font = font;
        this.font_size = font_size;
    }

    /**
     * Returns null for a null context. The keys dayNightMode, font and fontSize each default to -1
     * when absent.
     */
    public static TextSettings getDefaultTextSettings(Context context) {
        TextSettings textSettings = null;
        if (context != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            int day_night_mode_value = settings.getInt("dayNightMode", -1);
            int fRead = settings.getInt("font", -1);
            int fontSize = settings.getInt("fontSize", -1);
            textSettings = new TextSettings(day_night_mode_value, fRead, fontSize );
        }
        return textSettings;
    }

}
