/*
 * Holds only integer connection-state constants and declares no methods.
 */
package com.branoro.mwellness.bluetoothcommunicationsdk.frame.bluetooth;

public final class BluetoothHelper {
	public static final int STATE_CONNECT_IDLE = 0;//断开
	public static final int STATE_CONNECTING = 1; //连接中
	public static final int STATE_CONNECTED = 2;//已连接
}
