/*
 * Drives one fingerprint authentication at a time and shows its progress in a status TextView.
 * startListening checks hardware and enrolment, then registers this object as the callback with a
 * fresh CancellationSignal. The callbacks show warnings in the TextView, revert it to the hint
 * after 1600 ms, and report success or a reset to the Listener. stopListening cancels the signal
 * and raises a flag so that the error callback caused by the cancel is ignored. The TextView and
 * Context are held weakly, so every UI step first checks that they still exist.
 */
package in.fortytwo42.iam.utils;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.TextView;

import in.fortytwo42.iam.R;

import java.lang.ref.WeakReference;

public final class FingerprintHelper extends FingerprintManager.AuthenticationCallback {

    private String simpleName = FingerprintHelper.class.getSimpleName();

    private final FingerprintManager fingerprintManager;
    private CancellationSignal cancellationSignal;
    private Listener listener;
    /**
     * Held weakly so that delayed callbacks do not keep the view alive; because the reference is a
     * raw type, each get needs a cast.
     */
    private final WeakReference textViewRef;

    private WeakReference contextRef;
    /**
     * Set by stopListening before it cancels and cleared by startListening, so errors caused by
     * our own cancel are not shown.
     */
    private boolean cancelled;

    /**
     * Restores the hint colour, hint text and normal icon after a warning shown by showMessage.
     */
    private Runnable resetTextRunnable = new Runnable() {
        @Override
        public void run() {
            TextView textView = (TextView) textViewRef.get();

            if (textView != null) {
                textView.setTextColor(textView.getResources().getColor(
                        R.color.hint_color, null
                ));
                textView.setText(
                        textView.getResources().getString(R.string.fingerprint_hint)
                );
                textView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_fp_40px, 0, 0, 0
                );
            }
        }
    };

    private FingerprintHelper(Context context, FingerprintManager fingerprintManager,
            TextView textView) {
        this.fingerprintManager = fingerprintManager;
        textViewRef = new WeakReference<>(textView);
        contextRef = new WeakReference<>(context);
    }

    public static FingerprintHelper create(Context context, TextView textView) {
        FingerprintManager fingerprintManager =
                (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);

        return new FingerprintHelper(context, fingerprintManager, textView);
    }

    /**
     * Removes any pending reset before posting a new one, so each of several quick messages stays
     * for the full 1600 ms instead of being cleared by an earlier timer.
     */
    private void showMessage(CharSequence message) {
        TextView textView = (TextView) textViewRef.get();

        if (textView != null) {
            textView.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_fp_error, 0, 0, 0
            );
            textView.setText(message);
            textView.setTextColor(
                    textView.getResources().getColor(R.color.warning_color, null)
            );
            textView.removeCallbacks(resetTextRunnable);
            textView.postDelayed(resetTextRunnable, 1600);
        }
    }

    /**
     * A SecurityException, such as one thrown when the fingerprint permission is missing, counts
     * as unavailable rather than propagating.
     */
    public boolean isFingerprintAvailable() {
        boolean available = false;

        try {
            if (fingerprintManager.isHardwareDetected()
                    && fingerprintManager.hasEnrolledFingerprints()) {
                available = true;
            }
        } catch (SecurityException e) {
        }

        return available;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing when there is no hardware or no enrolled fingerprint; any exception from
     * authenticate cancels the session it may have started.
     */
    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        try {
            if (!isFingerprintAvailable()) {
                return;
            }

            cancellationSignal = new CancellationSignal();
            cancelled = false;
            fingerprintManager
                    .authenticate(cryptoObject, cancellationSignal, 0 /* flags */, this, null);

            TextView textView = (TextView) textViewRef.get();
            if (textView != null) {
                textView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_fp_40px, 0, 0, 0
                );
            }
        } catch (Exception e) {
            stopListening();
        }
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Shows the error, then after the same 1600 ms as the text reset asks the listener to
        // reset.
        if (errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED && !cancelled) {
            showMessage(errString);

            TextView textView = (TextView) textViewRef.get();
            if (textView != null) {
                textView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onReset();
                        }
                    }
                }, 1600);
            }
        }
    }

    @Override
    public void onAuthenticationFailed() {
        Context context = (Context) contextRef.get();

        if (context != null) {
            showMessage(
                    context.getResources().getString(R.string.fingerprint_not_recognized)
            );
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showMessage(helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        TextView textView = (TextView) textViewRef.get();

        if (textView != null) {
            // Cancels any pending revert to the hint, so the text is left as it stands once
            // authentication succeeds.
            textView.removeCallbacks(resetTextRunnable);
        }

        if (listener != null) {
            listener.onSuccess();
        }
    }

    /**
     * Implemented by the owner: onSuccess follows a recognised fingerprint, and onReset follows a
     * non-cancel error once its message has been shown.
     */
    public interface Listener {
        void onSuccess();

        void onReset();
    }
}
