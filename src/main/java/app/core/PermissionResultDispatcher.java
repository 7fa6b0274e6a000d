/*
 * Single shared receiver for permission outcomes, created on the first getInstance call and
 * addressed by the request code that was passed to checkPermissions.
 */
package app.core;

public class PermissionResultDispatcher {
   private static PermissionResultDispatcher permissionResultHandlerInstance;

   private PermissionResultDispatcher() {
   }

   public static PermissionResultDispatcher getInstance() {
      if (permissionResultHandlerInstance == null) {
         permissionResultHandlerInstance = new PermissionResultDispatcher();
      }
      return permissionResultHandlerInstance;
   }

   public void onPermissionDenied(int requestCode) {
      throw null;
   }

   public void onPermissionGranted(int requestCode) {
      throw null;
   }
}
