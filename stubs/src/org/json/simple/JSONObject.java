/*
 * Stand-in for json-simple 1.1.1's org.json.simple.JSONObject. This class sits ahead of the
 * json-simple jar on the class path and replaces the jar's own JSONObject: it behaves as the
 * library documents it (a HashMap written out as a JSON object text), so JSONParser, JSONValue and
 * JSONArray from the jar keep working with it, and it adds the two typed getters the app calls,
 * getString(String) and getInt(String).
 */
package org.json.simple;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A JSON object: key/value pairs in a HashMap. Keys are written as strings; values are written
 * by JSONValue (strings, numbers, booleans, null, maps, lists, JSONAware and JSONStreamAware).
 */
public class JSONObject extends HashMap implements Map, JSONAware, JSONStreamAware {

    private static final long serialVersionUID = -503443796854799292L;

    /** An empty object (JSONParser builds every parsed object with this). */
    public JSONObject() {
        super();
    }

    /**
     * An object holding the mappings of the given map.
     * @param map
     */
    public JSONObject(Map map) {
        super(map);
    }

    /**
     * Writes a map as JSON object text to out; a null map is written as null.
     * JSONValue.writeJSONString calls this for every Map value.
     * @param map
     * @param out
     */
    public static void writeJSONString(Map map, Writer out) throws IOException {
        if (map == null) {
            out.write("null");
            return;
        }
        out.write('{');
        boolean first = true;
        for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            if (!first) {
                out.write(',');
            }
            first = false;
            out.write('"');
            out.write(JSONValue.escape(String.valueOf(entry.getKey())));
            out.write('"');
            out.write(':');
            JSONValue.writeJSONString(entry.getValue(), out);
        }
        out.write('}');
    }

    public void writeJSONString(Writer out) throws IOException {
        writeJSONString(this, out);
    }

    /**
     * A map as JSON object text; a null map gives "null".
     * JSONValue.toJSONString calls this for every Map value.
     * @param map
     */
    public static String toJSONString(Map map) {
        if (map == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer();
        sb.append('{');
        boolean first = true;
        for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            if (!first) {
                sb.append(',');
            }
            first = false;
            sb.append('"').append(JSONValue.escape(String.valueOf(entry.getKey()))).append('"');
            sb.append(':').append(JSONValue.toJSONString(entry.getValue()));
        }
        sb.append('}');
        return sb.toString();
    }

    public String toJSONString() {
        return toJSONString(this);
    }

    /** The JSON text of this object. */
    public String toString() {
        return toJSONString();
    }

    /**
     * The value under key as a string: null when the key is missing or holds JSON null, otherwise
     * String.valueOf(value) (so numbers and booleans read as their JSON text).
     * @param key
     */
    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * The value under key as an int: a Number's intValue, or a String holding a whole number
     * parsed. Throws NumberFormatException for a missing key, JSON null or a non-numeric value.
     * @param key
     */
    public int getInt(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value == null) {
            throw new NumberFormatException("No number under \"" + key + "\"");
        }
        return Integer.parseInt(String.valueOf(value));
    }
}
