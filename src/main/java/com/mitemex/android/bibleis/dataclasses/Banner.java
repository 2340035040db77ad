/*
 * Holds a record with an id, name, link url, start and end dates, per-language title and text, and
 * two image variants, and moves it between three forms: a server JSON object, a database row and a
 * live object. The JSON and Cursor constructors fill the fields. getContentValues turns them back
 * into a row whose columns the Cursor constructor reads, with dates as epoch milliseconds and the
 * language maps as JSON strings. saveToDB writes that row keyed by name. getImage only returns a
 * bitmap after storeImage has succeeded, and getText and getTitle pick a language entry through
 * getLanguageCode.
 */
package com.mitemex.android.bibleis.dataclasses;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.utils.GlobalResources;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class Banner {

    public int id;
    public String name;
    public String url;
    public Date start_date;
    public Date end_date;

    private String standard_image_url;
    private Bitmap standard_image;
    private String retina_image_url;
    private Bitmap retina_image;

    /**
     * Keyed by language code and kept sorted by TreeMap. The Cursor and JSON constructors leave
     * these null when no title or text was present, which getText, getTitle and getContentValues
     * all treat as absent.
     */
    private Map<String, String> text_map;
    private Map<String, String> title_map;
    /**
     * Day-only pattern used by the JSON constructor. A date whose start does not fit this layout
     * throws a ParseException there, which stops the rest of that constructor.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Starts with id -1 and empty maps, so getText and getTitle return null. getContentValues
     * fails on the null dates and returns null.
     */
    public Banner()
    {
        id = -1;
        url = null;
        start_date = null;
        end_date = null;
        standard_image_url = null;
        standard_image = null;
        retina_image_url = null;
        retina_image = null;

        text_map = new TreeMap<String, String>();
        title_map = new TreeMap<String, String>();
    }

    /**
     * Rebuilds a banner from a row with the columns getContentValues writes, and the cursor must
     * already sit on a row. A null or closed cursor leaves every field at its Java default,
     * including null maps.
     */
    public Banner(Cursor cursor)
    {
        if (cursor != null && !cursor.isClosed()) {

            id = cursor.getInt(cursor.getColumnIndex("id"));
            name = cursor.getString(cursor.getColumnIndex("name"));
            url = cursor.getString(cursor.getColumnIndex("url"));

            // Stored values are the milliseconds written by getContentValues, turned back into
            // Date objects.
            start_date = new Date(cursor.getLong(cursor.getColumnIndex("start_date")));
            end_date = new Date(cursor.getLong(cursor.getColumnIndex("end_date")));

            standard_image_url = cursor.getString(cursor.getColumnIndex("standard_image"));
            retina_image_url = cursor.getString(cursor.getColumnIndex("retina_image"));

            String titles = cursor.getString(cursor.getColumnIndex("title"));
            if (titles != null) {
                try {
                    JSONParser parser = new JSONParser();
                    JSONObject json_object = (JSONObject) parser.parse(titles);

                    // The map is attached before it is filled, so an error partway keeps the
                    // entries read so far. An error during parsing leaves title_map null.
                    Map<String, String> res = new TreeMap<String, String>();
                    this.title_map = res;

                    Iterator iter = json_object.keySet().iterator();
                    while (iter.hasNext()) {
                        String code = (String) iter.next();
                        String title = json_object.getString(code);
                        res.put(code, title);
                    }
                } catch (Exception ex) {
                    // malformed titles are ignored
                }
            }

            String texts = cursor.getString(cursor.getColumnIndex("text"));
            if (texts != null) {
                try {
                    JSONParser parser = new JSONParser();
                    JSONObject json_object = (JSONObject) parser.parse(texts);

                    Map<String, String> res = new TreeMap<String, String>();
                    this.text_map = res;

                    Iterator iter = json_object.keySet().iterator();
                    while (iter.hasNext()) {
                        String code = (String) iter.next();
                        String title = json_object.getString(code);
                        res.put(code, title);
                    }
                } catch (Exception ex) {
                    // malformed texts are ignored
                }
            }
        }
    }

    /**
     * Builds a banner from the server JSON object. An exception, such as a non-numeric id, an
     * unparsable date or a text value of the wrong type, is printed and stops the constructor at
     * that step, leaving later fields unset. Image paths are prefixed with base_url, so base_url
     * "a/" and standard_image "b.png" give "a/b.png". With a null base_url both URLs stay null and
     * storeImage does nothing.
     */
    public Banner(JSONObject json_banner, String base_url)
    {
        if (json_banner != null) {

            try {
                SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);

                // The id arrives as a string and is parsed, so "12" gives 12. A non-numeric value
                // aborts the constructor before any other field is set.
                id = Integer.parseInt(json_banner.getString("id"));
                name = json_banner.getString("name");
                url = json_banner.getString("url");

                start_date = formatter.parse(json_banner.getString("start_date"));
                end_date = formatter.parse(json_banner.getString("end_date"));

                if (base_url != null) {
                    standard_image_url = base_url + json_banner.getString("standard_image");
                    retina_image_url = base_url + json_banner.getString("retina_image");
                }

                if (json_banner.containsKey("title")) {
                    Object obj = json_banner.get("title");
                    // A title that is not a JSON object is skipped without error, unlike text
                    // below.
                    if (obj instanceof JSONObject) {

                        JSONObject titles = (JSONObject) obj;

                        Map<String, String> res = new TreeMap<String, String>();
                        this.title_map = res;

                        Iterator iter = titles.keySet().iterator();
                        while (iter.hasNext()) {
                            String code = (String) iter.next();
                            String title = titles.getString(code);
                            res.put(code, title);
                        }
                    }
                }

                // This direct cast throws for a non-object text, which the catch below absorbs. A
                // missing key gives null and leaves text_map null.
                JSONObject texts = (JSONObject) json_banner.get("text");

                if (texts != null) {
                    Map<String, String> res = new TreeMap<String, String>();
                    this.text_map = res;

                    Iterator iter = texts.keySet().iterator();
                    while (iter.hasNext()) {
                        String code = (String) iter.next();
                        String text = texts.getString(code);
                        res.put(code, text);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps the current localization to the key used in the title and text maps. Null, or a code of
     * one character, gives an empty code, so lookups fall back to "en" unless a map holds an empty
     * key. Any code starting with "zh" becomes "zh-Hans", or "zh-Hant" when it is longer than five
     * characters and ends in "tw" or "hk" in any case: "zh" gives zh-Hans and "zh-rTW" gives
     * zh-Hant. Codes starting with "in" become "id", and all others pass through unchanged.
     */
    private String getLanguageCode()
    {
        String languageCode = GlobalResources.getLocalization().getLanguage();
        if (languageCode == null) {
            return "";
        }

        if (languageCode.length() > 1) {

            int index = languageCode.indexOf("zh");
            if (index == 0) {
                String suffix = null;
                // Only codes longer than five characters are checked for a region suffix, so
                // "zh_TW", at five characters, still maps to zh-Hans.
                if (languageCode.length() > 5) {
                    suffix = languageCode.substring(languageCode.length() - 2);
                }
                if (suffix == null || !(suffix.toLowerCase().equals("tw") || suffix.toLowerCase().equals("hk"))) {
                    languageCode = "zh-Hans"; // 中文简体 (zh-Hans)
                } else {
                    languageCode = "zh-Hant"; // 中文繁體 (zh-Hant)
                }
            }
            // Runs after the Chinese rewrite, whose results never start with "in".
            index = languageCode.indexOf("in"); // Indonesian
            if (index == 0) {
                languageCode = "id"; // Indonesia
            }
        } else {
            languageCode = "";
        }

        return languageCode;
    }

    /**
     * Looks up the current language code first, then "en". Returns null when neither key exists or
     * the map is null. getTitle follows the same steps over title_map.
     */
    public String getText()
    {
        String text = null;

        if (text_map != null) {

            String code = getLanguageCode();

            if (text_map.containsKey(code)) {
                text = text_map.get(code);
            } else if (text_map.containsKey("en")) {
                text = text_map.get("en");
            }
        }

        return text;
    }

    public String getTitle()
    {
        String text = null;

        if (title_map != null) {

            String code = getLanguageCode();

            if (title_map.containsKey(code)) {
                text = title_map.get(code);
            } else if (title_map.containsKey("en")) {
                text = title_map.get("en");
            }
        }

        return text;
    }

    /**
     * Downloads and caches only the requested variant through GlobalResources and keeps the
     * decoded bitmap for getImage. It does nothing unless both URLs are set, even though only one
     * is used. Errors are printed and leave the bitmap field unchanged.
     */
    public void storeImage(Context context, boolean isRetina)
    {
        if (standard_image_url != null && retina_image_url != null) {
            try {
                boolean downloaded;
                if (isRetina) {
                    downloaded = GlobalResources.CacheImage(retina_image_url, context);
                    if (downloaded) {
                        retina_image = GlobalResources.GetCachedImage(retina_image_url, context);
                    }
                } else {
                    downloaded = GlobalResources.CacheImage(standard_image_url, context);
                    if (downloaded) {
                        standard_image = GlobalResources.GetCachedImage(standard_image_url, context);
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the bitmap stored by a successful storeImage call for the same variant, else null.
     * Nothing is downloaded here.
     */
    public Bitmap getImage(boolean isRetina)
    {
        Bitmap image = null;
        if (isRetina) {
            image = retina_image;
        } else {
            image = standard_image;
        }
        return image;
    }

    /**
     * Builds the row that the Cursor constructor reads back: dates as getTime() milliseconds, each
     * map as a JSON object string, and image URLs as given. Any exception, such as a null start or
     * end date, makes it return null, which saveToDB treats as nothing to save. A null map leaves
     * its column out.
     */
    public ContentValues getContentValues()
    {
        try {
            ContentValues values = new ContentValues();

            values.put("id", id);
            values.put("name", name);
            values.put("url", url);

            values.put("start_date", start_date.getTime());
            values.put("end_date", end_date.getTime());

            if (text_map != null) {
                JSONObject json_object = new JSONObject();
                for (String code : text_map.keySet()) {
                    json_object.put(code, text_map.get(code));
                }
                values.put("text", json_object.toJSONString());
            }

            if (title_map != null) {
                JSONObject json_object = new JSONObject();
                for (String code : title_map.keySet()) {
                    json_object.put(code, title_map.get(code));
                }
                values.put("title", json_object.toJSONString());
            }

            values.put("standard_image", standard_image_url);
            values.put("retina_image", retina_image_url);

            return values;

        } catch (Exception ex) {
            // skip this one
        }
        return null;
    }

    /**
     * Upserts by name rather than id. A query on banners_table for rows with this name decides
     * between update and insert, so two banners that share a name overwrite one row. Nothing
     * happens when the database or the values are null. The SQLException that insertOrThrow can
     * raise is not caught here.
     */
    public void saveToDB(Context context)
    {
        SQLiteDatabase db = DBContent.getDatabase(context);

        if (db != null) {

            ContentValues values = getContentValues();

            if (values != null) {

                boolean insert = true;

                Cursor cursor = db.query(
                        "banners_table",
                        new String[]{
                                "name"},
                        "name=?",
                        new String[]{name},
                        null, null, null);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        insert = false;
                    }
                    // Closed before the write so the query cursor is not left open.
                    cursor.close();
                }

                if (!insert) {
                    db.update(
                            "banners_table",
                            values,
                            "name=?",
                            new String[]{name});

                } else {
                    db.insertOrThrow(
                            "banners_table",
                            null,
                            values);
                }
            }
        }
    }

}
