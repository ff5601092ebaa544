/*
 * Wraps the Activity runtime-permission calls so a screen can guard an action with one call and
 * retry it once the user answers.
 */
package com.garreno.isgpmap.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Each check returns true when the permission is granted. Otherwise it asks for it with the
 * request code that the screen's onRequestPermissionsResult tests, and returns false.
 */
public class PermissionUtils {

    /**
     * The four request codes differ, so onRequestPermissionsResult can tell which request came
     * back.
     */
    public static final int LOCATION = 457;
    public static final int EXTERNAL_STORAGE = 123;
    public static final int READ_PHONE_STATE = 459;
    public static final int PHONE_CALL = 460;

    public static boolean checkPermissionForLocation(Activity activity) {
        return check(activity, Manifest.permission.ACCESS_FINE_LOCATION, LOCATION);
    }

    public static boolean checkPermissionForExternalStorage(Activity activity) {
        return check(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, EXTERNAL_STORAGE);
    }

    public static boolean checkPermissionForReadPhoneState(Activity activity) {
        return check(activity, Manifest.permission.READ_PHONE_STATE, READ_PHONE_STATE);
    }

    public static boolean checkPermissionForPhoneCall(Activity activity) {
        return check(activity, Manifest.permission.CALL_PHONE, PHONE_CALL);
    }

    private static boolean check(Activity activity, String permission, int requestCode) {
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The request is asynchronous. false here only means not granted yet; the user's answer
        // arrives later through onRequestPermissionsResult with this code.
        activity.requestPermissions(new String[]{permission}, requestCode);
        return false;
    }
}
