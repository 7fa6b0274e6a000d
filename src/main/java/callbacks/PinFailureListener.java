/*
 * Callback for a failed PIN challenge, given the number of attempts remaining.
 */
package callbacks;

/**
 * Told when a PIN challenge fails, with the attempts left.
 */
public interface PinFailureListener {
    void onAttemptsFailed(Integer attemptsLeft);
}
