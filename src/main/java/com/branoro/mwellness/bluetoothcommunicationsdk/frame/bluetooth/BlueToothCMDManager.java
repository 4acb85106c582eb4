/*
 * Builds and parses hex command frames made of AA55, a one-byte total length, a device type, a
 * command type, data and a two-byte CRC. getCMD assembles the frame as a hex string, turns it into
 * bytes and appends the CRC16 of all the bytes before it. getData and getCMDType read fields back
 * out of a received frame given as a hex string, and formatCMD spaces a hex string out for
 * display.
 */
package com.branoro.mwellness.bluetoothcommunicationsdk.frame.bluetooth;

import com.branoro.mwellness.bluetoothcommunicationsdk.frame.comman.HexUtils;

public final class BlueToothCMDManager {

    public static final byte[] getCMD(String deviceType,String cmdType, String data,int dataLength) {

        StringBuilder stringBuilder = new StringBuilder();
        String frameTag = "AA55";// 帧标记
        stringBuilder.append(frameTag);

        // The 7 fixed bytes are 2 for AA55, 1 for the length, 1 for the device type, 1 for the
        // command type and 2 for the CRC, assuming deviceType and cmdType are two hex characters
        // each. With dataLength 3 the length is 10, written as "0A".
        int frameDataLength = 2 + 2 + 1 + 1 + 1;// 除有效数据外的固定长度
        int totalLength = frameDataLength + dataLength;// 总的数据长度包括有效数据
        String newLength = Integer.toHexString(totalLength).toUpperCase();
        if (newLength.length() < 2) {
            newLength = "0" + newLength;
        }

        stringBuilder.append(newLength);

        /* --- 以下为获取有效数据部分 --- */
        stringBuilder.append(deviceType);
        stringBuilder.append(cmdType);
        stringBuilder.append(data);
        /* --- 以上为获取有效数据部分 --- */

        byte[] byteBody = HexUtils.hexToBytes(stringBuilder.toString());
        short crc = CRC16(byteBody, byteBody.length);

        byte[] byteAll = new byte[byteBody.length + 2];
        for (int i = 0; i < byteBody.length; i++) {
            byteAll[i] = byteBody[i];
        }
        // The CRC is appended high byte first.
        byteAll[byteBody.length] = (byte) (crc >> 8);
        byteAll[byteBody.length + 1] = (byte) crc;
        return byteAll;
    }

    /**
     * Puts a space after every pair of characters, so "AA55" becomes "AA 55 " with a trailing
     * space, and an odd last character gets no space.
     */
    public static String formatCMD(String cmd){
        String regExp = "(.{2})";
        cmd = cmd.replaceAll(regExp, "$1 ");
        return cmd;
    }

    /**
     * crc16校验算法
     */
    private static short CRC16(byte[] buff, int len) {
        // The register starts from the first two bytes instead of zero, so buff needs at least two
        // bytes. Each later byte is fed in most significant bit first, and 0x1021 is XORed in
        // whenever bit 15 is shifted out. Bits above 16 pile up in the int, but the final cast
        // drops them.
        int crc = 0;
        crc ^= buff[0] << 8;
        crc ^= buff[1];

        for (int j = 2; j < len; j++) {
            byte b = buff[j];

            for (int i = 8; i > 0; --i) {
                if ((crc & 0x8000) == 0x8000) {
                    if ((b & 0x80) == 0x80) {
                        crc = ((crc << 1) | 1) ^ 0x1021;
                    } else {
                        crc = (crc << 1) ^ 0x1021;
                    }
                } else {
                    if ((b & 0x80) == 0x80) {
                        crc = (crc << 1) | 1;
                    } else {
                        crc = crc << 1;
                    }
                }
                b = (byte) (b << 1);
            }
        }

        return (short) crc;
    }

    /** 从设备上接收的特定字串指定位置上截取相应数据值，如“00”、“02”等 */
    public static final String getData(String dataFromDevice, int position) {
        // 由于数据前面部分均有一致性，所以直接初始化索引值，表示从AA55开始触发
        int index = 2 + 2 + 2 + 2 + 2 + (position * 2);
        // The offset of 10 characters skips AA55, the length and the device type, so position 0 is
        // the first data byte and -1 is the command type. For example, position 1 reads characters
        // 12 and 13.
        return dataFromDevice.substring(index, index + 2);
    }

    /** 从获取命令类型值，如32,49等 */
    public static final int getCMDType(String dataFromDevice) {
        // The two characters are parsed as decimal, so "32" gives 32, while a hex letter, as in
        // "0A", throws NumberFormatException.
        return Integer.parseInt(getData(dataFromDevice, -1));
    }
}
