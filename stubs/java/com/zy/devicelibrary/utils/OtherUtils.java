// Stand-in for the devicelibrary library (not served by any registry): only the members this app calls.
package com.zy.devicelibrary.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.zy.devicelibrary.UtilsApp;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Device id. */
public final class OtherUtils {

    private static final String PREFS = "devicelibrary";
    private static final String KEY_DEVICE_ID = "device_id";

    private OtherUtils() {
    }

    /**
     * A stable id of this device: a UUID made from ANDROID_ID, or, without one, a random UUID
     * kept in the app's preferences. Throws IllegalStateException if UtilsApp.init was never called.
     */
    public static synchronized String getDeviceid() {
        Application app = UtilsApp.getApp();
        String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && !androidId.isEmpty()) {
            return UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
        }
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, id).commit();
        }
        return id;
    }
}
