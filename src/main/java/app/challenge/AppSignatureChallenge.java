/*
 * Fills the key/value entries of an app-signature challenge and hands it to verifyChallenge in
 * ChallengeHandler. While the activity is still reachable, each entry keyed deviceType gets
 * ANDROID, each entry keyed appSignature gets the attempt token encrypted with the first key from
 * KeyProvider, and a version entry is appended. A crypto failure shows a generic error dialog but
 * does not stop the request from being sent.
 */
package app.challenge;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.utils.CryptoHelper;
import in.fortytwo42.iam.utils.DialogUtils;
import in.fortytwo42.iam.utils.KeyProvider;
import in.fortytwo42.iam.webentities.WeChallengeInstance;
import in.fortytwo42.iam.webentities.WeData;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Handles app signature challenge
 */
public final class AppSignatureChallenge extends ChallengeHandler {

    //Prepares the app signature challenge. Sets the device type and signature
    @Override
    public void prepareChallenge(final WeChallengeInstance challengeRequest) {
        if (hasActivity()) {
            // Entries with other keys are left as they are. The version entry is added only after
            // this loop, so the loop never visits it.
            for (int i = 0; i < challengeRequest.getData().size(); i++) {
                final WeData weData = challengeRequest.getData().get(i);
                switch (weData.getKey()) {
                    case "deviceType": //sets the device type
                        weData.setValue("ANDROID");
                        break;
                    case "appSignature": //sets the app signature
                        try {
                            final KeyProvider keyProvider =
                                    new KeyProvider(activityRef.get());
                            // The encrypted attempt token becomes the entry's value. If encryption
                            // throws, the entry keeps whatever value it already had.
                            final String encodedSignature = CryptoHelper.encryptPin(
                                    activityRef.get().getAttemptToken(),
                                    keyProvider.getKeys().get(0));
                            weData.setValue(encodedSignature);
                        } catch (NoSuchAlgorithmException | BadPaddingException
                                | NoSuchPaddingException | IllegalBlockSizeException
                                | InvalidKeyException e) {
                            // The activity is looked up again because the weak reference may have
                            // been cleared since the try block began.
                            if (hasActivity()) {
                                DialogUtils.showDialogDefaultIcon(activityRef.get(),
                                        activityRef.get().getString(R.string.title_error_authentication)
                                                .replace(":", ""),
                                        activityRef.get()
                                                .getString(R.string.error_generic), 2);
                            }
                        }
                        break;

                    default:
                        //do nothing
                }
            }

            // Each call appends a new appSignatureVersion entry with value 2, without checking for
            // an entry that already has that key.
            final WeData version = new WeData();
            version.setKey("appSignatureVersion");
            version.setValue("2");
            challengeRequest.getData().add(version);
        }
        // This runs even when the activity is gone, and verifyChallenge then does nothing because
        // it checks hasActivity first.
        verifyChallenge(challengeRequest);
    }

    @Override
    public void onChallengeError(final WeChallengeInstance challengeRequest) {
        if (hasActivity()) {
            DialogUtils.showDialogDefaultIcon(activityRef.get(),
                    activityRef.get().getString(R.string.title_error_authentication).replace(":", ""),
                    activityRef.get().getString(R.string.error_generic), 2);
        }
    }
}
