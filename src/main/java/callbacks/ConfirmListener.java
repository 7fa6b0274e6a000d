/*
 * Single-method callback fired when the user confirms an action.
 */
package callbacks;

/**
 * Told when the user confirms, for example with a correct PIN.
 */
public interface ConfirmListener {
    void onConfirmed();
}
