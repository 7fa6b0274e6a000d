/*
 * Handles the response to the add-device request sent by RegisterDeviceHandler.registerDevice.
 * Success saves the device id and reruns the handler's prepareChallenge with the held challenge. A
 * network failure is logged and shown in a dialog whose retry goes through RetryAction. An HTTP
 * error is logged and shown as an HTTP error dialog.
 */
package app.challenge;

import androidx.annotation.NonNull;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.activities.AuthenticatorActivity;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.DialogUtils;
import in.fortytwo42.iam.webentities.WeChallengeInstance;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class DeviceRegisterCallback implements Callback {
    final RegisterDeviceHandler handler;
    final WeChallengeInstance instance;
    /**
     * The activity captured when the request was sent; it is used for logging and dialogs, while
     * the handler's reference is checked first.
     */
    final AuthenticatorActivity activity;

    DeviceRegisterCallback(RegisterDeviceHandler handler, WeChallengeInstance instance, AuthenticatorActivity activity) {
        this.handler = handler;
        this.instance = instance;
        this.activity = activity;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull Throwable throwable) {
        // When the handler has lost its activity, the failure is neither logged nor shown.
        if (handler.hasActivity()) {
            ActivityUtils.writeLog(
                    activity,
                    RegisterDeviceHandler.getLogTag() + activity.getString(R.string.error_request, throwable.getMessage(), call.request().toString())
            );

            DialogUtils.handleError(
                    handler.activityRef.get(),
                    throwable,

                    // Retry Callback
                    new RetryAction(this)
            );
        }
    }

    @Override
    public void onResponse(@NonNull Call call, Response response) {
        if (response.isSuccessful()) {
            // The id is saved first. prepareChallenge then takes the id from
            // ActivityUtils.getDeviceId and submits nothing if that is null.
            ActivityUtils.saveDeviceId();
            handler.prepareChallenge(instance);
        } else {
            if (handler.hasActivity()) {
                ActivityUtils.writeLog(
                        activity,
                        RegisterDeviceHandler.getLogTag() + activity.getString(
                                R.string.error_response,
                                call.request().toString(),
                                response.errorBody().toString()
                        )
                );

                DialogUtils.showHttpErrorDialog(activity, response.code());
            }
        }
    }
}
