package com.garreno.isgpmap.data.ui;

import static com.garreno.isgpmap.host.Host.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.garreno.isgpmap.host.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** Job 2: the main screen. */
@RunWith(AppRunner.class)
public class SetLevelTest {

    private SetLevel screen;

    @Before
    public void open() {
        registered();
        screen = Robolectric.buildActivity(SetLevel.class).setup().get();
    }

    @Test
    public void showsTheStoredGroupsAndLayersAndTheGpsFix() {
        assertEquals(Arrays.asList("Buildings", "DWS", "Drains", "Roads"), entries(screen.findViewById(R.id.spnGrp)));
        select(screen.findViewById(R.id.spnGrp), "Roads");
        assertEquals(Arrays.asList("Boundary Wall", "Village Road"), entries(screen.findViewById(R.id.spnlyr)));

        fix(22.5, 88.25);
        fix(22.51, 88.26);
        assertEquals("22.51", ((TextView) screen.findViewById(R.id.txtLatlvl)).getText().toString());
        assertEquals("88.26", ((TextView) screen.findViewById(R.id.txtLonglvl)).getText().toString());
    }

    @Test
    public void hidesEditForDrains() {
        select(screen.findViewById(R.id.spnGrp), "Drains");
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.btnEdit).getVisibility());
        select(screen.findViewById(R.id.spnGrp), "Roads");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnEdit).getVisibility());
    }
}
