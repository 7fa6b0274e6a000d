package in.fortytwo42.iam.utils;

public abstract class FeatureFlags {
    static boolean secondFlag() {
        return (false);
    }

    static boolean thirdFlag() {
        return (true);
    }

    static boolean fourthFlag() {
        return (false);
    }

    static boolean fifthFlag() {
        return (false);
    }

    static boolean sixthFlag() {
        return (false);
    }


    static boolean firstFlag() {
        return (false);
    }
}
