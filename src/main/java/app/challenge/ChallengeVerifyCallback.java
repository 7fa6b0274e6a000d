/*
 * Receives the server's answer to a posted challenge and routes it either to an error dialog or to
 * the handler's ChallengeListener. A failed status or a missing body hides progress, logs the
 * request and shows an HTTP error dialog. If the body's result is SUCCESS, password or SIM data is
 * stored for those challenge types and onVerified is called; any other result calls onRejected.
 * Transport failures offer a retry through ChallengeRetryCallback.
 */
package app.challenge;

import android.util.Log;

import androidx.annotation.NonNull;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.activities.AuthenticatorActivity;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.DialogUtils;
import in.fortytwo42.iam.webentities.WeChallengeInstance;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import types.ChallengeType;

class ChallengeVerifyCallback implements Callback<WeChallengeInstance> {
    final ChallengeHandler handler;
    final WeChallengeInstance challenge;
    final AuthenticatorActivity activity;

    ChallengeVerifyCallback(final ChallengeHandler handler, final WeChallengeInstance challenge,
                            final AuthenticatorActivity activity) {
        this.handler = handler;
        this.challenge = challenge;
        this.activity = activity;
    }

    @Override
    public void onResponse(@NonNull final Call<WeChallengeInstance> call,
                           @NonNull final Response<WeChallengeInstance> response) {
        final WeChallengeInstance responseChallenge = response.body();
        // A 2xx reply with no body is treated like an HTTP error and shows the dialog for its
        // success code, for example 200.
        if (!response.isSuccessful() || responseChallenge == null) {
            activity.hideProgress();
            final ResponseBody error = response.errorBody();
            final String errorBody = (error != null) ? error.toString() : "";
            ActivityUtils.writeLog(activity, (ChallengeHandler.getLogTag() +
                    activity.getString(R.string.error_message,
                            call.request().toString(), errorBody)));
            DialogUtils.showHttpErrorDialog(activity, response.code());
        } else {
            final String result = responseChallenge.getResult();
            // If the listener has been collected, the result is dropped with no dialog and no
            // callback.
            if (ChallengeHandler.isCallbackAlive(handler)) {
                // Only the exact text SUCCESS counts as passed; any other result goes to
                // onRejected.
                if (result.equals("SUCCESS")) {
                    // The type compared is the one on the sent challenge, not the reply. For a
                    // password challenge, BaseApplication's pin becomes the session password and
                    // the offline password, and the offline counter is reset.
                    if (challenge.getType().equals(ChallengeType.PASSWORD.getValue())) {
                        ActivityUtils.storeSessionPassword(BaseApplication.getInstance().getPin());
                        ActivityUtils.resetOfflinePasswordCounter();
                        ActivityUtils
                                .setOfflinePassword(BaseApplication.getInstance().getPin());
                        Log.e(ChallengeHandler.getLogTag(), "onResponse: ");
                    }
                    if (challenge.getType().equals(ChallengeType.SIM_STATE.getValue())) {
                        // The data stored is the sent challenge's entries, not the reply's.
                        BaseApplication.getInstance().setSimChallengeData(challenge.getData());
                    }
                    ActivityUtils.hideKeyboard(activity);
                    ChallengeHandler.getCallbackRef(handler).get().onVerified(
                            responseChallenge);
                } else {
                    ChallengeHandler.getCallbackRef(handler).get().onRejected(
                            responseChallenge);
                }
            }
        }
    }

    @Override
    public void onFailure(@NonNull final Call<WeChallengeInstance> call, @NonNull final Throwable t) {
        ActivityUtils.writeLog(activity, ChallengeHandler.getLogTag() +
                activity.getString(R.string.exception_message, t.getMessage(),
                        call.request().toString()));
        // Progress is hidden and a retry dialog shown only while the handler's activity is still
        // reachable; the log line above is written either way.
        if (handler.hasActivity()) {
            activity.hideProgress();
            DialogUtils.handleErrorWithRetry(handler.activityRef.get(), t,
                    BaseApplication.getInstance().isLocked(), new ChallengeRetryCallback(this));
        }
    }
}
