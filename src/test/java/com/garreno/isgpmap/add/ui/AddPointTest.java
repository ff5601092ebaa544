/*
 * Tests the point flow from SetLevel through AddPointUi and its photos to UploadingUI. The checks
 * cover the record written before upload, the uploaded files, and what is left in the pending
 * folder. open and uploadsAndReturns hold the steps both tests share.
 */
package com.garreno.isgpmap.add.ui;

import static com.garreno.isgpmap.host.Host.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.garreno.android.isgpmap.data.upload.UploadingUI;
import com.garreno.isgpmap.data.ui.R;
import com.garreno.isgpmap.data.ui.SetLevel;
import com.garreno.isgpmap.data.util.AppContext;
import com.garreno.isgpmap.data.util.Utility;
import com.garreno.isgpmap.host.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Jobs 4 and 5: adding a point, and a drinking-water source. */
@RunWith(AppRunner.class)
public class AddPointTest {

    @Before
    public void setUp() {
        registered();
    }

    private AddPointUi open(String group, String layer) {
        SetLevel level = level(group, layer);
        level.findViewById(R.id.btnAddd).performClick();
        AddPointUi screen = next(AddPointUi.class);
        // The fix must arrive before btnCapLatlong is clicked. Its 22.57 and 88.36 become the
        // record's third and fourth fields.
        fix(22.57, 88.36);
        ((EditText) screen.findViewById(R.id.edtPnNw)).setText("Old Well");
        screen.findViewById(R.id.btnCapLatlong).performClick();
        return screen;
    }

    private void uploadsAndReturns() {
        UploadingUI uploading = next(UploadingUI.class);
        await(() -> "Files Successfully Uploaded In the Server.".equals(dialog()));
        // Confirming the success dialog must close UploadingUI and lead back to SetLevel.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(uploading::isFinishing);
        next(SetLevel.class);
    }

    @Test
    public void addsAPointAndUploadsItsPhotoAndRecord() throws Exception {
        AddPointUi screen = open("Buildings", "School");
        screen.findViewById(R.id.btnPnAdd).performClick();
        String name = AppContext.FILE_NAME;
        camera(screen);
        // The record and photo are read before uploading because a successful upload deletes them,
        // as the assertFalse checks at the end show.
        String record = new String(read(new File(Utility.getRTDASPath() + name + ".txt")));
        byte[] photo = read(new File(Utility.getRTDASPath() + name + ".jpg"));

        uploadsAndReturns();
        String[] time = name.substring(IMEI.length() + 1, name.indexOf('^')).split("_");
        // The fields in order are IMEI, base name up to "^", the captured 22.57 and 88.36, 22.5
        // and 88.25, layer code SCH, the typed name, GP, date, time, PN, A and N/A. The date part
        // must be today's date in yyyy-MM-dd form.
        assertArrayEquals(new String[]{IMEI, name.substring(0, name.indexOf('^')), "22.57", "88.36", "22.5", "88.25",
                "SCH", "Old Well", GP, time[0], time[1], "PN", "A", "N/A"}, record.split("\\|"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), time[0]);
        assertEquals(record, new String(read(uploaded("basemap.update", name + ".txt"))));
        assertArrayEquals(photo, read(uploaded("basemap.update", name + ".jpg")));
        assertFalse(new File(Utility.getRTDASPath() + name + ".txt").exists());
        assertFalse(new File(Utility.getRTDASPath() + name + "_real.jpg").exists());
    }

    @Test
    public void addsADrinkingWaterSourceWithTwoPhotos() throws Exception {
        AddPointUi screen = open("DWS", "Tube Well");
        screen.findViewById(R.id.btnTakeCloseView).performClick();
        camera(screen);
        screen.findViewById(R.id.btnTakeLongView).performClick();
        camera(screen);

        File[] photos = new File(Utility.getRTDASPath()).listFiles();
        // Only the two photos sit in the pending folder, named DWS_ followed by GP and the IMEI.
        // They upload to Tubewell.Update rather than basemap.update.
        assertEquals(2, photos.length);
        uploadsAndReturns();
        for (File photo : photos) {
            assertTrue(photo.getName(), photo.getName().startsWith("DWS_" + GP + "_" + IMEI));
            assertTrue(uploaded("Tubewell.Update", photo.getName()).exists());
            assertFalse(photo.exists());
        }
    }
}
