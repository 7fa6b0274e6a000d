/*
 * Callback with the result of the device profile check; the Boolean is true when the device is
 * vulnerable.
 */
package callbacks;

/**
 * The result of the device profile check: true on a vulnerable device.
 */
public interface ProfileCheckCallback {
    void onResult(Boolean vulnerable);
}
