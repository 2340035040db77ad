/*
 * Models one video segment and moves it among several forms. These are a JSON string written by
 * toJSONString and read by the string constructor, ContentValues for a database row, and API
 * arrays of renditions and box art loaded by setVideoUrls and setBoxArtUrls. Two nested maps hold
 * the playable renditions, keyed by bitrate, and the box art images, keyed by type. getVideoUrl
 * picks the lowest bitrate and falls back to path when there is none, while getCinematicUrl always
 * asks for the low cinematic image. getReferencesString turns the references JSON into compact
 * verse ranges, and segments sort by segment_order.
 */
package com.mitemex.android.bibleis.dataclasses;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.mitemex.android.bibleis.database.DBContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Video implements Comparable<Video>  {

    /**
     * Sort key for compareTo; verify requires it along with path and title.
     */
    public Integer  segment_order = null;
    public VideoType type = null;
    public String title = null;
    public String dam_id = null;
    public String book_id = null;
    public String path = null;
    public String dratevan_ref_id = null;
    public String dratevan_lang_id = null;
    public Long length = null;
    public Integer chapter_start = null;
    public Integer verse_start = null;
    public Integer chapter_end = null;
    public Integer verse_end = null;
    /**
     * JSON text whose keys are book codes, each holding chapter keys that map to arrays of verse
     * numbers as strings. The text "None", or an empty value, means no references.
     */
    public String references = null;

    /**
     * Maps a bitrate in text form, such as "800", to that rendition's JSON object, whose "uri"
     * getVideoUrl returns.
     */
    public JSONObject dratevan_video_urls = null;
    /**
     * Maps an image type, such as the values in CinematicsTypes, to that image's JSON object
     * holding its "uri".
     */
    public JSONObject dratevan_boxart_urls = null;

    private static final String LOG_TAG = "Video";

    /**
     * Keys into dratevan_boxart_urls. They are matched against each url entry's "type" in
     * convertBoxArtUrls.
     */
    private class CinematicsTypes {
        public static final String LOW = "Mobile cinematic low";
        public static final String HIGH = "Mobile cinematic high";
    }

    public Video() {


    }

    /**
     * The two url maps are assigned, not copied, so both videos share them and a change to one map
     * shows in the other.
     */
    public Video(Video videoIn) {
        segment_order = videoIn.segment_order;
        type = videoIn.type;
        title = videoIn.title;
        dam_id = videoIn.dam_id;
        book_id = videoIn.book_id;
        path = videoIn.path;
        dratevan_ref_id = videoIn.dratevan_ref_id;
        dratevan_lang_id = videoIn.dratevan_lang_id;
        length = videoIn.length;
        chapter_start = videoIn.chapter_start;
        verse_start = videoIn.verse_start;
        chapter_end = videoIn.chapter_end;
        verse_end = videoIn.verse_end;
        references = videoIn.references;
        dratevan_video_urls = videoIn.dratevan_video_urls;
        dratevan_boxart_urls = videoIn.dratevan_boxart_urls;
    }

    /**
     * Constructs a Video object from its JSON string form, as written by toJSONString().
     */
    public Video(String jsonString) {
        try {
            JSONObject jsonObject;
            JSONParser parser = new JSONParser();

            // Text that parses to something other than an object throws ClassCastException. That
            // is caught like a ParseException and leaves every field unset.
            jsonObject = (JSONObject) parser.parse(jsonString);

            if (jsonObject != null) {
                try {
                    // All five numbers share one try, so the first failure skips the rest. For
                    // example, a chapter_start written as "null" by toJSONString fails
                    // Integer.parseInt, leaving chapter_start through verse_end null while
                    // segment_order is set.
                    this.segment_order = Integer.parseInt(jsonObject.getString("segment_order"));
                    this.chapter_start = Integer.parseInt(jsonObject.getString("chapter_start"));
                    this.verse_start = Integer.parseInt(jsonObject.getString("verse_start"));
                    this.chapter_end = Integer.parseInt(jsonObject.getString("chapter_end"));
                    this.verse_end = Integer.parseInt(jsonObject.getString("verse_end"));
                } catch (Exception ignored) {}

                this.title = jsonObject.getString("title");
                this.dam_id = jsonObject.getString("dam_id");
                this.book_id = jsonObject.getString("book_id");
                this.path = jsonObject.getString("path");
                this.dratevan_ref_id = jsonObject.getString("dratevan_ref_id");
                this.dratevan_lang_id = jsonObject.getString("dratevan_lang_id");
                // A length written as "null" fails here and leaves length null.
                try { this.length = Long.valueOf(jsonObject.getString("length")); } catch (NumberFormatException ignored) {}
                this.references = jsonObject.getString("references");
                // A missing or unrecognised type string reads back as DEAF.
                this.type = typeFromString(jsonObject.getString("type"));

                // The nested maps were stored as JSON text inside the outer object, so each needs
                // its own parse. A parse failure here keeps the fields read so far.
                String videoUrlsJSONString = (String) jsonObject.get("dratevan_video_urls");
                if (videoUrlsJSONString != null) {
                    this.dratevan_video_urls =  (JSONObject) parser.parse(videoUrlsJSONString);
                }

                String boxArtUrlsJSONString = (String) jsonObject.get("dratevan_boxart_urls");
                if (boxArtUrlsJSONString != null) {
                    this.dratevan_boxart_urls =  (JSONObject) parser.parse(boxArtUrlsJSONString);
                }
            }
        }
        catch(ParseException e) {
            e.printStackTrace();
        }
        catch(ClassCastException e) {
            e.printStackTrace();
        }
    }

    public enum VideoType {
        DEAF, JESUS_FILM;
    }

    public boolean verify() {
        return (this.segment_order != null)
               && (this.path != null)
               && (this.title != null);
    }

    /**
     * Numbers are written as text through String.valueOf, so a null becomes "null", which the
     * string constructor cannot parse back. A null type is written as an empty string and reads
     * back as DEAF.
     */
    public String toJSONString() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("segment_order", String.valueOf(this.segment_order));
        jsonObject.put("title", this.title);
        jsonObject.put("book_id", this.book_id);
        jsonObject.put("path", this.path);
        jsonObject.put("dam_id", this.dam_id);
        jsonObject.put("chapter_start", String.valueOf(this.chapter_start));
        jsonObject.put("verse_start", String.valueOf(this.verse_start));
        jsonObject.put("chapter_end", String.valueOf(this.chapter_end));
        jsonObject.put("verse_end", String.valueOf(this.verse_end));
        jsonObject.put("references", this.references);
        jsonObject.put("dratevan_ref_id", this.dratevan_ref_id);
        jsonObject.put("dratevan_lang_id", this.dratevan_lang_id);
        jsonObject.put("length", String.valueOf(this.length));
        jsonObject.put("type",  typeToString(this.type));
        if (this.dratevan_video_urls != null) {
            jsonObject.put("dratevan_video_urls", this.dratevan_video_urls.toJSONString());
        }
        if (this.dratevan_boxart_urls != null) {
            jsonObject.put("dratevan_boxart_urls", this.dratevan_boxart_urls.toJSONString());
        }
        return jsonObject.toJSONString();
    }



    /**
     * Some column names differ from the JSON keys: "refs" and "dratevan_language_id". Returns null
     * if any put throws.
     */
    public ContentValues getContentValues() {
        ContentValues values = null;
        try {
            values = new ContentValues();
            // The values carry no type, so a stored row does not record whether the video is DEAF
            // or JESUS_FILM.
            values.put("segment_order", this.segment_order);
            values.put("title", this.title);
            values.put("dam_id", this.dam_id);
            values.put("book_id", this.book_id);
            values.put("path", this.path);
            values.put("chapter_start", this.chapter_start);
            values.put("chapter_end", this.chapter_end);
            values.put("verse_start", this.verse_start);
            values.put("verse_end", this.verse_end);
            values.put("verse_end", this.verse_end);
            values.put("refs", this.references);
            values.put("dratevan_ref_id", this.dratevan_ref_id);
            values.put("dratevan_language_id", this.dratevan_lang_id);
            values.put("length", this.length);
            if (this.dratevan_video_urls != null) {
                values.put("dratevan_video_urls", this.dratevan_video_urls.toJSONString());
            }
            if (this.dratevan_boxart_urls != null) {
                values.put("dratevan_boxart_urls", this.dratevan_boxart_urls.toJSONString());
            }
        } catch(Exception e) {
            e.printStackTrace();
            values = null;
        }
        return values;
    }

    /**
     * Replaces any previous map, even if the input then fails. Each rendition is keyed by its
     * numeric videoBitrate in text form, as getBitrates reads it. An entry without a rendition, or
     * with a non-numeric bitrate, ends the loop and keeps only the entries added before it.
     */
    public void setVideoUrls(JSONArray jsonArray) {
        this.dratevan_video_urls = new JSONObject();

        try {
            for (Object object : jsonArray) {
                if (object instanceof JSONObject) {
                     JSONObject videoUrlJson = (JSONObject) ((JSONObject) object).get("rendition");
                     // The Long round trip normalises the key, so a videoBitrate of "0800" is
                     // stored under "800", the form getVideoUrl(800L) looks up.
                     Long bitRateLong = Long.valueOf((String) videoUrlJson.get("videoBitrate"));
                     this.dratevan_video_urls.put(String.valueOf(bitRateLong), videoUrlJson);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void setBoxArtUrls(JSONArray jsonArray) {
        this.dratevan_boxart_urls =  convertBoxArtUrls(jsonArray);
    }

    /**
     * Convert jsonArray input to JSONObject where each key is the type of an entry's "url" object
     * and each value is that "url" object.
     *
     * @param jsonArray the jsonArray to be converted
     * @return JSONObject
     */
    public static JSONObject convertBoxArtUrls(JSONArray jsonArray) {
        JSONObject boxArtURLsJsonObject = new JSONObject();

        try {
            for (Object object : jsonArray) {
                if (object instanceof JSONObject) {
                    JSONObject cinObj = (JSONObject) ((JSONObject) object).get("url");
                    // A later entry with the same type replaces the earlier one. An entry without
                    // a "url" object throws and is caught, so only the entries before it are kept.
                    boxArtURLsJsonObject.put((String) cinObj.get("type"), cinObj);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return boxArtURLsJsonObject;
    }

    /**
     * The bitrate is turned into its text key, so 800L looks up "800". Returns null when there is
     * no map, no entry for that bitrate, or the lookup throws.
     */
    public String getVideoUrl(Long bitrateIn) {
        String returnValue = null;
        if (this.dratevan_video_urls != null) {
            JSONObject videoUrlJsonObject = null;
            try {
                videoUrlJsonObject = (JSONObject) this.dratevan_video_urls.get(String.valueOf(bitrateIn));
                if (videoUrlJsonObject != null) {
                    returnValue = videoUrlJsonObject.getString("uri");
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        return returnValue;
    }


    /**
     * getBitrates returns a TreeSet, so its first element is the lowest; for keys "1200", "400"
     * and "800", the 400 rendition is used. An absent or empty map falls back to path.
     */
    public String getVideoUrl() {
        String videoUrl = null;
        Set<Long> bitRates = this.getBitrates();

        if (bitRates != null && bitRates.size()>0) {
            Long lowestBitRate = bitRates.iterator().next();
            videoUrl = getVideoUrl(lowestBitRate);
        }
        else {
            videoUrl = this.path;
        }

        return videoUrl;
    }

    public String getCinematicUrl() {
        return getCinematicUrl(selectCinematicSize());
    }

    public String getCinematicUrl(String cinematicSizeIn) {
        return getCinematicUrlFromMap(cinematicSizeIn, this.dratevan_boxart_urls);
    }

    /**
     * Always returns the low cinematic key, so getCinematicUrl() and
     * getCinematicUrlFromMap(JSONObject) never select the high one.
     */
    public static String selectCinematicSize() {
        return CinematicsTypes.LOW;
    }

    /**
     * Returns null when the map is null, has no entry for the size, or the lookup throws.
     */
    public static String getCinematicUrlFromMap(String cinematicSizeIn, JSONObject jsonObject) {
        String returnValue = null;
        if (jsonObject != null) {
            JSONObject cinematicJsonObject = null;
            try {
                cinematicJsonObject = (JSONObject) jsonObject.get(cinematicSizeIn);
                if (cinematicJsonObject != null) {
                    returnValue = cinematicJsonObject.getString("uri");
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        return returnValue;
    }

    public static String getCinematicUrlFromMap(JSONObject jsonObject) {
        return getCinematicUrlFromMap(selectCinematicSize(), jsonObject);
    }

    /**
     * Keys that are not numeric text are logged and left out. The result is never null, and it is
     * empty when there is no map.
     */
    public Set<Long> getBitrates() {
        Set<Long> bitRates = new TreeSet<>();

        if (this.dratevan_video_urls != null) {
            Set bitRatesSet = this.dratevan_video_urls.keySet();
            if (bitRatesSet != null) {
                for (Object object : bitRatesSet) {
                    if (object instanceof String) {
                        try {
                            Long value = Long.parseLong((String) object);
                            bitRates.add(value);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return bitRates;
    }

    /**
     * Inverse of typeFromString for both enum values; null gives an empty string.
     */
    public static String typeToString(VideoType videoType) {
        String string = "";

        if (videoType != null) {
            if (videoType == VideoType.DEAF) {
                string = "DeafFilm";
            } else if (videoType == VideoType.JESUS_FILM) {
                string = "JesusFilm";
            }
        }

        return string;
    }

    /**
     * Any null or unrecognised string gives DEAF, so the empty string from typeToString(null)
     * reads back as DEAF.
     */
    public static VideoType typeFromString(String typeString) {
        VideoType videoType = VideoType.DEAF;

        if (typeString != null) {
            if (typeString.equals("DeafFilm")) {
                videoType = VideoType.DEAF;
            }
            else if (typeString.equals("JesusFilm")) {
                videoType = VideoType.JESUS_FILM;
            }
        }
        return videoType;
    }


    /**
     * The book is looked up with the volume id that getDamId takes from path, not with dam_id.
     * Example: book John, chapter 3 to 3, verses 16 to 18 gives "John 3: 16-18", while chapter 3
     * verse 16 to chapter 4 verse 2 gives "John 3:16 - John 4:2". On any exception the text built
     * so far is returned, which is empty if the book lookup fails.
     */
    public String getRangeString(Context context) {
        String rangeStringRc = "";
        try {
            Book book =  DBContent.getBook(context, this.getDamId(), this.book_id);
            rangeStringRc = book.name + " ";
            // True when both chapters are null or equal; a null start with a non-null end takes
            // the else branch.
            if (this.chapter_start == null ? this.chapter_end == null : this.chapter_start.equals(this.chapter_end)) {
                rangeStringRc += this.chapter_start + ": ";
                rangeStringRc += this.verse_start + "-" + this.verse_end;
            }
            else {
                rangeStringRc += this.chapter_start + ":";
                rangeStringRc += this.verse_start + " - ";
                rangeStringRc += book.name + " " + this.chapter_end + ":" + this.verse_end;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return rangeStringRc;
    }

    /**
     * Each book key is renamed through refsMap when listed there. Each chapter then adds "book
     * chapter: verses", and chapters are joined by ", ". Example: {"MAT":{"5":["3","4","5","9"]}}
     * with MAT mapped to Matthew gives "Matthew 5: 3-5, 9".
     */
    public String getReferencesString(Context context, Map<String, String> refsMap) {
        String rc = "";
        try {
            JSONObject jsonObject = null;

            JSONParser parser = new JSONParser();
            if ((references != null) && (references.length()>0) && !references.equals("None")) {
                jsonObject = (JSONObject) parser.parse(references);
            }

            if (jsonObject != null) {
                for (Object keyObject : jsonObject.keySet()) {
                    if (keyObject instanceof String) {
                        String key = (String) keyObject;

                        if (refsMap != null && refsMap.containsKey(key)) {
                            key = refsMap.get(key);
                        }

                        JSONObject subObject = (JSONObject) jsonObject.get(keyObject);
                        if (subObject != null) {
                            for (Object valueObject : subObject.keySet()) {
                                if (valueObject instanceof String) {
                                    String value = (String) valueObject;

                                    if (!rc.equals("")) {
                                        rc += ", ";
                                    }

                                    rc += key + " " + value + ": ";

                                    JSONArray jsonArray = (JSONArray) subObject.get(valueObject);
                                    if (jsonArray != null) {

                                        ArrayList<Integer> list = new ArrayList<>();
                                        for (Object obj : jsonArray) {
                                            // Elements that are not strings are ignored, and
                                            // strings that do not parse are logged and skipped.
                                            if (obj instanceof String) {
                                                try {
                                                    list.add(Integer.parseInt((String) obj));
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        // Sorting first lets the loop below join consecutive
                                        // numbers into runs, whatever the input order.
                                        Collections.sort(list);

                                        // The first verse always starts the text, and rangeStart
                                        // marks the run now open.
                                        if (list.size()>0) {
                                            rc += list.get(0);
                                            Integer rangeStart = list.get(0);
                                            if (list.size()>1) {

                                                for (int i = 1; i < list.size(); i++) {
                                                    Integer iThValue = list.get(i);
                                                    Integer previousValue = null;

                                                    if (i>0) {
                                                        previousValue = list.get(i-1);
                                                    }

                                                    // A gap of more than 1 closes the open run, written
                                                    // as start-end unless the run has one number, and
                                                    // the new number opens the next run. In the example,
                                                    // 9 after 5 writes "-5" and then ", 9".
                                                    if (previousValue != null && (iThValue - previousValue) > 1) {
                                                        if (!previousValue.equals(rangeStart)) {
                                                            rc += "-" + previousValue;
                                                        }
                                                        rc += ", " + iThValue;
                                                        rangeStart = iThValue;
                                                    }

                                                    // On the last number, an open run longer than one is
                                                    // closed; in the example, 9 equals rangeStart, so
                                                    // nothing is added.
                                                    if (i == list.size()-1 && !iThValue.equals(rangeStart)) {
                                                        rc += "-" + iThValue;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(ParseException e) {
            // Only parse can throw ParseException, and it runs before anything is added, so a bad
            // references text gives an empty string.
            Log.e(LOG_TAG, "references = " + references);
            e.printStackTrace();
        }

        return rc;
    }

    /**
     * Takes a path and checks each segment and looks for the damId, which is a segment of
     * length 10 whose letters are all upper case.
     *
     * @return the damId String, or null if it's not found
     */
    public String getDamId() {
        String rc = null;
        if (this.path != null) {
            String[] segments = this.path.split("/");

            if ((segments != null) && (segments.length>0)) {
                for (String segment : segments) {
                    if (segment.length() == 10) {
                        char[] characters = segment.toCharArray();
                        boolean match = true;
                        // Digits and other non-letters are ignored, so "ENGESVN2DA" in a path such
                        // as "a/ENGESVN2DA/b" matches, as would ten digits. The first matching
                        // segment wins.
                        for (char character : characters) {
                            if (Character.isLetter(character)) {
                                if (!match || !Character.isUpperCase(character)) {
                                    match =  false;
                                    break;
                                }
                            }
                        }

                        if (match) {
                            rc = segment;
                            break;
                        }
                    }
                }
            }

        }
        return rc;
    }

    /**
     * True only when both url maps are set, as they are after setVideoUrls and setBoxArtUrls,
     * which always assign a map.
     */
    public boolean hasDratevanURLs() {
        boolean hasDratevanURLs = false;
        if (this.dratevan_video_urls != null && this.dratevan_boxart_urls != null) {
            hasDratevanURLs = true;
        }
        return hasDratevanURLs;
    }

    /**
     * True only when both dratevan ids are non-null.
     */
    public boolean hasDratevanInfo() {
        boolean hasDratevanInfo = true;
        if (this.dratevan_ref_id == null || this.dratevan_lang_id == null) {
            hasDratevanInfo = false;
        }
        return hasDratevanInfo;
    }



    /**
     * Returns 0 when either video fails verify, so unverified videos compare equal to all others.
     */
    @Override
    public int compareTo(Video another) {
        int rc = 0;
        if (this.verify() && another.verify()) {
            rc = this.segment_order.compareTo(another.segment_order);
        }
        return rc;
    }

    /**
     * Takes a Video, so it overloads rather than overrides Object.equals, and calls through an
     * Object reference do not use it. It matches on dam_id and title, and is false when this video
     * has a null dam_id or title.
     */
    public boolean equals(Video videoIn) {
        return videoIn!=null
               && this.dam_id!= null
               && this.title != null
               && this.dam_id.equals(videoIn.dam_id)
               && this.title.equals(videoIn.title);
    }
}
