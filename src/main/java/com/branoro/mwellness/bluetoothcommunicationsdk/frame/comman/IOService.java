/*
 * Writes strings to the app's default SharedPreferences through the application context kept by
 * init; apply updates memory at once and saves to disk in the background.
 */
package com.branoro.mwellness.bluetoothcommunicationsdk.frame.comman;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Keeps values in the app's default SharedPreferences. init must run before sp_save.
 */
public class IOService {

    private static Context mContext;

    public static void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public static void sp_save(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(key, value).apply();
    }
}
