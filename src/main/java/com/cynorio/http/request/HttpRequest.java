/*
 * Runs a GET call off the main thread as an Android AsyncTask and delivers the Gson-parsed result
 * or the thrown exception to a listener on the main thread. doInBackground reuses a response
 * preset with setResponse or calls request(), and packs the outcome into a RequestResult.
 * onPostExecute routes that result to onException or onResponse. Subclasses override getUrl,
 * request and getCacheTime. Requests compare and hash by their URL, and each carries a cache time,
 * 30 seconds by default.
 */
package com.cynorio.http.request;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.cynorio.App;
import com.cynorio.db.WebServer;
import com.cynorio.http.HttpClient;

import java.util.List;

public abstract class HttpRequest<T> extends AsyncTask<Void, Void, HttpRequest.RequestResult<T>> {

    App app;
    HttpClient client;
    String endpoint;
    private final List<WebServer> serverList = WebServer.getWebServers();

    public String getWebServer(int index) {
        return serverList.get(index).host;
    }

    private Class<T> resultClass;
    private T response;

    public OnResponseListener<T> getOnResponseListener() {
        return onResponseListener;
    }

    public T getResponse() {
        return response;
    }

    public void setResponse(T response) {
        this.response = response;
    }

    public HttpRequest(App app) {
        this.app = app;
        this.client = new HttpClient();
        // An empty list or a null first host leaves the endpoint as an empty string instead of
        // failing, but subclasses that build URLs from getWebServer(index) still need that index
        // to exist.
        this.endpoint = serverList != null && serverList.size() > 0 ?
                (serverList.get(0).host != null ? serverList.get(0).host : "") : "";
    }

    public HttpRequest(App app, Class<T> resultClass) {
        this(app);
        this.resultClass = resultClass;
    }

    public String getUrl() {
        return endpoint;
    }

    OnResponseListener<T> onResponseListener;

    public interface OnResponseListener<T> {
        void onResponse(T response);

        void onException(Exception e);
    }

    public void setOnResponseListener(OnResponseListener<T> onResponseListener) {
        this.onResponseListener = onResponseListener;
    }

    @Override
    protected RequestResult<T> doInBackground(Void... params) {
        // A preset response skips request(), so the listener gets it without any network call.
        if (response != null) {
            return new RequestResult<>(response, null);
        } else {
            try {
                return new RequestResult<>(request(), null);
            } catch (Exception e) {
                e.printStackTrace();
                return new RequestResult<>(null, e);
            }
        }
    }

    @Override
    protected void onPostExecute(RequestResult<T> result) {
        super.onPostExecute(result);

        if (result.exception != null) {
            onException(result.exception);
        } else {
            onResponse(result.response);
        }
    }

    public void onException(Exception e) {
        Log.e("HttpRequest", "onException", e);
        if (onResponseListener != null) {
            onResponseListener.onException(e);
        }
    }

    public void onResponse(T response) {
        this.response = response;
        if (onResponseListener != null) {
            onResponseListener.onResponse(response);
        }
    }

    public T request() throws Exception {
        String url = getUrl();
        // A null body is returned as null, which onPostExecute passes on as a normal response, not
        // as an exception.
        final String response = client.get(url);
        if (response == null) {
            return null;
        } else {
            Gson gson = new Gson();
            return gson.fromJson(response, resultClass);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Two requests are equal when their URLs are equal.
        if (this == obj) {
            return true;
        }
        // Any subclass qualifies, so two different request types that build the same URL count as
        // equal; getUrl is the overridden one, so parameters built into the URL take part in the
        // comparison.
        if (!(obj instanceof HttpRequest)) {
            return false;
        }
        return TextUtils.equals(this.getUrl(), ((HttpRequest<?>) obj).getUrl());
    }

    @Override
    public int hashCode() {
        String url = getUrl();
        // Null and empty URLs both hash to 0, which keeps hashCode consistent with equals.
        return TextUtils.isEmpty(url) ? 0 : url.hashCode();
    }

    // Next server index, wrapping around to the first one
    public int endlessUpdateServerIndex(int index){
        return (index < serverList.size() - 1) ? ++index : 0;
    }

    public int updateServerIndex(int index){
        // Returns -1 after the last server rather than wrapping: with two servers, 0 gives 1 and 1
        // gives -1.
        return (index < serverList.size() - 1) ? ++index : -1;
    }

    public static class RequestResult<T> {
        T response;
        Exception exception;

        private RequestResult(T response, Exception exception) {
            this.response = response;
            this.exception = exception;
        }
    }

    private static final int CACHE_TIME = 30 * 1000; // 30 sec

    /**
     * Subclasses override this to keep their results longer; the value is in milliseconds, 30 *
     * 1000 here.
     */
    public int getCacheTime() {
        return CACHE_TIME;
    }
}
