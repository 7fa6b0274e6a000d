/*
 * Gets the Firebase Analytics instance when attached, and on every resume logs a screen_view event
 * with the name and class that each subclass returns from getScreenName and getScreenClass.
 */
package in.fortytwo42.iam.fragments;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

public abstract class BaseFragment extends Fragment {

    FirebaseAnalytics analytics;

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        analytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle args = new Bundle();
        args.putString(FirebaseAnalytics.Param.SCREEN_NAME, getScreenName());
        args.putString(FirebaseAnalytics.Param.SCREEN_CLASS, getScreenClass());
        // analytics is null only if onAttach has not run, and then the event is skipped.
        if (analytics != null) {
            analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, args);
        }
    }

    abstract String getScreenClass();

    abstract String getScreenName();
}
