/*
 * Gives every blood-pressure callback an empty body, so a caller can subclass it and override only
 * the events it handles while the rest are silently dropped.
 */
package com.branoro.mwellness.bluetoothcommunicationsdk.bloodpressure;

import android.bluetooth.BluetoothDevice;

import com.branoro.mwellness.bluetoothcommunicationsdk.bloodpressure.bean.BloodPressureBean;

import java.util.List;

public class IBloodPressureSimpleImpl implements BloodPressureManager.IBloodPressure {

    @Override
    public void bluetoothIsNotReady() {

    }

    @Override
    public void onSearchStarted() {

    }

    @Override
    public void onDeviceFounded(BluetoothDevice bluetoothDevice, int rssi) {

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


    /**
     * Time-sync and data-sync callbacks come from the blood-pressure interface; the ones above
     * come from the shared connection interface.
     */
    @Override
    public void timeSyncSuccess() {

    }

    @Override
    public void timeSyncFail() {

    }

    @Override
    public void noNewSyncData() {

    }

    /**
     * dataNumber starts at 0 for the first record of a sync round.
     */
    @Override
    public void syncOneData(BloodPressureBean bloodBean, int dataNumber) {

    }

    @Override
    public void syncDataComplete(List<BloodPressureBean> dataList) {

    }
}
