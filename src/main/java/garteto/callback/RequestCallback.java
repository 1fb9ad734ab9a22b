/*
 * Contract for an asynchronous request returning T, reporting success, failure, cancellation or
 * progress updates back to the caller.
 */
package garteto.callback;

import com.renlenex.common.request.Request;

public interface RequestCallback<T> {

    void onSuccess(T response, Request<T> request);

    void onFailure(Exception error, Request<T> request);

    void onCancelRequest(Request<T> request);

    void onProgressUpdate(Integer... progress);
}
