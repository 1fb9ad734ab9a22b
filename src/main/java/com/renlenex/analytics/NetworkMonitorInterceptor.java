/*
 * Times each HTTP call and returns the response with its body wrapped in a LoggingResponseBody,
 * which receives the URL, status, content type, protocol version, start time and correlation id.
 * Calls to the monitoring endpoint and cache-only requests pass straight through. Requests to
 * appvendor.example get a random Ray-Id header. A socket timeout is logged at once through
 * PAanalytics and rethrown, and in debug mode the headers and bodies of both request and response
 * are also captured.
 */
package com.renlenex.analytics;

import com.renlenex.analytics.data.NetRequest;
import com.renlenex.analytics.data.NetRequestDebug;
import com.renlenex.analytics.services.AnalyticsManager;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import garteto.network.LoggingResponseBody;

import garteto.analytics.AnalyticsUtils;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

public class NetworkMonitorInterceptor implements Interceptor {

  private static final String TAG = NetworkMonitorInterceptor.class.getSimpleName();

  private static final Charset UTF8 = Charset.forName("UTF-8");

  /**
   * Static and read once when the class loads, so it is shared by every instance and later changes
   * reach it only through setDebugMode.
   */
  private static boolean debugMode = PAanalytics.INSTANCE.isNetworkMonitoringDebugMode();

  public static void setDebugMode(boolean debugMode) {
    NetworkMonitorInterceptor.debugMode = debugMode;
  }

  @Override public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    Request.Builder builder = request.newBuilder();

    final String url = request.url().toString();

    // Uses exact string equality, so only a URL identical to the monitoring endpoint is skipped;
    // skipping it keeps uploads to that endpoint out of the records.
    if (url.equals(AnalyticsManager.getNetworkMonitoringEndpoint()) || request.cacheControl().onlyIfCached()) {
      return chain.proceed(request);
    }
    UUID uuid = null;
    if (url.contains("appvendor.example")) {
      uuid = UUID.randomUUID();
      builder.addHeader("Ray-Id", uuid.toString());
    }

    long before = System.currentTimeMillis();

    Response response;

    try {
      response = chain.proceed(builder.build());
    } catch (SocketTimeoutException e) {
      NetRequest requestInfo =
          new NetRequest(uuid, System.currentTimeMillis() - before, url);
      PAanalytics.INSTANCE.logRequest(requestInfo);
      throw e;
    }
    final int responseCode = response.code();

    float protocol = protocolToFloat(response.protocol());

    String contentType = response.headers().get("Content-Type");

    NetRequestDebug requestDebug = null;
    NetRequestDebug responseDebug = null;
    if (debugMode) {
      requestDebug = buildRequestDebug(request);
      responseDebug = buildResponseDebug(response);
    }

    // The caller reads the body through this wrapper, which receives the timing and debug details
    // gathered above.
    return response.newBuilder()
        .body(new LoggingResponseBody(response.body(), url, responseCode, contentType, protocol,
            before, uuid, debugMode, requestDebug, responseDebug))
        .build();
  }

  private float protocolToFloat(Protocol protocol) {
    switch (protocol) {
      case HTTP_1_0:
        return 1.0f;
      case HTTP_1_1:
        return 1.1f;
      case HTTP_2:
        return 2.0f;
      default:
        // Other protocols are parsed from their name. The regex drops every run of characters that
        // are neither digits nor dots, and any dot not followed by a digit, so a name like
        // spdy/3.1 becomes 3.1.
        return Float.valueOf(protocol.toString().replaceAll("[^\\d.]+|\\.(?!\\d)", ""));
    }
  }

  private NetRequestDebug buildResponseDebug(Response response) {
    Map<String, String> headers = new HashMap<>();
    Headers headersArray = response.headers();
    // Stored in a HashMap by name, so when a header repeats only its last value is kept.
    for (int i = 0, count = headersArray.size(); i < count; i++) {
      headers.put(headersArray.name(i), headersArray.value(i));
    }

    ResponseBody responseBody = response.body();

    String body = "";
    BufferedSource source = responseBody.source();
    try {
      // Buffers the whole body in memory; the clone below reads a copy and leaves the buffered
      // bytes for whoever consumes the response.
      source.request(Long.MAX_VALUE);
      Buffer buffer = source.buffer();

      Charset charset = UTF8;
      MediaType contentType = responseBody.contentType();
      if (contentType != null) {
        charset = contentType.charset(UTF8);
      }

      if (isPrintableBody(buffer)) {
        body = buffer.clone().readString(charset);
      }
    } catch (IOException e) {
      AnalyticsUtils.log(TAG, e.toString());
    }

    return new NetRequestDebug(headers, body);
  }

  /**
   * Samples at most 16 code points from a copy of at most the first 64 bytes. A control character
   * other than whitespace means binary. A multi-byte character cut off at the 64-byte limit throws
   * EOFException, which also returns false, and an empty buffer counts as printable.
   */
  private static boolean isPrintableBody(Buffer buffer) {
    try {
      Buffer prefix = new Buffer();
      long byteCount = buffer.size() < 64 ? buffer.size() : 64;
      buffer.copyTo(prefix, 0, byteCount);
      for (int i = 0; i < 16; i++) {
        if (prefix.exhausted()) {
          break;
        }

        int codePoint = prefix.readUtf8CodePoint();
        if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
          return false;
        }
      }
      return true;
    } catch (EOFException e) {
      return false;
    }
  }

  private NetRequestDebug buildRequestDebug(Request request) {
    Map<String, String> headersMap = new HashMap<>();
    Headers headers = request.headers();
    for (int i = 0, count = headers.size(); i < count; i++) {
      headersMap.put(headers.name(i), headers.value(i));
    }
    NetRequestDebug requestDebug;
    // The body is written into a fresh buffer and decoded as UTF-8 whatever its declared charset;
    // if writing fails, the buffer holds what was written before the error. Without a body, the
    // record gets null rather than the empty string used for responses.
    if (request.body() != null) {
      Buffer buffer = new Buffer();
      try {
        request.body().writeTo(buffer);
      } catch (IOException e) {
        e.printStackTrace();
      }
      requestDebug = new NetRequestDebug(headersMap, buffer.readUtf8());
    } else {
      requestDebug = new NetRequestDebug(headersMap, null);
    }
    return requestDebug;
  }
}
