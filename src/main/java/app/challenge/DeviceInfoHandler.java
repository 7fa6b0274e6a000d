/*
 * Fills the platform, SIM and device-id items of a challenge from the device and submits it. When
 * verification fails, it shows an error dialog whose OK action resets and restarts the app through
 * ActivityUtils.
 */
package app.challenge;

import androidx.core.content.ContextCompat;

import callbacks.DialogCallback;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.AppState;
import in.fortytwo42.iam.utils.DialogUtils;
import in.fortytwo42.iam.utils.SharedPrefsManager;
import in.fortytwo42.iam.utils.SimSmsSender;
import in.fortytwo42.iam.webentities.WeChallengeInstance;
import in.fortytwo42.iam.webentities.WeData;

public final class DeviceInfoHandler extends ChallengeHandler {
    @Override
    public void prepareChallenge(WeChallengeInstance challenge) {
        // With no live activity the items keep their values, but the challenge is still verified
        // below.
        if (hasActivity()) {
            for(int i = 0; i < challenge.getData().size(); i++) {
                WeData item = challenge.getData().get(i);
                switch (item.getKey()) {
                    case "platform":
                        item.setValue("ANDROID");
                        break;

                    case "simIdentifier": {
                        SharedPrefsManager prefs = SharedPrefsManager.getInstance();
                        // AppState gets the activity as its context before SimSmsSender is created
                        // and queried.
                        AppState.setContext(activityRef.get());
                        // The stored "selected_sim" preference, 0 if absent, selects the SIM, and
                        // the result is stored as its toString text. The stored value must be an
                        // Integer, or the cast throws.
                        item.setValue(new SimSmsSender().selectSim((Integer) prefs.getValue("selected_sim", 0)).toString());
                        break;
                    }

                    case "deviceId":
                        item.setValue(ActivityUtils.getDeviceId());
                        break;

                    // Items with other keys are sent unchanged.
                    default:
                        break;
                }
            }
        }

        verifyChallenge(challenge);
    }

    @Override
    public void onChallengeError(WeChallengeInstance challenge) {
        if (hasActivity()) {
            DialogUtils.showDialog(
                    activityRef.get(),
                    activityRef.get().getString(R.string.account_error).replace(":", ""),
                    ContextCompat.getDrawable(activityRef.get(), R.drawable.ic_error),
                    activityRef.get().getString(R.string.if_error_check_text),
                    "OK",
                    2,

                    // Callback
                    new DialogCallback() {
                        @Override
                        public void onAction() {
                            // Runs when the dialog's OK action fires; the activity is read again
                            // at that moment.
                            ActivityUtils.resetAndRestart(activityRef.get());
                        }
                    }
            );
        }
    }
}
