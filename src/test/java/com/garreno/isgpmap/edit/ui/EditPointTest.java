/*
 * Tests the point editor opened from SetLevel through Host.edit, with SetLevel's fix at 22.5,
 * 88.25 and a later one at 22.57, 88.36. Check boxes choose what changes: picture, name and
 * position. Save and the camera then hand over to UploadingUI. Tube wells take a close view and a
 * long view photo, named with GP, IMEI, coordinates and object, and these go to Tubewell.Update.
 * Further tests cover an unchanged name, sync replacing obj_info for a layer, and the "No Data(
 * 000 )" row for an empty layer or a server error.
 */
package com.garreno.isgpmap.edit.ui;

import static com.garreno.isgpmap.host.Host.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Jobs 7 and 9: editing a point, and refreshing its object list. */
@RunWith(AppRunner.class)
public class EditPointTest {

    @Before
    public void setUp() {
        registered();
    }

    /**
     * The fix comes after the editor opens, so it is the position that Capture takes.
     */
    private EditPointUi open(String group, String layer) {
        EditPointUi screen = edit(EditPointUi.class, group, layer);
        fix(22.57, 88.36);
        return screen;
    }

    @Test
    public void editsPictureNameAndPosition() throws Exception {
        EditPointUi screen = open("Buildings", "School");
        // The server's two SCH objects are listed, with the first selected.
        assertEquals(Arrays.asList("Primary School( 101 )", "High School( 102 )"), entries(screen.findViewById(R.id.spnObj)));
        // All three boxes are ticked, so this save carries a new picture, name and position.
        screen.findViewById(R.id.checkPic).performClick();
        screen.findViewById(R.id.checkNm).performClick();
        screen.findViewById(R.id.checkPos).performClick();
        screen.findViewById(R.id.btnCapLatlong).performClick();
        type(screen, R.id.edtObj, "Primary School Annex");
        // With Picture ticked, Save opens the camera. FILE_NAME is read before the photo returns.
        screen.findViewById(R.id.btnPnEdit).performClick();
        String name = AppContext.FILE_NAME;
        camera(screen);
        next(UploadingUI.class);
        await(() -> "Files Successfully Uploaded In the Server.".equals(dialog()));

        String[] time = name.substring(IMEI.length() + 1, name.indexOf('^')).split("_");
        // Record order: IMEI, name stem, the captured fix, SetLevel's fix, layer, new name, GP,
        // the two time parts, "PN", "E", object.
        assertArrayEquals(new String[]{IMEI, name.substring(0, name.indexOf('^')), "22.57", "88.36", "22.5", "88.25", "SCH",
                "Primary School Annex", GP, time[0], time[1], "PN", "E", "OB0101"},
                new String(read(uploaded("basemap.update", name + ".txt"))).split("\\|"));
        // The photo is uploaded under the same name as the text, with ".jpg".
        assertTrue(uploaded("basemap.update", name + ".jpg").length() > 0);
    }

    @Test
    public void refusesAnUnchangedName() {
        EditPointUi screen = open("Buildings", "School");
        // Name is ticked but the name is left as it was, so Save refuses with a toast and starts
        // nothing.
        screen.findViewById(R.id.checkNm).performClick();
        screen.findViewById(R.id.btnPnEdit).performClick();
        assertEquals("Please change object name", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void editsADrinkingWaterSourceWithTwoPhotos() throws Exception {
        EditPointUi screen = open("DWS", "Tube Well");
        screen.findViewById(R.id.btnCapLatlong).performClick();
        // The close view is taken first and the long view second, each through its own camera
        // call.
        screen.findViewById(R.id.btnTakeCloseView).performClick();
        camera(screen);
        screen.findViewById(R.id.btnTakeLongView).performClick();
        camera(screen);
        next(UploadingUI.class);
        await(() -> "Files Successfully Uploaded In the Server.".equals(dialog()));

        // The file prefix is "DWS_", GP and IMEI. The long view's name ends with "_TW_l_", the
        // captured position twice, the object and its name.
        String close = "DWS_" + GP + "_" + AppContext.IMEI_NO;
        assertTrue(new File(System.getProperty("standin.uploads"), "Tubewell.Update").list((dir, file) ->
                file.startsWith(close) && file.endsWith("_TW_l_22.57_88.36_22.57_88.36_OB0201_Tube Well North.jpg")).length > 0);
        // Both photos are removed from the local folder after the upload.
        assertEquals(0, new File(Utility.getRTDASPath()).list().length);
    }

    @Test
    public void aCancelledCloseViewIsNotSavedWithTheLongView() throws Exception {
        EditPointUi screen = open("DWS", "Tube Well");
        screen.findViewById(R.id.btnCapLatlong).performClick();
        screen.findViewById(R.id.btnTakeCloseView).performClick();
        // The close view is cancelled, so only the long view is saved, leaving one file with
        // "_TW_l_".
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        screen.findViewById(R.id.btnTakeLongView).performClick();
        camera(screen);
        String[] saved = new File(Utility.getRTDASPath()).list();
        assertEquals(1, saved.length);
        assertTrue(saved[0].contains("_TW_l_"));
    }

    @Test
    public void syncReplacesTheObjectList() {
        EditPointUi screen = open("Buildings", "School");
        // An extra SCH object is added on the phone. Sync must replace the table, bringing SCH
        // back to two rows and the spinner back to two entries.
        insert("obj_info",
                new String[]{"obj_id", "obj_nm", "lyr_id", "gp_code"}, new String[][]{{"OB0999", "Old School", "SCH", GP}});
        screen.findViewById(R.id.btnSyncP).performClick();
        await(() -> !screen.isFinishing() && entries(screen.findViewById(R.id.spnObj)).size() == 2
                && rows("select obj_id from obj_info where lyr_id = 'SCH'").size() == 2);
        // After sync the first object is selected again, and its name fills the field.
        assertEquals("Primary School", ((TextView) screen.findViewById(R.id.edtObj)).getText().toString());
    }

    @Test
    public void aLayerWithoutObjectsGetsTheNoDataRow() {
        // Built straight from an intent for OW, a layer with no objects, without going through
        // SetLevel.
        Intent intent = new Intent(app(), EditPointUi.class).putExtra("grpCode", "10").putExtra("lyrCode", "OW");
        EditPointUi screen = Robolectric.buildActivity(EditPointUi.class, intent).setup().get();
        await(() -> "No Data".equals(dialog()));
        assertEquals(Arrays.asList("No Data( 000 )"), entries(screen.findViewById(R.id.spnObj)));
        // The placeholder row leaves the name field disabled.
        assertFalse(screen.findViewById(R.id.edtObj).isEnabled());
    }

    @Test
    public void aServerErrorGetsTheNoDataRow() {
        // XX is unknown to the server, and the error gives the same single placeholder row.
        Intent intent = new Intent(app(), EditPointUi.class).putExtra("grpCode", "3").putExtra("lyrCode", "XX");
        EditPointUi screen = Robolectric.buildActivity(EditPointUi.class, intent).setup().get();
        await(() -> entries(screen.findViewById(R.id.spnObj)).equals(Arrays.asList("No Data( 000 )")));
    }
}
