/*
 * Models one scripture volume as a group of 10-character DAM id strings and maps it to and from
 * database rows. fromCursor takes the descriptive fields from the first cursor row and passes
 * every row's id, media and media type to addDamId. getContentValues builds the reverse row for a
 * single id. addDamId keeps every stored id on the same volume code, which is characters 0–5 plus
 * character 7. The static helpers read or splice fixed positions: language 0–2, version 3–5,
 * edition 6 (O, N or P), media type digit 7 and media code 8–9.
 */
package com.mitemex.android.bibleis.dataclasses;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.mitemex.android.bibleis.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Volume implements Serializable, Comparable<Volume> {

    /**
     * Media type names as stored in the "media_type" column and kept as values of mediaTypes.
     */
    public static class MediaType {
        public static final String DRAMA = "Drama";
        public static final String NON_DRAMA = "Non-Drama";
    }

    /**
     * Media names as stored in the "media" column and kept as values of the media map; getDamId
     * and getInitialDamId look codes up by these names.
     */
    public static class Media {
        public static final String TEXT = "text";
        public static final String AUDIO = "audio";
        public static final String VIDEO = "video";
    }

    /**
     * Returns null when the cursor is null or has no rows; on an empty cursor the moveToNext loop
     * does not run. The descriptive columns come only from the first row, and each later row
     * contributes only its id, media and media type.
     */
    public static Volume fromCursor(Cursor c) {
        Volume v = null;
        if(c != null) {
            if(c.moveToFirst()) {
                v = new Volume();
                final String damId = c.getString(c.getColumnIndex("dam_id"));
                final String media = c.getString(c.getColumnIndex("media"));
                final String mediaType = c.getString(c.getColumnIndex("media_type"));
                v.addDamId(damId, media, mediaType);
                v.volumeName = c.getString(c.getColumnIndex("volume_name"));
                v.last_opened = c.getLong(c.getColumnIndex("last_opened"));
                if(v.last_opened == null) {
                    v.last_opened = 0L;
                }

                v.versionName = c.getString(c.getColumnIndex("version_name"));

                v.languageName = c.getString(c.getColumnIndex("language_name"));
                v.languageNameEnglish = c.getString(c.getColumnIndex("language_name_english"));
                v.languageISO = c.getString(c.getColumnIndex("language_iso"));
                v.languageISOName = c.getString(c.getColumnIndex("language_iso_name"));
                v.languageFamilyCode = c.getString(c.getColumnIndex("language_family_code"));
                // The "rich" column is an integer flag, and only the value 1 counts as true.
                v.isRichText = c.getInt(c.getColumnIndex("rich")) == 1;
                // right_to_left is stored as the text written by getContentValues; Boolean.valueOf
                // yields true only for "true" ignoring case, so null or any other text gives
                // false.
                final String isRightToLeftRawValue = c.getString(c.getColumnIndex("right_to_left"));
                boolean isRightToLeft = false;
                try{
                    isRightToLeft = Boolean.valueOf(isRightToLeftRawValue);
                }catch (Exception ex){
                    isRightToLeft = false;
                }
                v.isRightToLeft = isRightToLeft;
            }
            while(c.moveToNext()) {
                final String damId = c.getString(c.getColumnIndex("dam_id"));
                final String media = c.getString(c.getColumnIndex("media"));
                final String mediaType = c.getString(c.getColumnIndex("media_type"));
                v.addDamId(damId, media, mediaType);
            }
        }
        return v;
    }

    /**
     * Builds the row for one id from this volume's shared fields, with that id's media and media
     * type looked up through its two-character suffix and digit. isdownloaded and isfavorite are
     * written as 0 every time. If a put throws, the values filled in so far are returned.
     */
    public ContentValues getContentValues(String damId) {
        ContentValues values = null;
        try{
            values = new ContentValues();
            values.put("language_name", languageName);
            values.put("language_name_english", languageNameEnglish);
            values.put("language_iso", languageISO);
            values.put("language_iso_name", languageISOName);
            values.put("language_family_code", languageFamilyCode);
            values.put("dam_id", damId);
            values.put("media", getMedia(damId));
            values.put("isdownloaded", 0);
            values.put("isfavorite", 0);
            values.put("media_type", getMediaType(damId));
            values.put("version_code", getVersionCode());
            values.put("version_name", versionName);
            values.put("volume_name", volumeName);
            values.put("right_to_left", String.valueOf(isRightToLeft));
            values.put("last_opened", last_opened);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return values;
    }

    public String volumeName;
    public String versionName;
    public String languageName;
    public String languageNameEnglish;
    public String languageFamilyCode;
    public String languageISO;
    public String languageISOName;
    /**
     * Read with getLong in fromCursor and stored back unchanged by getContentValues.
     */
    public Long last_opened;

    public boolean isRightToLeft;
    public boolean isRichText;

    /**
     * A TreeSet, so iteration is ascending; "first id" elsewhere in this class means the
     * lexicographically smallest one.
     */
    public Set<String> damIds;
    /**
     * Keyed by media code (characters 8–9), so ids that differ only in edition share one entry and
     * the last addDamId for that code wins.
     */
    public Map<String, String> media;
    /**
     * Keyed by the digit at position 7 as parsed by getMediaTypeCode, so -1 is possible for a
     * non-digit.
     */
    public Map<Integer, String> mediaTypes;

    public Volume() { }

    /**
     * Copies the references of damIds, media and mediaTypes rather than the collections, so later
     * addDamId calls on either volume change both. A null argument leaves every field at its
     * default.
     */
    public Volume(Volume v) {
        if(v != null) {
            this.volumeName = v.volumeName;
            this.versionName = v.versionName;
            this.languageName = v.languageName;
            this.languageNameEnglish = v.languageNameEnglish;
            this.languageISO = v.languageISO;
            this.languageISOName = v.languageISOName;
            this.languageFamilyCode = v.languageFamilyCode;
            this.last_opened = v.last_opened;
            this.isRightToLeft = v.isRightToLeft;
            this.damIds = v.damIds;
            this.media = v.media;
            this.mediaTypes = v.mediaTypes;
            this.isRichText = v.isRichText;
        }
    }

    /**
     * Ignores ids that are not exactly 10 characters and, once one id is stored, ids whose volume
     * code differs from it. For example, "ENGESVO2ET" and "ENGESVN2ET" both reduce to "ENGESV2"
     * and are both kept.
     */
    public void addDamId(String damId, String media, String mediaType) {
        if(damId != null && damId.length() == 10) {
            if(damIds == null) damIds = new TreeSet<>();
            // Only DAM ids belonging to the same volume are accepted
            if (damIds.isEmpty()
                    || getVolumeCode(damIds.iterator().next()).equals(getVolumeCode(damId))) {
                damIds.add(damId);
                if (this.media == null) {
                    this.media = new HashMap<>();
                }
                String mediaKey = getMediaCode(damId);
                this.media.put(mediaKey, media);

                if (this.mediaTypes == null) {
                    this.mediaTypes = new HashMap<>();
                }

                Integer mediaTypeKey = getMediaTypeCode(damId);
                this.mediaTypes.put(mediaTypeKey, mediaType);
            }
        }
    }

    /**
     * Requires at least one audio id ("DA") and at least one text id ("ET"), each from the O or N
     * edition; P-edition ids do not count here.
     */
    public boolean hasAllBooks() {
        return  (hasOTAudio() || hasNTAudio()) && (hasOTScripture() || hasNTScripture());
    }

    /**
     * Character 6 is the edition and characters 8–9 the media code. The five methods below apply
     * the same test to the other edition and media pairs.
     */
    public boolean hasOTScripture() {
        if(damIds != null) {
            for(String s: damIds) {
                if(s.charAt(6) == 'O') {
                    if(getMediaCode(s).equals("ET")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean hasNTScripture() {
        if(damIds != null) {
            for(String s: damIds) {
                if(s.charAt(6) == 'N') {
                    if(getMediaCode(s).equals("ET")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean hasPTScripture() {
        if(damIds != null) {
            for(String s: damIds) {
                if(s.charAt(6) == 'P') {
                    if(getMediaCode(s).equals("ET")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean hasOTAudio() {
        if(damIds != null) {
            for(String s: damIds) {
                if(s.charAt(6) == 'O') {
                    if(getMediaCode(s).equals("DA")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean hasNTAudio() {
        if(damIds != null) {
            for(String s: damIds) {
                if(s.charAt(6) == 'N') {
                    if(getMediaCode(s).equals("DA")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean hasPTAudio() {
        if(damIds != null) {
            for(String s: damIds) {
                if(s.charAt(6) == 'P') {
                    if(getMediaCode(s).equals("DA")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns a copy, so callers can modify it without touching damIds; it returns null before any
     * id has been accepted.
     */
    public Set<String> getDamIds() {
        if(damIds == null) return null;
        return new TreeSet<>(damIds);
    }

    /**
     * Translates the media name to a code through the media map, then filters by suffix. An
     * unknown name gives "", which no 10-character id's two-character suffix can equal, so the
     * result is empty.
     */
    public Set<String> getDamIds(String media) {
        Set<String> damIds = new TreeSet<>();
        String filterMedia = getCodeForMedia(media);
        if(this.damIds != null) {
            for(String damId: this.damIds) {
                if(damId.substring(8).equals(filterMedia)) {
                    damIds.add(damId);
                }
            }
        }
        return damIds;
    }

    /**
     * Reverse lookup over a HashMap: if several codes map to the same name, the one returned
     * depends on hash iteration order. It returns "" when nothing matches.
     */
    public String getCodeForMedia(String media) {
        String ret = "";
        if(this.media != null) {
            for(String key: this.media.keySet()) {
                if(this.media.get(key).equals(media)) {
                    ret = key;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * For a 10-character id returns characters 8–9, e.g. "ET" from "ENGESVN2ET"; for any other
     * length it returns "".
     */
    public static String getMediaCode(String damId) {
        String ret = "";
        if(damId != null && damId.length() == 10) {
            ret = damId.substring(8);
        }
        return ret;
    }

    /**
     * Returns "" when no stored id carries this media code.
     */
    public String getMedia(String damId) {
        String ret = "";
        String key = getMediaCode(damId);
        if(this.media.containsKey(key)) {
            ret = this.media.get(key);
        }
        return ret;
    }

    /**
     * Parses character 7, e.g. 2 for "ENGESVN2ET". It returns -1 for a null id, an id of the wrong
     * length, or a non-digit, because Integer.parseInt throws on "" and on a letter.
     */
    public static Integer getMediaTypeCode(String damId) {
        String key = "";
        if(damId != null && damId.length() == 10) {
            key = damId.substring(7, 8);
        }
        Integer ret = -1;
        try {
            ret = Integer.parseInt(key);
        }
        catch(NumberFormatException ignore) { }
        return ret;
    }

    /**
     * Returns "" when no stored id had this digit.
     */
    public String getMediaType(String damId) {
        String ret = "";
        Integer key = getMediaTypeCode(damId);
        if(this.mediaTypes.containsKey(key)) {
            ret = this.mediaTypes.get(key);
        }
        return ret;
    }

    /**
     * Uses the first id; addDamId ensures the other ids give the same code.
     */
    public String getVolumeCode() {
        String ret = "";
        if(damIds != null && !damIds.isEmpty()) {
            String s = damIds.iterator().next();
            ret = getVolumeCode(s);
        }
        return ret;
    }

    public static String getVolumeCode(String damId) {
        String ret = "";
        // The edition is left out so that the O, N and P ids of one version group together:
        // "ENGESVN2ET" gives "ENGESV" + '2' = "ENGESV2".
        if(damId != null && damId.length() > 7) {
            // First six characters plus the media type code, skipping the edition character
            String sixLetter = damId.substring(0, 6);
            Character mediaTypeCode = damId.charAt(7);
            ret = sixLetter + mediaTypeCode;
        }
        return ret;
    }

    public String getVersionCode() {
        String ret = "";
        if(damIds != null && !damIds.isEmpty()) {
            String s = damIds.iterator().next();
            ret = getVersionCodeFromDamId(s);
        }
        return ret;
    }

    public static boolean isDamIdOT(String dam) {
        String edition = getEditionFromDamId(dam);
        if(edition != null) {
            return edition.equals("O");
        }
        return false;
    }

    /**
     * Returns the single edition character at position 6, or "" for ids of 6 characters or fewer.
     */
    public static String getEditionFromDamId(String dam) {
        String ret = "";
        if(dam != null && dam.length() > 6) {
            ret = dam.substring(6, 7);
        }

        return ret;
    }

    /**
     * Both ids must be 10 characters and share a non-empty volume code, so "ENGESVO2ET" matches
     * "ENGESVN2DA" but not "ENGESVN1ET".
     */
    public static boolean matchingDamIds(String damId1, String damId2) {
        boolean b = false;
        if(damId1 != null && damId2 != null &&
                damId1.length() == 10 && damId1.length() == damId2.length()) {
            String volumeCode1 = getVolumeCode(damId1);
            String volumeCode2 = getVolumeCode(damId2);

            if(!volumeCode1.equals("") && volumeCode1.equals(volumeCode2)) {
                b = true;
            }
        }
        return b;
    }

    public static String getEditionNameFromDamId(Context context, String dam) {
        String edition = getEditionFromDamId(dam);
        return getEditionName(context, edition);
    }

    /**
     * O and N come from string resources and P from a literal; any other edition, or a null
     * context, gives "".
     */
    public static String getEditionName(Context context, String edition) {
        String ret = "";
        if(edition != null && context != null) {
            if(edition.equals("O")) {
                ret = context.getString(R.string.edition_ot);
            }
            else if(edition.equals("N")) {
                ret = context.getString(R.string.edition_nt);
            }
            else if (edition.equals("P")) {
                ret = "Scripture Portions";
            }
        }
        return ret;
    }

    /**
     * Replaces character 6: ("ENGESVN2ET", "O") gives "ENGESVO2ET". For a 6-character id the
     * edition is appended. Invalid input gives "".
     */
    public static String setEditionForDamId(String dam, String edition) {
        String ret = "";
        if(dam != null && dam.length() > 5 && edition != null && edition.length() == 1) {
            ret = dam.substring(0, 6);
            ret += edition;
            if(dam.length() > 7) {
                ret += dam.substring(7);
            }
        }
        return ret;
    }

    /**
     * Keeps characters 0–7 and appends the code, so anything past position 9 is dropped:
     * ("ENGESVN2ET", "DA") gives "ENGESVN2DA".
     */
    public static String setMediaCodeForDamId(String dam, String mediaCode) {
        String ret = "";
        if(dam != null && dam.length() > 7 && mediaCode != null && mediaCode.length() == 2) {
            ret = dam.substring(0, 8);
            ret += mediaCode;
        }
        return ret;
    }

    /**
     * Replaces character 7 and keeps the rest: ("ENGESVN2ET", "1") gives "ENGESVN1ET".
     */
    public static String setMediaTypeCodeForDamId(String dam, String mediaCode) {
        String ret = "";
        if(dam != null && dam.length() > 6 && mediaCode != null && mediaCode.length() == 1) {
            ret = dam.substring(0, 7);
            ret += mediaCode;
            if(dam.length() > 8) {
                ret += dam.substring(8);
            }
        }
        return ret;
    }

    /**
     * Characters 3–5, e.g. "ESV" from "ENGESVN2ET".
     */
    public static String getVersionCodeFromDamId(String dam) {
        String ret = "";
        if(dam != null && dam.length() > 5) {
            ret = dam.substring(3, 6);
        }
        return ret;
    }

    /**
     * Replaces characters 3–5 with a three-character code; shorter ids are padded by nothing, so
     * "ENG" plus "ABC" gives "ENGABC".
     */
    public static String setVersionCodeForDamId(String dam, String versionCode) {
        String ret = "";
        if(dam != null && dam.length() > 2 && versionCode != null && versionCode.length() == 3) {
            ret = dam.substring(0, 3);
            ret += versionCode;
            if(dam.length() > 6) {
                ret += dam.substring(6);
            }
        }
        return ret;
    }

    public static String getLanguageCodeFromDamId(String dam) {
        String ret = "";
        if(dam != null && dam.length() > 2) {
            ret = dam.substring(0, 3);
        }
        return ret;
    }

    /**
     * Scans ids in ascending order and returns the first whose edition matches and whose suffix
     * equals the code mapped to the given media name. It returns "" when none match.
     */
    public String getDamId(String mediaType, char edition) {
        String damId, ret = "";
        String searchMediaType = getCodeForMedia(mediaType);
        if(this.damIds != null && damIds.size() > 0) {
            for(Iterator<String> iterator = damIds.iterator(); iterator.hasNext();) {
                damId = iterator.next();
                Character editionCode = damId.charAt(6);
                String mediaCode = damId.substring(8);
                if(editionCode == edition &&
                        mediaCode.equals(searchMediaType)) {
                    ret = damId;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Prefers text over audio, and within each medium O, then N, then P. It returns null when no
     * id qualifies; otherwise getDamId may still return "" if the media map lacks a code for
     * "text" or "audio".
     */
    public String getInitialDamId() {
        if(hasOTScripture()) {
            return getDamId("text", 'O');
        }
        else if(hasNTScripture()) {
            return getDamId("text", 'N');
        }
        else if(hasPTScripture()) {
            return getDamId("text", 'P');
        }
        else if(hasOTAudio()) {
            return getDamId("audio", 'O');
        }
        else if(hasNTAudio()) {
            return getDamId("audio", 'N');
        }
        else if(hasPTAudio()) {
            return getDamId("audio", 'P');
        }

        return null;
    }

    @NonNull
    public String getDisplayName() {
        String ret = volumeName;
        if(damIds != null && !damIds.isEmpty()) {
            String dam = damIds.iterator().next();
            String mediaType = getMediaType(dam);
            if(!mediaType.equals("")) {
                ret += " " + mediaType;
            }
        }
        return ret;
    }

    public String getShortDisplayName() {
        return volumeName;
    }

    @NonNull
    @Override
    public String toString() {
        String ret;
        if (damIds != null) {
            ret = "DAM: " + damIds.toString() + ", VN: " + versionName + ", LN: " + languageName +
                    ", ISO: " + languageISO;
        } else {
            ret = "VN: " + versionName + ", LN: " + languageName + ", ISO: " + languageISO;
        }
        return ret;
    }

    @Override
    public int compareTo(@NonNull Volume another) {
        int ret = 0;
        try {
            final String thisCode = getVolumeCode();
            final String anotherCode = another.getVolumeCode();
            final String englishCode = getVolumeCode("ENGESVN2ET");
            if (thisCode.equals(englishCode) && !anotherCode.equals(englishCode)) {
                ret = -1;
            } else if (anotherCode.equals(englishCode) && !thisCode.equals(englishCode)) {
                ret = 1;
            } else {
                ret = thisCode.compareTo(anotherCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof Volume) {
            Volume v = (Volume)o;
            if(volumeName != null && v.volumeName != null) {
                return volumeName.equals(v.volumeName);
            }
        }
        return false;
    }
}
