package com.garreno.isgpmap.host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garreno.isgpmap.data.ui.R;
import com.garreno.isgpmap.data.ui.SetLevel;
import com.garreno.isgpmap.data.ui.UserDataHelper;
import com.garreno.isgpmap.service.GPSService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone around the app: its settings and permissions, the GPS, the camera app, and the
 * user who waits for an answer.
 */
public final class Host {

    /** Registered for GP G0111 in stubs/data/devices.txt. */
    public static final String IMEI = "356938035643809";
    public static final String GP = "G0111";

    private static GPSService gps;
    private static Application gpsApp;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Permissions granted, automatic time and GPS on. */
    public static void phone() {
        // A phone runs the app in a new process: FileProvider forgets the last test's storage folder.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    public static void offline() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Writes a file, with its folders. */
    public static File write(String path, String text) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    /** A phone registered for G0111 whose tables hold what the stand-in sent at registration. */
    public static void registered() {
        phone();
        app().getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit().putBoolean("firstLaunch", false).commit();
        insert("userlogin", new String[]{"gp_code", "imei_no"}, new String[][]{{GP, IMEI}});
        insert("grp_info", new String[]{"grp_id", "grp_nm"},
                new String[][]{{"1", "Roads"}, {"2", "Drains"}, {"3", "Buildings"}, {"10", "DWS"}});
        insert("layer_info", new String[]{"grp_id", "lyr_id", "lyr_nm", "lyr_type"}, new String[][]{
                {"1", "RD", "Village Road", "LN"}, {"1", "GPW", "Boundary Wall", "LN"}, {"2", "KD", "Kutcha Drain", "LN"}, {"2", "PD", "Pucca Drain", "LN"},
                {"3", "SCH", "School", "PN"}, {"10", "TW", "Tube Well", "PN"}});
        insert("tab_maintain_by", new String[]{"offc_name"}, new String[][]{{"Gram Panchayat"}, {"Block Office"}});
    }

    /** Adds rows to one of the app's own tables. */
    public static void insert(String table, String[] columns, String[][] rows) {
        SQLiteDatabase db = new UserDataHelper(app()).getWritableDatabase();
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            for (int i = 0; i < columns.length; i++) {
                values.put(columns[i], row[i]);
            }
            db.insert(table, null, values);
        }
        db.close();
    }

    /** The rows of a query on the app's own tables. */
    public static List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = new UserDataHelper(app()).getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                row.append(i > 0 ? "|" : "").append(c.getString(i));
            }
            rows.add(row.toString());
        }
        c.close();
        db.close();
        return rows;
    }

    /** Runs the UI thread until the condition holds, while background work and the stand-in answer. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A GPS fix, delivered to the GPSService the screens started (created as Android would). */
    public static void fix(double latitude, double longitude) {
        if (gpsApp != app()) {
            gps = null;
            gpsApp = app();
        }
        Intent started;
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            if (gps == null) {
                gps = Robolectric.buildService(GPSService.class, started).create().get();
            }
            gps.onStartCommand(started, 0, 1);
        }
        // Fixes come a second apart, as GPSService asks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** SetLevel with a group and layer chosen and a GPS fix shown. */
    public static SetLevel level(String group, String layer) {
        SetLevel level = Robolectric.buildActivity(SetLevel.class).setup().get();
        select(level.findViewById(R.id.spnGrp), group);
        select(level.findViewById(R.id.spnlyr), layer);
        fix(22.5, 88.25);
        return level;
    }

    /** SetLevel's Edit: the layer's objects come from the server first, then the editor opens. */
    public static <T extends Activity> T edit(Class<T> type, String group, String layer) {
        level(group, layer).findViewById(R.id.btnEdit).performClick();
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return next(type);
    }

    /** The next screen the app started, created and shown. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The camera app: a real JPEG into the EXTRA_OUTPUT file, or a "data" bitmap where the
     * screen gave no EXTRA_OUTPUT.
     */
    public static void camera(Activity activity) throws Exception {
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Intent result = new Intent();
        if (output != null) {
            try (OutputStream out = app().getContentResolver().openOutputStream(output)) {
                Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } else {
            result.putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The entries a spinner shows. */
    public static List<String> entries(Spinner spinner) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            entries.add(spinner.getItemAtPosition(i).toString());
        }
        return entries;
    }

    public static void select(Spinner spinner, String entry) {
        spinner.setSelection(entries(spinner).indexOf(entry));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the dialog shown last, or null. */
    public static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Whether the screen's GPS receiver is still registered. */
    public static boolean listening(Activity screen) throws ReflectiveOperationException {
        Field receiver = screen.getClass().getDeclaredField("locationReceiver");
        receiver.setAccessible(true);
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        return ((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(app()))).containsKey(receiver.get(screen));
    }

    /** Holds every AsyncTask started from now on, for the test to run one at a time. */
    public static List<Runnable> holdTasks() {
        List<Runnable> held = Collections.synchronizedList(new ArrayList<>());
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** The file the stand-in server stored for an endpoint. */
    public static File uploaded(String endpoint, String name) {
        return new File(System.getProperty("standin.uploads"), endpoint + "/" + name);
    }

    public static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }
}
