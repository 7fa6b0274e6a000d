/*
 * Callback reporting whether a challenge sent for verification was accepted or rejected, passing
 * that challenge back.
 */
package callbacks;

import in.fortytwo42.iam.webentities.WeChallengeInstance;

/**
 * The result of a verified challenge.
 */
public interface ChallengeListener {
    void onVerified(WeChallengeInstance challenge);

    void onRejected(WeChallengeInstance challenge);
}
