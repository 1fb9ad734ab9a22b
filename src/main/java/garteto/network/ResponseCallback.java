package garteto.network;

/**
 * Receives a finished call's body text or its failure, together with the original request.
 */
public interface ResponseCallback {
    void onSuccess(String body, NetworkRequest request);
    void onError(Exception e, NetworkRequest request);
}
