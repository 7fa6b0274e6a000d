/*
 * Single-method callback that a challenge fragment calls once its views exist.
 */
package callbacks;

/**
 * Told by a challenge fragment that its views are ready.
 */
public interface ViewReadyListener {
    void onViewReady();
}
