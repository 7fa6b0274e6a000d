/*
 * Retrofit callback for the fetch of the changed consumer that follows a 409 conflict on an edit.
 * On success the body goes to ConsumerUpdateHandler.applyVersion, which copies the server version
 * into the pending consumer and resends the edit. The href is kept so a token refresh can repeat
 * the same fetch. Failures and other HTTP errors are logged with the handler's tag and reported
 * through the handler's listener.
 */
package app.challenge;

import androidx.annotation.NonNull;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.TokenRefresher;
import in.fortytwo42.iam.webentities.WeConsumer;

import java.net.HttpURLConnection;

import javax.net.ssl.SSLException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ConsumerChangeCallback implements Callback<WeConsumer> {
    final ConsumerUpdateHandler handler;
    final String redirectUrl;

    ConsumerChangeCallback(ConsumerUpdateHandler handler, String href) {
        this.handler = handler;
        redirectUrl = href;
    }

    @Override
    public void onFailure(
            @NonNull Call<WeConsumer> call, @NonNull Throwable tx) {

        // Only an SSLException whose message lacks "I/O" asks the listener to retry the network;
        // every other failure is logged with its message and request and reported as onError.
        if ((tx instanceof SSLException) && !tx.getMessage().contains("I/O")) {
            handler.listener.retryNetwork();
        } else {
            ActivityUtils.writeLog(
                    handler.context,
                    ConsumerUpdateHandler.getTag() + handler.context.getString(
                            R.string.error_request,
                            tx.getMessage(),
                            call.request().toString())
            );

            handler.listener.onError();
        }
    }

    @Override
    public void onResponse(
            @NonNull Call<WeConsumer> call,
            @NonNull Response<WeConsumer> response) {

        if (response.isSuccessful()) {
            // The body must be a WeConsumer, because applyVersion casts it.
            handler.applyVersion(response.body());
        } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // On 401 the token is refreshed. ConsumerReauthCallback then repeats the fetch with the same
            // href.
            TokenRefresher.refreshToken(handler.context, false, new ConsumerReauthCallback(this));
        } else {
            // Any other status is logged with the request and the error body, or "Unknown Error"
            // if there is none, and its code goes to onHttpError.
            ActivityUtils.writeLog(
                    handler.context,
                    ConsumerUpdateHandler.getTag() + handler.context.getString(
                            R.string.error_response,
                            call.request().toString(),
                            (response.errorBody() != null) ? response.errorBody().toString() : "Unknown Error"
                    )
            );

            handler.listener.onHttpError(response.code());
        }
    }
}
