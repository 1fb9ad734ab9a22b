/*
 * Wraps an OkHttp response body so that reading it to the end records one network request with the
 * analytics logger. Content type, length and bytes all come from the wrapped body. source() lazily
 * wraps the upstream stream in a forwarding source that watches each read for end of stream. At
 * that moment the timing, size, status code and optional debug payloads given to the constructor
 * are packed into a NetRequest and logged.
 */
package garteto.network;

import com.renlenex.analytics.PAanalytics;
import com.renlenex.analytics.data.NetRequest;
import com.renlenex.analytics.data.NetRequestDebug;

import java.io.IOException;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class LoggingResponseBody extends ResponseBody {
  private final ResponseBody upstream;
  /**
   * Built on the first source() call and reused afterwards, so every caller reads the same
   * buffered stream and the end-of-stream hook is installed once.
   */
  private BufferedSource bufferedSource;
  private String url;
  private int responseCode;
  private String requestName;
  private float speed;
  private long startTime;
  private UUID requestId;
  private boolean debugEnabled;
  private NetRequestDebug requestDebug;
  private NetRequestDebug responseDebug;


  public LoggingResponseBody(ResponseBody responseBody, String url, int responseCode, String requestName, float speed, long startTime, UUID requestId,
                      boolean debugEnabled, NetRequestDebug request, NetRequestDebug response) {
    this.upstream = responseBody;
    this.url = url;
    this.responseCode = responseCode;
    this.requestName = requestName;
    this.speed = speed;
    this.startTime = startTime;
    this.requestId = requestId;
    this.debugEnabled = debugEnabled;
    requestDebug = request;
    responseDebug = response;
  }

  @Override
  public MediaType contentType() {
    return upstream.contentType();
  }

  @Override public long contentLength() {
    return upstream.contentLength();
  }

  @Override public BufferedSource source() {
    if (bufferedSource == null) {
      bufferedSource = Okio.buffer(wrapSource(upstream.source()));
    }
    return bufferedSource;
  }

  // Logs the request once the body has been read to the end
  private Source wrapSource(final Source source) {
    return new ForwardingSource(source) {
      // Per-source flag: repeated reads after end of stream return -1 again, and this keeps them
      // from logging the request a second time.
      private boolean logged;

      @Override
      public long read(Buffer sink, long byteCount) throws IOException {
        long bytesRead = super.read(sink, byteCount);
        // -1 marks end of stream. Only the first read that returns it logs the request.
        if (bytesRead == -1 && !logged) {
          logged = true;
          // Measured from the caller-supplied start time to the moment the stream ends, so the
          // duration includes the time spent reading the body, not just the response headers.
          long duration = System.currentTimeMillis() - startTime;
          long contentLength = upstream.contentLength();
          // OkHttp reports an unknown length as -1; that case is logged as a null size instead of
          // a negative number.
          NetRequest request = new NetRequest(requestId, requestName, duration, contentLength == -1 ? null : contentLength,
              responseCode, url, speed);

          request.setDebugEnabled(debugEnabled);
          // The flag is always set, but the request and response debug payloads are attached only
          // when debugging is on.
          if (debugEnabled) {
            request.setRequestDebug(requestDebug);
            request.setResponseDebug(responseDebug);
          }
          PAanalytics.INSTANCE.logRequest(request);
        }
        return bytesRead;
      }
    };
  }
}
