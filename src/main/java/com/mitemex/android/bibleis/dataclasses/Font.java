/*
 * Holds the id, display name, local file path, download URL and file name of one font, each
 * readable and replaceable through plain getters and setters.
 */
package com.mitemex.android.bibleis.dataclasses;

public class Font {
    private String fontID;
    private String fontName;
    private String fontFilePath;
    private String fontUrl;
    private String fontFileName;

    /**
     * Stores the five strings as given, with no null or format checks. They share one type, so
     * arguments passed in the wrong order go unnoticed.
     */
    public Font(String fontID, String fontName, String fontFilePath, String fontUrl, String fontFileName) {
        this.fontID = fontID;
        this.fontName = fontName;
        this.fontFilePath = fontFilePath;
        this.fontUrl = fontUrl;
        this.fontFileName = fontFileName;
    }

    public String getFontID() {
        return fontID;
    }

    public void setFontID(String fontID) {
        this.fontID = fontID;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public String getFontFilePath() {
        return fontFilePath;
    }

    public void setFontFilePath(String fontFilePath) {
        this.fontFilePath = fontFilePath;
    }

    public String getFontUrl() {
        return fontUrl;
    }

    public void setFontUrl(String fontUrl) {
        this.fontUrl = fontUrl;
    }

    public String getFontFileName() {
        return fontFileName;
    }

    public void setFontFileName(String fontFileName) {
        this.fontFileName = fontFileName;
    }
}
