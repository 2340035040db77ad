/*
 * Loads six highlight colors from string resources, in a day or night variant, and converts
 * between color names, hex codes and CSS color strings. The constructor loads one variant, and
 * setNightMode reloads all six fields. getNameFromCode and getCodeFromName map between the names
 * blue, green, yellow, orange, pink and selected and the loaded codes. getRGBCodeFromName turns a
 * name into an rgb() or rgba() string.
 */
package com.mitemex.android.bibleis.dataclasses;

import android.content.Context;
import android.content.res.Resources;

import com.mitemex.android.bibleis.R;

import java.util.Locale;

public class HighlightColors {

    // These are BIS colors
    public String BLUE;
    public String GREEN;
    public String ORANGE;
    public String PINK;
    public String SELECTED;
    public String YELLOW;

    /**
     * Needed by setNightMode. With a null context the six color fields are never set and stay
     * null.
     */
    private Context m_context = null;

    public HighlightColors(Context context, boolean is_night_mode)
    {
        m_context = context;
        setNightMode(is_night_mode);
    }

    public void setNightMode(boolean is_night_mode)
    {
        if (m_context != null) {
            Resources res = m_context.getResources();

            // Replacing "#ff" with "#" drops a fully opaque alpha pair, so "#ff112233" becomes
            // "#112233". A code with any other alpha keeps it.
            BLUE = res.getString(is_night_mode ? R.string.highlight_color_blue_night : R.string.highlight_color_blue).replace("#ff", "#");
            GREEN = res.getString(is_night_mode ? R.string.highlight_color_green_night : R.string.highlight_color_green).replace("#ff", "#");
            YELLOW = res.getString(is_night_mode ? R.string.highlight_color_yellow_night : R.string.highlight_color_yellow).replace("#ff", "#");
            ORANGE = res.getString(is_night_mode ? R.string.highlight_color_orange_night : R.string.highlight_color_orange).replace("#ff", "#");
            PINK = res.getString(is_night_mode ? R.string.highlight_color_pink_night : R.string.highlight_color_pink).replace("#ff", "#");
            SELECTED = res.getString(is_night_mode ? R.string.highlight_color_selected_night : R.string.highlight_color_selected).replace("#ff", "#");
        }
    }

    /**
     * Tests the codes in a fixed order, so if two colors load the same code the earlier name wins.
     * An unknown or null code gives "".
     */
    public String getNameFromCode(String code)
    {
        String result = "";
        if (code != null) {
            if (code.equals(BLUE)) {
                result = "blue";
            } else if (code.equals(GREEN)) {
                result = "green";
            } else if (code.equals(YELLOW)) {
                result = "yellow";
            } else if (code.equals(ORANGE)) {
                result = "orange";
            } else if (code.equals(PINK)) {
                result = "pink";
            } else if (code.equals(SELECTED)) {
                result = "selected";
            }
        }
        return result;
    }

    /**
     * Builds a CSS color from the name's code. "#112233" gives "rgb(17,34,51)", and "#80112233"
     * gives alpha 128/255 ≈ 0.502, formatted to one significant digit as "rgba(17,34,51,0.5)".
     * Codes of six characters or fewer, including "" for unknown names, come back unchanged. A
     * code longer than six but not nine characters gets rgb() from its last six characters.
     */
    public String getRGBCodeFromName(String name)
    {
        String alphaColor = getCodeFromName(name);

        String blueHex = "";
        String cssColor = "";
        String colorNumBlue = "";
        String colorNumGreen = "";
        String colorNumRed = "";

        if (alphaColor.length() > 6) {

            // The string is read from its end: the last pair is blue, the pair before it green,
            // and the one before that red.
            blueHex = alphaColor.substring(alphaColor.length() - 2, alphaColor.length());
            String greenHex = alphaColor.substring(alphaColor.length() - 4, alphaColor.length() - 2);
            String redHex = alphaColor.substring(alphaColor.length() - 6, alphaColor.length() - 4);

            int nbBlue = Integer.parseInt(blueHex, 16);
            int nbGreen = Integer.parseInt(greenHex, 16);
            int nbRed = Integer.parseInt(redHex, 16);

            colorNumBlue = String.valueOf(nbBlue);
            colorNumGreen = String.valueOf(nbGreen);
            colorNumRed = String.valueOf(nbRed);

            if (alphaColor.length() == 9) {
                String colorNumAlpha = alphaColor.substring(alphaColor.length() - 8, alphaColor.length() - 6);

                int nbAlpha = Integer.parseInt(colorNumAlpha, 16);

                float alphaFraction = (float) nbAlpha / 255;
                // %n appends a line separator, which trim removes, and Locale.US keeps the decimal
                // point a dot.
                String alpha = String.format(Locale.US, "%.1g%n", alphaFraction).trim();

                cssColor = "rgba(" + colorNumRed + "," + colorNumGreen + "," + colorNumBlue + "," + alpha + ")";
            } else {
                cssColor = "rgb(" + colorNumRed + "," + colorNumGreen + "," + colorNumBlue + ")";
            }

            return cssColor;

        } else {
            return alphaColor;
        }
    }

    /**
     * Returns "" for null or unknown names, and null for a known name when no context has loaded
     * the colors.
     */
    public String getCodeFromName(String name)
    {
        String result = "";
        if (name != null) {
            if (name.equals("blue")) {
                result = BLUE;
            } else if (name.equals("green")) {
                result = GREEN;
            } else if (name.equals("yellow")) {
                result = YELLOW;
            } else if (name.equals("orange")) {
                result = ORANGE;
            } else if (name.equals("pink")) {
                result = PINK;
            } else if (name.equals("selected")) {
                result = SELECTED;
            }
        }
        return result;
    }
}
