/*
 * Single-method callback fired once app data initialisation has completed.
 */
package callbacks;

/**
 * Told when the app data is initialised.
 */
public interface AppInitCallback {
    void onInitialized();
}
