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
 * "current_status" calls for: 1 the intro pages (for a result), 2 sign-up, 3 the login (started
 * for a result; once it has given a session, the user data is stored, which makes the status 4),
 * 4 the home screen.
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
        int status = (Integer) SharedPrefsManager.getInstance().getValue("current_status", 1);
        if (status == 3 && ActivityUtils.hasActiveSession()) {
            ActivityUtils.prepareAndStoreUserData();
            status = 4;
        }
        if (status == 1) {
            activity.startActivityForResult(new Intent(activity, AppIntroActivity.class), 1);
        } else if (status == 3) {
            activity.startActivityForResult(new Intent(activity, AuthenticatorActivity.class).putExtra("attempt_type", 3), 3);
        } else {
            activity.startActivity(new Intent(activity, status == 2 ? SignUpActivity.class : IAmActivity.class));
            activity.finish();
        }
    }
}
