/*
 * Describes one entry in a font menu: an info string, a typeface and a selected flag.
 */
package com.mitemex.android.bibleis.dataclasses;

import android.graphics.Typeface;

public class FontMenuItem {

    private String info;
    private Typeface typeface;
    private boolean selected;

    /**
     * Starts sans-serif and unselected; info stays null until setInfo is called.
     */
    public FontMenuItem() {
        typeface = Typeface.SANS_SERIF;
        selected = false;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
