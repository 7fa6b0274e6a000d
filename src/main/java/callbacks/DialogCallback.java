/*
 * Single-method callback for the one button of a message dialog.
 */
package callbacks;

/**
 * The single action of a message or error dialog (retry, close, confirm).
 */
public interface DialogCallback {
    void onAction();
}
