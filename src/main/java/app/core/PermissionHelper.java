/*
 * Checks and requests runtime permissions for an Activity passed as a Context, and turns request
 * results into calls on PermissionResultDispatcher keyed by request code. checkPermissions returns
 * true if everything is granted, otherwise requests only the missing permissions and returns
 * false; the outcome then has to be passed to onRequestPermissionsResult. When permissionInfo is
 * given, a denial shows either a rationale dialog that can ask again or, if the platform no longer
 * offers a rationale, a dialog leading to the app's settings page.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import callbacks.DialogCallback;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionHelper {
   /**
    * True as soon as any one permission calls for a rationale; the context must be an Activity or
    * the cast fails.
    */
   private static boolean shouldShowRationale(final Context context, String[] permissions) {
      for (String permission : permissions) {
         if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
            return true;
         }
      }
      return false;
   }

   private static void showSettingsDialog(final Context context, String permissionInfo) {
      DialogUtils.showDialog(context, "Permission needed!", ContextCompat.getDrawable(context, R.drawable.ic_settings_black), permissionInfo, "Enable in settings", 3, new DialogCallback() {
         @Override
         public void onAction() {
            Intent settingActivity = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            // Opens this app's details page in system settings; the return comes to the activity's
            // onActivityResult with request code 244.
            Uri permissionsPackageUri = Uri.fromParts("package", context.getPackageName(), null);
            settingActivity.setData(permissionsPackageUri);
            ((Activity) context).startActivityForResult(settingActivity, 244);
         }
      });
   }

   private static void showRationaleDialog(final Context context, String rationaleMessage, final String[] permissions, final int requestCode) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      // Not cancelable by back or outside touch: Okay requests again with the same code, while
      // Cancel closes the dialog without reporting a denial.
      builder.setMessage(rationaleMessage).setCancelable(false).setPositiveButton("Okay", (dialog, id) -> requestPermissionsFromDialog(context, permissions, requestCode, dialog, id)).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
         }
      });
      builder.create().show();
   }

   private static void requestPermissions(Context context, String[] permissions, int requestCode) {
      ActivityCompat.requestPermissions((Activity) context, filterDeniedPermissions(context, permissions), requestCode);
   }

   /**
    * Keeps input order and leaves out permissions already granted, so they are not asked for
    * again.
    */
   private static String[] filterDeniedPermissions(Context context, String[] permissions) {
      List<String> deniedPermissions = new ArrayList<>();
      for (String permission : permissions) {
         if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
            deniedPermissions.add(permission);
         }
      }
      return deniedPermissions.toArray(new String[0]);
   }

   private static void handleDeniedPermissions(Context context, int requestCode, String[] permissions, String permissionInfo) {
      if (shouldShowRationale(context, permissions)) {
         showRationaleDialog(context, permissionInfo, permissions, requestCode);
      } else {
         showSettingsDialog(context, permissionInfo);
      }
   }

   public static boolean checkPermissions(Context context, String[] permissions, String permissionInfo, int requestCode) {
      boolean allPermissionsGiven = hasAllPermissions(context, permissions);
      if (allPermissionsGiven) {
         return true;
      }
      boolean showRationale = shouldShowRationale(context, permissions);
      if (!showRationale) {
         if (permissionInfo != null) {
            requestPermissions(context, permissions, requestCode);
         } else {
            requestPermissions(context, permissions, requestCode);
         }
      } else {
         requestPermissions(context, permissions, requestCode);
      }
      // False here means a request was started, not that it was denied.
      return false;
   }

   private static boolean allGranted(int[] grantResults) {
      // An empty result array, as when the request is interrupted, counts as not granted.
      if (grantResults.length <= 0) {
         return false;
      }
      boolean allGranted = true;
      for (int result : grantResults) {
         if (result == PackageManager.PERMISSION_DENIED) {
            allGranted = false;
         }
      }
      return allGranted;
   }

   private static boolean hasAllPermissions(Context context, String[] permissions) {
      // An empty permissions array yields false, so checkPermissions goes on to request an empty
      // list and returns false.
      boolean result = false;
      for (String permission : permissions) {
         result = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
         if (!result) {
            return false;
         }
      }
      return result;
   }

   private static void requestPermissionsFromDialog(Context context, String[] permissions, int requestCode, DialogInterface dialog, int id) {
      requestPermissions(context, permissions, requestCode);
   }

   public static void onRequestPermissionsResult(Context context, int requestCode, String[] permissions, int[] grantResults, String permissionInfo) {
      if (allGranted(grantResults)) {
         PermissionResultDispatcher.getInstance().onPermissionGranted(requestCode);
      } else {
         // Without permissionInfo a denial goes straight to the dispatcher; with it, a dialog is
         // shown and the dispatcher is not called.
         if (permissionInfo != null) {
            handleDeniedPermissions(context, requestCode, permissions, permissionInfo);
         } else {
            PermissionResultDispatcher.getInstance().onPermissionDenied(requestCode);
         }
      }
   }
}
