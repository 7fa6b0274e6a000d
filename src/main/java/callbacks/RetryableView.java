/*
 * Attempt view that can also restart its request through retry.
 */
package callbacks;

/**
 * An attempt view that can start its request again.
 */
public interface RetryableView extends AttemptView {
    void retry();
}
