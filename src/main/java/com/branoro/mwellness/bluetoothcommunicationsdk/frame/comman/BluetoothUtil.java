/*
 * Checks the fine-location runtime permission, which Android needs for Bluetooth LE scanning. When
 * the permission is missing, isLocationReady requests it with request code 1 and returns false at
 * once, so the caller has to check again after the permission result arrives.
 */
package com.branoro.mwellness.bluetoothcommunicationsdk.frame.comman;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * @desc blue_tooth util
 */
public class BluetoothUtil {

    public static boolean isLocationReady(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return false;
        }
        return true;
    }


}
