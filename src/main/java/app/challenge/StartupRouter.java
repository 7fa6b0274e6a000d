/*
 * Chooses the launch screen from the stored "current_status" and whether a session exists. The
 * instance side only carries the IAMCI2Helper given to the constructor, while the routing itself
 * is static.
 */
package app.challenge;

import android.app.Activity;
import android.content.Intent;

import in.fortytwo42.iam.activities.AppIntroActivity;
import in.fortytwo42.iam.activities.AuthenticatorActivity;
import in.fortytwo42.iam.activities.IAmActivity;
import in.fortytwo42.iam.activities.SignUpActivity;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.IAMCI2Helper;
import in.fortytwo42.iam.utils.SharedPrefsManager;

/**
 * Holds the app's one IAMCI2 helper, and sends the person to the screen that the stored
 * "current_status" calls for: 1 the intro pages (for a result), 2 sign-up, 3 and 4 the home screen
 * once a login has given a session. Without one, the login is started for a result: after set-up
 * (3; its session then stores the user data, which makes the status 4) or the token login (4).
 */
public final class StartupRouter {
    private final IAMCI2Helper iamci2Helper;

    public StartupRouter(IAMCI2Helper iamci2Helper) {
        this.iamci2Helper = iamci2Helper;
    }

    public IAMCI2Helper getIamci2Helper() {
        return iamci2Helper;
    }

    public static void routeByStatus(Activity activity) {
        // Defaults to 1 when no status is stored, so a fresh install goes to the intro; the cast
        // requires the stored value to be an Integer.
        int status = (Integer) SharedPrefsManager.getInstance().getValue("current_status", 1);
        boolean session = ActivityUtils.hasActiveSession();
        // The promotion happens before the branches are checked. Example: status 3 with a session
        // stores the user data, becomes 4, and then the last branch starts IAmActivity.
        if (status == 3 && session) {
            ActivityUtils.prepareAndStoreUserData();
            status = 4;
        }
        // Checks run in order: 1 goes to the intro. Any other status except 2, when there is no
        // session, goes to login, with attempt_type 3 for status 3 and 2 otherwise, and the status
        // itself as the request code. Everything else reaches the last branch.
        if (status == 1) {
            // The intro path is the only one with request code 1, and it does not finish the
            // activity, so the result comes back here.
            activity.startActivityForResult(new Intent(activity, AppIntroActivity.class), 1);
        } else if (status != 2 && !session) {
            // The login after set-up (3), or the token login of a registered person (4).
            activity.startActivityForResult(new Intent(activity, AuthenticatorActivity.class)
                    .putExtra("attempt_type", status == 3 ? 3 : 2), status);
        } else {
            // Reached for status 2 whatever the session, and for any other status that has a
            // session. Example: status 5 with a session opens IAmActivity. The launching activity
            // is finished.
            activity.startActivity(new Intent(activity, status == 2 ? SignUpActivity.class : IAmActivity.class));
            activity.finish();
        }
    }
}
