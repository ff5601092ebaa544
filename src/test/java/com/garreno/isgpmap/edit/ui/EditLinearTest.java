/*
 * Tests the line editor reached from SetLevel's Edit button through Host.edit, which waits for the
 * layer's objects before building EditLinearUi. A track is taken by pressing Start twice with a
 * new fix in between, and photos come through Host.camera. Save starts UploadingUI, whose success
 * dialog is awaited before the uploaded text is read back and split on "|". Other tests cover the
 * order of Save's checks and a Total change to a drain that needs neither track nor photo. They
 * also cover a layer the server does not know and a layer without objects.
 */
package com.garreno.isgpmap.edit.ui;

import static com.garreno.isgpmap.host.Host.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.garreno.android.isgpmap.data.upload.UploadingUI;
import com.garreno.isgpmap.data.ui.R;
import com.garreno.isgpmap.data.util.AppContext;
import com.garreno.isgpmap.data.util.Utility;
import com.garreno.isgpmap.host.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Jobs 8 and 9: editing a line, and its object list. */
@RunWith(AppRunner.class)
public class EditLinearTest {

    @Before
    public void setUp() {
        registered();
    }

    /**
     * The fix arrives after the editor is shown, so 22.6, 88.4 becomes the first point of the
     * track.
     */
    private EditLinearUi open() {
        EditLinearUi screen = edit(EditLinearUi.class, "Roads", "Village Road");
        fix(22.6, 88.4);
        return screen;
    }

    @Test
    public void editsTheEndOfALineIntoTheChosenLayer() throws Exception {
        EditLinearUi screen = open();
        // The server's objects for layer RD are listed. The first one is selected, and its end,
        // Birchwood, fills the name field.
        assertEquals(Arrays.asList("Amberly to Birchwood-[1]( 301 )", "Market to Temple-[2]( 302 )"), entries(screen.findViewById(R.id.spnObj)));
        assertEquals("Birchwood", ((TextView) screen.findViewById(R.id.edtObjToUpd)).getText().toString());
        // The target layers are the group's other line layers only: Roads holds RD and GPW, so
        // only Boundary Wall is offered.
        assertEquals(Arrays.asList("Boundary Wall"), entries(screen.findViewById(R.id.spnLayEdit)));
        screen.findViewById(R.id.btnStartEdit).performClick();
        // Read after the first Start press, by which time the file name for this edit has been
        // set.
        String name = AppContext.FILE_NAME;
        // A new fix and a second Start close the track, giving the points "22.6~88.4^22.61~88.41".
        fix(22.61, 88.41);
        screen.findViewById(R.id.btnStartEdit).performClick();
        screen.findViewById(R.id.btnCapPic).performClick();
        camera(screen);
        type(screen, R.id.edtWidth, "3");
        type(screen, R.id.edtCar, "5");
        type(screen, R.id.edtremarks, "wall extended");
        screen.findViewById(R.id.btnPnEdit).performClick();
        next(UploadingUI.class);
        await(() -> "Files Successfully Uploaded In the Server.".equals(dialog()));

        assertTrue(name.endsWith("^GPW_OP"));
        // The name is IMEI, one separator, two time parts joined by "_", then "^GPW_OP". Cutting
        // from just after the IMEI up to '^' and splitting on "_" yields the two time parts.
        String[] time = name.substring(IMEI.length() + 1, name.indexOf('^')).split("_");
        // Record order: GP, name stem, the two time parts, IMEI, remarks, old layer RD, new layer
        // GPW, "E", object, start and end names, track points, width, the edtCar value, then the
        // maintainer.
        assertArrayEquals(new String[]{GP, name.substring(0, name.indexOf('^')), time[0], time[1], IMEI, "wall extended", "RD",
                "GPW", "E", "OB0301", "Amberly", "Birchwood", "22.6~88.4^22.61~88.41", "3", "5", "Gram Panchayat"},
                new String(read(uploaded("basemapLinear.update", name + ".txt"))).split("\\|"));
        // After upload the text file is deleted from the edit folder, while the photo stays.
        assertFalse(new File(Utility.getRTDASPathEdit() + name + ".txt").exists());
        assertTrue(new File(Utility.getRTDASPathEdit() + name + ".jpg").exists());
    }

