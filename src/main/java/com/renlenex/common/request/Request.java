/*
 * Holds two kinds of state: a request description built by the URL constructors (URL, fallback
 * URL, method, headers, query and body parameters, a response parser and retry settings), and an
 * okhttp3.Request wrapped for OAuth signing. The HttpRequest methods read and replace only
 * okHttpRequest, which only the single-argument constructor sets. OkHttpOAuthConsumer and
 * OkHttpOAuthProvider wrap requests that way, signpost edits them through setHeader or
 * setRequestUrl, and unwrap hands back the rebuilt request to execute. getFullUrl joins the chosen
 * base URL with the encoded query parameters.
 */
package com.renlenex.common.request;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oauth.signpost.http.HttpRequest;

import okio.Buffer;

public class Request<T> implements HttpRequest {

    public int contentLength;
    /**
     * Shared by all instances; each URL-based construction pre-increments it, so ids start at 1,
     * while wrapped OkHttp requests keep requestId 0.
     */
    protected static int requestCounter = 0;
    private static final String TAG = Request.class.getSimpleName();

    private boolean cacheEnabled = true;

    protected String url = "";
    protected String fallbackUrl = "";
    /**
     * When above 0, getFullUrl builds on fallbackUrl instead of url.
     */
    protected int urlIndex = 0;
    protected int timeout = 0;
    protected String method = "GET";
    protected BodyType bodyType = BodyType.SIMPLE;
    protected int requestId = 0;
    protected Map<String, String> headers;
    protected garteto.ak.RequestHandler<T> responseParser;
    protected Map<String, String> queryParams;
    protected Map<String, Object> bodyParams;
    protected MultipartField fileAttachment;
    protected JsonElement jsonBody;
    /**
     * isRetryAllowed reads its isLoggable flag and isTimeoutRetryAllowed reads its isIncludeResult
     * flag.
     */
    protected RequestLogger retryPolicy = new RequestLogger();
    private garteto.callback.RequestCallback<T> responseCallback;
    private String responseText;
    private int maxRetries;
    private JsonParser jsonParser = new JsonParser();
    private boolean cancelled;
    private boolean completed;
    private okhttp3.Request okHttpRequest;

    public Request(String url, garteto.ak.RequestHandler<T> responseParser, String method, int maxRetries) {
        super();
        this.url = url;
        // Starting the fallback equal to the URL means switching urlIndex gives the same base
        // until setFallbackUrl is called.
        this.fallbackUrl = url;
        this.method = method;
        this.responseParser = responseParser;
        this.maxRetries = maxRetries;
        // A null parser is replaced by a StringRequestHandler, cast unchecked to the handler type
        // for T.
        if (this.responseParser == null) {
            this.responseParser = (garteto.ak.RequestHandler<T>) new garteto.ak.StringRequestHandler();
        }
        this.requestId = ++requestCounter;
        cancelled = false;
        completed = false;
        // Only this constructor creates the header map; the wrapping constructor leaves headers
        // null.
        headers = new HashMap<String, String>();
    }

