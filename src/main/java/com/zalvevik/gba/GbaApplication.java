package com.zalvevik.gba;

import android.app.Application;

import app.io.AppDirs;

import com.zalvevik.gba.settings.EmulatorSettings;

/**
 * Sets up the app's folders and settings before any activity, service or provider runs.
 */
public class GbaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppDirs.init(this);
        EmulatorSettings.init(this);
    }
}
