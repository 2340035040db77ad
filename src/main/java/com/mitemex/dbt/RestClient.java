/*
 * Builds and sends an authenticated GET request to the DBT server and returns the response body as
 * a character reader. The API key goes in a header, a HAL JSON response is requested, and any
 * status other than 200 becomes an exception.
 */
package com.mitemex.dbt;

import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class RestClient {

    private final String API_VERSION = "3";
    private final String BASE_URL_STAGING = "http://core01.dbt.io:8484";
    /**
     * This is read once per instance from the dbt.server system property, and execute builds every
     * URL from this base rather than the staging one.
     */
    private final String BASE_URL_PROD = System.getProperty("dbt.server", "https://v3.dbt.io");

    private final String API_HEADER_KEY = "apikey";

    private final String API_VERSION_PARAM = "v";

    /**
     * The API Key used to authenticate with DBT.
     */
    private String apiKey = null;

    public RestClient(String apiKey) {
        this.apiKey = apiKey;
    }

    public InputStreamReader execute(String uri, HashMap<String, String> parameters) throws Exception {

        Uri.Builder b = Uri.parse(BASE_URL_PROD).buildUpon();

        b.path(uri);

        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            // Null or empty values are skipped, so a blank identifier leaves its key out of the
            // query entirely instead of sending it empty.
            if ((entry.getValue() != null) && !entry.getValue().equals(""))
                b.appendQueryParameter(entry.getKey(), entry.getValue());
        }

        Log.e("TAG", b.build().toString());

        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpRequest = new HttpGet(b.build().toString());

        httpRequest.addHeader(API_HEADER_KEY, apiKey);
        httpRequest.addHeader("Accept", "application/hal+json");

        HttpResponse httpResponse = httpClient.execute(httpRequest);

        HttpEntity httpEntity = httpResponse.getEntity();
        // The stream is unwrapped from gzip when the entity's content encoding says it is
        // compressed.
        InputStream is = AndroidHttpClient.getUngzippedContent(httpEntity);

        // On an error status the body stream is closed before throwing, and the message is the
        // server's reason phrase.
        if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            if (is != null)
                is.close();
            throw new Exception(httpResponse.getStatusLine().getReasonPhrase());
        }

        return new InputStreamReader(is);
    }
}
