/*
 * Fills the platform and network-type items of a challenge and then submits it; when verification
 * fails, it shows a dialog built from the account_error and restart strings.
 */
package app.challenge;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.DialogUtils;
import in.fortytwo42.iam.webentities.WeChallengeInstance;
import in.fortytwo42.iam.webentities.WeData;

public final class ConnectionModeHandler extends ChallengeHandler {

    @Override
    public void prepareChallenge(WeChallengeInstance challenge) {
        // With no live activity the items keep their values, but the challenge is still verified
        // below.
        if(hasActivity()) {
            for(int i = 0; i < challenge.getData().size(); i++) {
                WeData challengeData = challenge.getData().get(i);
                String itemKey = challengeData.getKey();

                switch (itemKey) {
                    case "platform":
                        challengeData.setValue("ANDROID");
                        break;

                    case "internetMode":
                        // Wi-Fi gives WIFI; any other result from isConnectedToWifi, whatever the
                        // actual connection, gives MOBILE.
                        if (ActivityUtils.isConnectedToWifi(activityRef.get())) {
                            challengeData.setValue("WIFI");
                        } else {
                            challengeData.setValue("MOBILE");
                        }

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
        if(hasActivity()) {
            // The title is account_error with every colon removed.
            DialogUtils.showDialogDefaultIcon(
                    activityRef.get(),
                    activityRef.get().getString(R.string.account_error).replace(":", ""),
                    activityRef.get().getString(R.string.connection_mode_restart_dialog),
                    2
            );
        }
    }
}
