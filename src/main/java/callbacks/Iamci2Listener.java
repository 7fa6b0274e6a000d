package callbacks;

/**
 * Told when a PIN challenge fails, with the attempts left.
 */
public interface Iamci2Listener {
    void onAttemptsFailed(Integer attemptsLeft);
}
