/*
 * Stand-in for the Branch SDK's io.branch.referral.util.ContentMetadata (the call the app makes).
 */
package io.branch.referral.util;

import java.util.HashMap;

public class ContentMetadata {

    private final HashMap<String, String> customMetadata = new HashMap<String, String>();

    public ContentMetadata addCustomMetadata(String key, String value) {
        customMetadata.put(key, value);
        return this;
    }
}
