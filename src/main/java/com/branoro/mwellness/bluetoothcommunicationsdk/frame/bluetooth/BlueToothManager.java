/*
 * Finds BLE devices whose name contains a given text, opens a GATT connection to one MAC address
 * and carries the traffic on it. Scan hits, connection changes, failures and the end of a search
 * are posted to bluetoothHandler, which reports them to the IBlueToothManager listener. The 8 s
 * connect timeout also runs on that handler. GATT callbacks go to subclass hooks:
 * onDiscoverServices after services are found, receiveNotify for notifications and onWriteRespond
 * after writes. Queued writes go to a separate handler thread that pauses 300 ms before each one.
 * search and connect both check Bluetooth, location permission and location service first, so they
 * need an Activity.
 */
package com.branoro.mwellness.bluetoothcommunicationsdk.frame.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Base class for scanning, one GATT connection at a time, and a serialized write queue.
 * connectState moves 0 → 1 in connect(), 1 → 2 on the connected callback or back to 0 on timeout
 * or a disconnected callback, and 2 → 0 on the disconnected callback.
 */
public abstract class BlueToothManager {

    private final String TAG = "BlueToothManager";

    /**
     * Events are posted to this handler rather than sent to the listener directly, and connect
     * posts the timeout runnable to it.
     */
    protected BluetoothHandler bluetoothHandler;
    private Context mContext;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set by connect and nulled after a disconnect, a failed connect or a timeout. While it is
     * null, writes and notification changes do nothing.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * When this is empty, every device with a name is accepted.
     */
    private String deviceName;//蓝牙设备名称部分匹配
    /**
     * Cleared at the start of each search and used to report each address only once per search.
     */
    private List<BluetoothDevice> deviceList;
    private IBlueToothManager iBlueToothManager;
    private boolean isSearching = false;//是否正在搜索
    protected boolean autoConnect = false;//搜索完成之后是否自动连接

    /**
     * Only one of the two scan callbacks is created, depending on the SDK level.
     */
    private ScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;

    /**
     * 0：尚未连接;
     * 1：连接中;
     * 2：连接上
     */
    private int connectState = BluetoothHelper.STATE_CONNECT_IDLE;

