package com.mitemex.dbt;

import java.util.List;

/**
 * Receives the outcome of an asynchronous DBT request, on the main thread: the parsed list, or
 * the exception that ended the request.
 *
 * @param <T> The model type of the list's elements.
 */
public abstract class Callback<T> {

    /**
     * Called with the results of a successful request.
     *
     * @param result The parsed results; empty when the server sent none.
     */
    public abstract void success(List<T> result);

    /**
     * Called when the request or the parsing of its answer failed.
     *
     * @param e The exception that ended the request.
     */
    public abstract void failure(Exception e);
}
