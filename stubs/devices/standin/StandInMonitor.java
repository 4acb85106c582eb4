package standin;

import android.content.Context;

import com.branoro.mwellness.bluetoothcommunicationsdk.frame.comman.HexUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * STAND-IN, not a real device: a blood pressure monitor on Robolectric's Bluetooth LE host, named
 * "MW-BPM" plus a suffix. It reads frames AA 55, length, device type, command, data, CRC-16 (high
 * byte first) and answers through notifications framed the same way: the clock command 33 with 00
 * when the frame's CRC and date are valid and 01 when not; the data request 30 00 with its next
 * stored reading, or a single 00 when it holds none; the acknowledgement 30 01 by moving on.
 */
public class StandInMonitor extends StandInDevice {

    private static final int CMD_CLOCK = 0x33;
    private static final int CMD_DATA = 0x30;

    private final List<int[]> readings;
    private volatile boolean noisy;

    /**
     * @param readings each {month, day, hour, minute, second, systolic, diastolic, pulse}, oldest
     *                 first
     */
    public StandInMonitor(Context context, String mac, String nameSuffix, int rssi, int[]... readings) {
        super(context, mac, "MW-BPM" + nameSuffix, rssi, UUID.fromString("00001000-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("00001001-0000-1000-8000-00805f9b34fb"), UUID.fromString("00001002-0000-1000-8000-00805f9b34fb"));
        this.readings = new ArrayList<>(Arrays.asList(readings));
    }

    /** From now on each frame reaches the monitor with its last bit flipped, as over a noisy link. */
    public void setNoisy(boolean noisy) {
        this.noisy = noisy;
    }

    @Override
    protected synchronized void onWrite(byte[] frame) {
        if (noisy) {
            frame[frame.length - 1] ^= 1;
        }
        boolean valid = frame.length >= 7 && (frame[2] & 0xFF) == frame.length
                && crc16(frame, frame.length - 2) == ((frame[frame.length - 2] & 0xFF) << 8 | (frame[frame.length - 1] & 0xFF));
        int command = frame.length > 4 ? frame[4] & 0xFF : -1;
        if (command == CMD_CLOCK) {
            send(CMD_CLOCK, valid && isDate(Arrays.copyOfRange(frame, 5, frame.length - 2)) ? 0x00 : 0x01);
        } else if (valid && command == CMD_DATA && frame.length == 8) {
            if (frame[5] == 0x01) {
                if (!readings.isEmpty()) {
                    readings.remove(0);
                }
            } else if (readings.isEmpty()) {
                send(CMD_DATA, 0x00);
            } else {
                int[] r = readings.get(0);
                int[] data = new int[12];
                data[0] = readings.size();
                for (int i = 0; i < 5; i++) {
                    data[1 + i] = r[4 - i];
                }
                for (int i = 0; i < 3; i++) {
                    data[6 + i * 2] = Math.min(r[5 + i], 0xFF);
                    data[7 + i * 2] = r[5 + i] - data[6 + i * 2];
                }
                send(CMD_DATA, data);
            }
        }
    }

    /** The clock arrives as second, minute, hour, day, month, year, each byte two decimal digits. */
    private static boolean isDate(byte[] data) {
        SimpleDateFormat format = new SimpleDateFormat("ssmmHHddMMyy");
        format.setLenient(false);
        try {
            return data.length == 6 && format.parse(HexUtils.bytesToHex(data)) != null;
        } catch (ParseException e) {
            return false;
        }
    }

    private void send(int command, int... data) {
        byte[] frame = new byte[7 + data.length];
        putHeader(frame, 0x00, command);
        for (int i = 0; i < data.length; i++) {
            frame[5 + i] = (byte) data[i];
        }
        int crc = crc16(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        sendNotification(frame);
    }

    /** The remainder of the frame's bits, most significant first, divided by x^16 + x^12 + x^5 + 1. */
    private static int crc16(byte[] frame, int length) {
        int remainder = 0;
        for (int i = 0; i < length; i++) {
            for (int bit = 7; bit >= 0; bit--) {
                remainder = remainder << 1 | (frame[i] >> bit & 1);
                if ((remainder & 0x10000) != 0) {
                    remainder ^= 0x11021;
                }
            }
        }
        return remainder;
    }
}
