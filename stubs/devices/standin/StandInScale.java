package standin;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * STAND-IN, not a real device: a body-fat scale on Robolectric's Bluetooth LE host, named "MW-S"
 * plus a suffix. Once notifications are on it sends a live weight frame every PACE_MS: a few
 * unsettled ones, then settled ones until the SDK writes the user frame (AA 55 0A 01 01, height,
 * age, sex, 00 00); then one result frame with the body composition of the person on it. With
 * nobody on it, it stays silent.
 */
public class StandInScale extends StandInDevice {

    public static final int UNIT_KG = 0;
    public static final int UNIT_JIN = 1;
    public static final int UNIT_LB = 2;
    public static final int PACE_MS = 250;
    private static final int UNSETTLED_FRAMES = 3;

    private final int unit;
    private final int weightTenths;
    private final int[] composition;
    private Timer timer;
    private int sent;
    private volatile boolean userFrameReceived;

    /** A scale with nobody on it. */
    public StandInScale(Context context, String mac, String nameSuffix, int rssi) {
        this(context, mac, nameSuffix, rssi, UNIT_KG, 0, null);
    }

    /**
     * @param weightTenths the live weight in tenths of unit
     * @param composition  in tenths: weight in kg, body fat, visceral fat, moisture, protein; then
     *                     the last value as it is
     */
    public StandInScale(Context context, String mac, String nameSuffix, int rssi, int unit,
                        int weightTenths, int[] composition) {
        super(context, mac, "MW-S" + nameSuffix, rssi, UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb"));
        this.unit = unit;
        this.weightTenths = weightTenths;
        this.composition = composition;
    }

    @Override
    protected synchronized void onNotificationsOn() {
        if (composition == null || timer != null) {
            return;
        }
        sent = 0;
        userFrameReceived = false;
        timer = new Timer("StandInScale", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                tick();
            }
        }, PACE_MS, PACE_MS);
    }

    private synchronized void tick() {
        if (!isLinked()) {
            stop();
        } else if (userFrameReceived) {
            stop();
            byte[] frame = new byte[17];
            putHeader(frame, 0x01, 0xFD);
            for (int i = 0; i < composition.length; i++) {
                putShort(frame, 5 + i * 2, composition[i]);
            }
            sendNotification(frame);
        } else {
            boolean settled = sent++ >= UNSETTLED_FRAMES;
            byte[] frame = new byte[9];
            putHeader(frame, 0x01, 0xFE);
            frame[5] = (byte) unit;
            // Unsettled frames climb towards the weight.
            putShort(frame, 6, settled ? weightTenths : weightTenths * sent / (UNSETTLED_FRAMES + 1));
            frame[8] = (byte) (settled ? 0xAA : 0x00);
            sendNotification(frame);
        }
    }

    private void stop() {
        timer.cancel();
        timer = null;
    }

    @Override
    protected void onWrite(byte[] frame) {
        if (frame.length == 10 && (frame[0] & 0xFF) == 0xAA && frame[1] == 0x55 && frame[2] == 0x0A
                && frame[3] == 0x01 && frame[4] == 0x01) {
            userFrameReceived = true;
        }
    }

    private static void putShort(byte[] frame, int at, int value) {
        frame[at] = (byte) (value >> 8);
        frame[at + 1] = (byte) value;
    }
}
