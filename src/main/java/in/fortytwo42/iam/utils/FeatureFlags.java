/*
 * Reports the build type through fixed package-private flags: only the release check returns true,
 * so the primary-build check is true and every other check, including the backup-based secondary
 * one, is false.
 */
package in.fortytwo42.iam.utils;

public abstract class FeatureFlags {
    static boolean isStagingBuild() {
        return (false);
    }

    static boolean isReleaseBuild() {
        return (true);
    }

    static boolean isBackupBuild() {
        return (false);
    }

    static boolean isSandboxBuild() {
        return (false);
    }

    static boolean isSandboxDebugBuild() {
        return (false);
    }


    static boolean isDebugBuild() {
        return (false);
    }

    /** The customer-facing builds: release is the primary one, backup the secondary one. */
    static boolean isPrimaryBuild() {
        return isReleaseBuild();
    }

    static boolean isSecondaryBuild() {
        return isBackupBuild();
    }
}
