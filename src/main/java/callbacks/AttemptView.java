/*
 * Callbacks for an approval request's outcome: a status, an HTTP error code, a retryable SSL
 * failure, a generic error, or a titled message.
 */
package callbacks;

/**
 * The screen an approval attempt request reports to.
 */
public interface AttemptView {
    void onResult(int status);

    void onHttpError(int code);

    /** An SSL failure: the request may be retried with the other certificate. */
    void retryNetwork();

    void onError();

    void showError(String title, String message);
}
