/*
 * Token-refresh callback for the changed-attempt fetch. A successful refresh repeats the fetch,
 * and a rejected or failed refresh ends the flow at the listener.
 */
package app.challenge;

import androidx.annotation.NonNull;

import callbacks.AuthRetryCallback;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.utils.ActivityUtils;

import javax.net.ssl.SSLException;

import retrofit2.Call;
import retrofit2.Response;

class ReauthCallback implements AuthRetryCallback {
    final ChangedAttemptCallback callback;

    /**
     * Holds the ChangedAttemptCallback only to reach its handler and the redirect of the fetch
     * that got the 401.
     */
    ReauthCallback(final ChangedAttemptCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(@NonNull final Call call, @NonNull final Response response) {
        if (response.isSuccessful()) {
            // onRedirect checks the network again and starts a fresh fetch with a new
            // ChangedAttemptCallback; retryCount is not touched on this path.
            callback.handler.onRedirect(callback.redirect);
        } else {
            // A rejected refresh is logged and its status code is passed to the listener.
            ActivityUtils.writeLog(callback.handler.context,
                    callback.handler.getLogTag() + callback.handler.context.getString(
                            R.string.error_message, call.request().toString(), response.errorBody().toString()));
            callback.handler.listener.onHttpError(response.code());
        }
    }

    @Override
    public void onFailure(@NonNull final Call call, @NonNull final Throwable t) {
        // SSL failures whose message lacks "I/O" go to retryNetwork; all others are logged and
        // reported as errors.
        if (t instanceof SSLException && !t.getMessage().contains("I/O")) {
            callback.handler.listener.retryNetwork();
        } else {
            ActivityUtils.writeLog(callback.handler.context, callback.handler.getLogTag() + callback.handler.context.getString(
                    R.string.exception_message, t.getMessage(), call.request().toString()));
            callback.handler.listener.onError();
        }
    }
}
