/*
 * An OkHttp interceptor that passes every request on and returns the response unchanged. When the
 * response came only from a stale cache entry, it also fires a background network request through
 * the client set with setClient. That request refills the cache for later reads. The refresh is
 * forced to the network, which keeps it from triggering another refresh.
 */
package garteto.interceptor;

import java.io.IOException;

import garteto.util.Logger;

import okhttp3.Call;
import okhttp3.CacheControl;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Okio;

/**
 * Keeps the HTTP cache fresh. When a GET request is answered from the cache alone with a stale
 * entry (allowed by max-stale or a forced cache read), the same request is sent again in the
 * background through the client, forced to the network, so that the cache holds the current
 * answer for the next read. The client is set after it is built, because this interceptor is part
 * of it.
 */
public class CacheInterceptor implements Interceptor {
    /**
     * This must be set before the first stale hit, because refresh calls it without a null check.
     */
    private OkHttpClient client;

    public void setClient(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The response is produced first; the checks below only decide whether to also refresh.
        Response response = chain.proceed(request);

        // A request that already forced the network is never refreshed. This also covers the
        // refresh itself, which an offline fallback further down the chain may still answer from
        // the cache.
        if ("GET".equals(request.method()) && !request.cacheControl().noCache()
                && response.networkResponse() == null && response.cacheResponse() != null
                && isStale(response)) {
            refresh(request.newBuilder().cacheControl(CacheControl.FORCE_NETWORK).build());
        }
        return response;
    }

    /**
     * The cache marks a stale entry it still serves with the warning code 110.
     */
    private boolean isStale(Response response) {
        String warning = response.header("Warning");
        // Cached stale responses carry a header such as "110 HttpURLConnection \"Response is
        // stale\"", so the prefix is enough.
        return warning != null && warning.startsWith("110");
    }

    private void refresh(final Request request) {
        // enqueue runs asynchronously, so intercept returns the stale response without waiting.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On failure the stale entry stays and is served again until a later refresh
                // succeeds.
                Logger.error("Cache refresh failed, url:" + request.url() + " message:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The cache stores the body only once it has been read to the end.
                try (ResponseBody body = response.body()) {
                    // The body is discarded into a blackhole sink, and try-with-resources closes
                    // it afterwards.
                    body.source().readAll(Okio.blackhole());
                }
            }
        });
    }
}
