/*
 * Callbacks that follow Bluetooth search, connection and service discovery; BluetoothHandler calls
 * onDeviceFounded and the connection and discovery callbacks from queued messages.
 */
package com.branoro.mwellness.bluetoothcommunicationsdk.frame.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface IBlueToothManager {
    void bluetoothIsNotReady();
    void onSearchStarted();
    void onDeviceFounded(BluetoothDevice device, int RSSI);
    void onSearchStopped();
    void startConnect();
    void deviceConnected();
    void deviceDisConnected();
    void connectFail() ;
    void discoveryService();
    void discoveryServiceFail();
}
