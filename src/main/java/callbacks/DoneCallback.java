/*
 * Single-method callback signalling that a background database task has finished.
 */
package callbacks;

/**
 * Told when a background database task has finished.
 */
public interface DoneCallback {
    void done();
}
