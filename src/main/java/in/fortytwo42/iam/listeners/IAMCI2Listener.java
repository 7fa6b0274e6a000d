/*
 * Callback for request results, where success and network failure carry the request id and an
 * error carries only a message.
 */
package in.fortytwo42.iam.listeners;

public interface IAMCI2Listener {
    void onSuccess(int requestId, String response);

    void onError(String error);

    void onNetworkError(int requestId);
}
