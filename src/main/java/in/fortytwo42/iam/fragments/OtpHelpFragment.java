/*
 * Shows a static help page whose text can hold tappable links, with a close button that calls
 * ActivityUtils.navigateToInitialize on the host activity.
 */
package in.fortytwo42.iam.fragments;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.utils.ActivityUtils;

public final class OtpHelpFragment extends BaseFragment {

    @Override
    String getScreenClass() {
        return "OTPHelpFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_otp_help, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView ktText = view.findViewById(R.id.kt_text);
        Button closeButton = view.findViewById(R.id.close_button);
        closeButton.setEnabled(true);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.navigateToInitialize(getActivity());
            }
        });
        // LinkMovementMethod makes links in the text respond to taps; without it they would show
        // but not react.
        ktText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    String getScreenName() {
        return "OTPHelpFragment";
    }
}
