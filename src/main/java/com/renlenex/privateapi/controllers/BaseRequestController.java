/*
 * Keeps the lifecycle of one request. doRequest() resends the request with the stored uid through
 * the subclass's doRequest(String), and the request reports back through the RequestCallback
 * methods here. Each outcome first sets status and then forwards to the outer callback, so that
 * callback already sees the new status.
 */
package com.renlenex.privateapi.controllers;

import com.renlenex.common.request.Request;

import garteto.callback.RequestCallback;

/**
 * Base of the request controllers. A subclass sends its request in doRequest(String) and passes
 * itself as the request callback; this class keeps the request status and hands every outcome on
 * to the callback set with setRequestCallback.
 */
public abstract class BaseRequestController<T> implements RequestCallback<T> {

    /**
     * One of the PARequestStatus values. It starts as STATUS_INVALID, so the first doRequest goes
     * out.
     */
    protected int status = PARequestStatus.STATUS_INVALID;
    /**
     * The cache mode handed to the request as its max retries. 2 is the normal mode.
     */
    protected int cacheConfig = 2;
    /**
     * The tag of the request, kept so that doRequest() can send it again.
     */
    protected String uid;
    /**
     * This must be set before a request finishes, because every outcome forwards to it without a
     * null check.
     */
    private RequestCallback<T> requestCallback;

    public abstract void doRequest(String uid);

    public abstract int getRequestId();

    /**
     * Sends the request again with the tag given to setUid.
     */
    public void doRequest() {
        // This uses the uid from the last setUid call, which stays null if setUid was never
        // called.
        doRequest(uid);
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setRequestCallback(RequestCallback<T> requestCallback) {
        this.requestCallback = requestCallback;
    }

    @Override
    public void onSuccess(T response, Request<T> request) {
        // Status is set before forwarding, so a callback that reads it sees STATUS_COMPLETED.
        status = PARequestStatus.STATUS_COMPLETED;
        requestCallback.onSuccess(response, request);
    }

    @Override
    public void onFailure(Exception error, Request<T> request) {
        status = PARequestStatus.STATUS_FAILED;
        requestCallback.onFailure(error, request);
    }

    /**
     * A cancelled request leaves the controller free to send it again.
     */
    @Override
    public void onCancelRequest(Request<T> request) {
        status = PARequestStatus.STATUS_INVALID;
        requestCallback.onCancelRequest(request);
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
        // Progress is passed on unchanged and leaves status alone.
        requestCallback.onProgressUpdate(progress);
    }
}
