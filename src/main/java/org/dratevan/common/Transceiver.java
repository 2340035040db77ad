/*
 * Builds and sends HTTP and HTTPS requests for the tracker. The constructor loads a BKS keystore
 * bundled as a raw resource and turns it into a TLS context whose trust managers check server
 * certificates against that store. doRequest first checks that the device has a connected active
 * network. It then appends the resource path and query parameters to a base Uri, opens the
 * connection, attaches the pinned socket factory for any non-http scheme and sets timeouts.
 * doPostRequest uses it to send a JSON body and reduce the exchange to a single status code.
 */
package org.dratevan.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.commons.io.IOUtils;
import org.dratevan.eventtracker.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle network-level transactions (HTTP Requests)
 */
public class Transceiver {

    static final Logger logger = LoggerFactory.getLogger(Transceiver.class);

    /**
     * TLS context built from the bundled keystore; left null when the keystore cannot be loaded,
     * in which case doRequest refuses any non-http URL.
     */
    SSLContext sslContext;
    /**
     * Cache of the loaded keystore, filled by loadKeyStore and reset to null if loading fails, so
     * a later call on the same instance tries again.
     */
    private KeyStore keyStore = null;

    /**
     * Construct a Transceiver.
     */
    public Transceiver(Context context) throws TransceiverException {
        try {
            KeyStore trustStore = loadKeyStore(context);
            if (trustStore == null)
                return; // sslContext stays null, so doRequest refuses https
            // Initializing the default trust algorithm with only the bundled store means
            // certificates are validated against that store's entries, not the system roots.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);

            sslContext = SSLContext.getInstance("TLS");
            assert sslContext != null;
            // Null key managers mean no client certificate is offered; null randomness selects the
            // platform default SecureRandom.
            sslContext.init(null, tmf.getTrustManagers(), null);

        } catch (NoSuchAlgorithmException e) {
            logger.error("HTTP NoSuchAlgorithmException: ", e);
            throw new TransceiverException("Sorry, could not reach the server. Invalid security algorithm.");

        } catch (KeyManagementException e) {
            logger.error("HTTP KeyManagementException: ", e);
            throw new TransceiverException("Sorry, could not reach the server. Security key corrupt.");

        } catch (KeyStoreException e) {
            logger.error("DescriptionNeeded", e);
            throw new TransceiverException("Sorry, could not reach the server. Unable to initialize.");
        }
    }

    /**
     * Load KeyStore used for the first time
     */
    private synchronized KeyStore loadKeyStore(Context context) {
        // Repeat calls return the cached store; the method is synchronized so concurrent callers
        // do not load it twice.
        if (this.keyStore != null)
            return this.keyStore;

        InputStream in;
        KeyStore trustStore = null;
        try {
            // Any failure below, such as an unavailable keystore type, a missing resource, a wrong
            // password or corrupt data, lands in the catch, which clears the cache and returns
            // null.
            this.keyStore = KeyStore.getInstance("BKS");
            in = context.getResources().openRawResource(R.raw.pinned_keys_keystore);
            try {
                char[] passwordUsedToDetectCorruptionNotToProtectTheContents = "secret".toCharArray();
                this.keyStore.load(in,  passwordUsedToDetectCorruptionNotToProtectTheContents);

            } finally {
                // Closed in finally so the resource stream is released even when load throws.
                in.close();
            }

            // Reached only after a successful load; on failure trustStore stays null.
            trustStore = this.keyStore;
        }
        catch (Exception e)
        {
            logger.error("Unable to load the bundled keystore: ", e);
            this.keyStore = null;
        }

        return trustStore;
    }

