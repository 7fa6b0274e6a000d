/*
 * Sends a PATCH edit of a consumer and routes each outcome. execute enqueues the edit, and success
 * reports result 1 to the listener. A 401 refreshes the token and calls execute again without
 * using up an attempt. A 409 goes through handleErrorResponse to onRedirect, which fetches the
 * changed consumer; ConsumerChangeCallback then calls applyVersion, which copies the server
 * version into the payload and calls execute again. retryCount caps these rounds, so repeated
 * conflicts cannot loop forever.
 */
package app.challenge;

import androidx.annotation.NonNull;

import callbacks.AttemptView;
import callbacks.AuthRetryCallback;

import android.content.Context;

import api.ApiClient;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.CryptoHelper;
import in.fortytwo42.iam.utils.TokenRefresher;
import in.fortytwo42.iam.webentities.WeConsumer;

import java.net.HttpURLConnection;

import javax.net.ssl.SSLException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class ConsumerUpdateHandler extends ActionHandler {

    private static final String TAG = "i";

    /**
     * Package-private; HandlerFactory creates it for transaction type 3.
     */
    ConsumerUpdateHandler(
            Context context, 
            Object payload, 
            AttemptView attemptView) {
        
        super(context, payload, attemptView);
    }

    /**
     * Lets ConsumerChangeCallback prefix its log lines with this class's tag.
     */
    static String getTag() {
        return TAG;
    }

    // Called with the href of a conflict error response
    @Override
    protected void onRedirect(String href) {
        // The fetch uses the prefixed application token. The href is handed to the callback so it
        // can repeat this call after a token refresh.
        Call<WeConsumer> changedConsumerCall =
                ApiClient.getConsumerApi()
                        .getChangedConsumer(ActivityUtils.getApplicationTokenWithPrefix(context), href);

        changedConsumerCall.enqueue(new ConsumerChangeCallback(this, href));
    }

    @Override
    protected void execute() {
        // Gives up after four attempts and reports completion anyway
        if (retryCount <= 3) {
            // The counter is raised before sending, so counts 0 to 3 pass the check. For example,
            // after four conflict rounds retryCount is 4 and the next call takes the else branch.
            retryCount++;
            // payload must be a WeConsumer; any other type throws ClassCastException here.
            WeConsumer consumer = (WeConsumer) payload;
            // The arguments are CryptoHelper.sha256Hex of the whole payload, the prefixed
            // application token, the method name "PATCH", and the consumer id with the consumer
            // itself.
            Call call =
                    ApiClient.getConsumerApi()
                            .editConsumer(CryptoHelper.sha256Hex(payload),
                                    ActivityUtils.getApplicationTokenWithPrefix(context),
                                    "PATCH",
                                    consumer.getId(),
                                    consumer);

            call.enqueue(new Callback() {
                @Override
                public void onResponse(
                        @NonNull Call call,
                        Response response) {

                    if (response.isSuccessful()) {
                        // Both branches report 1. If the sent consumer carried a push token, the
                        // locally saved notification token is also replaced with an empty string.
                        if (consumer.getConsumerView().getGcmPushToken() == null) {
                            listener.onResult(1);
                        } else {
                            ActivityUtils.saveNotificationToken("");
                            listener.onResult(1);
                        }
                    } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        TokenRefresher.refreshToken(context, false, new AuthRetryCallback() {
                            @Override
                            public void onResult(@NonNull Call call, Response response) {
                                if (response.isSuccessful()) {
                                    // Takes back this attempt's increment, so a retry after a
                                    // successful token refresh does not count toward the limit of
                                    // four.
                                    retryCount--;
                                    execute();
                                } else {
                                    // If the refresh itself fails, its status is logged and
                                    // reported, and the edit is not retried.
                                    ActivityUtils.writeLog(
                                            context,
                                            TAG + context.getString(
                                                    R.string.error_response,
                                                    call.request().toString(),
                                                    (response.errorBody() != null) ? response.errorBody().toString() : "Unknown Error"
                                            )
                                    );

                                    listener.onHttpError(response.code());
                                }
                            }

                            @Override
                            public void onFailure(@NonNull Call call, @NonNull Throwable tx) {
                                // Same rule as the outer failure handler: only an SSLException
                                // without "I/O" in its message leads to retryNetwork.
                                if ((tx instanceof SSLException) && !tx.getMessage().contains("I/O")) {
                                    listener.retryNetwork();
                                } else {
                                    ActivityUtils.writeLog(
                                            context,
                                            TAG + context.getString(
                                                    R.string.error_request,
                                                    tx.getMessage(),
                                                    call.request().toString()
                                            )
                                    );

                                    listener.onError();
                                }
                            }
                        });
                    } else if (response.code() == HttpURLConnection.HTTP_CONFLICT) {
                        // A conflict carries a link in its error body; handleErrorResponse turns
                        // it into an onRedirect fetch, which leads back here through applyVersion.
                        handleErrorResponse(response.errorBody());
                    } else {
                        ActivityUtils.writeLog(
                                context,
                                TAG + context.getString(
                                        R.string.error_response,
                                        call.request().toString(),
                                        (response.errorBody() != null) ? response.errorBody().toString() : "Unknown Error"
                                )
                        );

                        listener.onHttpError(response.code());
                    }
                }

                @Override
                public void onFailure(
                        @NonNull Call call,
                        @NonNull Throwable tx) {

                    if ((tx instanceof SSLException) && !tx.getMessage().contains("I/O")) {
                        listener.retryNetwork();
                    } else {
                        ActivityUtils.writeLog(
                                context,
                                TAG + context.getString(
                                        R.string.error_request,
                                        tx.getMessage(),
                                        call.request().toString()
                                )
                        );

                        listener.onError();
                    }
                }
            });
        } else {
            // The listener gets the same value 1 as on success, without any request being sent.
            listener.onResult(1);
        }
    }

    /**
     * Copies only the version from the fetched consumer onto the pending payload, keeping local
     * edits, then resends through execute, which still counts attempts. data must be a WeConsumer.
     */
    protected void applyVersion(Object data) {
        WeConsumer consumer = (WeConsumer) payload;
        consumer.setVersion(((WeConsumer) data).getVersion());

        execute();
    }

}