    /**
     * Set as soon as connectGatt is called, before the connection is confirmed, and cleared by the
     * disconnected callbacks.
     */
    protected String connectedMac;//已连接的mac地址

    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            handleConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Subclasses are told about services only on success; a failure sends
            // WHAT_DISCOVERY_SERVICE_FAIL.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onDiscoverServices(gatt);
            } else {
                bluetoothHandler.sendEmptyMessage(BluetoothHandler.WHAT_DISCOVERY_SERVICE_FAIL);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        // Forwards every write callback to onWriteRespond, whether the status is success or
        // failure.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            Log.e(TAG, "onCharacteristicWrite:::" + (status == BluetoothGatt.GATT_SUCCESS)+":::"+status);
            onWriteRespond(characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Every notified value goes to receiveNotify, whose default does nothing.
            receiveNotify(characteristic.getValue());
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }
    };

    private WriteHandle writeHandle;

    /**
     * Writes are handled on a single looper thread, so queued writes run one at a time in the
     * order they were sent. The weak reference lets the manager be collected even while messages
     * are still queued.
     */
    public static class WriteHandle extends Handler {

        private WeakReference<BlueToothManager> blueToothManagerWeakReference;

        public WriteHandle(Looper looper, BlueToothManager blueToothManager) {
            super(looper);
            blueToothManagerWeakReference = new WeakReference<BlueToothManager>(
                    blueToothManager);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the manager has been collected, any queued write is dropped.
            if (blueToothManagerWeakReference.get() == null) {
                return;
            }
            try {
                // Sleeps on the write thread before every write, so writes go out at least 300 ms
                // apart: three queued writes take about 900 ms. The sleep does not wait for the
                // previous write's callback.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            blueToothManagerWeakReference.get().write(
                    (Gatt) msg.getData().getParcelable("gatt"));
        }

    }

    public BlueToothManager(Context context, IBlueToothManager iBlueToothManager, String deviceName) {
        mContext = context;
        this.iBlueToothManager = iBlueToothManager;
        bluetoothHandler = new BluetoothHandler(this, iBlueToothManager);
        BluetoothManager bluetoothManager = (BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        this.deviceName = deviceName;
        deviceList = new ArrayList<BluetoothDevice>();

        initScanCallback();

        // Each manager starts its own write thread.
        HandlerThread _handlerThread = new HandlerThread("WriteHandlerThread");
        _handlerThread.start();
        this.writeHandle = new WriteHandle(_handlerThread.getLooper(), this);
    }

    private void initScanCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//Android 5.0 以上版本
            scanCallback = new ScanCallback() {

                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    onScanDevice(result.getDevice(), result.getRssi());
                }

                // Batch results and scan failures are ignored, so onScanResult is the only source
                // of found devices on 5.0 and later.
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };
        } else {//Android 5.0 以下版本
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    onScanDevice(device, rssi);
                }
            };
        }
    }

    /**
     * Drops devices with no name, names that don't contain deviceName (case-sensitive, so "BP"
     * matches "BP-01" and "MyBP"), and addresses already seen. The subclass hook foundDevice runs
     * before the found-device message is posted.
     */
    private void onScanDevice(BluetoothDevice device, int rssi) {
        if (device == null || TextUtils.isEmpty(device.getName())) {//为空或名字为空，则不添加
            return;
        }
        if (!TextUtils.isEmpty(deviceName) && !device.getName().contains(deviceName)) {//传入了蓝牙名称
            return;
        }
        for (BluetoothDevice bluetoothDevice : deviceList) {
            if (bluetoothDevice.getAddress().equals(device.getAddress())) {
                return;
            }
        }
        deviceList.add(device);
        foundDevice(device, rssi);

        Message _message = new Message();
        _message.what = BluetoothHandler.WHAT_FOUND_DEVICE;
        Bundle _bundle = new Bundle();
        _bundle.putParcelable(BluetoothHandler.KEY_DEVICE, device);
        _bundle.putInt(BluetoothHandler.KEY_RSSI, rssi);
        _message.setData(_bundle);
        bluetoothHandler.sendMessage(_message);
    }

    // 检查定位权限，没有则申请
    private boolean isLocationPermissionReady(final Activity activity) {
        // 申请权限
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // 申请打开定位权限
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            // Returns false right after asking for permission; the answer arrives later in the
            // Activity, so search or connect has to be called again.
            return false;
        }
        return true;
    }

    // Android 6.0 及以上检查定位服务是否开启，未开启则弹框引导打开
    private boolean isLocationServiceReady(final Activity context) {
        // Before 6.0 the location service is not checked at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {//6.0以前
            return true;
        }
        boolean _isOpen = true;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Fails only when both the GPS and the network providers are off. It returns false even if
        // the user then opens the settings page from the dialog, so the caller must try again.
        if (!gps && !network) {
            new AlertDialog.Builder(context)
                    .setMessage("请求打开定位服务")
                    .setCancelable(false)
                    .setPositiveButton("打开",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int id) {
                                    // 系统定位设置页
                                    Intent intent = new Intent(
                                            "android.settings.LOCATION_SOURCE_SETTINGS");
                                    context.startActivity(intent);
                                }
                            })
                    .setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog,
                                                    final int id) {
                                    dialog.cancel();
                                }
                            }).create().show();
            _isOpen = false;
        }
        return _isOpen;
    }

    private boolean isBluetoothReady(Activity context) {
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Asks the user to turn Bluetooth on and reports not ready, so the caller has to retry
            // after the user agrees.
            context.startActivityForResult(enableBtIntent, 1);
            return false;
        }
        return true;
    }

    private boolean isReady(Activity context) {
        // Checks run in order and stop at the first failure, so while Bluetooth is off no location
        // prompt appears.
        return isBluetoothReady(context) && isLocationPermissionReady(context) && isLocationServiceReady(context);
    }

    public void search(Activity activity) {
        search(activity, false);
    }

    public void search(Activity activity, boolean autoConnect) {
        // Defaults to a 10,000 ms search, and the single-argument form also turns autoConnect off.
        search(activity, 10 * 1000, autoConnect);
    }

    public void search(Activity activity, int durationTime, boolean autoConnect) {
        // A search started while another runs is ignored, including its new duration and
        // autoConnect value.
        if (isSearching) {
            return;
        }
        if (!isReady(activity)) {
            iBlueToothManager.bluetoothIsNotReady();
            return;
        }
        this.autoConnect = autoConnect;
        // The device list is cleared before scanning starts, so early results aren't compared
        // against an old search.
        onSearchStarted();
        iBlueToothManager.onSearchStarted();
        searchDevice();
        // The search stops once durationTime milliseconds pass.
        bluetoothHandler.sendEmptyMessageDelayed(BluetoothHandler.WHAT_STOP_SEARCH, durationTime);
    }

    private void searchDevice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//Android 5.0 以上版本
            bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
        } else {
            bluetoothAdapter.startLeScan(leScanCallback);
        }
    }

    /**
     * Subclasses that override this must call super, or isSearching stays false and the old device
     * list is kept.
     */
    protected void onSearchStarted() {
        isSearching = true;
        deviceList.clear();
    }

    /**
     * 搜索到新设备时回调，子类可重写
     */
    protected void foundDevice(BluetoothDevice device, int rssi){}

    public void stopSearch() {
        if (!isSearching) {
            return;
        }
        // The flag is cleared before the scan is stopped, so a second stopSearch call returns
        // early and the listener hears onSearchStopped only once.
        isSearching = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//Android 5.0 以上版本
            // There is no scanner, and so no scan to stop, once Bluetooth is off.
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        } else {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
        iBlueToothManager.onSearchStopped();
    }

    public boolean isSearching() {
        return isSearching;
    }

    private synchronized void handleConnectionStateChange(BluetoothGatt gatt,
                                                          int status, int newState) {
        // Synchronized on the manager, the same lock the timeout runnable takes, so a state change
        // and the timeout never run together. Any pairing not handled below, such as a disconnect
        // after the timeout already reset the state, is ignored.
        Log.e(TAG, "status::" + status + "::newState::" + newState);
        // Matching only the expected prior state means a connect callback arriving after the 8 s
        // timeout reset the state is ignored.
        if (newState == BluetoothProfile.STATE_CONNECTED && connectState == BluetoothHelper.STATE_CONNECTING) {
            bluetoothHandler.removeCallbacks(checkConnectRunnable);
            connectState = BluetoothHelper.STATE_CONNECTED;
            bluetoothHandler.sendEmptyMessage(BluetoothHandler.WHAT_DEVICE_CONNECT);

            // 稍作停顿后再发现服务
            try {
                // The sleep holds the lock and blocks the callback thread for 600 ms before
                // discovery starts.
                Thread.sleep(600);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // Uses the field, not the gatt parameter, so the field must still hold the connection
            // opened by connect.
            bluetoothGatt.discoverServices();

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED && connectState == BluetoothHelper.STATE_CONNECTED) {
            // The state is reset before the 600 ms pause, so connect is allowed again while the
            // old GATT is still being closed.
            connectState = BluetoothHelper.STATE_CONNECT_IDLE;
            try {
                Thread.sleep(600);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            bluetoothHandler.sendEmptyMessage(BluetoothHandler.WHAT_DEVICE_DISCONNECT);
            connectedMac = null;
            gatt.close();
            bluetoothGatt = null;
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED && connectState == BluetoothHelper.STATE_CONNECTING) {
            // The connect attempt failed: report it now, as the timeout would.
            bluetoothHandler.removeCallbacks(checkConnectRunnable);
            connectState = BluetoothHelper.STATE_CONNECT_IDLE;
            bluetoothHandler.sendEmptyMessage(BluetoothHandler.WHAT_DEVICE_CONNECT_FAIL);
            connectedMac = null;
            gatt.close();
            bluetoothGatt = null;
        }
    }

    public boolean isConnected() {
        return connectState == BluetoothHelper.STATE_CONNECTED;
    }

    public void connect(String mac) {
        // Calls made while connecting or connected are ignored, and there is no listener event.
        if (connectState != BluetoothHelper.STATE_CONNECT_IDLE) {//已经连接中或者已经连接上
            return;
        }
        // The cast needs mContext to be an Activity; any other Context throws ClassCastException
        // here.
        if (!isReady((Activity) mContext)) {
            iBlueToothManager.bluetoothIsNotReady();
            return;
        }
        // The state is set before the subclass and listener hooks run, so they already see a
        // connection in progress.
        connectState = BluetoothHelper.STATE_CONNECTING;
        onConnectStart();
        iBlueToothManager.startConnect();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
        if (device == null) {
            connectState = BluetoothHelper.STATE_CONNECT_IDLE;
            iBlueToothManager.connectFail();
            return;
        }
        // Passing false makes a direct connection attempt instead of waiting in the background for
        // the device.
        bluetoothGatt = device.connectGatt(mContext, false, bluetoothGattCallback);
        connectedMac = mac;
        // If no connected or disconnected callback arrives within 8000 ms, checkConnectRunnable
        // reports the failure.
        bluetoothHandler.postDelayed(checkConnectRunnable, 8000);
    }

    protected void onConnectStart() {
    }

    /**
     * Called only when service discovery succeeds.
     */
    protected abstract void onDiscoverServices(BluetoothGatt gatt);

    // //////////////////////////////////以上为连接,下面为通讯

    protected boolean characteristicNotify(UUID serviceUuid, UUID charUuid,
                                           boolean enable) {
        // Returns false when not connected or when the service or characteristic is absent. On
        // success it also writes the enable or disable value to every descriptor of the
        // characteristic. The result reflects only the local setCharacteristicNotification call.
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            return false;
        }
        BluetoothGattService bluetoothGattService = bluetoothGatt
                .getService(serviceUuid);
        if (bluetoothGattService == null) {
            return false;
        }
        BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService
                .getCharacteristic(charUuid);
        if (bluetoothGattCharacteristic == null) {
            return false;
        }
        boolean isEnableNotification = bluetoothGatt.setCharacteristicNotification(
                bluetoothGattCharacteristic, enable);
        if (isEnableNotification) {
            List<BluetoothGattDescriptor> descriptors = bluetoothGattCharacteristic.getDescriptors();
            if (descriptors != null && descriptors.size() > 0) {
                for (BluetoothGattDescriptor descriptor : descriptors) {
                    descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    bluetoothGatt.writeDescriptor(descriptor);
                }
            }
        }
        return isEnableNotification;
    }

    protected void receiveNotify(byte[] data) {
    }

    // 实际调用这个方法来写数据
    protected void write(UUID serviceUuid, UUID charUuid, byte[] data) {
        Message _message = new Message();
        Bundle _bundle = new Bundle();
        _bundle.putParcelable("gatt", new Gatt(String.format("%s",
                serviceUuid), String.format("%s", charUuid), data));
        _message.setData(_bundle);
        writeHandle.sendMessage(_message);
    }

    // 这里是使用写队列来写的数据实现方法
    private void write(Gatt gattBean) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            return;
        }
        BluetoothGattService bluetoothGattService = bluetoothGatt
                .getService(UUID
                        .fromString(gattBean.serviceUuid));
        if (bluetoothGattService == null) {
            return;
        }
        BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService
                .getCharacteristic(UUID
                        .fromString(gattBean.characteristicUuid));
        if (bluetoothGattCharacteristic == null) {
            return;
        }
        bluetoothGatt.setCharacteristicNotification(
                bluetoothGattCharacteristic, true);
        bluetoothGattCharacteristic.setValue(gattBean.data);
        bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
    }

    /**
     * Writes on the caller's thread, skipping the queue and the 300 ms pause. Notification is
     * enabled only after the write has been issued.
     */
    protected void write(BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] data) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            return;
        }
        bluetoothGattCharacteristic.setValue(data);
        bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
        bluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic,true);
    }

    protected void onWriteRespond(BluetoothGattCharacteristic bluetoothGattCharacteristic) {

    }

    /**
     * When there is nothing to disconnect, the listener is told at once and directly, not through
     * the handler.
     */
    public void disconnect() {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()
                || bluetoothGatt == null) {
            iBlueToothManager.deviceDisConnected();
            return;
        }
        // The outcome is reported through onConnectionStateChange, which sends WHAT_DEVICE_DISCONNECT.
        bluetoothGatt.disconnect();
    }

    /**
     * Stops any search and closes the GATT without sending a connection event. Since the state is
     * reset to idle, connect can be called again afterwards.
     */
    public void close() {
        if (isSearching) {// 正在搜索
            stopSearch();
        }
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        connectState = BluetoothHelper.STATE_CONNECT_IDLE;
        bluetoothHandler.removeCallbacks(checkConnectRunnable);
    }

    // 连接超时检查
    private Runnable checkConnectRunnable = new Runnable() {
        @Override
        public void run() {
            // Acts only if still connecting. WHAT_DEVICE_CONNECT_FAIL signals the timeout. Holds
            // the lock of handleConnectionStateChange, so a connected callback at the same moment
            // waits and is then ignored.
            synchronized (BlueToothManager.this) {
                if (connectState == BluetoothHelper.STATE_CONNECTING) {
                    bluetoothHandler.sendEmptyMessage(BluetoothHandler.WHAT_DEVICE_CONNECT_FAIL);
                    connectState = BluetoothHelper.STATE_CONNECT_IDLE;
                    // Releases the pending connection, so it can't connect later unnoticed.
                    bluetoothGatt.close();
                    bluetoothGatt = null;
                }
            }
        }
    };

}
