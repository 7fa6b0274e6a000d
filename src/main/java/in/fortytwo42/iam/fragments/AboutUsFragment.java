/*
 * Shows the about screen with the formatted version number. When the host is AppIntroActivity, it
 * swaps the label text, and if ActivityUtils.isNotOnline() is true it adds a second line with a
 * build name.
 */
package in.fortytwo42.iam.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.activities.AppIntroActivity;
import in.fortytwo42.iam.utils.ActivityUtils;

public final class AboutUsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about_us, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView versionNumber = view.findViewById(R.id.text_version_number);
        TextView label = view.findViewById(R.id.label_about_iam);

        // The version string is inserted into the version_number format resource.
        String v = getString(R.string.version_number, "2.3.7");
        versionNumber.setText(v);

        // The label and the extra line apply only on the intro activity. Both setText calls on
        // versionNumber are needed, since v may have grown between them.
        if (getActivity() instanceof AppIntroActivity) {
            label.setText(getString(R.string.use_of_iam));
            if (ActivityUtils.isNotOnline()) {
                v += "\n" + "iamCi2Production";
            }
        }

        versionNumber.setText(v);
    }

    @Override
    String getScreenClass() {
        return AboutUsFragment.class.getSimpleName();
    }

    @Override
    String getScreenName() {
        return AboutUsFragment.class.getSimpleName();
    }
}
