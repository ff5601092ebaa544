/*
 * Tests the export-to-zip menu action on SetLevel. setUp puts the app in a registered, offline
 * state, opens SetLevel, and writes one pending file into each of the two pending folders. The
 * first test expects the success toast and exactly one archive whose name has the right pattern
 * and which holds exactly those two files. The second test replaces the archive folder with a
 * plain file and expects the failure toast.
 */
package com.garreno.isgpmap.zip.ui;

import static com.garreno.isgpmap.host.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garreno.isgpmap.data.ui.R;
import com.garreno.isgpmap.data.ui.SetLevel;
import com.garreno.isgpmap.data.util.Utility;
import com.garreno.isgpmap.host.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipFile;

/** Job 11: exporting the records as a zip file. */
@RunWith(AppRunner.class)
public class ExportTest {

    private SetLevel level;

    @Before
    public void setUp() throws Exception {
        registered();
        offline();
        level = Robolectric.buildActivity(SetLevel.class).setup().get();
        write(Utility.getRTDASPath() + "a^SCH_PN.txt", "point");
        write(Utility.getRTDASPathEdit() + "b^GPW_OP.txt", "edit");
    }

    @Test
    public void packsBothPendingFoldersIntoTheArchive() throws Exception {
        // The handler is called directly with a fake item that carries only the id; no menu is
        // inflated.
        level.onOptionsItemSelected(new RoboMenuItem(R.id.exportZip));
        assertEquals(app().getString(R.string.strArchiveSuccess), ShadowToast.getTextOfLatestToast());
        // listFiles returns null if the path is not a directory, so a missing archive folder ends
        // here in a NullPointerException rather than an assertion failure.
        File[] zips = new File(Utility.getArchivePath()).listFiles();
        assertEquals(1, zips.length);
        // The name must be IMEI, an underscore, a yyyy-MM-dd date, an underscore, an HH-mm-ss time
        // and ".zip"; the file name is the assertion message, so a mismatch shows the actual name.
        assertTrue(zips[0].getName(), zips[0].getName().matches(IMEI + "_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.zip"));
        Set<String> entries = new HashSet<>();
        try (ZipFile zip = new ZipFile(zips[0])) {
            Collections.list(zip.entries()).forEach(e -> entries.add(e.getName()));
        }
        // Each entry carries its pending folder's name as a prefix, and comparing sets makes the
        // entry order irrelevant.
        assertEquals(Set.of("RTDAS/a^SCH_PN.txt", "RTDASEdit/b^GPW_OP.txt"), entries);
    }

    @Test
    public void anArchiveFolderThatCannotBeWrittenFails() throws Exception {
        // delete removes the folder only if it is empty; the file written next then takes its
        // place.
        new File(Utility.getArchivePath()).delete();
        // Stripping the trailing slash makes the path name the folder itself, so a plain file sits
        // where the archive folder should be.
        write(Utility.getArchivePath().replaceAll("/$", ""), "not a folder");
        level.onOptionsItemSelected(new RoboMenuItem(R.id.exportZip));
        assertEquals(app().getString(R.string.strArchiveFailed), ShadowToast.getTextOfLatestToast());
    }
}
