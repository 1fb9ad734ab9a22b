/*
 * Sends JSON POSTs and GETs through OkHttp asynchronously and hands the outcome to a
 * ResponseCallback. One lazily created instance holds two clients: POSTs use one with one-minute
 * timeouts and no retry on connection failure, GETs use one with ten-second timeouts and a disk
 * cache. Both clients run the same two interceptors. Calls are enqueued, so callbacks run on
 * OkHttp's dispatcher threads rather than the caller's thread. A successful status delivers the
 * body text to onSuccess, while a failed call, a non-2xx status or a failed body read goes to
 * onError.
 */
package garteto.network;

import android.content.Context;

import com.google.gson.Gson;
import com.renlenex.analytics.InstallDateInterceptor;
import com.renlenex.analytics.NetworkMonitorInterceptor;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import garteto.analytics.GsonHelper;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class NetworkClient {

    private static final String TAG = NetworkClient.class.getSimpleName();
    private static NetworkClient instance;

    private OkHttpClient client;
    private OkHttpClient shortTimeoutClient;
    private Gson gson;

    /**
     * The first call builds the instance with its context; later calls ignore the context they
     * pass and return that same instance.
     */
    public static NetworkClient getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkClient(context);
        }
        return instance;
    }

    private NetworkClient(Context context) {
        // Client for POSTs: up to one minute each for connect, read and write, and a failed
        // connection is not retried automatically.
        client = new OkHttpClient.Builder()
            .addInterceptor(new NetworkMonitorInterceptor())
            .addInterceptor(new InstallDateInterceptor(context))
            .retryOnConnectionFailure(false)
            .connectTimeout(1, TimeUnit.MINUTES)
            .readTimeout(1, TimeUnit.MINUTES)
            .writeTimeout(1, TimeUnit.MINUTES)
            .build();
        // Client for GETs: ten-second timeouts and a cache in Analytics/Networking under the app
        // cache directory, capped at 10 * 1024 * 1024 = 10,485,760 bytes. Only this client has a
        // cache, so only GETs can be answered from disk.
        shortTimeoutClient = new OkHttpClient.Builder()
            .addInterceptor(new NetworkMonitorInterceptor())
            .addInterceptor(new InstallDateInterceptor(context))
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .cache(new Cache(new File(context.getCacheDir().getAbsolutePath() + "/Analytics/Networking"), 10L * 1024L * 1024L))
            .build();
        // One Gson instance from GsonHelper serializes every POST body, so its settings decide the
        // JSON that is sent.
        gson = GsonHelper.getGson();


    }

    /**
     * A null request returns at once without calling the callback, so the caller gets no
     * notification at all.
     */
    public void post(final NetworkRequest request, final ResponseCallback callback) {
        if (request == null) {
            return;
        }
        String url = request.getUrl();

        Request.Builder requestBuilder = new Request.Builder()
            .url(url);
        // FORCE_NETWORK makes the request go to the server; this client has no cache configured in
        // any case.
        requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);

        Object body = request.getBody();
        // The body is serialized with Gson and sent as UTF-8 JSON; a null body becomes the JSON
        // text null.
        requestBuilder.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gson.toJson(body)));
        Map<String, String> headers = request.getHeaders();
        // A null header map simply means no extra headers.
        if (headers != null) {
            Set<Map.Entry<String, String>> entries = headers.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        Request r = requestBuilder.build();
        client.newCall(r).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyError(callback, e, request);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // isSuccessful covers status codes 200 to 299. string() buffers the whole body in
                // memory; if there is no body an empty string is passed to onSuccess, and the
                // finally block closes the body so the connection is released.
                if (response.isSuccessful()) {
                    ResponseBody body = null;
                    try {
                        body = response.body();
                        String result = body != null ? body.string() : "";
                        notifySuccess(callback, result, request);
                    } catch (IOException e) {
                        notifyError(callback, e, request);
                    } finally {
                        if (body != null) {
                            body.close();
                        }
                    }
                } else {
                    // A non-2xx body is closed unread to release the connection, and the error
                    // names the status, e.g. a 404 gives "response is not successful code :404".
                    if (response.body() != null) {
                        response.body().close();
                    }
                    notifyError(callback, new Exception("response is not successful" + " code :" + response.code()), request);
                }
            }
        });
    }


    /**
     * GETs ignore the request body and send only the URL, headers and the request's cache policy.
     */
    public void get(final NetworkRequest request, final ResponseCallback callback) {
        if (request == null) {
            return;
        }
        String url = request.getUrl();

        Request.Builder requestBuilder = new Request.Builder()
            .url(url);

        Map<String, String> headers = request.getHeaders();
        if (headers != null) {
            Set<Map.Entry<String, String>> entries = headers.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                // Headers with a null key or null value are skipped instead of being passed to
                // addHeader.
                if (entry.getKey() != null && entry.getValue() != null) {
                    requestBuilder.addHeader(entry.getKey(), entry.getValue());
                }
            }
        }
        // The policy comes from the request; with the default max-age of 0 a cached copy is
        // treated as stale, so OkHttp checks with the server before reusing it.
        requestBuilder.cacheControl(request.getCacheControl());
        Request r = requestBuilder.get().build();
        // Runs on the short-timeout client, so a GET fails after ten seconds without progress on
        // connect, read or write.
        shortTimeoutClient.newCall(r).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyError(callback, e, request);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Same handling as in post: a 2xx body is read as a string and closed in finally;
                // any other status closes the body and reports the code as an error.
                if (response.isSuccessful()) {
                    ResponseBody body = null;
                    try {
                        body = response.body();
                        String result = body != null ? body.string() : "";
                        notifySuccess(callback, result, request);
                    } catch (IOException e) {
                        notifyError(callback, e, request);
                    } finally {
                        if (body != null) {
                            body.close();
                        }
                    }
                } else {
                    if (response.body() != null) {
                        response.body().close();
                    }
                    notifyError(callback, new Exception("response is not successful" + " code :" + response.code()), request);
                }
            }
        });
    }

    /**
     * With a null callback the error is dropped silently; notifySuccess treats a null callback the
     * same way.
     */
    private void notifyError(ResponseCallback callback, Exception e, NetworkRequest request) {
        if (callback != null) {
            callback.onError(e, request);
        }
    }

    private void notifySuccess(ResponseCallback callback, String result, NetworkRequest request) {
        if (callback != null) {
            callback.onSuccess(result, request);
        }
    }
}
