/*
 * Sends the app's Request objects over OkHttp and returns parsed results through their callbacks.
 * init must run once before use; it builds a regular client and an upload client that lacks the
 * cache interceptor and the read and write timeouts. enqueue turns a Request into a Call through
 * buildCall, records it in pendingCalls and hands it to enqueueCall. enqueueCall runs it
 * asynchronously, reads the body in the form the request asks for, parses it with parseResponse
 * and delivers success, failure or cancel. execute does the same work synchronously and returns
 * the result, and the cancel methods find calls either through pendingCalls or by tag in both
 * clients' dispatchers.
 */
package com.renlenex.common.request;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import garteto.callback.RequestCallback;
import garteto.interceptor.CacheInterceptor;
import garteto.interceptor.HeaderInterceptor;
import garteto.util.AnalyticsGsonFactory;
import garteto.util.Logger;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class RequestManager2 {

    /**
     * Lazily created by getInstance; init is a separate step, so the clients and the handler stay
     * null until it runs.
     */
    private static RequestManager2 instance = null;
    private Context context;
    private OkHttpClient client;
    private OkHttpClient uploadClient;
    private Gson gson;
    private Handler handler;
    /**
     * Cancelation implementation
     */
    private Map<Request<?>, Call> pendingCalls = new ConcurrentHashMap<Request<?>, Call>();

    /**
     * The system property is set for the whole process from the first getInstance on.
     */
    private RequestManager2() {
        // allow restricted request headers
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    }

    public void init(Context context) {
        // Keeps the application context, which outlives any activity passed in; it is later used
        // to look up the content types of multipart files.
        this.context = context.getApplicationContext();
        OkHttpClientFactory.init(context);
        final OkHttpClientFactory clientFactory = OkHttpClientFactory.getInstance();
        final CacheInterceptor cacheHandler = new CacheInterceptor();
        client = clientFactory.createClient(
                new File(context.getCacheDir().getAbsolutePath() + "/AsyncNet"),
                HeaderInterceptor.getInstance(context),
                cacheHandler
        );
        // The interceptor can only be given the client once it has been built, so this call
        // follows createClient.
        cacheHandler.setClient(client);

        // newBuilder copies the client's settings and interceptors, so the changes below leave the
        // regular client as it was.
        final OkHttpClient.Builder builder = client.newBuilder();
        // 10485760 bytes = 10 MiB, in its own directory apart from the regular client's cache.
        builder.cache(new Cache(new File(context.getCacheDir().getAbsolutePath()
                        + "/AsyncNetUpload"),
                10485760L));
        // Zero means no timeout in OkHttp, so large uploads and slow replies are not cut off; only
        // connecting stays limited to 10 s.
        builder.writeTimeout(0, TimeUnit.SECONDS);
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(0, TimeUnit.SECONDS);
        // the upload client is built without this interceptor
        builder.interceptors().remove(cacheHandler);
        uploadClient = builder.build();
        gson = AnalyticsGsonFactory.getGson();
        // Main-thread handler used by the deliver methods.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Requests with isCacheEnabled get their callback posted to the main thread. Otherwise it runs
     * on the calling thread, which in the asynchronous path is an OkHttp dispatcher thread. The
     * callback is looked up when the code runs, so one cleared in between is skipped.
     */
    private <T> void deliverSuccess(final Request<T> request, final T response) {
        if (request.isCacheEnabled()) {
            handler.post(new Runnable() {
                public void run() {
                    if (request.getResponseCallback() != null) {
                        request.getResponseCallback().onSuccess(response, request);
                    }
                }
            });
        } else {
            if (request.getResponseCallback() != null) {
                request.getResponseCallback().onSuccess(response, request);
            }
        }
    }

    /**
     * Same thread rule as deliverSuccess, for failures.
     */
    private <T> void deliverFailure(final Exception exception, final Request<T> request) {
        if (request.isCacheEnabled()) {
            handler.post(new Runnable() {
                public void run() {
                    if (request.getResponseCallback() != null) {
                        request.getResponseCallback().onFailure(exception, request);
                    }
                }
            });
        } else {
            if (request.getResponseCallback() != null) {
                request.getResponseCallback().onFailure(exception, request);
            }
        }
    }

    /**
     * Same thread rule as deliverSuccess, for cancellations.
     */
    private <T> void deliverCancel(final Request<T> request) {
        if (request.isCacheEnabled()) {
            handler.post(new Runnable() {
                public void run() {
                    if (request.getResponseCallback() != null) {
                        request.getResponseCallback().onCancelRequest(request);
                    }
                }
            });
        } else {
            if (request.getResponseCallback() != null) {
                request.getResponseCallback().onCancelRequest(request);
            }
        }
    }

    /**
     * Builds but does not start the call. Returns null for a null request, for a null URL or when
     * getFullUrl cannot build the URL, and enqueue and execute treat null as a failure. Files in
     * the body send the call through uploadClient.
     */
    private <T> Call buildCall(final Request<T> request) {
        if (request == null) return null;

        boolean isUpload = false;

        final String requestUrl;
        try {
            requestUrl = request.getFullUrl();

            if (requestUrl == null) {
                return null;
            }
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            return null;
        }

        // urlIndex is passed as retryCount, so 0 makes the logger start a new trace and any other
        // value logs a retry.
        if (request.isRetryAllowed()) {
            request.retryPolicy.logStart(requestUrl, request.method,
                    String.valueOf(request.requestId),
                    request.urlIndex);
        }

        final okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder().url(requestUrl);

        if (request.getHeaders() != null && !request.getHeaders().isEmpty()) {
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                // addHeader keeps repeated names as separate header lines instead of replacing
                // them.
                requestBuilder.addHeader(header.getKey(), header.getValue());
            }
        }

        if (request.getResponseText() != null) {
            // The tag is what cancelByTag matches against.
            requestBuilder.tag(request.getResponseText());
        }

        // Only these three methods get a body. GET is handled below, and any other method string
        // adds no method here, which leaves the builder's default GET.
        if ("POST".equals(request.method) || "PUT".equals(request.method) || "DELETE".equals(request.method)) {
            RequestBody requestBody = null;
            switch (request.getBodyType()) {
                // Each value is sent as its toString(); an empty or null parameter map leaves
                // requestBody null.
                case FORM:
                    if (request.getBodyParams() != null && !request.getBodyParams().isEmpty()) {
                        final FormBody.Builder formBuilder = new FormBody.Builder();
                        final Map<String, Object> bodyParams = request.getBodyParams();
                        for (String key : bodyParams.keySet()) {
                            formBuilder.add(key, bodyParams.get(key).toString());
                        }
                        requestBody = formBuilder.build();
                    }
                    break;
                case MULTIPART:
                    if (request.getBodyParams() != null && !request.getBodyParams().isEmpty()) {
                        // Files become parts with a content type, String values become plain
                        // fields, and values of any other type are skipped.
                        final MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM);
                        final Map<String, Object> bodyParams = request.getBodyParams();
                        for (String key : bodyParams.keySet()) {
                            final Object value = bodyParams.get(key);
                            if (value instanceof Request.MultipartField) {
                                final Request.MultipartField field = (Request.MultipartField) value;
                                String fieldValueType = field.getValue();
                                // With no type on the field, the content resolver is asked for
                                // one, using the file's path parsed as a Uri.
                                if (fieldValueType == null) {
                                    fieldValueType = context.getContentResolver().getType(
                                            Uri.parse(field.getFile().toString()));
                                    if (fieldValueType == null) {
                                        fieldValueType = "";
                                    }
                                }
                                multipartBuilder.addFormDataPart(key, field.getName(),
                                        RequestBody.create(MediaType.parse(fieldValueType),
                                                field.getFile()));
                                // Any file part sends the whole call through uploadClient.
                                isUpload = true;
                            } else if (value instanceof String) {
                                multipartBuilder.addFormDataPart(key, (String) value);
                            }
                        }
                        requestBody = multipartBuilder.build();
                    }
                    break;
                case SIMPLE:
                    // Order of precedence: the attachment file, then jsonBody, then bodyParams;
                    // the last two are serialized with Gson.
                    if (request.getFileAttachment() != null) {
                        requestBody = RequestBody.create(MediaType.parse(request.fileAttachment.getValue()),
                                request.fileAttachment.getFile());
                        isUpload = true;
                    } else if (request.getJsonBody() != null) {
                        requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                                gson.toJson(request.getJsonBody()));
                    } else if (request.getBodyParams() != null) {
                        requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                                gson.toJson(request.getBodyParams()));
                    }
                    break;
            }

            if (requestBody != null) {
                // report upload progress at most every 100 ms
                RequestBody progressRequestBody = new ProgressRequestBody(requestBody, new
                        ProgressRequestBody.ProgressListener() {
                            private long lastUpdate;

                            @Override
                            public void onProgress(long progressBytes, long totalBytes) {
                                // lastUpdate starts at 0, so the first chunk always reports. The
                                // percentage is 100 * sent / total, so 512 of 2048 bytes gives 25.
                                if ((System.currentTimeMillis() - lastUpdate) > 100) {
                                    lastUpdate = System.currentTimeMillis();
                                    if (request.getResponseCallback() != null) {
                                        request.getResponseCallback().onProgressUpdate((int) (100.f
                                                * progressBytes / totalBytes));
                                    }
                                }
                            }
                        });

                // Only these three methods reach here, so one branch always applies.
                if ("POST".equals(request.method)) {
                    requestBuilder.post(progressRequestBody);
                } else if ("PUT".equals(request.method)) {
                    requestBuilder.put(progressRequestBody);
                } else if ("DELETE".equals(request.method)) {
                    requestBuilder.delete(progressRequestBody);
                }
            } else {
                // empty body with an explicit zero Content-Length
                RequestBody progressRequestBody = RequestBody.create
                        (null, new byte[0]);
                // Passing the method string through method() keeps POST, PUT or DELETE as the
                // verb.
                requestBuilder.method(request.method, progressRequestBody)
                        .header("Content-Length", "0");
            }
        } else if (request.method.equals("GET")) {
            requestBuilder.get();

            final CacheControl cacheControl;
            // getMaxRetries selects the cache mode. 2 serves only from the cache, accepting
            // entries up to contentLength seconds stale; 3 always goes to the network; 5 forbids
            // storing; any other value accepts cached entries up to contentLength milliseconds
            // old.
            switch (request.getMaxRetries()) {
                case 2:
                    cacheControl = new CacheControl
                            .Builder()
                            .onlyIfCached()
                            .maxStale(request.contentLength, TimeUnit.SECONDS).build();
                    break;
                case 3:
                    cacheControl = CacheControl.FORCE_NETWORK;
                    break;
                case 5:
                    cacheControl = new CacheControl
                            .Builder()
                            .noStore()
                            .build();
                    break;
                default:
                    // OkHttp converts max-age to whole seconds, so a contentLength of 60000 gives
                    // max-age=60 and anything below 1000 gives 0.
                    cacheControl = new CacheControl
                            .Builder()
                            .maxAge(request.contentLength, TimeUnit.MILLISECONDS).build();
                    break;
            }
            requestBuilder.cacheControl(cacheControl);
        }
        // This second tag call runs for every method, so the built request carries the response
        // text as its tag whichever branch ran.
        requestBuilder.tag(request.getResponseText());

        final okhttp3.Request httpRequest = requestBuilder.build();
        // Uploads use the client with unlimited read and write time and without the cache
        // interceptor.
        return isUpload ? uploadClient.newCall(httpRequest) : client.newCall(httpRequest);
    }

    /**
     * Relies on enqueue having put the call in pendingCalls just before.
     */
    private <T> void enqueueCall(final Request<T> request) {
        Call call = pendingCalls.get(request);
        // A call cancelled before it starts is removed, and its callback is told directly on the
        // current thread.
        if (call.isCanceled() && request.getResponseCallback() != null) {
            pendingCalls.remove(request);
            request.getResponseCallback().onCancelRequest(request);
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // When cancel() stops a call in flight, OkHttp reports it here as an IOException,
                // so it reaches the callback as a failure.
                pendingCalls.remove(request);
                deliverFailure(e, request);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    final Headers responseHeaders = response.headers();

                    // A call cancelled after its response arrived reports a cancel instead of a
                    // result; the finally block still closes the response and removes the entry.
                    if (call.isCanceled() && request.getResponseCallback() != null) {
                        deliverCancel(request);
                        return;
                    }

                    // A non-2xx response becomes an IOException carrying its code and message;
                    // this check and the one above apply only when a callback is set.
                    if (!response.isSuccessful() && request.getResponseCallback() != null) {
                        pendingCalls.remove(request);
                        deliverFailure(new IOException("Response is not success. code :" + response.code() + " , massage : " + response.message()), request);
                        response.close();
                        return;
                    }

                    HttpResponseAdapter responseAdapter = new HttpResponseAdapter(response.code(),
                            response.body().contentLength(),
                            response.body().contentType(), responseHeaders);

                    // isCancelled and isCompleted pick the body form that parseResponse gets. Both
                    // true gives a byte stream, only isCancelled gives a byte array, only
                    // isCompleted gives a character reader, and neither gives the whole body as a
                    // String.
                    if (request.isCancelled()) {
                        if (request.isCompleted()) {
                            // Streamed forms stay open for the parser, which is why the finally
                            // block skips close when isCompleted is true.
                            responseAdapter.setStream(response.body().byteStream());
                        } else {
                            try {
                                responseAdapter.setBytes(response.body().bytes());
                            } catch (final IOException e) {
                                deliverFailure(e, request);
                                return;
                            }
                        }
                    } else {
                        if (request.isCompleted()) {
                            responseAdapter.setReader(response.body().charStream());
                        } else {
                            try {
                                responseAdapter.setText(response.body().string());
                            } catch (final IOException e) {
                                deliverFailure(e, request);
                                return;
                            }
                        }
                    }

                    T result;
                    try {
                        result = request.parseResponse(responseAdapter);
                    } catch (Exception e) {
                        deliverFailure(e, request);
                        return;
                    }

                    // Success is delivered before the logger records the response, so the timings
                    // include the callback when it runs on this thread.
                    deliverSuccess(request, result);

                    if (request.isRetryAllowed()) {
                        String body = null;
                        // The parsed result's toString is logged only when isTimeoutRetryAllowed;
                        // otherwise logResponse gets null.
                        if (request.isTimeoutRetryAllowed()) {
                            body = result.toString();
                        }
                        request.retryPolicy.logResponse(body);
                    }

                    if (request.isRetryAllowed()) {
                        request.retryPolicy.logDone();
                    }
                } finally {
                    // close the response unless it is consumed as a stream
                    if (!request.isCompleted()) {
                        response.close();
                    }
                    // Runs on every path, including the early returns, so a finished request
                    // always leaves pendingCalls.
                    pendingCalls.remove(request);
                }
            }
        });

    }

    /**
     * Synchronous variant: it blocks on call.execute() and returns the parsed result. A
     * non-successful response or any exception, which is only logged, gives null. Callbacks here
     * run on the calling thread and never receive the result.
     */
    private synchronized <T> T executeCall(final Request<T> request, Call call) {
        // A call already cancelled still goes on to execute after the cancel callback; if that
        // callback throws, the exception goes to onFailure.
        if (call.isCanceled() && request.getResponseCallback() != null) {
            try {
                request.getResponseCallback().onCancelRequest(request);
            } catch (final Exception e) {
                request.getResponseCallback().onFailure(e, request);
            }
        }

        Response response = null;
        try {
            response = call.execute();
            if (response.isSuccessful()) {
                T result;

                final ResponseBody responseBody = response.body();

                HttpResponseAdapter responseAdapter = new HttpResponseAdapter(response.code(),
                        responseBody.contentLength(),
                        responseBody.contentType(), response.headers());

                // Same body-form choice as in enqueueCall.
                if (request.isCancelled()) {
                    if (request.isCompleted()) {
                        responseAdapter.setStream(responseBody.byteStream());
                    } else {
                        responseAdapter.setBytes(responseBody.bytes());
                    }
                } else {
                    if (request.isCompleted()) {
                        responseAdapter.setReader(responseBody.charStream());
                    } else {
                        responseAdapter.setText(responseBody.string());
                    }
                }

                result = request.parseResponse(responseAdapter);

                if (request.isRetryAllowed()) {
                    String body = null;
                    if (request.isTimeoutRetryAllowed()) {
                        body = result.toString();
                    }
                    request.retryPolicy.logResponse(body);
                }

                if (request.isRetryAllowed()) {
                    request.retryPolicy.logDone();
                }
                return result;
            }
        } catch (Exception ex) {
            // Covers network errors, body reading and parseResponse alike; the caller only sees
            // null.
            Logger.error(ex.toString());
        } finally {
            // close the response unless it is consumed as a stream
            if (!request.isCompleted() && response != null) {
                response.close();
            }
        }
        return null;

    }

    /**
     * The class-level lock makes the lazy creation happen once even when the first calls are
     * concurrent.
     */
    public static synchronized RequestManager2 getInstance() {
        if (instance == null) {
            instance = new RequestManager2();
        }
        return instance;
    }

    /**
     * Enqueues the request. Callbacks are posted to the main thread when the request asks for it.
     * The call is kept so that the request can be cancelled.
     *
     * @param request          request to send
     * @param hint             tag set on the request if it has none
     * @param responseCallback callback set on the request if it has none
     * @param <T>              request response type
     * @return the request, or {@code null} if no call could be built
     */
    public <T> Request<T> enqueue(final Request<T> request, final String hint,
                                  final RequestCallback<T> responseCallback) {
        if (request == null) return null;

        // hint and responseCallback only fill in values the request lacks; values already set on
        // the request are kept.
        if (request.getResponseText() == null && hint != null) {
            request.setResponseText(hint);
        }

        if (request.getResponseCallback() == null && responseCallback != null) {
            request.setResponseCallback(responseCallback);
        }

        Call call = buildCall(request);

        if (call == null) {
            if (responseCallback != null) {
                // The failure goes to the callback argument, not to one already on the request,
                // and is a NullPointerException whatever the cause.
                responseCallback.onFailure(new NullPointerException(), request);
            }
            return null;
        }
        // Must come before enqueueCall, which reads the call back from pendingCalls.
        pendingCalls.put(request, call);
        enqueueCall(request);

        return request;
    }

    /**
     * Blocks the current thread until the call completes.
     *
     * @param request request object
     * @return {@code T} parsed response object, or {@code null} if the call failed.
     */
    @Deprecated
    public synchronized <T> T execute(final Request<T> request) {
        // Synchronized on the manager, so concurrent execute calls run one at a time. The call is
        // never recorded in pendingCalls, so cancel and cancelById cannot reach it.
        if (request == null) return null;

        final Call call = buildCall(request);

        if (call == null) {
            return null;
        }

        return executeCall(request, call);
    }

    public void cancel(final Request<?> request) {
        Call call = pendingCalls.get(request);
        // Only calls still listed in pendingCalls are found. The callback then comes from OkHttp
        // through onFailure, or from the isCanceled check in onResponse.
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    /**
     * Cancel all pending requests by {@code requestId} tag. Repeat cancellations results in NO op.
     *
     * @param requestId requests with this ID tag will be canceled
     */
    public void cancelById(int requestId) {

        // Iterating a ConcurrentHashMap key set tolerates entries that finishing calls remove
        // during the loop; cancel skips calls already cancelled.
        for (Request<?> request : pendingCalls.keySet()) {
            if (request.getRequestId() == requestId) {
                cancel(request);
            }
        }
    }

    /**
     * Cancels all pending requests by {@code tag}. Repeat cancellations results in NO op.
     *
     * @param tag requests with this tag will be canceled
     */
    public void cancelByTag(String tag) {
        // Matches the tag set in buildCall against the waiting and running calls in both clients'
        // dispatchers; calls without a tag never match.
        for (Call call : uploadClient.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }

        for (Call call : uploadClient.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }

        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }

        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }
}
