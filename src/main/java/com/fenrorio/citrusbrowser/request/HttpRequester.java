/*
 * Fetches a URL with GET and parses the body as one JSON object; every failure becomes a null
 * return.
 */
package com.fenrorio.citrusbrowser.request;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET of a JSON object.
 */
public class HttpRequester {

    /**
     * Applied to connecting and to each read separately, so each can wait up to 15 s before
     * failing.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Returns the response body as a JSONObject, or null on any failure: a bad URL, no connection,
     * a status other than 200, or a body that is not a JSON object.
     */
    public JSONObject send(String url) {
        // Declared outside the try so finally can disconnect it on every path, the early return
        // included.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getResponseCode sends the request and blocks, so send must not run on Android's main
            // thread.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Reads 4 KB at a time until read returns -1 at the end of the stream.
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            // A body that is a JSON array or not JSON at all throws here, and the catch turns that
            // into null.
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
