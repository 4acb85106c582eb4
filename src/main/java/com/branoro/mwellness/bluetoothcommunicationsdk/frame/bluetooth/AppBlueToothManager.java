/*
 * Adds fields for a service UUID, a payload channel UUID and a write channel UUID to the base
 * Bluetooth manager, and clears all three whenever a connect attempt starts.
 */
package com.branoro.mwellness.bluetoothcommunicationsdk.frame.bluetooth;

import android.content.Context;

import java.util.UUID;

public abstract class AppBlueToothManager extends BlueToothManager {

    private final String TAG = "AppBlueToothManager";

    protected UUID serviceUuid;//蓝牙服务的UUID
    protected UUID loadUuid;//蓝牙负载通道UUID
    protected UUID writeUuid;//蓝牙写通道UUID
    /**
     * deviceNamePrefix becomes the base class's name filter, which matches it anywhere in the
     * device name, not only at the start.
     */
    public AppBlueToothManager(Context context, String deviceNamePrefix, IBlueToothManager iBlueToothManager) {
        super(context, iBlueToothManager, deviceNamePrefix);
    }


    /**
     * Runs after connect() has marked the state as connecting, so UUIDs left over from an earlier
     * device are cleared before the new GATT connection opens.
     */
    @Override
    protected void onConnectStart() {
        super.onConnectStart();
        serviceUuid=null;
        loadUuid=null;
        writeUuid=null;
    }
}
