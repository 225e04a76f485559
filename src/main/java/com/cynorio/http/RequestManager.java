/*
 * Caches HttpRequest objects in memory, keyed by their hashCode. A single scheduled thread removes
 * each entry after that request's cache time. execute() copies a cached response into the new
 * request before running it, or stores the request on a miss. request() returns a cached response
 * directly, or performs the request and caches it.
 */
package com.cynorio.http;

import com.cynorio.http.request.HttpRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RequestManager {

    private Map<Integer, HttpRequest> cache;
    private ScheduledExecutorService cacheTimeoutExecutor;

    public RequestManager() {
        cacheTimeoutExecutor = Executors.newSingleThreadScheduledExecutor();
        // Synchronized because entries are also removed on the executor's thread.
        cache = Collections.synchronizedMap(new HashMap<Integer, HttpRequest>());
    }

    public <T> void execute(HttpRequest<T> request) {
        HttpRequest<T> fromCache = this.getFromCache(request);

        // An entry stored by execute before its response arrived has a null response and counts as
        // a miss, so the new request replaces it.
        if (fromCache != null && fromCache.getResponse() != null) {
            request.setResponse(fromCache.getResponse());
        } else {
            this.putToCache(request);
        }

        // The request runs even on a cache hit, carrying the preset response.
        request.execute();
    }

    public <T> T request(HttpRequest<T> request) throws Exception {
        HttpRequest<T> fromCache = this.getFromCache(request);
        if (fromCache != null && fromCache.getResponse() != null) {
            return fromCache.getResponse();
        }

        T response = request.request();
        this.putToCache(request);

        return response;
    }

    private <T> void putToCache(final HttpRequest<T> request) {
        final int key = request.hashCode();

        // A hash of zero means the request is never stored.
        if (key == 0) {
            return;
        }

        cache.put(key, request);

        cacheTimeoutExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                cache.remove(key);
            }
        }, request.getCacheTime(), TimeUnit.MILLISECONDS);
    }

    private <T> HttpRequest<T> getFromCache(final HttpRequest<T> request) {
        final int key = request.hashCode();

        return cache.get(key);
    }
}
