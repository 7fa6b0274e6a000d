/*
 * Reads the nonce item of a challenge and passes it, with the activity, to PlayIntegrityManager.
 * When a signature comes back, it writes the signature into the signResult item and verifies the
 * challenge. A verification error shows a dialog.
 */
package app.challenge;

import callbacks.SignResultCallback;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.utils.DialogUtils;
import in.fortytwo42.iam.utils.PlayIntegrityManager;
import in.fortytwo42.iam.webentities.WeChallengeInstance;
import in.fortytwo42.iam.webentities.WeData;

public final class SignNonceHandler extends ChallengeHandler {

    private WeChallengeInstance challenge;

    @Override
    public void prepareChallenge(WeChallengeInstance challenge) {

        this.challenge = challenge;
        // If no item has the key nonce, this initial value is what gets sent; if several do, the
        // last one wins.
        String nonceValue = "";

        for(WeData signItem : challenge.getData()) {
            if(signItem.getKey() != null && signItem.getKey().equals("nonce")) {
                nonceValue = signItem.getValue();
            }
        }

        PlayIntegrityManager.getInstance().sendPlayIntegrity(activityRef.get(), nonceValue, new SignResultCallback() {
            @Override
            public void onSignResult(String signature) {
                // The field is read when the result arrives, so if prepareChallenge ran again in
                // the meantime, the newer challenge is the one filled and verified.
                for(WeData signItem : SignNonceHandler.this.challenge.getData()) {
                    if(signItem.getKey() != null && signItem.getKey().equals("signResult")) {
                        // Every item with the key signResult gets the signature; if there is none,
                        // the challenge is verified without it.
                        signItem.setValue(signature);
                    }
                }

                verifyChallenge(SignNonceHandler.this.challenge);
            }
        });
    }

    @Override
    public void onChallengeError(WeChallengeInstance challenge) {
        if(hasActivity()) {
            DialogUtils.showDialogDefaultIcon(
                    activityRef.get(),
                    activityRef.get().getString(R.string.account_error).replace(":", ""),
                    activityRef.get().getString(R.string.rebooting_dialog),
                    2
            );
        }
    }
}
