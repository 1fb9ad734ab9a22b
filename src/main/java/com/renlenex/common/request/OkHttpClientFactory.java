/*
 * Holds one process-wide factory that builds OkHttp clients sharing the same three interceptors,
 * which are created once from a Context. init must run before getInstance, which otherwise logs an
 * error and returns null. createClient goes through createClientBuilder, which adds a 10 MiB disk
 * cache, and then createBuilder. createBuilder sets the timeouts, turns off connection-failure
 * retry and appends the caller's interceptors ahead of the shared ones.
 */
package com.renlenex.common.request;

import android.content.Context;

import java.io.File;
import java.util.concurrent.TimeUnit;

import com.renlenex.analytics.InstallDateInterceptor;
import com.renlenex.analytics.NetworkMonitorInterceptor;
import garteto.interceptor.RetryInterceptor;
import garteto.util.Logger;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public class OkHttpClientFactory {
    private int requestCount = 0;
    private File cacheDir;
    private InstallDateInterceptor analyticsLogger;
    private RetryInterceptor sessionStore;
    private NetworkMonitorInterceptor analytics;

    private static OkHttpClientFactory instance;

    public static OkHttpClientFactory getInstance() {
        if (instance == null) {
            Logger.error("OkHttpClientFactory is not initialized");
        }

        return instance;
    }

    /**
     * Each call replaces the instance with a new one built from this Context.
     */
    public static void init(Context context) {
        instance = new OkHttpClientFactory(context);
    }

    private OkHttpClientFactory(Context context) {
        cacheDir = context.getCacheDir();
        analytics = new NetworkMonitorInterceptor();
        analyticsLogger = new InstallDateInterceptor(context);
        // Obtained through RetryInterceptor's own getInstance, unlike the two interceptors above,
        // which are new for each factory.
        sessionStore = RetryInterceptor.getInstance(context);
    }

    public synchronized OkHttpClient createClient(File cache, Interceptor... customInterceptors) {
        return createClientBuilder(cache, customInterceptors).build();
    }

    public OkHttpClient.Builder createClientBuilder(File cache, Interceptor... customInterceptors) {
        // 10 * 1024 * 1024 = 10485760 bytes of disk cache in the given directory; timeouts are
        // fixed at 10 s connect, 20 s write and 10 s read.
        Cache cache1 = new Cache(cache, 10 * 1024 * 1024);
        OkHttpClient.Builder builder = createBuilder(10, 20, 10, customInterceptors);
        return builder.cache(cache1);
    }

    public synchronized OkHttpClient.Builder createBuilder(int connectTimeoutSec, int writeTimeoutSec, int readTimeoutSec, Interceptor... customInterceptors) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .connectTimeout(connectTimeoutSec, TimeUnit.SECONDS)
                .readTimeout(readTimeoutSec, TimeUnit.SECONDS)
                .writeTimeout(writeTimeoutSec, TimeUnit.SECONDS);

        if (customInterceptors != null) {
            for (Interceptor customInterceptor : customInterceptors) {
                // Application interceptors run in the order added, so these custom ones see each
                // request before the three shared interceptors below.
                builder.addInterceptor(customInterceptor);
            }
        }

        builder.addInterceptor(analytics);
        builder.addInterceptor(analyticsLogger);
        builder.addInterceptor(sessionStore);
        return builder;
    }
}