    public int doPostRequest(Uri baseUrl, String resource, List<NameValuePair> parameters, String body, Context context)
            throws UnknownHostException, TransceiverException {

        // 1 is not an HTTP code; it is returned when no response code was read, for example when
        // writing the body or reading the status fails with an IOException.
        int status = 1;

        HttpURLConnection urlConnection = doRequest(baseUrl, resource, parameters, context);
        if (urlConnection != null) {

            try {
                byte[] bodyBytes = body.getBytes();
                urlConnection.addRequestProperty("Content-type", "application/json; charset=utf-8");
                urlConnection.setDoOutput(true);
                // Fixed-length mode sends the byte count (not the character count) as
                // Content-Length and streams the body without buffering; it must be set before
                // getOutputStream is called.
                urlConnection.setFixedLengthStreamingMode(bodyBytes.length);

                try {
                    urlConnection.getOutputStream().write(bodyBytes);

                    // Codes of 400 and above only get their error body logged; the status itself
                    // is returned unchanged.
                    status = urlConnection.getResponseCode();
                    if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                        try {

                            // getErrorStream can be null when the server sent no body.
                            InputStream errorStream = urlConnection.getErrorStream();
                            if (errorStream != null) {
                                String responseString = IOUtils.toString(errorStream);
                                if (!responseString.isEmpty()) {
                                    logger.debug("Transceiver:doPostRequest Error Response: " + responseString);
                                }
                            }
                        } catch (IOException e) {
                            logger.debug("Transceiver:doPostRequest: Error converting HttpResponse Entity to String: " + e.toString());
                            e.printStackTrace();
                        }
                    }
                } catch (SSLHandshakeException e) {
                    logger.error("Transceiver:doPostRequest: Unable verify Identity of endpoint:: ", e);
                    throw new TransceiverException("Unable verify Identity of endpoint: " + e.toString());
                } catch (IOException e) {
                    logger.debug("Transceiver:doPostRequest: Error converting HttpResponse Entity to String: ", e);
                }

                logger.trace("HTTP Response - Status:  {}", status);

            } finally {
                // Runs even when the handshake exception propagates, so the connection is always
                // released.
                urlConnection.disconnect();
            }
        }

        return status;
    }

    /**
     * Perform the HTTP request
     */
    public HttpURLConnection doRequest(Uri baseUrl, String resource, List<NameValuePair> parameters, Context context)
            throws UnknownHostException, TransceiverException {

        HttpURLConnection urlConnection = null;

        // Without a connected active network the request fails at once with UnknownHostException.
        if (isHostReachable(context)) {

            // build the request Uri
            Uri.Builder uriBuilder = baseUrl.buildUpon();
            // The resource is appended without encoding, so a trailing slash as in
            // "VideoPlayEvent/" is kept and any needed escaping must already be present.
            uriBuilder.appendEncodedPath(resource);

            try {
                if (parameters != null) {
                    for (Iterator<NameValuePair> paramIter = parameters.iterator(); paramIter.hasNext(); ) {
                        NameValuePair param = paramIter.next();

                        String valueS = param.getValue();
                        assert valueS != null && !valueS.isEmpty();
                        // appendQueryParameter encodes both name and value, so each pair becomes
                        // one name=value entry in the query string.
                        uriBuilder.appendQueryParameter(param.getName(), param.getValue());
                    }
                }

                Uri requestUri = uriBuilder.build();

                // A malformed string throws MalformedURLException, an IOException handled below.
                URL requestURL = new URL(requestUri.toString());
                urlConnection = (HttpURLConnection) requestURL.openConnection();
                // Any scheme other than plain http is treated as HTTPS and gets the pinned socket
                // factory; with no TLS context the request is refused rather than sent with
                // default trust.
                if (!requestURL.getProtocol().equals("http")) {
                    HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) urlConnection;
                    if (sslContext == null)
                        throw new TransceiverException("Sorry, could not reach the server. " +
                                "The security system is uninitialized.");
                    httpsUrlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                }
                // Timeouts are in milliseconds: 3 s to connect and 15 s per read.
                int timeoutConnection = 3000;
                urlConnection.setConnectTimeout(timeoutConnection);

                int timeoutSocket = 15000;
                urlConnection.setReadTimeout(timeoutSocket);

                logger.trace("HTTP Uri:  {}", requestUri.toString());

            } catch (UnknownHostException e) {
                logger.trace("HTTP UnknownHostException: ", e);
                throw e;

            } catch (ClientProtocolException e) {
                logger.error("HTTP ClientProtocolException: ", e);
                throw new TransceiverException("Sorry, could not reach the server.  Try again later");

            } catch (IOException e) {

                logger.debug("HTTP IOException: ", e);
                throw new TransceiverException("Sorry, could not reach the server.  Try again later");

            } catch (OutOfMemoryError e) {

                logger.info("HTTP OutOfMemoryError: ", e);
                throw new TransceiverException("Sorry, could not reach the server.  Out of memory");

            }
        } else {
            throw new UnknownHostException();
        }

        // openConnection does not connect, so the caller owns this connection, performs the
        // exchange and must call disconnect.
        return urlConnection;
    }

    /**
     * Only checks whether the active network is connected, without contacting any host; no active
     * network yields false.
     */
    public static boolean isHostReachable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            return activeNetwork.isConnected();
        }
        return false;
    }
}
