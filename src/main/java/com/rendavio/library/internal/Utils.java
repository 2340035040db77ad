package com.rendavio.library.internal;

import android.content.Context;
import android.content.SharedPreferences;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public class Utils {

    public static RequestInterceptor getRequestInterceptor(final String apikey) {
        return new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("apikey", apikey);
            }
        };
    }

    public static TrackerService buildService(String apikey) {
        RestAdapter.Builder builder = new RestAdapter.Builder();
        builder.setEndpoint(System.getProperty("rendavio.server", "https://tracker.example:8256"));
        builder.setRequestInterceptor(getRequestInterceptor(apikey));
        return builder.build().create(TrackerService.class);
    }

    public static class Prefs {

        SharedPreferences prefs;

        public Prefs(Context context) {
            prefs = context.getSharedPreferences("rendavio-prefs", Context.MODE_PRIVATE);
        }
    }

    /**
     * Returns true for server error codes that are treated as recoverable.
     */
    public static boolean isRecoverable(int code) {
        return code == 502 // bad gateway
                || code == 503 // service unavailable
                || code == 504 // gateway timeout
                || code == 507 // insufficient storage
                || code == 509 // bandwidth limit exceeded
                || code == 511 // network auth required
                || code == 598 // network read timeout error
                || code == 599; // network timeout error
    }
}
