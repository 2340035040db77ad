package com.mitemex.dbt.model;

import com.google.gson.annotations.SerializedName;

/**
 * Represents a chapter object from DBT.
 */
public class Chapter {

    /**
     * Held as text, so sorting by it as a String puts "10" before "9".
     */
    @SerializedName("number")
    private String number;

    @SerializedName("audio_path")
    private String audioPath;

    /**
     * @return The chapter number.
     */
    public String getNumber() {
        return number;
    }

    /**
     * @return The audio path for the chapter.
     */
    public String getAudioPath() {
        return audioPath;
    }

}
