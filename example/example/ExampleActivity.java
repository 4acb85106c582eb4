/*
 * Drives both SDK managers from one screen: onCreate builds a WeightManager and a
 * BloodPressureManager with listeners that print each callback, then starts both searches. The
 * scale's manager is asked to connect by itself, while the monitor's listener connects to each
 * device it is shown and asks for the readings once the clock is set. Each flow sets its own flag
 * in whichever callback ends it, and isOver is true only when both flags are set.
 */
package example;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import com.branoro.mwellness.bluetoothcommunicationsdk.bloodpressure.BloodPressureManager;
import com.branoro.mwellness.bluetoothcommunicationsdk.bloodpressure.IBloodPressureSimpleImpl;
import com.branoro.mwellness.bluetoothcommunicationsdk.bloodpressure.bean.BloodPressureBean;
import com.branoro.mwellness.bluetoothcommunicationsdk.weight.IWeightManagerSimpleImpl;
import com.branoro.mwellness.bluetoothcommunicationsdk.weight.WeightManager;

import java.util.Arrays;
import java.util.List;

/**
 * The SDK's example: an app's screen that weighs its user on the body-fat scale and syncs the
 * clock and the readings of the blood pressure monitor, printing every callback.
 */
public class ExampleActivity extends Activity {

    private WeightManager weightManager;
    private BloodPressureManager bloodPressureManager;
    /**
     * Set only by the scale callbacks that end a weigh-in: Bluetooth not ready, connection failed,
     * service missing, no data, or the body result; a disconnect alone leaves it false.
     */
    private boolean weighInOver;
    /**
     * The monitor's counterpart, set when Bluetooth is not ready, connecting or discovery fails,
     * the clock is refused, there are no new readings or the full list has come.
     */
    private boolean recordsOver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        weightManager = new WeightManager(this, new IWeightManagerSimpleImpl() {
            @Override
            public void bluetoothIsNotReady() {
                print("scale: Bluetooth is not ready");
                weighInOver = true;
            }

            @Override
            public void onSearchStarted() {
                print("scale: search started");
            }

            @Override
            public void onDeviceFounded(BluetoothDevice device, int rssi) {
                // Only prints: the search started with true in onCreate connects to the scale
                // without a connect call here.
                print("scale: found " + device.getName() + " " + device.getAddress() + ", RSSI " + rssi);
            }

            @Override
            public void onSearchStopped() {
                print("scale: search stopped");
            }

            @Override
            public void startConnect() {
                print("scale: connecting");
            }

            @Override
            public void deviceConnected() {
                print("scale: connected");
            }

            @Override
            public void deviceDisConnected() {
                print("scale: disconnected");
            }

            @Override
            public void connectFail() {
                print("scale: connection failed");
                weighInOver = true;
            }

            @Override
            public void discoveryService() {
                print("scale: service found");
            }

            @Override
            public void discoveryServiceFail() {
                print("scale: service missing");
                weighInOver = true;
            }

            @Override
            public void noNotification() {
                print("scale: no data from the scale");
                weighInOver = true;
            }

            @Override
            public void weightFromDevice(String weightValue, boolean isStable) {
                print("scale: weight " + weightValue + " kg" + (isStable ? ", settled" : ""));
            }

            @Override
            public void healthInfoFromDevice(String weight, String[] info) {
                // info holds six strings in a fixed order; with ExampleRun's scale they are 23.7,
                // 21.5, 17.2, 55.3, 8.5 and 1650, and 23.7 agrees with 72.5 / 1.75² for the 175
                // passed to setUserInfo.
                print("scale: result " + weight + " kg, BMI " + info[0] + ", body fat " + info[1] + ", protein "
                        + info[2] + ", moisture " + info[3] + ", visceral fat " + info[4] + ", last value " + info[5]);
                weighInOver = true;
            }
        });
        bloodPressureManager = new BloodPressureManager(this, new IBloodPressureSimpleImpl() {
            @Override
            public void bluetoothIsNotReady() {
                print("monitor: Bluetooth is not ready");
                recordsOver = true;
            }

            @Override
            public void onSearchStarted() {
                print("monitor: search started");
            }

            @Override
            public void onDeviceFounded(BluetoothDevice device, int rssi) {
                print("monitor: found " + device.getName() + " " + device.getAddress() + ", RSSI " + rssi);
                // Connects straight from the search result; once the service is found the manager
                // sets the monitor's clock by itself and answers with timeSyncSuccess or
                // timeSyncFail.
                bloodPressureManager.connect(device.getAddress());
            }

            @Override
            public void onSearchStopped() {
                print("monitor: search stopped");
            }

            @Override
            public void startConnect() {
                print("monitor: connecting");
            }

            @Override
            public void deviceConnected() {
                print("monitor: connected");
            }

            @Override
            public void deviceDisConnected() {
                print("monitor: disconnected");
            }

            @Override
            public void connectFail() {
                print("monitor: connection failed");
                recordsOver = true;
            }

            @Override
            public void discoveryService() {
                print("monitor: service found");
            }

            @Override
            public void discoveryServiceFail() {
                print("monitor: service missing");
                recordsOver = true;
            }

            @Override
            public void timeSyncSuccess() {
                print("monitor: clock set");
                // Readings are asked for only after the clock is set, so a refused clock ends the
                // flow without any sync.
                bloodPressureManager.syncData();
            }

            @Override
            public void timeSyncFail() {
                print("monitor: clock refused");
                recordsOver = true;
            }

            @Override
            public void noNewSyncData() {
                print("monitor: no new readings");
                recordsOver = true;
            }

            @Override
            public void syncOneData(BloodPressureBean bean, int index) {
                // index counts from 0 in arrival order; the same beans come again in
                // syncDataComplete's list.
                print("monitor: reading " + index + ": " + describe(bean));
            }

            @Override
            public void syncDataComplete(List<BloodPressureBean> dataList) {
                print("monitor: all readings:");
                for (BloodPressureBean bean : dataList) {
                    print("  " + describe(bean));
                }
                recordsOver = true;
            }
        });
        // Given before the search starts, as the weigh-in test also does; the body result depends
        // on it, as the BMI above shows.
        weightManager.setUserInfo((byte) 1, 175, 30);
        weightManager.search(this, true);
        bloodPressureManager.search(this);
    }

    /**
     * Polled by ExampleRun between looper turns; a flow that never reaches an ending callback
     * keeps this false until the run's time limit.
     */
    public boolean isOver() {
        return weighInOver && recordsOver;
    }

    private static String describe(BloodPressureBean bean) {
        // Joins the reading with the level fields that BloodPressureManager.setBloodPressureLevel
        // fills; a 150/85 reading, for instance, gets level 2 with adverCode 11.
        return bean.date + " " + bean.time + " " + bean.high + "/" + bean.low + " mmHg, pulse " + bean.bpm
                + ", level " + bean.level + " " + bean.levelName + " (" + bean.adverCode + ")";
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
