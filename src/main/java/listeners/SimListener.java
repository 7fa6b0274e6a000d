/*
 * One callback with no arguments: implementers learn that the SIM is ready, not which one.
 */
package listeners;

/**
 * Told when the SIM is ready for the SMS verification.
 */
public interface SimListener {
    void onSimReady();
}
