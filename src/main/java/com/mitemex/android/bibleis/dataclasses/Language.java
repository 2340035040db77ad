/*
 * Holds one language record and converts it among three forms: a json-simple JSONObject,
 * ContentValues for a database row, and a row read back through a Cursor. JSON keys and column
 * names differ; for example, language_code is stored in the column language_family_code, and the
 * English name arrives under the JSON key english_name. The language field keeps a list of codes
 * as JSON array text, and getLanguageCodes parses it each time it is called. toJSONObject produces
 * output only when validate passes. fromCursor replaces every null string with an empty one, so a
 * Language read from a cursor always passes validate.
 */
package com.mitemex.android.bibleis.dataclasses;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Language implements Comparable<Language> {

    public String language_code = null;
    public String language_name = null;
    public String language_iso_name = null;
    public String language_iso = null;
    public String language_iso_2B = null;
    public String language_iso_2T = null;
    public String language_iso_1 = null;
    /**
     * The JSON constructor overwrites this with null when the key is absent, and validate does not
     * check it.
     */
    public Long last_opened = 0L;
    /**
     * JSON array text of language codes, set through the JSON constructor or setLanguageCodes and
     * read by getLanguageCodes.
     */
    private String language = null;
    private String media = null;

    public Language() {}

    /**
     * A value of the wrong type throws ClassCastException, which is caught and printed. Fields
     * read before it are kept and the rest stay at their defaults.
     */
    public Language(JSONObject jsonObject) {
        try {
            this.language_code = (String) jsonObject.get("language_code");
            this.language_name = (String) jsonObject.get("language_name");
            this.language_iso_name = (String) jsonObject.get("english_name");
            this.language_iso = (String) jsonObject.get("language_iso");
            this.language_iso_2B = (String) jsonObject.get("language_iso_2B");
            this.language_iso_2T = (String) jsonObject.get("language_iso_2T");
            this.language_iso_1 = (String) jsonObject.get("language_iso_1");
            // json-simple parses JSON integers as Long, so a numeric value casts directly.
            this.last_opened = (Long) jsonObject.get("last_opened");

            String language = (String) jsonObject.get("language");
            if (language != null) {
                // Single quotes become double quotes, so text such as ['eng','spa'] turns into the
                // valid JSON array ["eng","spa"] that getLanguageCodes can parse.
                this.language = language.replaceAll("'", "\"");
            }
            this.media = (String) jsonObject.get("media");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null fields are put as null values, so validate need not pass; unlike toJSONObject, this
     * never returns null.
     */
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();

        //various table field names
        contentValues.put("language_family_code", language_code);
        contentValues.put("language_family_name", language_name);
        contentValues.put("language_family_english", language_iso_name);
        contentValues.put("language_family_iso", language_iso);
        contentValues.put("language_family_iso_2B", language_iso_2B);
        contentValues.put("language_family_iso_2T", language_iso_2T);
        contentValues.put("language_family_iso_1", language_iso_1);

        contentValues.put("language", language);
        contentValues.put("media", media);
        contentValues.put("last_opened", last_opened);
        return contentValues;
    }

    /**
     * Reads the cursor's current row, so the caller must have moved it to a row first. Returns
     * null only for a null cursor.
     */
    public static Language fromCursor(Cursor cursor) {
        Language language = null;

        if (cursor!=null) {
            language = new Language();
            language.language_code = cursor.getString(cursor.getColumnIndex("language_family_code"));
            if (language.language_code == null) {
                language.language_code = "";
            }
            language.language_name = cursor.getString(cursor.getColumnIndex("language_family_name"));
            if (language.language_name == null) {
                language.language_name = "";
            }
            language.language_iso_name = cursor.getString(cursor.getColumnIndex("language_family_english"));
            if (language.language_iso_name == null) {
                language.language_iso_name = "";
            }
            language.language_iso = cursor.getString(cursor.getColumnIndex("language_family_iso"));
            if (language.language_iso == null) {
                language.language_iso = "";
            }
            language.language_iso_2B = cursor.getString(cursor.getColumnIndex("language_family_iso_2B"));
            if (language.language_iso_2B == null) {
                language.language_iso_2B = "";
            }
            language.language_iso_2T = cursor.getString(cursor.getColumnIndex("language_family_iso_2T"));
            if (language.language_iso_2T == null) {
                language.language_iso_2T = "";
            }
            language.language_iso_1 = cursor.getString(cursor.getColumnIndex("language_family_iso_1"));
            if (language.language_iso_1 == null) {
                language.language_iso_1 = "";
            }
            try {
                // If reading last_opened throws, the error is printed and the default 0 is kept.
                language.last_opened = cursor.getLong(cursor.getColumnIndex("last_opened"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            String mediaString = cursor.getString(cursor.getColumnIndex("media"));
            if (mediaString == null) {
                mediaString = "";
            }
            language.setMediaTypes(mediaString);

            String languageString = cursor.getString(cursor.getColumnIndex("language"));
            if (languageString == null) {
                languageString = "";
            }
            language.setLanguageCodes(languageString);
        }
        return language;
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = null;

        if (validate()) {
            jsonObject = new JSONObject();
            jsonObject.put("language_code",this.language_code);
            jsonObject.put("language_name",this.language_name);
            jsonObject.put("english_name",language_iso_name);
            jsonObject.put("language_iso",language_iso);
            jsonObject.put("language_iso_2B",this.language_iso_2B);
            jsonObject.put("language_iso_2T",this.language_iso_2T);
            jsonObject.put("language_iso_1",this.language_iso_1);
            jsonObject.put("language",this.language);
            jsonObject.put("last_opened",this.last_opened);
            jsonObject.put("media", this.media);
        }

        return jsonObject;
    }

    /**
     * Example: a language value of ["eng","spa"] gives {"eng","spa"}. A null language, or text
     * that does not parse, gives an empty array.
     */
    public String[] getLanguageCodes() {
        String[] stringArray = new String[0];
        try {
            if (language != null) {
                JSONArray jsonArray = (JSONArray) new JSONParser().parse(language);
                stringArray = (String[]) jsonArray.toArray(new String[0]);
            }
        } catch(ParseException e) {
            e.printStackTrace();
        }
        return stringArray;
    }

    public void setMediaTypes(String mediaTypes) {
        this.media = mediaTypes;
    }

    /**
     * Example: the name Español with the English name Spanish gives "Español - Spanish". When both
     * are equal, or the name is empty, only the name is returned, and that is null if
     * language_name is null.
     */
    public String getDisplayName() {
        String name = language_name;
        if (language_name != null && language_name.length()>0 && language_iso_name != null && !language_name.equals(language_iso_name)) {
            name += " - " + language_iso_name;
        }
        return name;
    }

    public void setLanguageCodes(String language) {
        this.language = language;
    }

    /**
     * Checks every string field, including the private language and media, but not last_opened.
     */
    public boolean validate() {
        if (   (language_code != null)
            && (language_name != null)
            && (language_iso_name != null)
            && (language_iso != null)
            && (language_iso_2B != null)
            && (language_iso_2T != null)
            && (language_iso_1 != null)
            && (language != null)
            && (media != null)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns 0 when either name is null, so such entries compare equal to every other entry.
     */
    @Override
    public int compareTo(Language another) {
        int rc = 0;
        if ((language_name != null) && (another != null) && (another.language_name != null)) {
            rc = language_name.compareTo(another.language_name);
        }
        return rc;
    }

    @Override
    public String toString() {
        return language_iso_name;
    }
}
