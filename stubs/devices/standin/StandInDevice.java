/*
 * Each connection attempt on the device is intercepted: the new gatt gets the service, its
 * callback is swapped for Link, which relays every event to the SDK's callback, and the connection
 * is posted to the main looper. Subclasses react in onWrite and onNotificationsOn and answer with
 * sendNotification, which calls the SDK's callback directly; gatt and notifyCharacteristic hold
 * only the latest connection, so sendNotification before any connection throws
 * NullPointerException.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.UUID;

/**
 * STAND-IN, not a real device: the common part of the stand-in scale and monitor on Robolectric's
 * Bluetooth LE host. It puts a named device in the scanner's range and, on each connection, offers
 * one service with a notify and a write characteristic, reports the connection once connectGatt
 * has returned, hands the SDK's writes to the device and sends its notifications.
 */
public abstract class StandInDevice {

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback sdkCallback;
    private BluetoothGattCharacteristic notifyCharacteristic;

    protected StandInDevice(Context context, String mac, String name, int rssi, final UUID service,
                            final UUID notifyUuid, final UUID writeUuid) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, 0));
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            notifyCharacteristic = new BluetoothGattCharacteristic(notifyUuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            gattService.addCharacteristic(notifyCharacteristic);
            gattService.addCharacteristic(new BluetoothGattCharacteristic(writeUuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowOf(newGatt).addDiscoverableService(gattService);
            shadowOf(newGatt).allowCharacteristicNotification(notifyCharacteristic);
            sdkCallback = shadowOf(newGatt).getGattCallback();
            shadowOf(newGatt).setGattCallback(new Link());
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(newGatt).notifyConnection(mac));
        });
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The SDK wrote these bytes to the write characteristic. */
    protected abstract void onWrite(byte[] frame);

    /** The SDK turned notifications on. */
    protected void onNotificationsOn() {
    }

    /** Starts a frame the way both devices do: AA 55, the frame's length, the device type and the command. */
    protected static void putHeader(byte[] frame, int deviceType, int command) {
        frame[0] = (byte) 0xAA;
        frame[1] = 0x55;
        frame[2] = (byte) frame.length;
        frame[3] = (byte) deviceType;
        frame[4] = (byte) command;
    }

    protected void sendNotification(byte[] frame) {
        notifyCharacteristic.setValue(frame);
        sdkCallback.onCharacteristicChanged(gatt, notifyCharacteristic);
    }

    protected boolean isLinked() {
        return gatt != null && !shadowOf(gatt).isClosed();
    }

    /** Hands every callback on to the SDK's, and the SDK's writes to the device after it. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            sdkCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            sdkCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            sdkCallback.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] frame = c.getValue().clone();
            sdkCallback.onCharacteristicWrite(g, c, status);
            onWrite(frame);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            sdkCallback.onCharacteristicChanged(g, c);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            sdkCallback.onDescriptorRead(g, d, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            sdkCallback.onDescriptorWrite(g, d, status);
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                onNotificationsOn();
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            sdkCallback.onReliableWriteCompleted(g, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            sdkCallback.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            sdkCallback.onMtuChanged(g, mtu, status);
        }
    }
}
