/*
 * Checks BluetoothUtil.isLocationReady and Debug.out on Robolectric, reading the requested
 * permissions and the log from its shadows.
 */
package com.branoro.mwellness.bluetoothcommunicationsdk.frame.comman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothUtilTest {

    @Test
    public void locationIsReadyOnlyWithThePermissionAndAsksForIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without the permission it returns false and asks for fine location with request code 1.
        assertFalse(BluetoothUtil.isLocationReady(activity));
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Once the permission is granted it returns true.
        assertTrue(BluetoothUtil.isLocationReady(activity));
    }

    @Test
    public void debugLogsUnderItsTag() {
        // A null is logged as the text null at info level, an array item as array with its index,
        // a colon and the value, and a class with a value as the class name, a bar and the value.
        Debug.out((Object) null);
        Debug.out(new String[]{"a"});
        Debug.out(String.class, 5);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(Debug.TAG);
        assertEquals(3, logs.size());
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals("null", logs.get(0).msg);
        assertEquals("array0: a", logs.get(1).msg);
        assertEquals("java.lang.String|5", logs.get(2).msg);
    }
}