    /**
     * Save checks in turn for no track and for an unfinished track. Under Total it checks instead
     * for a missing photo.
     */
    @Test
    public void saveNeedsATrackOrForTotalAPhoto() {
        EditLinearUi screen = open();
        type(screen, R.id.edtWidth, "3");
        type(screen, R.id.edtCar, "5");
        screen.findViewById(R.id.btnPnEdit).performClick();
        assertEquals("Please Start to capture latlong", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.btnStartEdit).performClick();
        screen.findViewById(R.id.btnPnEdit).performClick();
        assertEquals("Please End to capture latlong", ShadowToast.getTextOfLatestToast());
        // With Total selected, Save no longer asks about the track and asks for a photo.
        select(screen.findViewById(R.id.spnChange), "Total");
        screen.findViewById(R.id.btnPnEdit).performClick();
        assertEquals("Please capture image..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackStartsOnlyAfterAFixAndSavesOnlyWithATakenPhoto() {
        // Built without open(), so no fix has arrived yet and Start is refused.
        EditLinearUi screen = edit(EditLinearUi.class, "Roads", "Village Road");
        type(screen, R.id.edtWidth, "3");
        type(screen, R.id.edtCar, "5");
        screen.findViewById(R.id.btnStartEdit).performClick();
        assertEquals("latitude , longitude not updated", ShadowToast.getTextOfLatestToast());
        fix(22.6, 88.4);
        screen.findViewById(R.id.btnStartEdit).performClick();
        fix(22.61, 88.41);
        screen.findViewById(R.id.btnStartEdit).performClick();
        screen.findViewById(R.id.btnCapPic).performClick();
        // A cancelled camera result leaves no photo, so Save still asks for one.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        screen.findViewById(R.id.btnPnEdit).performClick();
        assertEquals("Please capture image..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDrainChangedInTotalSavesWithoutTrackOrPhoto() throws Exception {
        // A drain with Total selected saves with neither a track nor a photo.
        EditLinearUi screen = edit(EditLinearUi.class, "Drains", "Kutcha Drain");
        select(screen.findViewById(R.id.spnChange), "Total");
        type(screen, R.id.edtWidth, "1");
        type(screen, R.id.edtCar, "2");
        screen.findViewById(R.id.btnPnEdit).performClick();
        next(UploadingUI.class);
        await(() -> "Files Successfully Uploaded In the Server.".equals(dialog()));
        String stem = AppContext.FILE_NAME.substring(0, AppContext.FILE_NAME.indexOf('^'));
        // The upload is found by the stem before '^', and exactly one file may match.
        File[] sent = new File(System.getProperty("standin.uploads"), "basemapLinear.update").listFiles((dir, file) -> file.startsWith(stem));
        assertEquals(1, sent.length);
        // N/A takes the place of the track points. The record shows KD changed to PD with "T",
        // object OB0401, and ends Mill and River.
        assertTrue(new String(read(sent[0])).contains("|KD|PD|T|OB0401|Mill|River|N/A|1|2|"));
    }

    @Test
    public void aServerErrorKeepsTheScreenOpen() {
        // A layer kept on the phone that the server no longer has.
        insert("layer_info", new String[]{"grp_id", "lyr_id", "lyr_nm", "lyr_type"}, new String[][]{{"1", "XX", "Old Road", "LN"}});
        // Built straight from an intent, skipping SetLevel, so the server is asked about layer XX,
        // which only the phone holds.
        Intent intent = new Intent(app(), EditLinearUi.class).putExtra("grpCode", "1").putExtra("lyrCode", "XX");
        EditLinearUi screen = Robolectric.buildActivity(EditLinearUi.class, intent).setup().get();
        // Once the progress dialog closes, the list is empty and the screen stays open.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, entries(screen.findViewById(R.id.spnObj)).size());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aLayerWithoutObjectsShowsNoData() {
        // GPW has no objects, so opening it ends in the "No Data" dialog.
        Intent intent = new Intent(app(), EditLinearUi.class).putExtra("grpCode", "1").putExtra("lyrCode", "GPW");
        Robolectric.buildActivity(EditLinearUi.class, intent).setup();
        await(() -> "No Data".equals(dialog()));
    }
}
