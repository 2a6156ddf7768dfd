package com.solnonia.vtlib.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.util.LongSparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * A class for requesting a permission.
 *
 * <p>
 * Simplifies the steps of requesting a permission, making requests and
 * registering callbacks to be handled later.
 * </p>
 */
public class PermissionRequester {

    // region - Private Fields

    private Activity activity;
    private CallbackRegistry registry;

    // endregion

    // region - Constructors

    /**
     * Creates a new instance.
     */
    public PermissionRequester(Activity activity) {
        this.activity = activity;
        // The registry is one instance for the process, keyed only by request code, so a pending
        // request outlives this requester and is shared by every requester.
        this.registry = CallbackRegistry.getInstance();
    }

    // endregion

    // region - Public Static Methods

    /**
     * Checks if the given permission has been granted for the given permission group
     *
     * @param context         The context.
     * @param permissionGroup The permission group to check.
     * @return True if there's permission granted. False if there's no permission.
     */
    public static boolean isGranted(Context context, PermissionGroup permissionGroup) {
        return hasPermission(context, permissionGroup);
    }

    // endregion

    // region - Public Methods

    /**
     * Request permissions.
     *
     * @param permissionGroups The permission groups to check
     * @param requestCode      A unique request code to allow us to match callbacks.
     * @param callback         The callback to return callback to.
     */
    public void requestPermissions(PermissionGroup[] permissionGroups, int requestCode, PermissionCallback callback) {
        // A second request with a code that is still pending is dropped, and its callback is never
        // called.
        if (registry.get(requestCode) != null) {
            // We already have a pending request
            return;
        }

        // Only groups that are not yet granted are requested. If all are granted, nothing is
        // registered and the callback is not called.
        PermissionGroup[] groups = filterUngranted(permissionGroups);
        if (groups.length > 0) {
            PendingRequest pendingRequest = new PendingRequest(groups, requestCode, callback);
            // Registered before the system request is made, so the result can find it.
            registry.put(requestCode, pendingRequest);
            android.support.v4.app.ActivityCompat.requestPermissions(activity, pendingRequest.getPermissionNames(), requestCode);
        }
    }

    /**
     * Dispatches the result of a permission request to its registered callback.
     *
     * @param requestCode  The request code from the onRequestPermissionsResult callback.
     * @param permissions  The permissions collection represented by the callback.
     * @param grantResults The grantResults from the onRequestPermissionsResult callback.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for codes with no pending request are ignored.
        PendingRequest pendingRequest = registry.get(requestCode);
        if (pendingRequest != null) {
            List<PermissionGroup> permissionGroups = new ArrayList<>();
            for (String permission : permissions) {
                // Permission names that belong to no group are left out of the list passed to the
                // callback.
                PermissionGroup pg = PermissionGroup.fromPermissionName(permission);
                if (pg != null) {
                    permissionGroups.add(pg);
                }
            }
            if (allGranted(grantResults)) {
                pendingRequest.getCallback().onPermissionsGranted(requestCode, permissionGroups);
            } else {
                pendingRequest.getCallback().onPermissionsDenied(requestCode, permissionGroups);
            }
            // Removed only after the callback returns. If the callback throws, the code stays
            // pending and later requests with it are dropped.
            registry.remove(requestCode);
        }
    }

    // endregion

    // region - Private Methods

    private boolean allGranted(int[] grantResults) {
        // An empty grantResults (cancelled or interrupted request) counts as not granted.
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the group's primary permission is checked, so Location counts as granted when
     * ACCESS_FINE_LOCATION is granted.
     */
    private static boolean hasPermission(Context context, PermissionGroup permissionGroup) {
        return android.support.v4.content.ContextCompat.checkSelfPermission(context, permissionGroup.getPrimaryPermission()) == PackageManager.PERMISSION_GRANTED;
    }

    private PermissionGroup[] filterUngranted(PermissionGroup[] permissionGroups) {
        List<PermissionGroup> ungranted = new ArrayList<>();
        for (PermissionGroup permissionGroup: permissionGroups) {
            if (PermissionRequester.hasPermission(activity.getApplicationContext(), permissionGroup) == false) {
                ungranted.add(permissionGroup);
            }
        }

        return ungranted.toArray(new PermissionGroup[ungranted.size()]);
    }

    // endregion

    // region - Internal Classes

    private static class CallbackRegistry {

        // region - Private Fields

        private static CallbackRegistry instance;
        private LongSparseArray<PendingRequest> callbacks = new LongSparseArray<>();

        // endregion

        // region - Public Static Methods

        public static CallbackRegistry getInstance() {
            // Created on first use and kept for the life of the process.
            if (instance == null) {
                instance = new CallbackRegistry();
            }

            return instance;
        }

        // endregion

        // region - Public Methods

        public void put(int requestCode, PendingRequest pendingRequest) {
            callbacks.put(requestCode, pendingRequest);
        }

        public PendingRequest get(int requestCode) {
            return callbacks.get(requestCode);
        }

        public void remove(int requestCode) {
            callbacks.remove(requestCode);
        }

        // endregion
    }

    public static void openNotificationSettings(Activity context) {
        Intent intent = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                // for Android 8 and above
                intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
                context.startActivity(intent);
            } else {
                intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                // Android versions before 8 read these extra names rather than the one used above.
                intent.putExtra("app_package", context.getPackageName());
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
                context.startActivity(intent);
            }

        } catch (Exception e) {
            // Any failure to open the notification screen falls back to the app's details screen.
            openAppSettings(context);
        }
    }


    private static void openAppSettings(final Activity context) {
        // Opens the system details screen for this app via a "package:<package name>" URI.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    // endregion
}
