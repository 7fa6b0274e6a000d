/*
 * Non-cancellable approve/reject dialog for the first attempt in the list given to newInstance. A
 * button click records the decision on the attempt, maps it to a web entity and hands it to
 * HandlerFactory, with this fragment as the AttemptView. Every outcome, success or error, ends by
 * calling the target fragment's onActivityResult with RESULT_OK. The dialog closes itself on the
 * click, so submit copies the activity, target and request code into fields first, and the
 * callbacks use only those fields.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.challenge.HandlerFactory;
import callbacks.AttemptView;
import in.fortytwo42.iam.models.ApprovalAttempt;
import in.fortytwo42.iam.utils.ApprovalDataMapper;
import in.fortytwo42.iam.utils.DialogUtils;

import java.security.GeneralSecurityException;
import java.util.ArrayList;

/**
 * Sheet for the pending AUTHENTICATION attempts (a sign-in to an enterprise application waiting
 * for this person). It shows the newest one and sends the approval or rejection; when the request
 * ends, the target fragment is told through onActivityResult, which reloads and opens a new sheet
 * for any attempt still pending.
 */
public final class AttemptDetailFragment extends DialogFragment implements AttemptView {

    private static final String TAG = "AttemptDetailFragment";

    /**
     * Filled in by submit and read by every callback; they stay null until a button is pressed.
     */
    private Activity activity;
    private Fragment target;
    private int requestCode;

    public static AttemptDetailFragment newInstance(ArrayList<ApprovalAttempt> attempts) {
        AttemptDetailFragment fragment = new AttemptDetailFragment();
        Bundle args = new Bundle();
        // The list is stored as Serializable in the arguments, so it survives recreation of the
        // fragment; only element 0 is ever shown.
        args.putSerializable("attempts", attempts);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Assumes a non-empty list; with an empty one, get(0) throws IndexOutOfBoundsException
        // while the dialog is being built.
        final ApprovalAttempt attempt =
                ((ArrayList<ApprovalAttempt>) requireArguments().getSerializable("attempts")).get(0);
        // Back presses and outside touches cannot dismiss it, so the sheet ends only through one
        // of its buttons.
        setCancelable(false);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(attempt.getEnterpriseName() != null
                        ? attempt.getEnterpriseName() : attempt.getApplicationName())
                .setMessage(attempt.getTransactionSummary() + "\n" + attempt.getTransactionDetails())
                .setPositiveButton("Approve", (dialog, which) -> submit(attempt, "APPROVED"))
                .setNegativeButton("Reject", (dialog, which) -> submit(attempt, "REJECTED"))
                .create();
    }

    /**
     * Signs the decision (HMAC of the attempt's CSV) and sends it; the sheet closes meanwhile, so
     * the activity and the target are kept for the answer.
     */
    private void submit(ApprovalAttempt attempt, String status) {
        activity = requireActivity();
        target = getTargetFragment();
        requestCode = getTargetRequestCode();
        // The attempt is changed in place before the mapping, so the entity sent carries the
        // decision and the ACTED_BY_CONSUMER acknowledgement.
        attempt.setApprovalStatus(status);
        attempt.setAcknowledgementStatus("ACTED_BY_CONSUMER");
        try {
            // this is passed as the receiver, so the result comes back through the AttemptView
            // methods below.
            new HandlerFactory().create(activity,
                    ApprovalDataMapper.toWeApprovalAttemptWithConsumer(attempt), 1, this);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "submit: " + e);
            onError();
        }
    }

    /**
     * Notifies the target with RESULT_OK and null data whatever the outcome; if there is no target
     * fragment, no one is told. The dialog itself has already closed on the button press.
     */
    private void finishSheet() {
        if (target != null) {
            target.onActivityResult(requestCode, Activity.RESULT_OK, null);
        }
    }

    @Override
    public void onResult(int status) {
        finishSheet();
    }

    @Override
    public void onHttpError(int code) {
        // Shows the HTTP error dialog on the kept activity, then still notifies the target.
        DialogUtils.showHttpErrorDialog(activity, code);
        finishSheet();
    }

    @Override
    public void retryNetwork() {
        // No second attempt is made; an SSL failure is handled like any other error.
        onError();
    }

    @Override
    public void onError() {
        Toast.makeText(activity, "The decision could not be sent", Toast.LENGTH_LONG).show();
        finishSheet();
    }

    @Override
    public void showError(String title, String message) {
        // Title and message are joined as "title: message" and shown in a long toast.
        Toast.makeText(activity, title + ": " + message, Toast.LENGTH_LONG).show();
        finishSheet();
    }
}
