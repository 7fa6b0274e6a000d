/*
 * Challenge handler that sends a VERSION challenge to verification unchanged. When the challenge
 * is rejected, it shows a generic account error dialog, but only while the activity is still held.
 */
package app.challenge;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.utils.DialogUtils;
import in.fortytwo42.iam.webentities.WeChallengeInstance;

/**
 * VERSION challenge: verified as received. The verified challenge carries "latestAppVersion", which
 * AuthenticatorActivity compares with the app's version to offer the update prompt.
 */
public final class DeviceInfoChallengeHandler extends ChallengeHandler {

    @Override
    public void prepareChallenge(WeChallengeInstance challenge) {
        verifyChallenge(challenge);
    }

    @Override
    public void onChallengeError(WeChallengeInstance challenge) {
        if (hasActivity()) {
            // The title is account_error with every ':' removed, and the body is error_generic;
            // the last argument is passed to DialogUtils unchanged.
            DialogUtils.showDialogDefaultIcon(activityRef.get(),
                    activityRef.get().getString(R.string.account_error).replace(":", ""),
                    activityRef.get().getString(R.string.error_generic), 2);
        }
    }
}
