/*
 * Answers a challenge with the device id and can register the device with the server first.
 * registerDevice checks connectivity and shows a retry dialog when offline. When online, it sends
 * the built device info with its SHA-256 hex, the prefixed token and the account id.
 * DeviceRegisterCallback then runs prepareChallenge on success. A verification error restarts
 * AuthenticatorActivity for a result, with attempt_type 4 and request code 6.
 */
package app.challenge;

import android.content.Intent;

import callbacks.DialogCallback;

import api.ApiClient;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.activities.AuthenticatorActivity;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.CryptoHelper;
import in.fortytwo42.iam.utils.DialogUtils;
import in.fortytwo42.iam.webentities.WeChallengeInstance;
import in.fortytwo42.iam.webentities.WeDevice;

public final class RegisterDeviceHandler extends ChallengeHandler {

    private static final String TAG = "f";

    /**
     * Lets DeviceRegisterCallback prefix its log lines with this class's tag.
     */
    static String getLogTag() {
        return TAG;
    }

    @Override
    public void prepareChallenge(WeChallengeInstance challenge) {
        if (hasActivity()) {
            String currentDeviceId = ActivityUtils.getDeviceId();
            // A null device id submits nothing.
            if (currentDeviceId != null) {
                challenge.getData().get(0).setValue(currentDeviceId);
                verifyChallenge(challenge);
            }
        }
    }

    @Override
    public void onChallengeError(WeChallengeInstance challenge) {
        if(hasActivity()) {
            Intent retryIntent = new Intent(activityRef.get(), AuthenticatorActivity.class);
            retryIntent.putExtra("attempt_type", 4);
            activityRef.get().startActivityForResult(retryIntent, 6);
        }
    }

    public void registerDevice(WeChallengeInstance challenge) {
        if (hasActivity()) {
            if (!ActivityUtils.isNetworkConnected(activityRef.get())) {
                DialogUtils.showErrorDialog(
                        activityRef.get(),
                        activityRef.get().getString(R.string.connection_error),
                        activityRef.get().getString(R.string.no_internet_message),
                        3,

                        // Retry Callback
                        new DialogCallback() {
                            @Override
                            public void onAction() {
                                // Retrying calls registerDevice again with the same challenge, so
                                // connectivity is checked anew each time.
                                registerDevice(challenge);
                            }
                        }
                );
            } else {
                // This activity is captured for the callback, which uses it for logs and dialogs
                // when the response arrives.
                AuthenticatorActivity activity = activityRef.get();

                WeDevice newDevice = ActivityUtils.buildDeviceInfo();
                String tokenWithPrefix = ActivityUtils.getTokenWithPrefix(activity);
                String hashedCall = CryptoHelper.sha256Hex(newDevice);

                ApiClient.getDeviceApi().addDevice(hashedCall, tokenWithPrefix, ActivityUtils.getAccountId(), newDevice).enqueue(
                        new DeviceRegisterCallback(this, challenge, activity)
                );
            }
        }
    }
}
