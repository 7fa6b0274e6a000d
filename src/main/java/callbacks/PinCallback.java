/*
 * Single-method callback receiving the PIN the user has set.
 */
package callbacks;

/**
 * Receives the PIN set in the PIN dialog.
 */
public interface PinCallback {
    void onPinSet(String pin);
}
