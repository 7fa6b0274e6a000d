/*
 * Decides whether the device looks rooted or hooked, using five checks and reporting one boolean
 * to the callback. The checks are a root-manager package lookup, a set of known su file paths,
 * test-keys in the build tags, a "which su" command, and a scan of the current stack for
 * hooking-framework frames. They are combined with short-circuit ORs, so the first true result
 * skips the rest, including the process launch.
 */
package in.fortytwo42.iam.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.Random;

public class RootDetector {
    private Activity activity;
    private static final Random RANDOM = new SecureRandom();
    private callbacks.RootCheckCallback callback;

    public RootDetector(Activity activity) {
        this.activity = activity;
    }

    private boolean isHookedByXposed() {
        try {
            // The exception is thrown only to capture the current call stack for inspection.
            throw new Exception();
        } catch (Exception e) {
            int zygoteInitCount = 0;
            for (StackTraceElement element : e.getStackTrace()) {
                // A second ZygoteInit frame counts as hooked, as does any of the three framework
                // frames checked below.
                if (element.getClassName().equals("com.android.internal.os.ZygoteInit")) {
                    zygoteInitCount++;
                    if (zygoteInitCount == 2) {
                        return true;
                    }
                }
                if (element.getClassName().equals("com.saurik.substrate.MS$2") && element.getMethodName().equals("invoked")) {
                    return true;
                }
                if (element.getClassName().equals("de.robv.android.xposed.XposedBridge") && element.getMethodName().equals("main")) {
                    return true;
                }
                if (element.getClassName().equals("de.robv.android.xposed.XposedBridge") && element.getMethodName().equals("handleHookedMethod")) {
                    return true;
                }
            }
            return false;
        }
    }

    private boolean isSuAvailable() {
        Process process = null;
        try {
            // Any output line from "which su" counts as present. A missing which binary or any
            // error gives false, and the process is destroyed either way.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) return true;
            else return false;
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) process.destroy();
        }
    }

    private boolean isMagiskInstalled(){
        PackageManager packageManager = activity.getPackageManager();
        try {
            // Only the lookup matters, and NameNotFoundException means the package is absent.
            packageManager.getPackageInfo("com.topjohnwu.magisk",PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    private static boolean hasSuBinaryFile() {
        String[] suPaths = {"/system/app/Superuser.apk", "/sbin/su",
                "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
                "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
                "/data/local/su", "/su/bin/su"};

        // Returns on the first path that exists, and false when none exist.
        for (final String suPath : suPaths) {
            if (new File(suPath).exists()) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasTestKeys() {
        final String buildTags = Build.TAGS;
        // Null tags give false.
        return buildTags != null && buildTags.contains("test-keys");
    }

    /**
     * to check the Root
     * @param callback returns true if rooted
     */
    public void checkRoot(callbacks.RootCheckCallback callback){
        // The callback runs synchronously on the calling thread, after the file checks and the
        // process launch have completed.
        this.callback = callback;
        if (isMagiskInstalled()||hasSuBinaryFile()||hasTestKeys()||isSuAvailable()||isHookedByXposed()){
            callback.onResult(true);
        }else {
            Log.e("TAG", "detectRoot: ");
            callback.onResult(false);
        }
    }
}
