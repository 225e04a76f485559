/*
 * Runs a POST call off the main thread as an Android AsyncTask and hands the parsed result or the
 * thrown exception to a listener on the main thread. doInBackground either reuses a response
 * preset with setResponse or calls request(), and wraps the outcome in a RequestResult.
 * onPostExecute then routes that result to onException or onResponse, which store it and forward
 * it to the listener. Subclasses override getUrl and request to pick a server from the shared list
 * by index and to build their own JSON body.
 */
package com.cynorio.http.request;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.cynorio.App;
import com.cynorio.db.WebServer;
import com.cynorio.http.HttpClient;

import java.util.List;

import org.json.JSONObject;

public abstract class HttpPostRequest<T> extends AsyncTask<Void, Void, HttpPostRequest.RequestResult<T>> {

    App app;
    HttpClient client;
    String endpoint;
    /**
     * Read once per instance; the constructor's get(0) means this list must hold at least one
     * server.
     */
    private final List<WebServer> serverList = WebServer.getWebServers();

    private Class<T> resultClass;
    private T response;

    public String getWebServer(int index) {
        return serverList.get(index).host;
    }

    public HttpPostRequest(App app) {
        this.app = app;
        this.client = new HttpClient();
        this.endpoint = serverList.get(0).host;
    }

    public HttpPostRequest(App app, Class<T> resultClass) {
        this(app);
        this.resultClass = resultClass;
    }

    public T getResponse() {
        return response;
    }

    public void setResponse(T response) {
        this.response = response;
    }

    public String getUrl() {
        return endpoint;
    }

    OnResponseListenerForPostRequest<T> onResponseListener;

    public interface OnResponseListenerForPostRequest<T> {
        void onResponse(T response);

        void onException(Exception e);
    }

    public void setOnResponseListener(OnResponseListenerForPostRequest<T> onResponseListener) {
        this.onResponseListener = onResponseListener;
    }

    @Override
    protected RequestResult<T> doInBackground(Void... params) {
        // A response set in advance skips the network entirely, so calling setResponse before
        // execute replays a known value through the same listener path.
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

        // A non-null exception wins; otherwise the response is delivered even when it is null.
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

    /**
     * The default body is an empty JSON object, and a null reply from the client comes back as
     * null rather than as an exception, so onResponse receives null.
     */
    public T request() throws Exception {
        String url = getUrl();
        JSONObject obj = new JSONObject();
        final String response = client.post(url, obj);
        if (response == null) {
            return null;
        } else {
            Gson gson = new Gson();
            return gson.fromJson(response, resultClass);
        }
    }

    // Next server index, wrapping around to the first one
    public int endlessUpdateServerIndex(int index){
        return (index < serverList.size() - 1) ? ++index : 0;
    }

    /**
     * Unlike the wrapping variant, this returns -1 after the last server so callers can stop: with
     * three servers, 0 gives 1, 1 gives 2 and 2 gives -1.
     */
    public int updateServerIndex(int index){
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
}
