/*
 * Single-method callback fired when the user finishes entering input.
 */
package callbacks;

/**
 * Told when input is complete: "done" on the last field or on the custom keyboard.
 */
public interface AuthResultListener {
    void onInputComplete();
}
