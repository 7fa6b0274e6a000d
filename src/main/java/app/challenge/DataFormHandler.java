/*
 * Shows a question-and-answer fragment for a challenge. When the form is submitted, each answer is
 * replaced by a salted SHA-256 of its trimmed text and the challenge is verified. The fragment
 * calls onViewReady, which attaches this handler as its submit listener. A verification error
 * stores the returned challenge, reattaches the listener and shows hints.
 */
package app.challenge;

import callbacks.ViewReadyListener;

import android.view.View;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.activities.AuthenticatorActivity;
import in.fortytwo42.iam.fragments.AuthenticateQaFragment;
import in.fortytwo42.iam.utils.CryptoHelper;
import in.fortytwo42.iam.webentities.WeChallengeInstance;
import in.fortytwo42.iam.webentities.WeData;

import java.util.List;

public final class DataFormHandler extends ChallengeHandler implements View.OnClickListener, ViewReadyListener {

    private static final String TAG = "o";
    private AuthenticateQaFragment formFragment;
    private WeChallengeInstance challenge;

    @Override
    public void onViewReady() {
        formFragment.setOnSubmitListener(this);
    }

    @Override
    public void prepareChallenge(WeChallengeInstance challenge) {
        // Kept so onClick can write the hashed answers back into it.
        this.challenge = challenge;

        // A new fragment is created even when no activity is present, so onChallengeError and
        // onClick do not find a null fragment after this runs.
        formFragment = new AuthenticateQaFragment();

        if (hasActivity()) {
            AuthenticatorActivity activity = activityRef.get();
            // Nothing is shown for an activity that is finishing or destroyed.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                activity.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment, formFragment, TAG)
                        .disallowAddToBackStack()
                        .commit();
                formFragment.setItems(challenge.getData());
                formFragment.setCallback(this);
            }
        }
    }

    @Override
    public void onChallengeError(WeChallengeInstance challenge) {
        this.challenge = challenge;
        formFragment.setOnSubmitListener(this);
        formFragment.showHints();
    }

    @Override
    public void onClick(View view) {
        List<WeData> qaItems = formFragment.getItems();

        // With no items nothing is submitted, and the form stays as it is.
        if (qaItems != null) {
            for(int i = 0; i < qaItems.size(); i++) {
                // Values are trimmed before hashing, so " abc " and "abc" produce the same hash.
                WeData item = qaItems.get(i);

                // Set Value
                item.setValue(CryptoHelper.sha256WithSalt(item.getValue().trim()));
            }

            // Put the hashed answers back on the challenge
            challenge.setData(qaItems);

            verifyChallenge(challenge);
        }
    }

}
