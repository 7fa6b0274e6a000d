/*
 * Extends ConfirmListener with a cancel notification, so implementers handle both outcomes.
 */
package callbacks;

/**
 * A confirmation that also hears when the user cancels.
 */
public interface ApprovalCallback extends ConfirmListener {
    void onCancelled();
}
