package com.garreno.isgpmap.data.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.garreno.isgpmap.data.ui.UserDataHelper;

/**
 * Storage folders, network state, the device's IMEI and the dialogs the screens share. No folder
 * name holds "raw" or "DWS_", since callers test whole paths for them.
 */
public class Utility {

    /** The records' folder; Export packs all of it. */
    public static String getSourcePath() {
        return Environment.getExternalStorageDirectory().getPath() + "/GPSurvey/";
    }

    /** New records waiting for upload. */
    public static String getRTDASPath() {
        return getSourcePath() + "RTDAS/";
    }

    /** Line edits waiting for upload. */
    public static String getRTDASPathEdit() {
        return getSourcePath() + "RTDASEdit/";
    }

    /** Where Export writes its zip files, outside the source folder. */
    public static String getArchivePath() {
        return Environment.getExternalStorageDirectory().getPath() + "/GPSurveyArchive/";
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Puts the phone's IMEI into AppContext.IMEI_NO, or null when the phone does not tell it.
     */
    public static void getDeviceId(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            AppContext.IMEI_NO = tm.getImei();
        } catch (SecurityException e) {
            AppContext.IMEI_NO = null;
        }
    }

    /**
     * The IMEI the device was registered with: the last userlogin row's, or null before registration.
     */
    public static String getImeiNo(Context context) {
        String imei = null;
        SQLiteDatabase db = new UserDataHelper(context).getReadableDatabase();
        Cursor cursor = db.rawQuery("select imei_no from userlogin", null);
        if (cursor.moveToLast()) {
            imei = cursor.getString(0);
        }
        cursor.close();
        db.close();
        return imei;
    }

    public static void showDialog(String msg, Context context) {
        showOkDialog("Information", msg, context);
    }

    /**
     * Offers the location settings, for when location is off.
     */
    public static void showSettings(final Context context) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("GPS Settings");
        alertDialog.setMessage("Location is turned off. Please turn on the GPS in the settings.");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                dialog.cancel();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * Shown while the screen has no GPS fix yet.
     */
    public static void showWrongLatLong(Context context) {
        showOkDialog("Wrong Location", "  Please put the GPS on from settings and then stabilize the GPS readings.\n\n  You need open sky to stabilize GPS.", context);
    }

    private static void showOkDialog(String title, String msg, Context context) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }
}
