/*
 * Runs a Bluetooth LE body-fat scale session. After connecting, it finds the FFB0 service with its
 * write and notify characteristics, enables notifications and starts a 2-second watchdog.
 * receiveNotify parses each incoming frame and forwards live weight readings through
 * bluetoothHandler. Once more than three stable readings arrive in a row, it writes the height,
 * age and sex from setUserInfo to the scale, repeating at least 1.2 s apart. A completion frame
 * closes the connection and reports the final weight with BMI and body-composition values, and
 * onConnectStart resets the per-connection state so each connection runs this sequence again.
 */
package com.branoro.mwellness.bluetoothcommunicationsdk.weight;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.branoro.mwellness.bluetoothcommunicationsdk.frame.bluetooth.AppBlueToothManager;
import com.branoro.mwellness.bluetoothcommunicationsdk.frame.bluetooth.BluetoothHandler;
import com.branoro.mwellness.bluetoothcommunicationsdk.frame.bluetooth.IBlueToothManager;
import com.branoro.mwellness.bluetoothcommunicationsdk.frame.comman.HexUtils;
import com.branoro.mwellness.bluetoothcommunicationsdk.frame.comman.WeightUnitUtils;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 体脂秤
 */

public class WeightBlueToothManager extends AppBlueToothManager {
    private final String TAG = "WeightBlueToothManager";
    /**
     * Handed to the AppBlueToothManager constructor as the device filter string.
     */
    private static final String DEVICE_FILTER = "MW-S";
    /**
     * Set in onDiscoverServices from the characteristic whose properties are exactly 0x0C;
     * sendPersonData2Device writes to it.
     */
    private BluetoothGattCharacteristic writeCharacteristic;//写的操作
    private BluetoothGattCharacteristic loadCharacteristic;//读的操作
    /**
     * Set when the first completion frame is handled, which stops both further user-data writes
     * and repeat completion reports until onConnectStart clears it.
     */
    private boolean isComplete;
    private byte sex;
    /**
     * Taken as centimetres, since getBMI divides it by 100; it stays 0 until setUserInfo is
     * called.
     */
    private int height = 0;
    private int age = 0;

    public WeightBlueToothManager(Context context, IWeightBlueToothManager _iWeightBlueToothManager) {
        super(context, DEVICE_FILTER, _iWeightBlueToothManager);
    }

    private Timer timer;
    private TimerTask timerTask;

    @Override
    protected void onConnectStart() {
        super.onConnectStart();
        isComplete = false;
        // -1 means no stable window has started yet; receiveNotify stamps it on the first
        // qualifying frame.
        currentTime = -1;
        stateCount = 0;
        serviceUuid = null;
        writeUuid = null;
        loadUuid = null;
        writeCharacteristic = null;
        loadCharacteristic = null;
    }

