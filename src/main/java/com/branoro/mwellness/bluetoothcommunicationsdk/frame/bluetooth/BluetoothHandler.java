/*
 * Delivers Bluetooth events, posted as Messages with a what code and an optional Bundle, to
 * callbacks on the thread whose Looper this Handler is bound to. A sender picks a WHAT_ constant
 * and, where a payload is needed, fills the Bundle under the matching KEY_ constant, and
 * handleMessage reads the same keys back. The stop-search code calls back into the
 * BlueToothManager itself. Every other code goes to the IBlueToothManager listener, and
 * device-specific codes cast that listener to the weight or blood-pressure sub-interface. Both
 * targets are held weakly, so a queued message never keeps them alive.
 */
package com.branoro.mwellness.bluetoothcommunicationsdk.frame.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.branoro.mwellness.bluetoothcommunicationsdk.bloodpressure.BloodPressureBlueToothManager;
import com.branoro.mwellness.bluetoothcommunicationsdk.bloodpressure.bean.BloodPressureBean;
import com.branoro.mwellness.bluetoothcommunicationsdk.weight.WeightBlueToothManager;

import java.lang.ref.WeakReference;

public class BluetoothHandler extends Handler {
    /**
     * Weak so that messages still queued after the manager or listener is dropped do not stop it
     * from being garbage collected; see the check at the top of handleMessage.
     */
    private WeakReference<BlueToothManager> blueToothManagerWeakReference;
    private WeakReference<IBlueToothManager> iBlueToothManagerWeakReference;

    public BluetoothHandler(BlueToothManager blueToothManager, IBlueToothManager iBlueToothManager) {
        this.blueToothManagerWeakReference = new WeakReference<>(blueToothManager);
        this.iBlueToothManagerWeakReference = new WeakReference<>(iBlueToothManager);
    }

    /*****bluetooth msg what *****/
    public static final int WHAT_STOP_SEARCH = 0;

    public static final int WHAT_FOUND_DEVICE = 1;

    public static final int WHAT_DEVICE_CONNECT = 2;
    public static final int WHAT_DEVICE_DISCONNECT = 3;
    public static final int WHAT_DEVICE_CONNECT_FAIL = 4;
    public static final int WHAT_DISCOVERY_SERVICE = 5;
    public static final int WHAT_DISCOVERY_SERVICE_FAIL = 6;

    /**
     * Goes to the weight listener only: handleMessage casts the listener to
     * IWeightBlueToothManager for this code.
     */
    public static final int WHAT_NO_NOTIFICATION = 7;

    /***WEIGHT  BLUE_TOOTH *********/
    public static final int WHAT_WEIGHT_VALUE = 10;
    public static final int WHAT_WEIGHT_HEALTH_INFO = 11;


    /***PRESSURE  BLUE_TOOTH *********/
    public static final int WHAT_BLOOD_TIME_SYNC_SUCCESS = 20;
    public static final int WHAT_BLOOD_TIME_SYNC_FAIL = 21;
    public static final int WHAT_BLOOD_NO_NEW_DATA = 22;
    public static final int WHAT_BLOOD_SYNC_ONE_DATA = 23;
    public static final int WHAT_BLOOD_SYNC_DATA_COMPLETE = 24;


    /***************bundle key *************/
    public static final String KEY_DEVICE = "device";
    public static final String KEY_RSSI = "rssi";
    public static final String KEY_WEIGHT_VALUE = "weightValue";
    public static final String KEY_WEIGHT_IS_STABLE = "weightIsStable";
    public static final String KEY_WEIGHT_HEALTH = "weightHealth";
    public static final String KEY_WEIGHT_HEALTH_INFO = "weightHealthInfo";
    public static final String KEY_BLOOD_SYNC_ONE_DATA = "bloodSyncOneData";
    public static final String KEY_BLOOD_SYNC_DATA_INDEX = "bloodSyncDataIndex";
    public static final String KEY_BLOOD_SYNC_DATA_LIST = "bloodSyncDataList";

