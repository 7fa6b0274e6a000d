/*
 * Single-method callback fired when a background task has completed.
 */
package callbacks;

/**
 * Told when a background task has completed.
 */
public interface OnCompleteCallback {
    void onComplete();
}
