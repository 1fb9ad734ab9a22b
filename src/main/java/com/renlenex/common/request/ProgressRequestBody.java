/*
 * Wraps another RequestBody and reports upload progress. writeTo routes the delegate's bytes
 * through a counting sink, which tells the listener the running byte total and the delegate's
 * content length after every chunk written. Content type and length come straight from the
 * delegate.
 */
package com.renlenex.common.request;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {

    protected ProgressListener listener;
    protected CountingSink countingSink;
    protected RequestBody delegate;

    public ProgressRequestBody(RequestBody delegate, ProgressListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A fresh counter for each writeTo, so a body written a second time starts again from
        // zero.
        countingSink = new CountingSink(sink);
        BufferedSink bufferedSink = Okio.buffer(countingSink);
        delegate.writeTo(bufferedSink);
        // Without this flush the last buffered bytes would neither reach the real sink nor be
        // counted.
        bufferedSink.flush();
    }

    protected final class CountingSink extends ForwardingSink {

        private long bytesWritten = 0;

        public CountingSink(Sink sink) {
            super(sink);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            bytesWritten += byteCount;
            // totalBytes is whatever the delegate reports, which OkHttp gives as -1 when the
            // length is unknown.
            listener.onProgress(bytesWritten, contentLength());
        }
    }

    public interface ProgressListener {
        void onProgress(long progressBytes, long totalBytes);
    }
}
