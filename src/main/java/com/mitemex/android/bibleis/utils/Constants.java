package com.mitemex.android.bibleis.utils;

public class Constants {

    /**
     * TEST_BUILD turns on debug logging, for example in DrateVanUtilities.getAssetDetails.
     */
    public static enum BuildType {
        RELEASE_BUILD, TEST_BUILD;
    }

    // flag sizes supported by the flag service
    public static final String [] FlagSizes = new String[] {"40X30", "80X60", "160X120", "320X240", "640X480", "1280X960"};

    public static final Integer MIN_SAFE_ARABIC_API = 9; // use this for rendering Arabic text.

}
