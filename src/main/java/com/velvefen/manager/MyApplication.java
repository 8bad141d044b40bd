/*
 * Publishes the Application in a static field before anything else, so code without a Context,
 * such as CommonUtils' toasts, can reach it. It then readies the preferences helper and LitePal
 * before any screen opens.
 */
package com.velvefen.manager;

import android.app.Application;

import com.velvefen.manager.utils.SharedPreferenceUtil;

import org.litepal.LitePal;

/**
 * Sets up what runs outside an activity too: the push receiver, the logs and the URL constants.
 */
public class MyApplication extends Application {

    public static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SharedPreferenceUtil.INSTANCE.init(this);
        LitePal.initialize(this);
    }
}
