package com.garreno.isgpmap.host;

import org.junit.runner.notification.RunListener;

import standin.StandInServer;

/** Starts the stand-in GIS server once per test JVM, before Robolectric sets up its sandbox. */
public class StandInListener extends RunListener {

    public StandInListener() {
        StandInServer.start();
    }
}
