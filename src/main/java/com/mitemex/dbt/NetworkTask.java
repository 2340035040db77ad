package com.mitemex.dbt;

import android.os.AsyncTask;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

/**
 * Runs one DBT request off the main thread. The parsed elements are added to the given results
 * list, which is then handed to the callback's success on the main thread; any failure goes to
 * the callback's failure instead.
 */
class NetworkTask<T> extends AsyncTask<Void, Void, Exception> {

    private final String path;
    private final List<T> results;
    private final Type type;
    private final HashMap<String, String> parameters;
    private final Callback<T> callback;

    /**
     * @param path       The path of the request, e.g. "/chapters".
     * @param results    The list the parsed elements are added to.
     * @param type       The Gson type of the answer, a List of model objects.
     * @param parameters The query parameters.
     * @param callback   Receives the results or the failure.
     */
    NetworkTask(String path, List<T> results, Type type, HashMap<String, String> parameters, Callback<T> callback) {
        this.path = path;
        this.results = results;
        this.type = type;
        this.parameters = parameters;
        this.callback = callback;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        try {
            List<T> parsed = BaseEndpoint.request(path, type, parameters);
            if (parsed != null) {
                results.addAll(parsed);
            }
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception e) {
        if (e == null) {
            callback.success(results);
        } else {
            callback.failure(e);
        }
    }
}
