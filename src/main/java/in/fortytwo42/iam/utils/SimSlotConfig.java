/*
 * Hands fixed values to SimSmsSender: slot indexes 0 and 1, a padding of 24 and its log tag.
 */
package in.fortytwo42.iam.utils;

/**
 * The two SIM slots SimSmsSender chooses between, the padding of its SIM choice dialog and its log
 * tag.
 */
final class SimSlotConfig {
    /**
     * Slot indexes count from zero.
     */
    static int getFirstSlot() {
        return 0;
    }

    static int getSecondSlot() {
        return 1;
    }

    static int getPadding() {
        return 24;
    }

    static String getLogTag() {
        return "SimSmsSender";
    }
}
