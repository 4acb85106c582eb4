/*
 * Runs WeightManager against scale and monitor devices on the host through the recording listener
 * of BleHostTest. It covers a full weigh-in with automatic connect, search timing and filtering,
 * the Bluetooth and permission checks, connect, disconnect and close, failed connections and
 * discovery, a scale that sends nothing, and the decoding of weight frames in each unit.
 */
package com.branoro.mwellness.bluetoothcommunicationsdk.weight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.branoro.mwellness.bluetoothcommunicationsdk.BleHostTest;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.StandInMonitor;
import standin.StandInScale;

public class WeightManagerTest extends BleHostTest {

    private static final String SCALE = "11:22:33:44:55:66";

    private WeightManager weightManager() {
        return new WeightManager(activity, listener(WeightManager.IWeightManager.class));
    }

    @Test
    public void weighInConnectsByItselfAndReportsTheBodyComposition() throws Exception {
        new StandInScale(activity, SCALE, "-01", -60, StandInScale.UNIT_KG, 725,
                new int[]{725, 215, 85, 553, 172, 1650});
        WeightManager weightManager = weightManager();
        weightManager.setUserInfo((byte) 1, 175, 30);
        weightManager.search(activity, true);
        runUntil("healthInfoFromDevice", 15000);

        // The search stops before the connection starts, and onDeviceFounded arrives only after
        // startConnect.
        assertEquals(Arrays.asList("onSearchStarted", "onSearchStopped", "startConnect", "onDeviceFounded",
                "deviceConnected", "discoveryService"), events().subList(0, 6));
        // The first reading, 18.1, is not settled; the fourth is the final 72.5, marked stable.
        assertEquals(Arrays.asList("18.1", false), Arrays.asList(args("weightFromDevice", 0)));
        assertEquals(Arrays.asList("72.5", true), Arrays.asList(args("weightFromDevice", 3)));
        assertEquals("72.5", args("healthInfoFromDevice", 0)[0]);
        // 23.7 agrees with 72.5 / 1.75² for the 175 passed to setUserInfo; the rest are the
        // scale's values read in tenths and reordered, with 1650 as given.
        assertArrayEquals(new String[]{"23.7", "21.5", "17.2", "55.3", "8.5", "1650"},
                (String[]) args("healthInfoFromDevice", 0)[1]);
        // Waits two of the scale's pacing intervals in real time so any late frame is handled; the
        // body result must still have come only once.
        Thread.sleep(2 * StandInScale.PACE_MS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Collections.frequency(events(), "healthInfoFromDevice"));
    }

