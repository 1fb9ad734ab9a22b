/*
 * Adapts an OkHttp Response to the signpost HttpResponse interface, answering status, reason
 * phrase and body stream straight from the wrapped response. A second constructor builds a holder
 * for status, length, media type and headers instead. RequestManager2 stores the body in it as
 * text, bytes, a stream or a reader, then hands it to a request's parseResponse.
 */
package com.renlenex.common.request;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import oauth.signpost.http.HttpResponse;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Response;

public class HttpResponseAdapter implements HttpResponse {
    private int statusCode;
    private long contentLength;
    private MediaType mediaType;
    private Headers headers;
    private String text;
    private byte[] bytes;
    private InputStream stream;
    private Reader reader;
    private Response response;

    /**
     * Wraps a live response; only the interface methods read it.
     */
    public HttpResponseAdapter(Response r) {
        response = r;
    }

    @Override
    public int getStatusCode() throws IOException {
        return response.code();
    }

    @Override
    public String getReasonPhrase() throws Exception {
        return response.message();
    }

    @Override
    public InputStream getContent() throws IOException {
        // Each call asks the body for its byte stream, and an OkHttp body can be consumed only
        // once.
        return response.body().byteStream();
    }

    @Override
    public Object unwrap() {
        return response;
    }

    /**
     * Leaves response null; the caller fills in one body form through the setters.
     */
    public HttpResponseAdapter(int statusCode, long contentLength, MediaType mediaType, Headers headers) {
        this.statusCode = statusCode;
        this.contentLength = contentLength;
        this.mediaType = mediaType;
        this.headers = headers;
    }

    public String getText() {
        return text;
    }

    public void setReader(Reader reader) {
        this.reader = reader;
    }

    public InputStream getStream() {
        return stream;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public void setStream(InputStream stream) {
        this.stream = stream;
    }
}
