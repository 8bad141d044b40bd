// Stand-in for the devicelibrary library (not served by any registry): only the members this app calls.
package com.zy.devicelibrary;

import android.app.Application;

/** Holds the application for the device utilities. */
public final class UtilsApp {

    private static volatile Application application;

    private UtilsApp() {
    }

    public static void init(Application app) {
        application = app;
    }

    /** Throws IllegalStateException if init was never called. */
    public static Application getApp() {
        Application app = application;
        if (app == null) {
            throw new IllegalStateException("UtilsApp.init was not called");
        }
        return app;
    }
}