    @Test
    public void searchReportsMatchingDevicesWithTheirRssiUntilTheTimeIsUp() throws Exception {
        StandInScale scale = new StandInScale(activity, SCALE, "-01", -57);
        new StandInMonitor(activity, "11:22:33:44:55:77", "-01", -40);
        WeightManager weightManager = weightManager();
        // A 3000 ms search without auto-connect: the scale comes with its RSSI, the monitor in
        // range does not, and onSearchStopped comes at exactly 3000 ms of looper time.
        weightManager.search(activity, 3000, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertEquals(Arrays.asList("onSearchStarted", "onDeviceFounded"), events());
        assertEquals(Arrays.asList(scale.getDevice(), -57), Arrays.asList(args("onDeviceFounded", 0)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("onSearchStopped", events().get(2));

        weightManager.search(activity);
        // stopSearch reports onSearchStopped at once; the scan result still reaches
        // onDeviceFounded once after it, and nothing more comes in the next 10 s.
        weightManager.stopSearch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList("onSearchStarted", "onDeviceFounded", "onSearchStopped",
                "onSearchStarted", "onSearchStopped", "onDeviceFounded"), events());

        weightManager.search(activity);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        // Turning the adapter off during a search also ends in onSearchStopped.
        shadowOf(adapter).setEnabled(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("onSearchStopped", events().get(events().size() - 1));
    }

    @Test
    public void searchAndConnectNeedBluetoothAndTheLocationPermission() {
        WeightManager weightManager = weightManager();
        shadowOf(activity.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // With location denied, search asks for the permission and reports bluetoothIsNotReady;
        // with the adapter off, connect reports it as well and never reaches startConnect.
        weightManager.search(activity, true);
        assertTrue(shadowOf(activity).getLastRequestedPermission() != null);
        shadowOf(adapter).setEnabled(false);
        weightManager.connect(SCALE);
        assertEquals(Arrays.asList("bluetoothIsNotReady", "bluetoothIsNotReady"), events());
    }

    @Test
    public void connectFindsTheServiceAndDisconnectAndCloseEndIt() throws Exception {
        new StandInScale(activity, SCALE, "-01", -60);
        WeightManager weightManager = weightManager();
        weightManager.connect(SCALE);
        runUntil("discoveryService", 3000);
        assertEquals(Arrays.asList("startConnect", "deviceConnected", "discoveryService"), events());
        assertTrue(weightManager.isConnected());

        // disconnect ends with deviceDisConnected and leaves the first gatt closed.
        weightManager.disconnect();
        runUntil("deviceDisConnected", 3000);
        assertEquals("deviceDisConnected", events().get(3));
        assertTrue(shadowOf(shadowOf(adapter.getRemoteDevice(SCALE)).getBluetoothGatts().get(0)).isClosed());

        weightManager.connect(SCALE);
        runUntil("discoveryService", 2, 3000);
        // close sets isConnected false at once, and a later connect starts over with startConnect.
        weightManager.close();
        assertFalse(weightManager.isConnected());
        weightManager.connect(SCALE);
        assertEquals("startConnect", events().get(events().size() - 1));
    }

    @Test
    public void connectFailsWhenRefusedOrAfterEightSecondsWithoutAnswer() {
        WeightManager weightManager = weightManager();
        weightManager.connect("00:11:22:33:44:55");
        // With no device answering, connectFail comes at exactly 8000 ms of looper time and the
        // gatt is closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7999));
        assertEquals(Collections.singletonList("startConnect"), events());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList("startConnect", "connectFail"), events());
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice("00:11:22:33:44:55")).getBluetoothGatts();
        assertTrue(shadowOf(gatts.get(0)).isClosed());

        weightManager.connect("00:11:22:33:44:55");
        // Each connect opens a new gatt, so the second sits at index 1; status 133 with state 0,
        // disconnected, fails it without waiting for the timeout.
        shadowOf(gatts.get(1)).getGattCallback().onConnectionStateChange(gatts.get(1), 133, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("startConnect", "connectFail", "startConnect", "connectFail"), events());
        assertTrue(shadowOf(gatts.get(1)).isClosed());
    }

    @Test
    public void aDeviceWithoutTheScaleServiceFailsDiscovery() throws Exception {
        StandInMonitor monitor = new StandInMonitor(activity, "11:22:33:44:55:77", "-01", -40);
        // The monitor offers its own service, not the scale's, so discovery fails after the
        // connection succeeds.
        weightManager().connect(monitor.getDevice().getAddress());
        runUntil("discoveryServiceFail", 3000);
        assertEquals(Arrays.asList("startConnect", "deviceConnected", "discoveryServiceFail"), events());
    }

    @Test
    public void aSilentScaleIsReportedAfterTwoSeconds() throws Exception {
        new StandInScale(activity, SCALE, "-01", -60);
        weightManager().connect(SCALE);
        // This scale sends no frames after connecting, so noNotification follows discoveryService.
        runUntil("noNotification", 5000);
        assertEquals(Arrays.asList("startConnect", "deviceConnected", "discoveryService", "noNotification"), events());
    }

    @Test
    public void weightFramesInEachUnitGiveKilograms() {
        // Byte 5 gives the unit and bytes 6 and 7 the value in tenths: 0x02D5 is 725, 72.5 kg;
        // 0x05AA is 1450, 145.0 halved to 72.5; 0x0640 is 1600, and 160.0 × 0.4536 is 72.576.
        assertEquals("72.5", WeightBlueToothManager.getWeightValue("AA550901FE0002D5AA"));
        assertEquals("72.5", WeightBlueToothManager.getWeightValue("AA550901FE0105AAAA"));
        assertEquals(72.576, Double.parseDouble(WeightBlueToothManager.getWeightValue("AA550901FE020640AA")), 1e-6);
        // The disconnect command is a fixed seven-byte frame.
        assertArrayEquals(new byte[]{(byte) 0xAA, 0, 0, 0, 0, 2, 0}, WeightBlueToothManager.getDevDisConnect());
    }
}
