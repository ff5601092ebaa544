/*
 * Launches the app's launcher activity under Robolectric and prints what the first screen that
 * stays open shows. If a built activity is already finishing after setup, start follows the next
 * activity it started, until one stays open or none was started. print then walks that screen's
 * decor view tree depth-first, skipping anything not visible.
 */
package com.garreno.isgpmap.host;

import static com.garreno.isgpmap.host.Host.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The README's start command (not part of the test suite): launches the manifest's launcher
 * activity in Robolectric, with the stand-in GIS server up, and prints what the first screen shows.
 */
@RunWith(AppRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.phone();
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity screen;
        do {
            // Class.forName loads the class named in the intent, and asSubclass throws
            // ClassCastException if it is not an Activity; setup() drives the activity through
            // create, start and resume before get() returns it.
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
        } while (screen.isFinishing() && (intent = shadowOf(app()).getNextStartedActivity()) != null);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An invisible or gone view hides its whole subtree, even children that are themselves
        // marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Spinner is tested first because it is also a ViewGroup; otherwise its adapter-made
        // children would be walked instead of its entries.
        if (view instanceof Spinner) {
            System.out.println("  spinner: " + Host.entries((Spinner) view));
        } else if (view instanceof TextView) {
            // Subclasses such as Button or EditText land here under their own class name, for
            // example "  Button: " followed by the label.
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
