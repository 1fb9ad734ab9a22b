/*
 * OkHttp interceptor that falls back to the HTTP cache for GET requests. With no active connection
 * it rewrites the request to FORCE_CACHE before sending. When the network call throws, it retries
 * once with FORCE_CACHE, unless the request forbids storing or is already cache-only, in which
 * case the error is rethrown. Non-GET failures are always rethrown, and one instance is shared
 * through getInstance.
 */
package garteto.interceptor;

import android.content.Context;

import java.io.IOException;

import garteto.util.Logger;

import com.renlenex.common.util.NetworkUtils;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RetryInterceptor implements Interceptor {
    private static RetryInterceptor instance;
    private Context context;

    public static RetryInterceptor getInstance(Context context) {
        if (instance == null) {
            instance = new RetryInterceptor(context);
        }
        return instance;
    }


    private RetryInterceptor(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response;
        CacheControl cacheControl = request.cacheControl();

        // Without a connection, GET requests are answered from the cache
        if (!NetworkUtils.hasActiveConnection(context) && "GET".equals(request.method())
                && (!cacheControl.noStore() || !cacheControl.onlyIfCached())) {
            // With FORCE_CACHE, OkHttp returns a 504 response instead of throwing when nothing
            // usable is cached.
            request = request.newBuilder()
                    .cacheControl(CacheControl.FORCE_CACHE)
                    .build();
        }

        try {
            response = chain.proceed(request);
        } catch (Exception e) {
            Logger.error("Original request error, url:" + request.url() + " message:" + e.getMessage());
            // Re-read because the request may already have been rewritten above; FORCE_CACHE sets
            // onlyIfCached, so an offline request that fails is rethrown rather than retried.
            cacheControl = request.cacheControl();
            // A failed GET request is retried against the cache
            if ("GET".equals(request.method())
                    && !cacheControl.noStore() && !cacheControl.onlyIfCached()) {
                request = request.newBuilder()
                        .cacheControl(CacheControl.FORCE_CACHE)
                        .build();

            } else {
                throw e;
            }


            // Second proceed on the same chain; an exception here goes straight to the caller.
            response = chain.proceed(request);
        }

        return response;

    }
}
