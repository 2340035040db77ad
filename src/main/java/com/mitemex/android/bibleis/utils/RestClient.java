package com.mitemex.android.bibleis.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import org.apache.commons.io.IOUtils;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Blocking HTTP client of the app's servers (call it off the UI thread). Every request sends the
 * parallel arrays keys/values (both may be null): GET and DELETE as the query string, POST and PUT
 * as an application/x-www-form-urlencoded body. The answer's body is parsed as JSON; an array is
 * returned as it is and an object is wrapped into a one-element array. A network failure, a non-2xx
 * answer or a body that does not parse gives null.
 *
 * All addresses hang off one base, the system property "bibleis.server":
 * BIS at <base>/bis (<base>/bis-test while the "debug_mode" preference of test builds is on),
 * DBT at <base>/dbt, DrateVan at <base>/dratevan, SirPortly at <base>/sirportly.
 */
public class RestClient {

    private static final String TAG = "RestClient";

    private static final String DBT_API_KEY = "YOUR_DBT_API_KEY";
    private static final String DBT_API_VERSION = "2";

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * The base address of the app's servers, without a trailing slash.
     */
    public static String getServerUrl() {
        String url = System.getProperty("bibleis.server", "http://localhost:8089");
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    private static String getBISUrl(Context context, String path) {
        boolean test_server = context != null
                && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("debug_mode", false);
        return getServerUrl() + (test_server ? "/bis-test/" : "/bis/") + path;
    }

    //------------------------------------------------------
    // BIS (accounts, annotations, banners)
    //------------------------------------------------------

    public static JSONArray BISGet(Context context, String path, String[] keys, String[] values) {
        return request("GET", getBISUrl(context, path), keys, values);
    }

    public static JSONArray BISPost(Context context, String path, String[] keys, String[] values) {
        return request("POST", getBISUrl(context, path), keys, values);
    }

    public static JSONArray BISPut(Context context, String path, String[] keys, String[] values) {
        return request("PUT", getBISUrl(context, path), keys, values);
    }

    public static JSONArray BISDelete(Context context, String path, String[] keys, String[] values) {
        return request("DELETE", getBISUrl(context, path), keys, values);
    }

    /**
     * True when the BIS server answers GET <bis>/ping with 2xx.
     */
    public static boolean BISPing(Context context) {
        HttpURLConnection connection = null;
        try {
            connection = open("GET", getBISUrl(context, "ping"));
            return connection.getResponseCode() / 100 == 2;
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    //------------------------------------------------------
    // Other services
    //------------------------------------------------------

    /**
     * GET on the Bible content API; the API key and version are added here.
     */
    public static JSONArray DBTGet(Context context, String path, String[] keys, String[] values) {
        String url = getServerUrl() + "/dbt/" + path + "?key=" + DBT_API_KEY + "&v=" + DBT_API_VERSION;
        return request("GET", url, keys, values);
    }

    public static JSONArray DrateVanGet(Context context, String method, String[] keys, String[] values) {
        return request("GET", getServerUrl() + "/dratevan/" + method, keys, values);
    }

    public static JSONArray SirPortlyPost(Context context, String method, String[] keys, String[] values) {
        return request("POST", getServerUrl() + "/sirportly/" + method, keys, values);
    }

    //------------------------------------------------------
    // Transport
    //------------------------------------------------------

    private static HttpURLConnection open(String method, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    private static JSONArray request(String method, String url, String[] keys, String[] values) {
        HttpURLConnection connection = null;
        try {
            String params = encode(keys, values);
            boolean has_body = method.equals("POST") || method.equals("PUT");
            if (!has_body && params.length() > 0) {
                url += (url.contains("?") ? "&" : "?") + params;
            }
            if (GlobalResources.isDebug()) {
                Log.d(TAG, method + " " + url);
            }

            connection = open(method, url);
            if (has_body) {
                byte[] body = params.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }

            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                Log.e(TAG, method + " " + url + " answered " + status);
                return null;
            }
            InputStream in = connection.getInputStream();
            String text;
            try {
                text = IOUtils.toString(in, StandardCharsets.UTF_8);
            } finally {
                in.close();
            }

            Object json = new JSONParser().parse(text);
            if (json instanceof JSONArray) {
                return (JSONArray) json;
            }
            JSONArray array = new JSONArray();
            array.add(json);
            return array;
        } catch (Exception e) {
            Log.e(TAG, method + " " + url + " failed", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * "k1=v1&k2=v2" URL-encoded in UTF-8; pairs whose value is null are left out.
     */
    private static String encode(String[] keys, String[] values) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        if (keys != null && values != null) {
            for (int i = 0; i < keys.length && i < values.length; i++) {
                if (keys[i] == null || values[i] == null) continue;
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(keys[i], "UTF-8")).append('=').append(URLEncoder.encode(values[i], "UTF-8"));
            }
        }
        return builder.toString();
    }
}
