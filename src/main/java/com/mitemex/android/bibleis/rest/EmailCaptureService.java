/*
 * Retrofit interface that posts an email-capture body to /email-capture and hands the raw response
 * to a callback.
 */
package com.mitemex.android.bibleis.rest;

import com.mitemex.android.bibleis.dataclasses.EmailCaptureBody;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.POST;

public interface EmailCaptureService {
    @POST("/email-capture")
    void captureEmail(@Body EmailCaptureBody body, Callback<Response> cb);
}
