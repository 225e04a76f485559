/*
 * Sends GET or POST requests through Apache DefaultHttpClient and returns the response body as a
 * string. The overloads build the request, optionally adding a "uuid" header and a JSON body. All
 * of them then go through request(), which creates a fresh client with 10-second timeouts, adds
 * JSON headers, rejects unsuccessful status codes and reads the body.
 */
package com.cynorio.http;

import android.util.Log;

import com.cynorio.utils.TimeUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class HttpClient {
    private static final String TAG = HttpClient.class.getSimpleName();

    /**
     * In seconds; request() converts it to milliseconds for both the connect and the socket
     * timeout.
     */
    private static final int CONNECTION_TIMEOUT = 10;

    public String get(String url) throws IOException {
        return this.request(new HttpGet(url));
    }

    public String get(String url, String uuid) throws IOException {
        HttpGet request = new HttpGet(url);
        request.setHeader("uuid", uuid);

        return this.request(request);
    }

    public String post(String url, JSONObject json) throws IOException {
        HttpPost request = new HttpPost(url);

        // No charset is given here, so the library's default applies, unlike the uuid overload,
        // which passes UTF-8.
        StringEntity stringEntity = new StringEntity(json.toString());
        request.setEntity(stringEntity);

        return this.request(request);
    }

    public String post(String url, JSONObject json, String uuid) throws IOException {
        HttpPost request = new HttpPost(url);

        request.setHeader("uuid", uuid);
        StringEntity stringEntity = new StringEntity(json.toString(), "UTF-8");
        request.setEntity(stringEntity);

        return this.request(request);
    }

    public String request(final HttpRequestBase request) throws IOException {
        String result = null;
        Log.d(TAG, "Request url: " + request.getURI());

        // A new client is built on every call, so connections are not reused between requests.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpParams httpParams = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, TimeUtils.secondsToMilliseconds(CONNECTION_TIMEOUT));
        HttpConnectionParams.setSoTimeout(httpParams, TimeUtils.secondsToMilliseconds(CONNECTION_TIMEOUT));

        // Both headers are added to every request, GETs included.
        request.addHeader("accept", "application/json");
        request.addHeader("Content-type", "application/json");

        HttpResponse response = httpClient.execute(request);
        StatusLine statusLine = response.getStatusLine();

        // Codes of 400 and above (e.g. 404, 500) and below 200 throw with the reason phrase;
        // 200–399 fall through and the body is read.
        if (statusLine != null && (statusLine.getStatusCode() >= HttpStatus.SC_BAD_REQUEST || statusLine.getStatusCode() < HttpStatus.SC_OK)) {
            throw new IOException(statusLine.getReasonPhrase());
        }

        HttpEntity responseEntity = response.getEntity();
        // A response without an entity returns null, which callers treat as no data.
        if (responseEntity != null) {
            InputStream responseStream = responseEntity.getContent();

            result = convertStreamToString(responseStream);

            responseStream.close();
        }

        return result;
    }

    private static String convertStreamToString(InputStream is)
            throws IOException {
        // Decodes with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        // readLine drops line terminators, so a multi-line body is joined into one line without
        // newlines.
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }
}