    /**
     * Sets nothing but okHttpRequest, so url stays empty, method "GET", maxRetries 0 and headers
     * null.
     */
    public Request(okhttp3.Request okRequest) {
        this.okHttpRequest = okRequest;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public Request(String url, garteto.ak.RequestHandler<T> responseParser) {
        this(url, responseParser, "GET");
    }

    /**
     * Shorter constructors chain here, defaulting to GET and 5 retries.
     */
    public Request(String url, garteto.ak.RequestHandler<T> responseParser, String method) {
        this(url, responseParser, method, 5);
    }

    public BodyType getBodyType() {
        return bodyType;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public MultipartField getFileAttachment() {
        return fileAttachment;
    }

    public garteto.callback.RequestCallback<T> getResponseCallback() {
        return responseCallback;
    }

    public void setResponseCallback(garteto.callback.RequestCallback<T> responseCallback) {
        this.responseCallback = responseCallback;
    }

    public String getResponseText() {
        return responseText;
    }

    public void setResponseText(String responseText) {
        this.responseText = responseText;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public JsonElement getJsonBody() {
        return jsonBody;
    }

    public void addQueryParam(String key, String value) {
        if (queryParams == null) {
            queryParams = new HashMap<String, String>();
        }
        queryParams.put(key, value);
    }

    public Map<String, Object> getBodyParams() {
        return bodyParams;
    }

    public boolean isRetryAllowed() {
        return retryPolicy.isLoggable();
    }

    public boolean isTimeoutRetryAllowed() {
        return retryPolicy.isIncludeResult();
    }

    public int getRequestId() {
        return requestId;
    }

    public void setFallbackUrl(String fallbackUrl) {
        this.fallbackUrl = fallbackUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public int getMaxRetries() {
        return this.maxRetries;
    }

    public void setContentLength(long contentLength) {
        // Narrowing cast: lengths above Integer.MAX_VALUE wrap, for example 2147483648 becomes
        // -2147483648.
        this.contentLength = (int) contentLength;
    }

    public String getFullUrl() throws MalformedURLException, UnsupportedEncodingException {
        String requestBaseUrl = url;
        if (urlIndex > 0) {
            requestBaseUrl = fallbackUrl;
        }
        return (queryParams != null) ? appendQuery(requestBaseUrl, queryParams) : requestBaseUrl;
    }

    private String appendQuery(String baseUrl, Map<String, String> queryParams) {
        String query = buildQueryString(queryParams);

        // Covers both an empty result and the null that buildQueryString returns on an empty map
        // or an encoding failure, leaving the URL unchanged.
        if (!TextUtils.isEmpty(query)) {
            if (baseUrl.contains("?")) {
                baseUrl = new StringBuilder(baseUrl).append('&').append(query).toString();
            } else {
                baseUrl = new StringBuilder(baseUrl).append('?').append(query).toString();
            }
        }

        return baseUrl;
    }

    /**
     * Keys are appended as given and only values are URL-encoded; entries with a null key or value
     * are skipped, and order follows HashMap iteration rather than insertion. A null or empty map
     * yields null, not "".
     */
    public static String buildQueryString(Map<String, String> map) {
        String query = null;
        if (map != null && !map.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            Set<String> keys = map.keySet();
            Iterator<String> keysIterator = keys.iterator();
            try {
                while (keysIterator.hasNext()) {
                    String nextKey = keysIterator.next();
                    String value = map.get(nextKey);
                    if (nextKey != null && value != null) {
                        stringBuilder.append(nextKey).append('=').append(URLEncoder.encode(value, com.renlenex.common.util.Encoding.DEFAULT_CHARSET.name()));
                        if (keysIterator.hasNext()) {
                            stringBuilder.append('&');
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // On an encoding failure the whole query is dropped by returning null rather than
                // a partial string.
                garteto.util.Logger.error(TAG, "Got unexpected exception: " + e.getMessage());
                return null;
            }
            query = stringBuilder.toString();
        }
        return query;
    }

    protected T parseResponse(HttpResponseAdapter response) throws Exception {
        return responseParser.handle(response);
    }

    // ///////////////////////
    // ///// OK HTTP ///////
    // /////////////////////
    @Override
    public String getContentType() {
        String contentType = null;
        // Null when there is no body or the body carries no media type.
        if (okHttpRequest.body() != null && okHttpRequest.body().contentType() != null) {
            contentType = okHttpRequest.body().contentType().toString();
        }
        return contentType;
    }

    @Override
    public String getHeader(String name) {
        return okHttpRequest.header(name);
    }

    @Override
    public InputStream getMessagePayload() throws IOException {
        InputStream is = null;
        // Bodyless requests such as GETs give null; otherwise the body is written into an
        // in-memory okio Buffer and read back from that copy.
        if (okHttpRequest.body() == null) {
            return null;
        } else {
            Buffer sink = new Buffer();
            okHttpRequest.body().writeTo(sink);
            is = sink.inputStream();
        }
        return is;
    }

    @Override
    public String getMethod() {
        return okHttpRequest.method();
    }

    @Override
    public String getRequestUrl() {
        return okHttpRequest.url().toString();
    }

    @Override
    public void setHeader(String name, String value) {
        // OkHttp requests are immutable, so each change builds a new request and replaces the
        // field; header() replaces any existing values of that name.
        okHttpRequest = okHttpRequest.newBuilder()
                .header(name, value).build();
    }

    @Override
    public void setRequestUrl(String name) {
        okHttpRequest = okHttpRequest.newBuilder().url(name).build();
    }

    @Override
    public Map<String, String> getAllHeaders() {
        Map<String, String> allHeaders = new HashMap<String, String>();
        // For a repeated header name, header(name) returns only the last value, so this map keeps
        // one value per name.
        for (String name : okHttpRequest.headers().names()) {
            allHeaders.put(name, okHttpRequest.header(name));
        }
        return allHeaders;
    }

    @Override
    public Object unwrap() {
        // Returns the latest rebuilt request, so changes from setHeader and setRequestUrl are what
        // the provider's sendRequest executes.
        return okHttpRequest;
    }

    static class MultipartField {
        private String name;
        private String value;
        private File file;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public File getFile() {
            return file;
        }
    }

    /**
     * New URL-based requests start as SIMPLE.
     */
    public enum BodyType {
        SIMPLE, MULTIPART, FORM
    }
}
