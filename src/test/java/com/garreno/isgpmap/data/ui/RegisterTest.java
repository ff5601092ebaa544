package com.garreno.isgpmap.data.ui;

import static com.garreno.isgpmap.host.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.garreno.isgpmap.host.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Job 1: registering the device for one GP. */
@RunWith(AppRunner.class)
public class RegisterTest {

    private SetInformation screen;

    @Before
    public void launch() {
        phone();
        // The launcher sends an unregistered device on to SetInformation.
        SetLevel launcher = Robolectric.buildActivity(SetLevel.class,
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup().get();
        assertTrue(launcher.isFinishing());
        screen = next(SetInformation.class);
    }

    private void choose(String district, String block, String gp) {
        select((Spinner) screen.findViewById(R.id.spinnerDt), district);
        select((Spinner) screen.findViewById(R.id.spnBk), block);
        select((Spinner) screen.findViewById(R.id.SpinnerGP), gp);
    }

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
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);

        assertEquals(SetLevel.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Arrays.asList(GP + "|" + IMEI), rows("select gp_code, imei_no from userlogin"));
        assertEquals(4, rows("select * from grp_info").size());
        assertEquals(10, rows("select * from layer_info").size());
        assertEquals(3, rows("select * from tab_maintain_by").size());
        assertEquals(7, rows("select * from obj_info").size());
    }
}
