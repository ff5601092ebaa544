/*
 * Robolectric tests of the upload screens. Files are written into the pending folders, the screens
 * are driven, and the checks read what was uploaded and what is left on disk. Each test starts
 * from a registered device.
 */
package com.garreno.android.isgpmap.data.upload;

import static com.garreno.isgpmap.host.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.garreno.isgpmap.data.ui.R;
import com.garreno.isgpmap.data.ui.SetLevel;
import com.garreno.isgpmap.data.util.Utility;
import com.garreno.isgpmap.host.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Jobs 10 and 12: upload status, and uploads that can't be made. */
@RunWith(AppRunner.class)
public class UploadTest {

    private String id;

    @Before
    public void setUp() {
        registered();
        // Adding System.nanoTime() to the IMEI gives each test its own file names, so files left
        // by another test can't satisfy or spoil its checks.
        id = IMEI + "_" + System.nanoTime();
    }

    @Test
    public void uploadStatusUploadsEveryPendingFile() throws Exception {
        SetLevel level = Robolectric.buildActivity(SetLevel.class).setup().get();
        // There is one new point record with its photo and one line edit. The photo must arrive
        // under basemap.update and the edit under basemapLinear.update, and every local copy must
        // be gone once the screen counts zero.
        File point = write(Utility.getRTDASPath() + id + "^SCH_PN.txt", "point");
        File photo = write(Utility.getRTDASPath() + id + "^SCH_PN.jpg", "photo");
        File edit = write(Utility.getRTDASPathEdit() + id + "^GPW_OP.txt", "edit");
        level.onOptionsItemSelected(new RoboMenuItem(R.id.uploadStatus));
        UploadingStatus status = next(UploadingStatus.class);
        TextView remaining = status.findViewById(R.id.uploadStatus);

        await(() -> remaining.getText().toString().equals("Remaining Files : 0"));
        assertTrue(!point.exists() && !photo.exists() && !edit.exists());
        assertEquals("photo", new String(read(uploaded("basemap.update", photo.getName()))));
        assertEquals("edit", new String(read(uploaded("basemapLinear.update", edit.getName()))));
    }

    @Test
    public void aFinishedUploadSendsNoFileTwiceAndClosingEndsThePolling() throws Exception {
        List<Runnable> tasks = holdTasks();
        write(Utility.getRTDASPath() + id + "_a.txt", "a");
        write(Utility.getRTDASPath() + id + "_b.txt", "b");
        ActivityController<UploadingStatus> status = Robolectric.buildActivity(UploadingStatus.class).setup();
        // The two files should give two held tasks. Running only the first must delete one file
        // and add no task, so the finished file is not queued again.
        await(() -> tasks.size() == 2);
        tasks.get(0).run();
        await(() -> new File(Utility.getRTDASPath()).list().length == 1);
        assertEquals(2, tasks.size());

        // Destroying the screen must stop its background work. The wait ends only when no thread's
        // stack holds a frame of an inner class of UploadingStatus.
        status.pause().stop().destroy();
        await(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().startsWith(UploadingStatus.class.getName() + "$")));
    }

    private UploadingUI upload(String fileName) {
        Intent intent = new Intent(app(), UploadingUI.class).putExtra("FileName", fileName)
                .putExtra("hasImage", true).putExtra("TYPE_OBJ_DWS", "N/A");
        return Robolectric.buildActivity(UploadingUI.class, intent).setup().get();
    }

    @Test
    public void offlineKeepsTheFilesAndGoesBack() throws Exception {
        File record = write(Utility.getRTDASPath() + id + ".txt", "record");
        write(Utility.getRTDASPath() + id + ".jpg", "photo");
        // Offline, the screen must show the network-error toast, return to SetLevel and leave the
        // record in place.
        offline();
        upload(Utility.getRTDASPath() + id);
        assertTrue(ShadowToast.showedToast(app().getString(R.string.network_error)));
        next(SetLevel.class);
        assertTrue(record.exists());
    }

    @Test
    public void anInterruptedUploadKeepsTheFiles() throws Exception {
        // Here the device stays online and only the .txt is written, with no photo. The screen
        // must still end on the save-to-card message and keep the record.
        File record = write(Utility.getRTDASPath() + id + ".txt", "record");
        upload(Utility.getRTDASPath() + id);
        await(() -> "Internet Connection Is Not Available....\nSaving Files To SD Card....".equals(dialog()));
        assertTrue(record.exists());
    }
}
