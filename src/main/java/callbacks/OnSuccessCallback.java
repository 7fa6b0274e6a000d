/*
 * Single-method callback fired when a background task has succeeded.
 */
package callbacks;

/**
 * Told when a background task succeeded.
 */
public interface OnSuccessCallback {
    void onSuccess();
}
