package in.fortytwo42.iam.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Base of the app's screens. onCreate calls the screen's set-up hook, and each resume logs a
 * screen_view event with the name and class the screen supplies, as BaseFragment does.
 */
public abstract class BaseActivity extends AppCompatActivity {

    FirebaseAnalytics firebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        initScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bundle args = new Bundle();
        args.putString(FirebaseAnalytics.Param.SCREEN_NAME, getScreenName());
        args.putString(FirebaseAnalytics.Param.SCREEN_CLASS, getScreenClass());
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, args);
    }

    /** Sets up the screen's content; called once from onCreate. */
    public abstract void initScreen();

    abstract String getScreenClass();

    abstract String getScreenName();
}
