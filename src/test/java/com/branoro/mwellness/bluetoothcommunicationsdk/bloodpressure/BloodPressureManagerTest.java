/*
 * Runs BloodPressureManager against the monitor device on the host: connect puts a monitor in
 * range, searches, connects from onDeviceFounded's device and waits for the clock sync that
 * connecting sets off. Each test then checks what syncTime or syncData reports, with a garbled
 * frame, an empty monitor or a repeated notification.
 */
package com.branoro.mwellness.bluetoothcommunicationsdk.bloodpressure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.preference.PreferenceManager;

import com.branoro.mwellness.bluetoothcommunicationsdk.BleHostTest;
import com.branoro.mwellness.bluetoothcommunicationsdk.bloodpressure.bean.BloodPressureBean;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import standin.StandInMonitor;

public class BloodPressureManagerTest extends BleHostTest {

    /** Month, day, hour, minute, second, systolic, diastolic, pulse. */
    private static final int[][] READINGS = {{12, 15, 8, 30, 5, 118, 76, 70}, {12, 15, 9, 0, 0, 150, 85, 80},
            {1, 2, 21, 45, 59, 185, 115, 95}};

    private StandInMonitor monitor;
    private BloodPressureManager manager;

    /** Finds the monitor and connects to it from onDeviceFounded's device, as an app does. */
    private void connect(int[]... readings) throws Exception {
        // With no readings passed the varargs array is empty, so the monitor has nothing to sync.
        monitor = new StandInMonitor(activity, "11:22:33:44:55:77", "-01", -50, readings);
        manager = new BloodPressureManager(activity, listener(BloodPressureManager.IBloodPressure.class));
        manager.search(activity);
        runUntil("onDeviceFounded", 1000);
        manager.connect(((BluetoothDevice) args("onDeviceFounded", 0)[0]).getAddress());
        // Connecting sets the clock without a syncTime call, as the first test's event list shows.
        runUntil("timeSyncSuccess", 3000);
    }

    @Test
    public void connectingSyncsTheClockAndSyncTimeDoesItAgain() throws Exception {
        connect();
        assertEquals(Arrays.asList("onSearchStarted", "onDeviceFounded", "startConnect", "deviceConnected",
                "discoveryService", "timeSyncSuccess"), events());
        manager.syncTime();
        runUntil("timeSyncSuccess", 2, 3000);
        assertEquals(2, Collections.frequency(events(), "timeSyncSuccess"));
    }

    @Test
    public void aClockFrameThatArrivesGarbledIsRefused() throws Exception {
        connect();
        monitor.setNoisy(true);
        manager.syncTime();
        runUntil("timeSyncFail", 3000);
        assertEquals("timeSyncFail", events().get(events().size() - 1));
    }

    @Test
    public void syncDataReportsEachReadingWithItsLevelThenTheList() throws Exception {
        connect(READINGS);
        manager.syncData();
        runUntil("syncDataComplete", 5000);

        // The first six events are the connect sequence, so the sync's own callbacks start at
        // index 6.
        assertEquals(Arrays.asList("syncOneData", "syncOneData", "syncOneData", "syncDataComplete"),
                events().subList(6, events().size()));
        for (int i = 0; i < 3; i++) {
            // The second argument is the reading's index, counted from 0.
            assertEquals(i, args("syncOneData", i)[1]);
        }
        BloodPressureBean first = (BloodPressureBean) args("syncOneData", 0)[0];
        // This describe puts time before date; month and day are zero-padded, so 1 and 2 become
        // 01-02.
        assertEquals("08:30:05 12-15 118/76 70 0 血压正常 6", describe(first));
        assertEquals("09:00:00 12-15 150/85 80 2 单纯收缩期高血压 11", describe((BloodPressureBean) args("syncOneData", 1)[0]));
        List<?> all = (List<?>) args("syncDataComplete", 0)[0];
        assertEquals(3, all.size());
        assertEquals("21:45:59 01-02 185/115 95 4 3级高血压(重度) 10", describe((BloodPressureBean) all.get(2)));
        // A hex frame is kept under this key; it starts with AA55, the length byte 13 (19 bytes),
        // type 00 and command 30, the header layout putHeader writes.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("KEY_LastDataFromDevice", "").startsWith("AA5513003001"));
    }

    @Test
    public void aMonitorWithoutReadingsHasNoNewData() throws Exception {
        connect();
        manager.syncData();
        runUntil("noNewSyncData", 3000);
        assertEquals("noNewSyncData", events().get(events().size() - 1));
    }

    @Test
    public void aRepeatedPacketIsCountedOnce() throws Exception {
        connect(READINGS);
        manager.syncData();
        runUntil("syncOneData", 3000);
        // The only gatt the manager opened; its notify characteristic still holds the last frame
        // the monitor sent.
        BluetoothGatt gatt = shadowOf(monitor.getDevice()).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic notify = gatt.getService(UUID.fromString("00001000-0000-1000-8000-00805f9b34fb"))
                .getCharacteristic(UUID.fromString("00001001-0000-1000-8000-00805f9b34fb"));
        // Feeds that frame to the SDK again through Link, as if the monitor had repeated it; three
        // readings, not four, must still come out in order.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        runUntil("syncDataComplete", 5000);

        assertEquals(3, Collections.frequency(events(), "syncOneData"));
        List<?> all = (List<?>) args("syncDataComplete", 0)[0];
        assertEquals(Arrays.asList(118, 150, 185), Arrays.asList(((BloodPressureBean) all.get(0)).high,
                ((BloodPressureBean) all.get(1)).high, ((BloodPressureBean) all.get(2)).high));
    }

    private static String describe(BloodPressureBean bean) {
        return bean.time + " " + bean.date + " " + bean.high + "/" + bean.low + " " + bean.bpm + " "
                + bean.level + " " + bean.levelName + " " + bean.adverCode;
    }
}
