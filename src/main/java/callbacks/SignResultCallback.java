/*
 * Callback receiving the integrity token string produced for a nonce.
 */
package callbacks;

/**
 * Receives the Play Integrity token for a nonce.
 */
public interface SignResultCallback {
    void onSignResult(String signature);
}
