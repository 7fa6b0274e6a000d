/*
 * Callback with the result of the root check; the boolean is true when the device is rooted.
 */
package callbacks;

/**
 * The result of the root check: true on a rooted device.
 */
public interface RootCheckCallback {
    void onResult(boolean rooted);
}
