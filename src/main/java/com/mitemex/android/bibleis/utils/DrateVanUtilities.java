/*
 * Looks up video assets. getAssetDetails calls the "getAssetDetails" service through
 * RestClient.DrateVanGet with a refId, and getPlayerCodes and getBoxArtURLs read fields out of the
 * object it returns. getJesusVideoRefId builds that refId from a media id, getDratevanLangId reads
 * a language id from the video table, and getSessionId pulls a query parameter from a video URL.
 */
package com.mitemex.android.bibleis.utils;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.mitemex.android.bibleis.database.DBContent;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DrateVanUtilities {

    // returns the first entry of "assetDetails" for the given refId
    public static JSONObject getAssetDetails(Context context, String refId) {
        if (GlobalResources.getBuildType() == Constants.BuildType.TEST_BUILD) {
            Log.d("DrateVanUtilities", "getAssetDetails(" + refId + ")");
        }
        // Starts as an empty object, so a null or empty refId returns an empty object rather than
        // null.
        JSONObject response = new JSONObject();
        if (refId != null && refId.length()>0) {
            String resultField = "assetDetails";
            String[] queryParams = null;
            String[] values = null;
            queryParams = new String[2];
            values = new String[2];
            queryParams[0] = "refId";
            values[0] = refId;
            queryParams[1] = "requestPlayer";
            values[1] = "Android";
            try {
                JSONArray result = RestClient.DrateVanGet(context, "getAssetDetails", queryParams, values);
                // The reply is an array whose first object holds an "assetDetails" array, and that
                // array's first entry is returned. An exception at any step leaves response as
                // last assigned: either the empty object or the outer first element.
                response = (JSONObject) result.get(0);
                JSONArray assetDetails = (JSONArray) response.get(resultField);
                response = (JSONObject) assetDetails.get(0);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return response;
    }
    
    public static String getDratevanLangId(Context context, String mediaId) {
        String dratevanLangId = "";
        // Returns the "dratevan_language_id" column of the first matching row, or "" when the
        // cursor is null or has no rows. The cursor is closed in both cases.
        Cursor cursor = DBContent.getVideoCursorByDamId(context, mediaId);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int column = cursor.getColumnIndex("dratevan_language_id");
                dratevanLangId = cursor.getString(column);
            }
            cursor.close();
        }
        return dratevanLangId;
    }
    
    public static String getJesusVideoRefId(String mediaId) {
        String refId = null;
        if (mediaId != null && mediaId.length()>0) {
            // For example, mediaId "XYZ" gives "1_XYZ-jf-0-0"; a null or empty mediaId gives null.
            refId = "1_" + mediaId + "-jf-0-0";
        }
        return refId;
    }
    
    public static JSONArray getPlayerCodes(JSONObject assetDetails) {
        JSONArray playerCodes = new JSONArray();
        if (assetDetails != null && assetDetails.size()>0) {
            try {
                // JSONObject.get returns null for a missing key, so this can return null instead
                // of the empty array. A value of another type fails the cast, and the empty array
                // is returned.
                playerCodes = (JSONArray) assetDetails.get("playerCode");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return playerCodes;
    }
    
    public static JSONArray getBoxArtURLs(JSONObject assetDetails) {
        JSONArray boxArtURLs = new JSONArray();
        if (assetDetails != null && assetDetails.size()>0) {
            try {
                boxArtURLs = (JSONArray) assetDetails.get("boxArtUrls");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return boxArtURLs;
    }

    // takes a video url, returns the value of the "apiSessionId" parameter
    public static String getSessionId(String videoUrl) {
        String sessionId = null;
        if (videoUrl != null) {
            try {
                URL url = new URL(videoUrl);
                String query = url.getQuery();
                if (query != null) {
                    // Only a query made of exactly one "apiSessionId=value" pair yields a result:
                    // "apiSessionId=abc" gives "abc", while a second pair or an extra "=" gives
                    // more pieces and null.
                    String nameValue[] = query.split("=");
                    if (nameValue.length==2) {
                        if (nameValue[0].equals("apiSessionId")) {
                            sessionId = nameValue[1];
                        }
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return sessionId;
    }
    
}
