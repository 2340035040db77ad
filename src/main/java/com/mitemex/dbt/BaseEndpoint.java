package com.mitemex.dbt;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

/**
 * What all endpoints share: the API key and the request itself.
 */
class BaseEndpoint {

    /**
     * The API Key sent with every request, set through Dbt.setApiKey.
     */
    static String apiKey = null;

    /**
     * Sends one GET request on the calling thread and parses the answer, a JSON array, with Gson.
     *
     * @param path       The path of the request on the DBT server, e.g. "/chapters".
     * @param type       The type of the parsed answer, a List of model objects.
     * @param parameters The query; null or empty values are left out.
     * @return The parsed list, or null when the answer is empty.
     * @throws Exception On a network error, an answer other than 200, or JSON that does not fit.
     */
    static <T> List<T> request(String path, Type type, HashMap<String, String> parameters) throws Exception {
        InputStreamReader reader = new RestClient(apiKey).execute(path, parameters);
        try {
            return new Gson().fromJson(reader, type);
        } finally {
            reader.close();
        }
    }
}
