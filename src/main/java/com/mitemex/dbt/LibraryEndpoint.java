/*
 * Requests the chapters of one book. It puts the DAM ID and book code into query parameters and
 * passes them to a NetworkTask for the /chapters path, along with an empty result list and its
 * element type, so that the task can report to the callback.
 */
package com.mitemex.dbt;

import com.mitemex.dbt.callback.ChapterCallback;
import com.mitemex.dbt.model.Chapter;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class LibraryEndpoint extends BaseEndpoint {

    public void getChapter(String damId, String bookId, final ChapterCallback callback) {

        HashMap<String, String> parameters = new HashMap<String, String>();

        List<Chapter> results = new ArrayList<Chapter>();
        // The anonymous subclass keeps the generic type List<Chapter>, which erasure would
        // otherwise drop, so Gson can build the right element type.
        TypeToken<List<Chapter>> typeToken = new TypeToken<List<Chapter>>() {
        };

        parameters.put("dam_id", damId);
        parameters.put("book_code", bookId);

        NetworkTask networkTask = new NetworkTask("/chapters", results, typeToken.getType(), parameters, callback);
        networkTask.execute();
    }

}
