/*
 * Drives the registration screen as a user would. Each test starts from the launcher, which
 * finishes itself and hands the unregistered device to SetInformation. The test then picks a
 * district, block and GP in three linked spinners, presses Save and answers the IMEI dialog.
 * Results are read through Host: the next activity started, the rows the app wrote into its own
 * tables, toasts, and the message of the last dialog shown. Server answers come back from
 * background work, so checks after Save first await a started activity or a shown dialog.
 */
package com.garreno.isgpmap.data.ui;

import static com.garreno.isgpmap.host.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.garreno.isgpmap.host.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Job 1: registering the device for one GP. */
@RunWith(AppRunner.class)
public class RegisterTest {

    /**
     * Built fresh by launch() for each test; every helper and test reads its views.
     */
    private SetInformation screen;

    @Before
    public void launch() {
        // Runs before any activity exists, so the launcher sees granted permissions, automatic
        // time and GPS on, and a cleared FileProvider cache.
        phone();
        // The launcher sends an unregistered device on to SetInformation.
        SetLevel launcher = Robolectric.buildActivity(SetLevel.class,
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup().get();
        // Once it has started SetInformation, the launcher has finished. next() checks that the
        // started intent names SetInformation and builds the screen from that intent.
        assertTrue(launcher.isFinishing());
        screen = next(SetInformation.class);
    }

    /**
     * Selects from the top down because each spinner's entries depend on the one above. select()
     * idles the main looper after each choice, so the next spinner is already refilled when its
     * entry is looked up.
     */
    private void choose(String district, String block, String gp) {
        select((Spinner) screen.findViewById(R.id.spinnerDt), district);
        select((Spinner) screen.findViewById(R.id.spnBk), block);
        select((Spinner) screen.findViewById(R.id.SpinnerGP), gp);
    }

    /**
     * Acts on the most recently shown alert dialog, so Save must have opened the IMEI dialog
     * first. Called twice in one test, it fills and submits the same dialog again while that
     * dialog is still the latest.
     */
    private void typeImei(String imei) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_imei)).setText(imei);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void registersTheDeviceAndOpensSetLevel() {
        choose("Eastvale", "Riverside", "Amberly");
        screen.findViewById(R.id.btnSave).performClick();
        typeImei(IMEI);
        // Pumps the main looper until some activity start is recorded. Peeking leaves that start
        // in place for the assertion below.
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);

        assertEquals(SetLevel.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // rows() joins the columns with "|", so the single userlogin row must read GP|IMEI.
        assertEquals(Arrays.asList(GP + "|" + IMEI), rows("select gp_code, imei_no from userlogin"));
        // The app fills these tables during registration. The expected counts are what the server
        // holds for this GP: 4 groups, 10 layers, 3 maintainers and 7 objects.
        assertEquals(4, rows("select * from grp_info").size());
        assertEquals(10, rows("select * from layer_info").size());
        assertEquals(3, rows("select * from tab_maintain_by").size());
        assertEquals(7, rows("select * from obj_info").size());
    }

    @Test
    public void aGpWithoutObjectsRegistersWithAnEmptyObjectTable() {
        choose("Westbrook", "Stonegate", "Fairhaven");
        screen.findViewById(R.id.btnSave).performClick();
        typeImei("358240051111110");
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(SetLevel.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // Fairhaven has no objects, yet registration still reaches SetLevel and leaves obj_info
        // with zero rows.
        assertEquals(0, rows("select * from obj_info").size());
    }

    @Test
    public void aDeviceTheServerDoesNotKnowIsRefused() {
        // No IMEI is typed in this test. With this permission granted, the number set on the
        // telephony shadow is the one sent, and the server refuses it.
        shadowOf(app()).grantPermissions("android.permission.READ_PRIVILEGED_PHONE_STATE");
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setImei("490154203237518");
        choose("Eastvale", "Riverside", "Amberly");
        screen.findViewById(R.id.btnSave).performClick();
        await(() -> "Phone verification failed. Please contact system administrator for assistance.".equals(dialog()));
        // A refused device leaves userlogin empty, so it stays unregistered.
        assertEquals(0, rows("select * from userlogin").size());
    }

    @Test
    public void blocksAndGpsFollowTheChoiceAbove() {
        select((Spinner) screen.findViewById(R.id.spinnerDt), "Eastvale");
        // Each linked list begins with "Select". Eastvale offers two blocks.
        assertEquals(Arrays.asList("Select", "Hillcrest", "Riverside"), entries(screen.findViewById(R.id.spnBk)));
        select((Spinner) screen.findViewById(R.id.spnBk), "Riverside");
        assertEquals(Arrays.asList("Select", "Amberly", "Birchwood"), entries(screen.findViewById(R.id.SpinnerGP)));
        // Choosing a district again replaces the block list rather than adding to it: Northmoor
        // shows only its own block.
        select((Spinner) screen.findViewById(R.id.spinnerDt), "Northmoor");
        assertEquals(Arrays.asList("Select", "Lakeside"), entries(screen.findViewById(R.id.spnBk)));
    }

    @Test
    public void aGpMustBeChosen() {
        // "Select" counts as no GP, so Save stops with this toast.
        choose("Eastvale", "Riverside", "Select");
        screen.findViewById(R.id.btnSave).performClick();
        assertEquals("Please select gp name", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTypedImeiMustBeFifteenCharacters() {
        choose("Eastvale", "Riverside", "Amberly");
        screen.findViewById(R.id.btnSave).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The error label is taken before typing, so the same view is checked after both attempts.
        TextView error = dialog.findViewById(R.id.text_imei);
        typeImei("");
        assertEquals("Please enter your device's IMEI number.", error.getText().toString());
        // Fourteen characters get a different message from an empty field, and the dialog stays
        // open after both.
        typeImei("35693803564380");
        assertEquals("Please enter valid IMEI number.", error.getText().toString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void savingAsksForThePhoneStateAndGoesOnOnceGranted() {
        // phone() granted this permission, so it is denied again here. Save must then ask for it
        // with request code 459 and show no IMEI dialog yet.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        choose("Eastvale", "Riverside", "Amberly");
        screen.findViewById(R.id.btnSave).performClick();
        assertEquals(459, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Calling onRequestPermissionsResult directly replays the user's grant. The screen then
        // carries on with Save and shows the IMEI dialog.
        screen.onRequestPermissionsResult(459, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit_imei));
    }
}
