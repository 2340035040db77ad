package com.mitemex.dbt;

import com.mitemex.dbt.callback.SearchCallback;
import com.mitemex.dbt.model.Book;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchEndpoint extends BaseEndpoint {

    /**
     * Retrieves the books of the given DAM ID.
     *
     * @param searchString The DAM ID to look up.
     * @param callback     A Callback which will receive the success or failure
     *                     of the network request.
     */
    public void searchBooks(String searchString, final SearchCallback callback) {

        HashMap<String, String> parameters = new HashMap<String, String>();
        List<Book> results = new ArrayList<Book>();
        // The anonymous subclass keeps the element type at runtime for Gson.
        TypeToken<List<Book>> typeToken = new TypeToken<List<Book>>() {
        };

        // resource is always "books". An empty searchString is dropped from the query by
        // RestClient.
        parameters.put("resource", "books");
        parameters.put("dam_id", searchString);

        NetworkTask networkTask = new NetworkTask("/library/verse", results, typeToken.getType(), parameters, callback);
        networkTask.execute();
    }

}
