/*
 * Drives line capture from SetLevel through AddLinearUi and the photo to RemarksAddUi and
 * UploadingUI. The later tests open RemarksAddUi directly with a fixed record name and points to
 * check its validation, which differs by layer code.
 */
package com.garreno.isgpmap.add.ui;

import static com.garreno.isgpmap.host.Host.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garreno.android.isgpmap.data.upload.UploadingUI;
import com.garreno.isgpmap.data.ui.R;
import com.garreno.isgpmap.data.ui.SetLevel;
import com.garreno.isgpmap.data.util.AppContext;
import com.garreno.isgpmap.data.util.Utility;
import com.garreno.isgpmap.host.AppRunner;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 6: adding a line, and the rules of its remarks screen. */
@RunWith(AppRunner.class)
public class AddLinearTest {

    @Before
    public void setUp() {
        registered();
    }

    @Test
    public void recordsALineAndUploadsIt() throws Exception {
        SetLevel level = level("Roads", "Village Road");
        level.findViewById(R.id.btnAddd).performClick();
        AddLinearUi line = next(AddLinearUi.class);
        fix(22.5, 88.25);
        type(line, R.id.edtObjNmLn, "Amberly");
        type(line, R.id.edtObjToNm, "Birchwood");
        // Each click takes the current fix. The first starts the line at 22.5~88.25. With only
        // 22.51~88.26 added, the second is refused with a toast but keeps the points. After
        // 22.52~88.27 the third ends the capture with three points.
        line.findViewById(R.id.btnStartLatLong_new).performClick();
        fix(22.51, 88.26);
        line.findViewById(R.id.btnStartLatLong_new).performClick();
        assertEquals("Please capture Latitudes, Longitiude again", ShadowToast.getTextOfLatestToast());
        fix(22.52, 88.27);
        line.findViewById(R.id.btnStartLatLong_new).performClick();
        // FILE_NAME is read right after capture, before the camera step, to name the files checked
        // later.
        String name = AppContext.FILE_NAME;
        camera(line);

        RemarksAddUi remarks = next(RemarksAddUi.class);
        type(remarks, R.id.edtWidth, "4");
        type(remarks, R.id.edtCar, "6");
        select(remarks.findViewById(R.id.spnMaintain), "Block Office");
        // The tab must come out as a space in the uploaded record ("new surface"), as the last
        // field shows.
        type(remarks, R.id.edtremarksacti, "new\tsurface");
        remarks.findViewById(R.id.btnActivityupload).performClick();
        next(UploadingUI.class);
        await(() -> "Files Successfully Uploaded In the Server.".equals(dialog()));

        // The base name runs IMEI_date_time^...; cutting between the "_" after the IMEI and the
        // "^", then splitting on "_", yields the date and time that the record repeats.
        String[] time = name.substring(IMEI.length() + 1, name.indexOf('^')).split("_");
        // There are 21 "|"-separated fields: IMEI, base name, four N/A, RD, N/A, GP, date, time,
        // OP, A, N/A, the from and to names, the points as lat~long joined by "^", pavement and
        // formation widths, maintainer and remark.
        assertArrayEquals(new String[]{IMEI, name.substring(0, name.indexOf('^')), "N/A", "N/A", "N/A", "N/A", "RD", "N/A",
                GP, time[0], time[1], "OP", "A", "N/A", "Amberly", "Birchwood", "22.5~88.25^22.51~88.26^22.52~88.27",
                "4", "6", "Block Office", "new surface"}, new String(read(uploaded("basemap.update", name + ".txt"))).split("\\|"));
        assertTrue(uploaded("basemap.update", name + ".jpg").length() > 0);
    }

    @Test
    public void aNewCaptureTakesOnlyItsOwnFixes() throws Exception {
        Intent intent = new Intent(app(), AddLinearUi.class).putExtra("lyrCode", "RD");
        AddLinearUi line = Robolectric.buildActivity(AddLinearUi.class, intent).setup().get();
        // A Location broadcast whose Bundle holds no fix comes before any capture, and the screen
        // must take it without failing.
        LocalBroadcastManager.getInstance(app()).sendBroadcastSync(new Intent("GPSLocationUpdates").putExtra("Location", new Bundle()));
        type(line, R.id.edtObjNmLn, "Amberly");
        type(line, R.id.edtObjToNm, "Birchwood");
        line.findViewById(R.id.btnStartLatLong_new).performClick();
        fix(22.5, 88.25);
        fix(22.51, 88.26);
        fix(22.52, 88.27);
        line.findViewById(R.id.btnStartLatLong_new).performClick();
        // The click with three points starts an activity for a result. Cancelling it and clicking
        // again starts a new line at the current fix 22.52~88.27, and two more fixes end it, so
        // 22.5 and 22.51 drop out of latLong.
        shadowOf(line).receiveResult(shadowOf(line).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        line.findViewById(R.id.btnStartLatLong_new).performClick();
        fix(22.53, 88.28);
        fix(22.54, 88.29);
        line.findViewById(R.id.btnStartLatLong_new).performClick();
        camera(line);
        assertEquals("22.52~88.27^22.53~88.28^22.54~88.29", shadowOf(app()).getNextStartedActivity().getStringExtra("latLong"));
    }

    private RemarksAddUi remarks(String layer) {
        new File(Utility.getRTDASPath()).mkdirs();
        // The name follows the capture form IMEI_date_time^layer_OP and the points follow lat~long
        // joined by "^", so the screen opens without a capture.
        Intent intent = new Intent(app(), RemarksAddUi.class).putExtra("FileName", Utility.getRTDASPath() + IMEI + "_2026-01-02_03-04-05^" + layer + "_OP")
                .putExtra("from", "A").putExtra("to", "B").putExtra("latLong", "1~2^3~4^5~6").putExtra("lyrCode", layer);
        return Robolectric.buildActivity(RemarksAddUi.class, intent).setup().get();
    }

    @Test
    public void widthsFollowTheValidationRules() {
        RemarksAddUi road = remarks("RD");
        // Roads take pavement in edtWidth and formation in edtCar. 8 over 6 is refused, then 120
        // is over the limit of 100, then "x" is not a number. Each refusal is a dialog and starts
        // no screen.
        type(road, R.id.edtWidth, "8");
        type(road, R.id.edtCar, "6");
        road.findViewById(R.id.btnActivityupload).performClick();
        assertEquals("Pavement width is not more than Formation Width", dialog());
        type(road, R.id.edtCar, "120");
        road.findViewById(R.id.btnActivityupload).performClick();
        assertEquals("Formation Width can not be more than 100 ", dialog());
        type(road, R.id.edtCar, "x");
        road.findViewById(R.id.btnActivityupload).performClick();
        assertEquals("Plese Enter Valid Data for Formation Width", dialog());
        assertNull(org.robolectric.Shadows.shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void drainsAskForDepthAndWidth() {
        RemarksAddUi drain = remarks("KD");
        // Drains check depth, then inner width, one at a time and by toast. With both set, the
        // screen moves on to UploadingUI.
        drain.findViewById(R.id.btnActivityupload).performClick();
        assertEquals("Please Enter Valid Depth (in meter) Before Proceeding", ShadowToast.getTextOfLatestToast());
        type(drain, R.id.edtWidth, "1");
        drain.findViewById(R.id.btnActivityupload).performClick();
        assertEquals("Please Enter Valid Inner Width (in meter) Before Proceeding", ShadowToast.getTextOfLatestToast());
        type(drain, R.id.edtCar, "2");
        drain.findViewById(R.id.btnActivityupload).performClick();
        assertEquals(UploadingUI.class.getName(), org.robolectric.Shadows.shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }
}
