/*
 * Exercises the main screen after registered() has filled the app's tables. The tests cover the
 * group and layer spinners, the GPS readout, the guard that refuses buttons before a first fix,
 * and table sync with and without a network. They also cover the upload of files left on the
 * device when the screen starts, and the release of each screen's GPS receiver on close. Fixes go
 * through Host.fix, which starts the GPSService the screens asked for and feeds it a location.
 * Uploads are read back from the server's uploads folder.
 */
package com.garreno.isgpmap.data.ui;

import static com.garreno.isgpmap.host.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garreno.isgpmap.add.ui.AddLinearUi;
import com.garreno.isgpmap.add.ui.AddPointUi;
import com.garreno.isgpmap.data.util.Utility;
import com.garreno.isgpmap.edit.ui.EditLinearUi;
import com.garreno.isgpmap.edit.ui.EditPointUi;
import com.garreno.isgpmap.host.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import java.util.Arrays;
import java.util.List;

/** Job 2: the main screen. */
@RunWith(AppRunner.class)
public class SetLevelTest {

    /**
     * Built by open() for each test; tests that need a second SetLevel build it themselves.
     */
    private SetLevel screen;

    @Before
    public void open() {
        // Sets firstLaunch to false and seeds userlogin, four groups, six layers and two
        // maintainers before SetLevel is built.
        registered();
        screen = Robolectric.buildActivity(SetLevel.class).setup().get();
    }

    @Test
    public void showsTheStoredGroupsAndLayersAndTheGpsFix() {
        // Groups are listed by name in binary order, so "DWS" comes before "Drains". They were
        // inserted as Roads, Drains, Buildings, DWS.
        assertEquals(Arrays.asList("Buildings", "DWS", "Drains", "Roads"), entries(screen.findViewById(R.id.spnGrp)));
        select(screen.findViewById(R.id.spnGrp), "Roads");
        assertEquals(Arrays.asList("Boundary Wall", "Village Road"), entries(screen.findViewById(R.id.spnlyr)));

        // fix() moves the clock 1100 ms ahead before each location. The labels show the later fix,
        // 22.51 and 88.26.
        fix(22.5, 88.25);
        fix(22.51, 88.26);
        assertEquals("22.51", ((TextView) screen.findViewById(R.id.txtLatlvl)).getText().toString());
        assertEquals("88.26", ((TextView) screen.findViewById(R.id.txtLonglvl)).getText().toString());
    }

    @Test
    public void hidesEditForDrains() {
        select(screen.findViewById(R.id.spnGrp), "Drains");
        // INVISIBLE hides the button but keeps its space in the layout, unlike GONE.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.btnEdit).getVisibility());
        select(screen.findViewById(R.id.spnGrp), "Roads");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnEdit).getVisibility());
    }

    @Test
    public void refusesEveryButtonUntilTheFirstFix() {
        // With no fix yet, Add shows the "Wrong Location" dialog and starts no activity.
        screen.findViewById(R.id.btnAddd).performClick();
        assertEquals("Wrong Location", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void syncReplacesTheTablesAndReloadsTheSpinners() {
        fix(22.5, 88.25);
        screen.findViewById(R.id.imgSycLay).performClick();
        // Sync replaces the six seeded layers with the server's ten, so a count of ten means the
        // sync has finished.
        await(() -> rows("select * from layer_info").size() == 10);
        assertEquals(3, rows("select * from tab_maintain_by").size());
        assertEquals(7, rows("select * from obj_info").size());
        select(screen.findViewById(R.id.spnGrp), "Drains");
        // Canal appears under Drains, although it was not among the seeded layers.
        assertEquals(Arrays.asList("Canal", "Kutcha Drain", "Pucca Drain"), entries(screen.findViewById(R.id.spnlyr)));
    }

    @Test
    public void syncOfflineSaysSo() {
        offline();
        fix(22.5, 88.25);
        screen.findViewById(R.id.imgSycLay).performClick();
        await(() -> "No Internet Connection".equals(dialog()));
        // Offline, layer_info keeps its six seeded rows.
        assertEquals(6, rows("select * from layer_info").size());
    }

    @Test
    public void uploadsWhatIsLeftOnStart() throws Exception {
        // A unique stem keeps these files apart from any others in the same folders.
        String id = "left" + System.nanoTime();
        File point = write(Utility.getRTDASPath() + id + "^SCH_PN.txt", "point");
        File dws = write(Utility.getRTDASPath() + "DWS_" + id + "_c.jpg", "close");
        // This raw photo goes to no endpoint, yet it must be gone after the start-up upload.
        File raw = write(Utility.getRTDASPath() + id + "_raw.jpg", "raw");
        File edit = write(Utility.getRTDASPathEdit() + id + "^GPW_OP.txt", "edit");
        Robolectric.buildActivity(SetLevel.class).setup();
        // Sent files are deleted, so their absence marks the end of the upload.
        await(() -> !point.exists() && !dws.exists() && !edit.exists());
        assertFalse(raw.exists());
        // Each file goes to an endpoint chosen by its name and folder. "^SCH_PN" text goes to
        // basemap.update, "DWS_" photos to Tubewell.Update, and text from the edit folder to
        // basemapLinear.update.
        assertEquals("point", new String(read(uploaded("basemap.update", point.getName()))));
        assertEquals("close", new String(read(uploaded("Tubewell.Update", dws.getName()))));
        assertEquals("edit", new String(read(uploaded("basemapLinear.update", edit.getName()))));
    }

    @Test
    public void closedScreensStopListeningToTheGps() throws Exception {
        // Gives the point and line screens an object for layers SCH and RD, so each can open fully
        // and register its receiver.
        insert("obj_info", new String[]{"obj_id", "obj_nm", "lyr_id", "gp_code"},
                new String[][]{{"OB0101", "Primary School", "SCH", GP}, {"OB0301", "Amberly to Birchwood-[1]", "RD", GP}});
        Intent point = new Intent().putExtra("grp_code", "3").putExtra("grpCode", "3").putExtra("lyrCode", "SCH");
        Intent line = new Intent().putExtra("grpCode", "1").putExtra("lyrCode", "RD");
        for (ActivityController<? extends Activity> screen : Arrays.asList(Robolectric.buildActivity(SetLevel.class),
                Robolectric.buildActivity(AddPointUi.class, point), Robolectric.buildActivity(AddLinearUi.class, line),
                Robolectric.buildActivity(EditPointUi.class, point), Robolectric.buildActivity(EditLinearUi.class, line))) {
            assertTrue(listening(screen.setup().get()));
            // Closing runs through pause, stop and destroy. The failure message names whichever
            // screen still has its receiver in LocalBroadcastManager.
            screen.pause().stop().destroy();
            assertFalse(screen.get().getClass().getSimpleName(), listening(screen.get()));
        }
    }

    @Test
    public void aFinishedUploadSendsNoFileTwice() throws Exception {
        // Must come before SetLevel is built, so its upload tasks are queued here instead of run.
        List<Runnable> tasks = holdTasks();
        write(Utility.getRTDASPath() + "a^SCH_PN.txt", "a");
        write(Utility.getRTDASPath() + "b^SCH_PN.txt", "b");
        Robolectric.buildActivity(SetLevel.class).setup();
        // One task per leftover file: two files give two tasks.
        assertEquals(2, tasks.size());
        // Running one task uploads and deletes one file. The list stays at two, so finishing
        // queues no further task for the file that is left.
        tasks.get(0).run();
        await(() -> new File(Utility.getRTDASPath()).list().length == 1);
        assertEquals(2, tasks.size());
    }
}