    @Override
    public void handleMessage(Message msg) {

        // If either target has been collected, the message is dropped and no callback fires.
        if (blueToothManagerWeakReference.get() == null || iBlueToothManagerWeakReference.get() == null) {
            return;
        }

        switch (msg.what) {
            // Unlike the other codes, this one is handled by the manager rather than forwarded to
            // the listener.
            case WHAT_STOP_SEARCH:
                blueToothManagerWeakReference.get().stopSearch();
                break;
            case WHAT_FOUND_DEVICE:
                Bundle bundle = msg.getData();
                // A missing KEY_RSSI reads as 0 and a missing device reads as null.
                iBlueToothManagerWeakReference.get().onDeviceFounded((BluetoothDevice) bundle.getParcelable(KEY_DEVICE), bundle.getInt(KEY_RSSI));
                break;
            case WHAT_DEVICE_CONNECT:
                iBlueToothManagerWeakReference.get().deviceConnected();
                break;
            case WHAT_DEVICE_DISCONNECT:
                iBlueToothManagerWeakReference.get().deviceDisConnected();
                break;
            case WHAT_DEVICE_CONNECT_FAIL:
                iBlueToothManagerWeakReference.get().connectFail();
                break;
            case WHAT_DISCOVERY_SERVICE:
                iBlueToothManagerWeakReference.get().discoveryService();
                break;
            case WHAT_DISCOVERY_SERVICE_FAIL:
                iBlueToothManagerWeakReference.get().discoveryServiceFail();
                break;
            // Codes 7, 10 and 11 require the listener to implement IWeightBlueToothManager;
            // otherwise this cast throws ClassCastException on the handler thread.
            case WHAT_NO_NOTIFICATION:
                ((WeightBlueToothManager.IWeightBlueToothManager)iBlueToothManagerWeakReference.get()).noNotification();
                break;
            case WHAT_WEIGHT_VALUE:
                Bundle weightValueBundle = msg.getData();
                ((WeightBlueToothManager.IWeightBlueToothManager)iBlueToothManagerWeakReference.get()).weightFromDevice(weightValueBundle.getString(KEY_WEIGHT_VALUE),weightValueBundle.getBoolean(KEY_WEIGHT_IS_STABLE,false));
                break;
            case WHAT_WEIGHT_HEALTH_INFO:
                Bundle weightHealthInfoBundle = msg.getData();
                ((WeightBlueToothManager.IWeightBlueToothManager)iBlueToothManagerWeakReference.get()).healthInfoFromDevice(weightHealthInfoBundle.getString(KEY_WEIGHT_HEALTH),weightHealthInfoBundle.getStringArray(KEY_WEIGHT_HEALTH_INFO));
                break;
            // Codes 20 to 24 likewise require the listener to implement
            // IBloodPressureBlueToothManager.
            case WHAT_BLOOD_TIME_SYNC_SUCCESS:
                ((BloodPressureBlueToothManager.IBloodPressureBlueToothManager)iBlueToothManagerWeakReference.get()).timeSyncSuccess();
                break;
            case WHAT_BLOOD_TIME_SYNC_FAIL:
                ((BloodPressureBlueToothManager.IBloodPressureBlueToothManager)iBlueToothManagerWeakReference.get()).timeSyncFail();
                break;
            case WHAT_BLOOD_NO_NEW_DATA:
                ((BloodPressureBlueToothManager.IBloodPressureBlueToothManager)iBlueToothManagerWeakReference.get()).noNewSyncData();
                break;
            case WHAT_BLOOD_SYNC_ONE_DATA:
                Bundle bloodOneDataBundle = msg.getData();
                ((BloodPressureBlueToothManager.IBloodPressureBlueToothManager)iBlueToothManagerWeakReference.get()).syncOneData((BloodPressureBean)bloodOneDataBundle.getParcelable(KEY_BLOOD_SYNC_ONE_DATA),bloodOneDataBundle.getInt(KEY_BLOOD_SYNC_DATA_INDEX));
                break;
            case WHAT_BLOOD_SYNC_DATA_COMPLETE:
                Bundle bloodCompleteDatabundle = msg.getData();
                ((BloodPressureBlueToothManager.IBloodPressureBlueToothManager)iBlueToothManagerWeakReference.get()).syncDataComplete(bloodCompleteDatabundle.getParcelableArrayList(KEY_BLOOD_SYNC_DATA_LIST));
                break;
        }
    }
}