    /**
     * 回调。当连接成功后，获取设备所有的service和characteristic
     * 每一个service和characteristic都对应有一个UUID
     * 我们需要知道的是，获取数据的UUID和发送数据的UUID
     * 当获取到所需的UUID，并且连接属性为可读时，发送一个Handler消息，通知连接方
     */
    @Override
    protected void onDiscoverServices(BluetoothGatt gatt) {
        for (BluetoothGattService s : gatt.getServices()) {
            // Uppercasing makes the FFB0 match independent of the UUID's letter case.
            String uuid = s.getUuid().toString().toUpperCase();
            //体脂秤的服务UUID包含FFB0
            if (uuid.contains("FFB0")) {
                serviceUuid = s.getUuid();
                for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                    // 0x0C is exactly WRITE (0x08) plus WRITE_NO_RESPONSE (0x04), so a
                    // characteristic with any other flag set is not chosen, and if several match,
                    // the last one wins.
                    if (c.getProperties() == 0x0C) {
                        writeCharacteristic = c;
                        writeUuid = c.getUuid();
                    }
                    // 0x10 is NOTIFY alone; this is the characteristic whose changes arrive in
                    // receiveNotify.
                    if (c.getProperties() == 0x10) {
                        loadCharacteristic = c;
                        loadUuid = c.getUuid();
                    }
                }
            }
        }
        // If any of the three is missing, discovery fails and notifications are never enabled.
        if (serviceUuid == null || writeCharacteristic == null || loadCharacteristic == null) {
            bluetoothHandler.sendEmptyMessage(BluetoothHandler.WHAT_DISCOVERY_SERVICE_FAIL);
            return;
        }
        bluetoothHandler.sendEmptyMessage(BluetoothHandler.WHAT_DISCOVERY_SERVICE);
        boolean result = characteristicNotify(serviceUuid, loadUuid, true);
        // The watchdog is armed only when enabling the notification succeeded.
        if (result) {
            //2秒内没有收到通知则上报
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    bluetoothHandler.sendEmptyMessage(BluetoothHandler.WHAT_NO_NOTIFICATION);
                }
            };
            timer = new Timer();
            // Fires once after 2000 ms on the Timer's own thread, unless receiveNotify or close
            // cancels it first.
            timer.schedule(timerTask, 2000);
        }
    }

    /**
     * 当找到满足过滤规则的设备后对设备的处理
     * 方法回调。当发现蓝牙设备时调用，可以在这对设备根据名称过滤，连接。
     * 如果你不需要，自己手动去连接，不要在这里连接即可
     */
    @Override
    protected void foundDevice(BluetoothDevice device, int rssi) {
        super.foundDevice(device, rssi);
        // With autoConnect on, the first reported device ends the scan and is connected to
        // directly.
        if (autoConnect) {
            stopSearch();
            connect(device.getAddress());
        }
    }

    /**
     * Start of the current stable window, used to space user-data writes at least 1200 ms apart.
     */
    private long currentTime = 0;
    /**
     * Counts consecutive stable (AA) weight frames; any unstable weight frame resets it to 0.
     */
    private long stateCount = 0;

    /**
     * 从设备获取数据
     * 回调。接收到数据时调用。当之前通过setCharacteristicNotification对某个
     * characteristic进行监听，这个characteristic发生变化时执行
     *
     * @param bytes 从设备实时返回的数据
     */
    @Override
    protected void receiveNotify(byte[] bytes) {
        super.receiveNotify(bytes);
        String tempValue;
        // Any incoming frame, of either type, shows that notifications work, so the
        // no-notification watchdog is cancelled and dropped.
        if (timer != null) {
            timerTask.cancel();
            timer.cancel();
            timerTask = null;
            timer = null;
        }
        // The offsets below index this hex string at two characters per byte, so substring(6, 8)
        // is the fourth byte.
        String dataFromDevice = HexUtils.bytesToHex(bytes);
        //受到体重通知：01FE：
        if (dataFromDevice.substring(6, 8).equals("01") && dataFromDevice.substring(8, 10).equals("FE")) {
            boolean isStable = false;
            //判断体重是稳定还是称体重中
            if (dataFromDevice.substring(16, 18).equals("AA")) {
                //上传体重状态计数
                stateCount++;
                isStable = true;
            } else {
                stateCount = 0;
            }
            Message message = new Message();
            message.what = BluetoothHandler.WHAT_WEIGHT_VALUE;
            Bundle bundle = new Bundle();
            tempValue = getWeightValue(dataFromDevice);
            bundle.putString(BluetoothHandler.KEY_WEIGHT_VALUE, tempValue);
            bundle.putBoolean(BluetoothHandler.KEY_WEIGHT_IS_STABLE, isStable);
            message.setData(bundle);
            bluetoothHandler.sendMessage(message);
            // Example: four stable frames raise stateCount to 4. The fourth stamps currentTime
            // without sending, and the first stable frame at least 1200 ms later sends the user
            // data and restamps, so writes repeat about every 1.2 s until completion.
            if (stateCount > 3 && !isComplete) {
                if (currentTime == -1) {
                    currentTime = System.currentTimeMillis();
                } else {
                    if ((System.currentTimeMillis() - currentTime) >= 1200) {
                        currentTime = System.currentTimeMillis();
                        sendPersonData2Device();
                    }
                }
            }
        }
        //计算完成：01FD：
        if (dataFromDevice.substring(6, 8).equals("01") && dataFromDevice.substring(8, 10).equals("FD")) {
            // Only the first completion frame of a connection is reported; later ones are ignored.
            if (!isComplete) {
                isComplete = true;
                // The connection is closed before reporting, and this thread then pauses 600 ms
                // before the result is posted.
                close();
                try {
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The weight is in characters 10–14, in tenths: 0258 (600) gives 60.0, which the
                // ##0.0 pattern formats as "60.0".
                double weightFloat = HexUtils.HexToInt(dataFromDevice.substring(10, 14)) / 10.0;
                DecimalFormat df = new DecimalFormat("##0.0");
                Message message = new Message();
                message.what = BluetoothHandler.WHAT_WEIGHT_HEALTH_INFO;
                Bundle bundle = new Bundle();
                bundle.putString(BluetoothHandler.KEY_WEIGHT_HEALTH, df.format(weightFloat));
                bundle.putStringArray(BluetoothHandler.KEY_WEIGHT_HEALTH_INFO, getWeightInfo(dataFromDevice));
                message.setData(bundle);
                bluetoothHandler.sendMessage(message);
            }
        }
    }

    /**
     * 断开连接
     * 与连接对对应存在，当我们不使用服务时，需要关闭这些服务和连接
     * 不用的时候最好释放，不然一直占用着蓝牙资源。记得释放
     */
    @Override
    public void close() {
        // Cancelling here stops the watchdog from reporting a missing notification after the
        // connection is gone.
        if (timer != null) {
            timerTask.cancel();
            timer.cancel();
            timerTask = null;
            timer = null;
        }
        super.close();
    }

    /**
     * 生成断开连接的指令
     */
    public static byte[] getDevDisConnect() {
        // Indexes 3 and 6 are never assigned, so they keep Java's default of 0.
        byte[] setDisConnect = new byte[7];
        setDisConnect[0] = (byte) 0xAA;
        setDisConnect[1] = (byte) 0x00;
        setDisConnect[2] = (byte) 0x00;
        setDisConnect[4] = (byte) 0x00;
        setDisConnect[5] = (byte) 0x02;
        return setDisConnect;
    }

    /**
     * 获取体重
     *
     * @param dataFromDevice 设备返回数据的十六进制字符串
     */
    public static String getWeightValue(String dataFromDevice) {
        String tempValue;
        // Characters 12–16 hold the weight in tenths of the unit named by characters 10–12. Code
        // 00 is returned unconverted, 01 goes through changeJIN2KG, and any other code goes
        // through changeBL2KG.
        float tempWeight = HexUtils.HexToInt(dataFromDevice.substring(12, 16)) / 10f;
        if (dataFromDevice.substring(10, 12).equals("00")) {
            //kg
            tempValue = String.valueOf(tempWeight);
        } else if (dataFromDevice.substring(10, 12).equals("01")) {
            //斤
            tempValue = String.valueOf(WeightUnitUtils.getInstance().changeJIN2KG(tempWeight));
        } else {
            //磅
            tempValue = String.valueOf(WeightUnitUtils.getInstance().changeBL2KG(tempWeight));
        }
        return tempValue;
    }

    /**
     * 计算BMI：体重除以身高（米）的平方
     */
    private double getBMI(double weight, double height) {
        // Example: 60.0 kg at height 170 gives 60 / 1.7² ≈ 20.76. With height 0, the double
        // division gives Infinity instead of throwing.
        return weight / Math.pow(height / 100, 2);
    }

    /**
     * @param dataFromDevice 设备返回数据的十六进制字符串
     * @return String[]
     */
    public String[] getWeightInfo(String dataFromDevice) {
        // The array order differs from the frame order: characters 14–18 go to [1], 18–22 to [4],
        // 22–26 to [3] and 26–30 to [2], each divided by 10. [0] is the BMI from the weight in
        // characters 10–14, and [5] is the unscaled integer from characters 30–34.
        String[] value = new String[6];
        double bmi = getBMI(HexUtils.HexToInt(dataFromDevice.substring(10, 14)) / 10.0, height);
        DecimalFormat df = new DecimalFormat("##0.0");
        String format = df.format(bmi);
        //bmi
        value[0] = format;
        int bodyfat = HexUtils.HexToInt(dataFromDevice.substring(14, 18));
        value[1] = String.valueOf(bodyfat / 10.0);
        int visceralfat = HexUtils.HexToInt(dataFromDevice.substring(18, 22));
        value[4] = String.valueOf(visceralfat / 10.0);
        int moisture = HexUtils.HexToInt(dataFromDevice.substring(22, 26));
        value[3] = String.valueOf(moisture / 10.0);
        int protein = HexUtils.HexToInt(dataFromDevice.substring(26, 30));
        value[2] = String.valueOf(protein / 10.0);
        value[5] = String.valueOf(HexUtils.HexToInt(dataFromDevice.substring(30, 34)));
        return value;
    }

    /**
     * Call this before the scale reaches its stable phase, because sendPersonData2Device and
     * getBMI read these fields at that point.
     */
    public void setUserInfo(byte _sex, int _height, int _age) {
        sex = _sex;
        height = _height;
        age = _age;
    }

    private void sendPersonData2Device() {
        StringBuffer body = new StringBuffer();
        // The frame is AA 55 0A 01 01, then height, age and sex as hex, then 0000; the widths of
        // the height and age fields come from IntToHexWithOutHead.
        body.append("AA");
        body.append("55");
        body.append("0A");
        body.append("01");
        body.append("01");
        //身高
        body.append(HexUtils.IntToHexWithOutHead(height));
        //年龄
        body.append(HexUtils.IntToHexWithOutHead(age));
        //性别男为1；女为0
        if (sex == 0) {
            body.append("00");
        } else {
            body.append("01");
        }
        String sendDate = body.toString() + "0000";
        byte[] datas = HexUtils.hexToBytes(sendDate);
        // This is reached only from receiveNotify, and notifications start only after discovery
        // has found writeCharacteristic.
        write(writeCharacteristic, datas);
    }

    /**
     * 定义体脂秤的接口
     * 除了继承基础的IBlueToothManager，还添加了接收体重数据，接收体脂数据等接口
     * 根据实际情况调用实现了该接口的对象的方法，实现蓝牙调用体重上层
     */
    public interface IWeightBlueToothManager extends IBlueToothManager {
        void noNotification();

        //发送体重数据回调
        void weightFromDevice(String weightValue, boolean isStable);

        //最终体重及体脂数据数组回调
        void healthInfoFromDevice(String weightValue, String[] infoData);
    }
}
