/*
 * Implements the WeightManager.IWeightManager callbacks with empty bodies. A caller can subclass
 * it and override only the scale events it needs, such as live weight readings or the final health
 * data, and leave every other event as a no-op.
 */
package com.branoro.mwellness.bluetoothcommunicationsdk.weight;

import android.bluetooth.BluetoothDevice;

/**
 * 体脂秤回调的空实现，按需覆盖
 */

public class IWeightManagerSimpleImpl implements WeightManager.IWeightManager{
    /**
     * Each override does nothing, so any event the subclass does not override is dropped silently.
     */
    @Override
    public void bluetoothIsNotReady() {

    }

    @Override
    public void onSearchStarted() {

    }

    @Override
    public void onDeviceFounded(BluetoothDevice device, int rssi) {

    }

    @Override
    public void onSearchStopped() {

    }

    @Override
    public void startConnect() {

    }

    @Override
    public void deviceConnected() {

    }

    @Override
    public void deviceDisConnected() {

    }

    @Override
    public void connectFail() {

    }

    @Override
    public void discoveryService() {

    }

    @Override
    public void discoveryServiceFail() {

    }

    @Override
    public void noNotification() {

    }

    @Override
    public void weightFromDevice(String weightValue, boolean isStable) {

    }

    @Override
    public void healthInfoFromDevice(String weightValue, String[] weightInfo) {

    }
}
