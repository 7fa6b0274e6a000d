/*
 * Callback that ends a bulk approval: either everything was processed, or the success and failure
 * counts are given.
 */
package callbacks;

/**
 * The end of a bulk approval: all processed, or the success and failure counts.
 */
public interface StatusListener {
    void onAllProcessed();

    void onPartiallyProcessed(int success, int failed);
}
