/*
 * Shows a fingerprint prompt, or for type 100 a panel with only a close button, and reports the
 * outcome to a FingerprintListener. FingerprintHelper drives the sensor: the dialog starts it in
 * onResume with the crypto object given through setCryptoObject and stops it in onPause, and the
 * helper reports back through onSuccess and onReset. Callers must create it with newInstance,
 * since onCreate reads the type argument unconditionally. They must also set the listener before
 * showing it, since every outcome calls the listener without a null check.
 */
package in.fortytwo42.iam.fragments;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.utils.FingerprintHelper;

@TargetApi(23)
public final class FingerprintDialogFragment extends DialogFragment implements FingerprintHelper.Listener {
	private FingerprintHelper helper;
	private FingerprintManager.CryptoObject cryptoObject;
	private FingerprintListener fingerprintListener;
	/**
	 * The type argument from newInstance; 100 selects the close-only layout, and any other value
	 * selects the fingerprint prompt.
	 */
	private int dialogType;

	/**
	 * Must be called before the dialog resumes, since onResume passes this value to startListening
	 * each time.
	 */
	public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
		this.cryptoObject = cryptoObject;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog);
		dialogType = (int) getArguments().get("type");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);
		LinearLayout fingerPrintLayout = view.findViewById(R.id.ll_fingerprint);
		Button useInstead = view.findViewById(R.id.b_use_instead);

		Button closeButton = view.findViewById(R.id.b_close);
		if (dialogType == 100) {
			fingerPrintLayout.setVisibility(View.GONE);
			closeButton.setVisibility(View.VISIBLE);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					stopAndDismiss(false);
				}
			});
		} else {
			fingerPrintLayout.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.GONE);
			useInstead.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The listener is told before dismissal; unlike the other exits, the sensor is
					// not stopped here, and onPause stops it as the dismissed fragment pauses.
					fingerprintListener.onUsePasswordInstead();
					dismiss();
				}
			});
			Button cancelAuthButton = view.findViewById(R.id.b_cancel_authentication);
			cancelAuthButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					stopAndDismiss(false);
				}
			});
		}
		helper = FingerprintHelper.create(getActivity(), view.findViewById(R.id.text_view_fingerprint_information));
		helper.setListener(this);

		// Without fingerprint support the dialog dismisses itself straight away, and the listener
		// gets onFingerprintCancelled.
		if (!helper.isFingerprintAvailable()) {
			stopAndDismiss(false);
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaching the helper's listener keeps late sensor results from reaching a fragment that
		// no longer has a view.
		helper.setListener(null);
	}

	public void setListener(FingerprintListener fingerprintListener) {
		this.fingerprintListener = fingerprintListener;
	}

	@Override
	public void onReset() {
		// Dismisses first and then reports cancellation; the state-loss variant lets this run
		// after state has been saved.
		dismissAllowingStateLoss();
		fingerprintListener.onFingerprintCancelled();
	}

	@Override
	public void onSuccess() {
		stopAndDismiss(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		helper.stopListening();
	}

	@Override
	public void onResume() {
		super.onResume();
		helper.startListening(cryptoObject);
	}

	/**
	 * Stops the sensor and notifies the listener before dismissing: onFingerprintDismissed only for
	 * a recognised finger, onFingerprintCancelled otherwise (the hosts unlock or submit on the
	 * former). The 50 ms delay and state-loss dismissal let this run from onCreateView or after
	 * state is saved; a host that has already replaced the fragment is left alone.
	 */
	private void stopAndDismiss(boolean authenticated) {
		helper.stopListening();
		if (authenticated) {
			fingerprintListener.onFingerprintDismissed();
		} else {
			fingerprintListener.onFingerprintCancelled();
		}
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) dismissAllowingStateLoss();
			}
		}, 50);
	}

	public static FingerprintDialogFragment newInstance(int type) {
		FingerprintDialogFragment fingerprintDialogFragment = new FingerprintDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		fingerprintDialogFragment.setArguments(bundle);
		return fingerprintDialogFragment;
	}

	public interface FingerprintListener {

		void onUsePasswordInstead();

		void onFingerprintCancelled();

		void onFingerprintDismissed();
	}

}
