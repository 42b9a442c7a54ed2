/*
 * Builds HttpURLConnection objects that are set up but not yet connected, for calls to the
 * service. Each helper opens the connection and sets the method, a fixed User-Agent, and one
 * timeout value used for both connecting and reading. The request-bundle variant always uses POST
 * and adds the sync headers taken from the bundle. Paths are resolved against a base URL by URI
 * rules. Callers may then attach a TLS socket factory before they connect and send or read data.
 */
package com.valrefen.network.freeway;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

final class ApiUtils {

    private ApiUtils() {
    }

    private static final String ANDROID_FREEWAY_API_USER_AGENT = "FP-AndroidAppClient";

    /**
     * Rejects a bundle with no PosSyncId before any connection is opened. The attempt number is
     * sent as decimal text, so 3 becomes "3".
     */
    static HttpURLConnection setupUrlConnectionWithHeaders(RequestBundle requestBundle, String popendpoint, int timeout) throws IOException, URISyntaxException {
        if (requestBundle.getPosSyncId() == null) {
            throw new IllegalArgumentException("PosSyncID cannot be null!");
        }

        URL freewayServiceURL = requestBundle.getUrl();
        HttpURLConnection connection =
                (HttpURLConnection) (appendPathToUrl(freewayServiceURL, popendpoint)).openConnection();
        connection.setRequestMethod("POST");
        // Sends the unmasked text of the id, not its masked form.
        connection.setRequestProperty("PosSyncId", requestBundle.getPosSyncId().toUnmaskedString());
        connection.setRequestProperty("PosSyncAttemptNum", Integer.toString(requestBundle.getPosSyncAttemptNum()));
        connection.setRequestProperty("User-Agent", ANDROID_FREEWAY_API_USER_AGENT);
        // The value is in milliseconds and bounds connect and read separately, so one call can
        // take up to about twice this long.
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        // Allows a request body, which the caller writes after this returns.
        connection.setDoOutput(true);
        return connection;
    }

    static HttpURLConnection setupSimpleGetRequest(URL url, int timeout) throws IOException {
        return setupSimpleRequest(url, "GET", false, timeout);
    }

    static HttpURLConnection setupSimplePostRequest(URL url, int timeout) throws IOException {
        return setupSimpleRequest(url, "POST", true, timeout);
    }

    static HttpURLConnection setupSimpleGetRequest(URL url, String path, int timeout) throws IOException, URISyntaxException {
        return setupSimpleRequest(appendPathToUrl(url, path), "GET", false, timeout);
    }

    static HttpURLConnection setupSimplePostRequest(URL url, String path, int timeout) throws IOException, URISyntaxException {
        return setupSimpleRequest(appendPathToUrl(url, path), "POST", true, timeout);
    }

    /**
     * openConnection does not contact the server yet; that happens when the caller connects,
     * writes or reads.
     */
    private static HttpURLConnection setupSimpleRequest(URL url, String method, boolean doOutput, int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("User-Agent", ANDROID_FREEWAY_API_USER_AGENT);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setDoOutput(doOutput);
        return connection;
    }

    private static URL appendPathToUrl(URL freewayServiceURL, String path) throws URISyntaxException, MalformedURLException {
        return freewayServiceURL.toURI().resolve(path).toURL();
    }

    /**
     * Only HTTPS connections get the factory, and a null factory leaves the default in place. Call
     * this before the connection connects, or the factory is not used.
     */
    static void setOptionalTlsSocketFactory(HttpURLConnection connection, TlsSocketFactory tlsSocketFactory) {
        if (connection instanceof HttpsURLConnection && tlsSocketFactory != null) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(tlsSocketFactory);
        }
    }
}
