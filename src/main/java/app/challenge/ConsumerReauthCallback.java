/*
 * Handles the outcome of a token refresh made for a ConsumerChangeCallback. On success it repeats
 * the fetch through the owner's handler. An HTTP error is logged and its code reported to the
 * handler's listener; an SSL failure without "I/O" in its message asks the listener to retry the
 * connection, and any other failure is logged and reported as an error. It keeps no state of its
 * own: the handler, its context and listener, and the redirect URL are all read from owner when
 * the result arrives.
 */
package app.challenge;

import androidx.annotation.NonNull;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.utils.ActivityUtils;

import javax.net.ssl.SSLException;

import callbacks.AuthRetryCallback;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Token-refresh result for the changed-consumer fetch. It reaches the handler and href through
 * owner.
 */
class ConsumerReauthCallback implements AuthRetryCallback {
    /**
     * Its fields are read only when the refresh returns, so the owner's handler and redirectUrl
     * must already be set by then.
     */
    final ConsumerChangeCallback owner;

    ConsumerReauthCallback(ConsumerChangeCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(@NonNull Call call, @NonNull Response response) {
        if (response.isSuccessful()) {
            // After a successful refresh the fetch repeats from the saved href. This repeat is not
            // counted by retryCount.
            owner.handler.onRedirect(owner.redirectUrl);
        } else {
            // The logged text is the handler's tag followed by error_response, filled with the
            // request and the error body, or "Unknown Error" when there is no body.
            ActivityUtils.writeLog(
                    owner.handler.context,
                    ConsumerUpdateHandler.getTag() + owner.handler.context.getString(
                            R.string.error_response,
                            call.request().toString(),
                            (response.errorBody() != null) ? response.errorBody().toString() : "Unknown Error"
                    )
            );
            
            // A failed refresh is logged and its status code is passed to the listener.
            owner.handler.listener.onHttpError(response.code());
        }
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull Throwable tx) {
        // SSL without "I/O" in the message is a connection error. Other failures are logged and
        // reported as generic errors.
        if ((tx instanceof SSLException) && !tx.getMessage().contains("I/O")) {
            // Nothing is logged on this path; the listener alone decides what a connection retry
            // means.
            owner.handler.listener.retryNetwork();
        } else {
            ActivityUtils.writeLog(
                    owner.handler.context,
                    ConsumerUpdateHandler.getTag() + owner.handler.context.getString(
                            R.string.error_request,
                            tx.getMessage(),
                            call.request().toString()
                    )
            );
            
            owner.handler.listener.onError();
        }
    }
}
