/*
 * Posts one EventReport to the tracker backend and sorts the outcome into three classes. The
 * constructor builds a Transceiver and parses the configured base URL. postEventReport wraps the
 * report's fields in a body shaped as {"events":[{...}]} and adds the application key as a query
 * parameter. It then maps the returned status, or the exception raised, to SUCCESS,
 * RECOVERABLE_ERROR or UNRECOVERABLE_ERROR.
 */
package org.dratevan.eventtracker;

import android.content.Context;
import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.dratevan.common.Transceiver;
import org.dratevan.common.TransceiverException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EventTrackerNetwork {

    static final Logger logger = LoggerFactory.getLogger(EventTrackerNetwork.class);

    final Transceiver transceiver;
    private Uri baseUrl;
    private Context context;

    public EventTrackerNetwork(Context context) {
        try {
            this.transceiver = new Transceiver(context);
        } catch (TransceiverException e) {
            // Transceiver setup failures become unchecked, so constructing this class can throw
            // RuntimeException.
            throw new RuntimeException(e);
        }
        this.context = context;
        this.baseUrl = Uri.parse(Constants.TRACKER_SERVICE_BASE_URL);
    }

    public EventTrackerNetwork.PostResult postEventReport(EventReport eventReport) {
        // Every path below overwrites this initial value.
        PostResult result = PostResult.UNRECOVERABLE_ERROR;

        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("apiKey", EventTracker.getInstance().getApplicationKey()));

        JSONObject jsonEventReport = new JSONObject();
        try {
            JSONArray jsonEvents = new JSONArray();
            jsonEventReport.put("events", jsonEvents);

            JSONObject jsonEvent = new JSONObject();
            // The report becomes the single element of the events array.
            jsonEvents.put(0, jsonEvent);

            Iterator<Map.Entry<String, Object>> fieldIter = eventReport.getFields().entrySet().iterator();
            while (fieldIter.hasNext()) {
                Map.Entry<String, Object> entry = fieldIter.next();
                // Boxed values keep their JSON type; a non-finite double such as NaN makes put
                // throw JSONException, which ends in UNRECOVERABLE_ERROR.
                jsonEvent.put(entry.getKey(), entry.getValue());
            }

            String body = jsonEventReport.toString();
            logger.trace("postEventReport: {}", body);

            try {
                int responseCode = this.transceiver.doPostRequest(this.baseUrl, eventReport.getResource(),
                        params, body, this.context);

                // Only 200 counts as success; for example, 503 is recoverable, while 404 or 201
                // falls to the default branch and is unrecoverable.
                switch (responseCode) {

                    case HttpURLConnection.HTTP_OK:
                        result = PostResult.SUCCESS;
                        logger.trace("postEventReport - Success: {}", responseCode);
                        break;

                    // Recoverable Error Cases
                    case 1: // Transceiver's code for a failed connection
                    case HttpURLConnection.HTTP_BAD_GATEWAY:
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                    case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                    case 507: // Insufficient Storage (WebDAV)
                    case 509: // Bandwidth Limit Exceeded (Apache Extension)
                    case 511: // Network Authentication Required
                    case 598: // Network Read Timeout Error
                    case 599: // Network Connect Timeout Error
                        // Transceiver's 1, gateway and availability failures and the timeout-style
                        // 5xx codes listed above all share this result.
                        result = PostResult.RECOVERABLE_ERROR;
                        logger.warn("postEventReport - Recoverable Error: {}", responseCode);
                        break;

                    default:
                        result = PostResult.UNRECOVERABLE_ERROR;
                        logger.error("postEventReport - Unrecoverable Error: {}", responseCode);
                        break;
                }
            } catch (UnknownHostException e) {
                result = PostResult.RECOVERABLE_ERROR;
                logger.info("postEventReport - UnknownHostException: ", e);
            } catch (TransceiverException e) {
                result = PostResult.RECOVERABLE_ERROR;
                logger.info("postEventReport - TransceiverException: ", e);
            }

        } catch (JSONException e) {
            logger.warn("postEventReport - Unrecoverable error - JSONException: ", e);
            result = PostResult.UNRECOVERABLE_ERROR;
        }

        return result;
    }

    /**
     * Outcome of one post, chosen from the response code or the exception raised.
     */
    enum PostResult {
        SUCCESS,
        UNRECOVERABLE_ERROR,
        RECOVERABLE_ERROR
    }

}
