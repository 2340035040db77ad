/*
 * Models a server reply whose status code sits inside a nested result object.
 */
package com.rendavio.library.internal;

public class EtResponse {

    ResponseWrapper result;

    public int getCode() { return result.getCode(); }

    static class ResponseWrapper {
        int code;

        public int getCode() { return code; }
    }
}
