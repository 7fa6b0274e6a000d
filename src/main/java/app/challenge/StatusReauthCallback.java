/*
 * Token-refresh callback for the status fetch. On success it repeats the fetch for the same
 * redirect; a rejected refresh reaches onHttpError, and a failed one is logged and handed to the
 * listener.
 */
package app.challenge;

import androidx.annotation.NonNull;

import callbacks.AuthRetryCallback;
import callbacks.RetryableView;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.utils.ActivityUtils;

import javax.net.ssl.SSLException;

import retrofit2.Call;
import retrofit2.Response;

class StatusReauthCallback implements AuthRetryCallback {
    final StatusAttemptCallback callback;

    /**
     * Holds the StatusAttemptCallback only to reach its handler and the redirect of the fetch that
     * got the 401.
     */
    StatusReauthCallback(final StatusAttemptCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(@NonNull final Call call,
                             @NonNull final Response response) {
        if (response.isSuccessful()) {
            // onRedirect starts a new fetch with a new StatusAttemptCallback; retryCount is not
            // changed on this path.
            callback.handler.onRedirect(callback.redirect);
        } else {
            // A rejected refresh is logged and, like other error statuses in
            // StatusAttemptCallback, passed to onHttpError.
            ActivityUtils.writeLog(callback.handler.context, callback.handler.getLogTag()
                    + callback.handler.context.getString(R.string.error_message,
                    call.request().toString(), response.errorBody().toString()));
            callback.handler.listener.onHttpError(response.code());
        }
    }

    @Override
    public void onFailure(@NonNull final Call call, @NonNull final Throwable t) {
        ActivityUtils.writeLog(callback.handler.context, callback.handler.getLogTag()
                + callback.handler.context.getString(R.string.exception_message, t.getMessage(),
                call.request().toString()));

        // Failures are split as in StatusAttemptCallback.onFailure. An SSL failure whose message
        // lacks I/O goes to retryNetwork; any other failure gives a RetryableView onResult(1) and
        // any other listener a generic result message.
        if (callback.handler.listener instanceof RetryableView) {
            if (t instanceof SSLException && !t.getMessage().contains("I/O")) {
                callback.handler.listener.retryNetwork();
            } else {
                callback.handler.listener.onResult(1);
            }
        } else {
            if (t instanceof SSLException && !t.getMessage().contains("I/O")) {
                callback.handler.listener.retryNetwork();
            } else {
                callback.handler.listener.showError(callback.handler.context.getString(R.string.title_generic_result),
                        callback.handler.context.getString(R.string.message_generic_result));
            }
        }
    }
}
