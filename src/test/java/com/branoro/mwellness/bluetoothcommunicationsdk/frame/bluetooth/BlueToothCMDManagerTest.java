/*
 * Checks how BlueToothCMDManager builds and reads frames.
 */
package com.branoro.mwellness.bluetoothcommunicationsdk.frame.bluetooth;

import static org.junit.Assert.assertEquals;

import com.branoro.mwellness.bluetoothcommunicationsdk.frame.comman.HexUtils;

import org.junit.Test;

public class BlueToothCMDManagerTest {

    @Test
    public void getCMDWritesTagLengthPayloadAndCrcHighByteFirst() {
        byte[] frame = BlueToothCMDManager.getCMD("00", "33", "050412151226", 6);
        // 13 bytes in all: AA55, length 0D, type 00, command 33, six data bytes and the CRC 291C,
        // so the length byte counts the whole frame.
        assertEquals("AA550D0033050412151226291C", HexUtils.bytesToHex(frame));
        // One data byte: the length pads to two digits.
        assertEquals("AA55080030", HexUtils.bytesToHex(BlueToothCMDManager.getCMD("00", "30", "00", 1)).substring(0, 10));
    }

    @Test
    public void parsersReadFromTheDataAndCommandBytes() {
        String frame = "AA551300300305040C0F0C7600";
        // getData counts from byte 5, the first after the command, so 0 gives 03 and 3 gives 0C.
        assertEquals("03", BlueToothCMDManager.getData(frame, 0));
        assertEquals("0C", BlueToothCMDManager.getData(frame, 3));
        // The command byte 0x30 comes back as the decimal 30, its hex digits read as a number.
        assertEquals(30, BlueToothCMDManager.getCMDType(frame));
        // Every byte is followed by a space, the last one too.
        assertEquals("AA 55 0A ", BlueToothCMDManager.formatCMD("AA550A"));
    }
}
