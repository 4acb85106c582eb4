/*
 * Talks to a blood-pressure monitor over Bluetooth LE, on top of the scan, connect and GATT
 * plumbing inherited from AppBlueToothManager. After service discovery it picks the write and
 * notify characteristics, turns on notifications and sends the clock, then parses every
 * notification by its command byte into time-sync results or stored readings. Readings come one
 * per notification, each is acknowledged so the device sends the next, and all outcomes are posted
 * to bluetoothHandler rather than called directly. The flags and the record list are shared
 * between syncTime/syncData, which reset them, and the notify path, which fills them.
 */
package com.branoro.mwellness.bluetoothcommunicationsdk.bloodpressure;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.branoro.mwellness.bluetoothcommunicationsdk.bloodpressure.bean.BloodPressureBean;
import com.branoro.mwellness.bluetoothcommunicationsdk.frame.bluetooth.AppBlueToothManager;
import com.branoro.mwellness.bluetoothcommunicationsdk.frame.bluetooth.BlueToothCMDManager;
import com.branoro.mwellness.bluetoothcommunicationsdk.frame.bluetooth.BluetoothHandler;
import com.branoro.mwellness.bluetoothcommunicationsdk.frame.bluetooth.IBlueToothManager;
import com.branoro.mwellness.bluetoothcommunicationsdk.frame.comman.HexUtils;
import com.branoro.mwellness.bluetoothcommunicationsdk.frame.comman.IOService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BloodPressureBlueToothManager extends AppBlueToothManager {
    private static final String TAG = "BloodPressure";
    /**
     * Name filter handed to the base class for scanning.
     */
    private static final String DEVICE_FILTER = "MW-BPM";
    private static final String DEVICE_TYPE = "00";

    /**
     * Command codes are compared against the two hex characters that follow the frame header in
     * each notification.
     */
    private static final String CMD_TIME_SYNC = "33";
    private static final String CMD_timeSync_Success = "00";
    private static final String CMD_timeSync_Failed = "01";

    private static final String CMD_dataSync = "30";

    /**
     * Callbacks for the blood-pressure flow, added to the generic connection callbacks; they are
     * reached through the messages this class posts to bluetoothHandler.
     */
    public interface IBloodPressureBlueToothManager extends IBlueToothManager {

        void timeSyncSuccess();

        void timeSyncFail();

        void noNewSyncData();

        void syncOneData(BloodPressureBean bloodBean, int dataNumber);

        void syncDataComplete(List<BloodPressureBean> dataList);
    }


    /**
     * Set by the first time-sync reply after syncTime, so repeated replies are dropped until the
     * next syncTime.
     */
    private boolean isTimeSyncOk;
    /**
     * Set once the device reports no data or its last record; further sync notifications are then
     * ignored until syncData resets it.
     */
    private boolean isDataSyncOk;

    /**
     * Count of records acknowledged so far; it is bumped after a record is posted, so the first
     * record carries index 0.
     */
    private int syncDataNumber;
    private ArrayList<BloodPressureBean> syncDataList = new ArrayList<BloodPressureBean>();
    /**
     * Raw hex of the last parsed record, used to drop a notification the device repeats before the
     * acknowledgement lands.
     */
    private String currentSyncData;


    private static final String KEY_LastDataFromDevice = "KEY_LastDataFromDevice";

    public BloodPressureBlueToothManager(Context context, IBloodPressureBlueToothManager _iBloodPressureBlueToothManager) {
        super(context, DEVICE_FILTER, _iBloodPressureBlueToothManager);
        // IOService must be initialised here because receiveOneData saves every record through it.
        IOService.init(context);
    }


    @Override
    protected void onDiscoverServices(BluetoothGatt gatt) {
        Log.e(TAG, "onDiscoverServices");
        // Any service whose upper-cased UUID contains this fragment is used; if several match, the
        // last one wins, with characteristics taken from every matching service.
        String serviceUuidFragment = "00001000-0000-1000";
        for (BluetoothGattService gattService : gatt.getServices()) {
            String uuidString = gattService.getUuid().toString().toUpperCase();
            if (!uuidString.contains(serviceUuidFragment)) continue;
            serviceUuid = gattService.getUuid();
            for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                uuidString = characteristic.getUuid().toString().toUpperCase();

                if (uuidString.contains("00001002")) {
                    writeUuid = characteristic.getUuid();
                }
                if (uuidString.contains("00001001")) {
                    loadUuid = characteristic.getUuid();
                }
            }
        }

        // Without all three UUIDs no command can be written or read, so the link is closed and the
        // failure reported.
        if (serviceUuid == null || writeUuid == null || loadUuid == null) {
            close();
            bluetoothHandler.sendEmptyMessage(BluetoothHandler.WHAT_DISCOVERY_SERVICE_FAIL);
            return;
        }
        bluetoothHandler.sendEmptyMessage(BluetoothHandler.WHAT_DISCOVERY_SERVICE);
        characteristicNotify(serviceUuid, loadUuid, true);

        // Time sync starts as soon as notifications are enabled, so the first notification a
        // caller sees is normally the clock reply.
        syncTime();
    }


    @Override
    protected void receiveNotify(byte[] value) {
        String dataFromDevice = HexUtils.bytesToHex(value);
        Log.e(TAG, "receiveNotify:::" + dataFromDevice);
        // Characters 8 and 10 hold the command code; notifications with any other code are
        // ignored.
        String cmdType = dataFromDevice.substring(8, 10);
        if (cmdType.equals(CMD_TIME_SYNC)) {
            onSyncTimeRespond(dataFromDevice);
        } else if (cmdType.equals(CMD_dataSync)) {
            receiveSyncData(dataFromDevice);
        }
    }

    private synchronized void onSyncTimeRespond(String data) {
        if (isTimeSyncOk) return;
        isTimeSyncOk = true;
        // Characters 10 to 12 carry the status; a value other than 00 or 01 sets the flag but
        // posts nothing.
        String result = data.substring(10, 12);

        if (result.equals(CMD_timeSync_Success)) {
            bluetoothHandler.sendEmptyMessage(BluetoothHandler.WHAT_BLOOD_TIME_SYNC_SUCCESS);
        } else if (result.equals(CMD_timeSync_Failed)) {
            bluetoothHandler.sendEmptyMessage(BluetoothHandler.WHAT_BLOOD_TIME_SYNC_FAIL);
        }
    }

    //第一个数据字节：00 表示没有数据，01 表示最后一条，其它值则保存后回复设备继续同步
    private synchronized void receiveSyncData(String data) {
        if (this.isDataSyncOk) {
            return;
        }
        String dataSize = BlueToothCMDManager.getData(data, 0);

        if ("00".equals(dataSize)) {
            this.isDataSyncOk = true;
            bluetoothHandler.sendEmptyMessage(BluetoothHandler.WHAT_BLOOD_NO_NEW_DATA);
        } else if ("01".equals(dataSize)) {
            this.isDataSyncOk = true;
            receiveOneData(data);

            // The complete message carries syncDataList itself, including the last record just
            // added.
            Message msg = new Message();
            msg.what = BluetoothHandler.WHAT_BLOOD_SYNC_DATA_COMPLETE;
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList(BluetoothHandler.KEY_BLOOD_SYNC_DATA_LIST, syncDataList);
            msg.setData(bundle);
            bluetoothHandler.sendMessage(msg);
        } else {
            if (data.equals(currentSyncData)) {
                return;
            }
            receiveOneData(data);
            syncDataNumber++;
            // Each stored record is acknowledged with 01, then 00 asks for the next one, which
            // keeps the loop running until the device answers 00 or 01.
            write(serviceUuid, writeUuid, BlueToothCMDManager.getCMD(DEVICE_TYPE, CMD_dataSync, "01", 1));
            write(serviceUuid, writeUuid, BlueToothCMDManager.getCMD(DEVICE_TYPE, CMD_dataSync, "00", 1));
        }
    }

    private void receiveOneData(String data) {
        BloodPressureBean bloodPressureBean = new BloodPressureBean();
        StringBuilder sb = new StringBuilder();
        // Data bytes 1 to 5 are second, minute, hour, day and month; time becomes HH:mm:ss and
        // date MM-dd, each part zero-padded, so hour 9 and minute 5 give "09:05".
        int s = HexUtils.HexToInt(BlueToothCMDManager.getData(data, 1));
        int m = HexUtils.HexToInt(BlueToothCMDManager.getData(data, 2));
        int h = HexUtils.HexToInt(BlueToothCMDManager.getData(data, 3));
        sb.append(h < 10 ? "0" + h : String.valueOf(h)).append(":").append(m < 10 ? "0" + m : String.valueOf(m)).append(":").append(s < 10 ? "0" + s : String.valueOf(s));
        bloodPressureBean.time = sb.toString();

        sb = new StringBuilder();
        int d = HexUtils.HexToInt(BlueToothCMDManager.getData(data, 4));
        int M = HexUtils.HexToInt(BlueToothCMDManager.getData(data, 5));
        sb.append(M < 10 ? "0" + M : String.valueOf(M)).append("-").append(d < 10 ? "0" + d : String.valueOf(d));
        bloodPressureBean.date = sb.toString();

        // Each value is the sum of two byte fields, so fields 1 and 119 give 120.
        bloodPressureBean.high = HexUtils.HexToInt(BlueToothCMDManager.getData(data, 6)) + HexUtils.HexToInt(BlueToothCMDManager.getData(data, 7));
        bloodPressureBean.low = HexUtils.HexToInt(BlueToothCMDManager.getData(data, 8)) + HexUtils.HexToInt(BlueToothCMDManager.getData(data, 9));
        bloodPressureBean.bpm = HexUtils.HexToInt(BlueToothCMDManager.getData(data, 10)) + HexUtils.HexToInt(BlueToothCMDManager.getData(data, 11));
        // Level, level name and advice code are filled in before the bean is posted or stored.
        BloodPressureManager.setBloodPressureLevel(bloodPressureBean);

        Message msg = new Message();
        msg.what = BluetoothHandler.WHAT_BLOOD_SYNC_ONE_DATA;
        Bundle bundle = new Bundle();
        bundle.putParcelable(BluetoothHandler.KEY_BLOOD_SYNC_ONE_DATA, bloodPressureBean);
        bundle.putInt(BluetoothHandler.KEY_BLOOD_SYNC_DATA_INDEX, syncDataNumber);
        msg.setData(bundle);
        bluetoothHandler.sendMessage(msg);

        // Only the newest raw record stays in preferences, because each call overwrites the same
        // key.
        IOService.sp_save(KEY_LastDataFromDevice, data);
        syncDataList.add(bloodPressureBean);
        currentSyncData = data;
    }

    /**
     * Needs completed service discovery, as it writes to serviceUuid and writeUuid; clearing the
     * list and currentSyncData makes every record of the new round count as new.
     */
    public void syncData() {
        this.isDataSyncOk = false;
        syncDataNumber = 0;
        syncDataList.clear();
        currentSyncData = "";
        write(serviceUuid, writeUuid, BlueToothCMDManager.getCMD(DEVICE_TYPE, CMD_dataSync, "00", 1));
    }

    public void syncTime() {
        isTimeSyncOk = false;
        long time = System.currentTimeMillis();

        // The pattern puts seconds first, then minutes, hours, day, month and two-digit year, in
        // the default time zone: 12 digits, matching the 6-byte length passed to getCMD.
        SimpleDateFormat format = new SimpleDateFormat("ssmmHHddMMyy");
        Date d1 = new Date(time);
        String cmdDate = format.format(d1);
        byte[] data = BlueToothCMDManager.getCMD(DEVICE_TYPE, CMD_TIME_SYNC, cmdDate, 6);
        write(serviceUuid, writeUuid, data);
    }
}
