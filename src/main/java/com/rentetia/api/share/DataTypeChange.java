package com.rentetia.api.share;

import com.rentetia.api.debug.ZAYKLog;

import java.util.Arrays;
import java.util.Base64;

public class DataTypeChange {

    /**
     * @return true for a dotted IPv4 address such as 127.0.0.1
     */
    public static boolean isIp(String ip) {
        // Exactly four parts, each 0..255 with no leading zero, so "01" is refused.
        return ip != null && ip.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    }

    /**
     * PKCS#7 padding: adds 1 to blockSize bytes, each holding their count.
     */
    public static byte[] pad(byte[] data, int blockSize) {
        // A whole block is added even to full blocks: 16 bytes become 32, and 3 bytes become 16
        // with thirteen bytes of 0x0d.
        int padLen = blockSize - data.length % blockSize;
        byte[] out = Arrays.copyOf(data, data.length + padLen);
        Arrays.fill(out, data.length, out.length, (byte) padLen);
        return out;
    }

    /**
     * Removes the padding of pad.
     * @return the data, or null when the padding is wrong
     */
    public static byte[] unpad(byte[] data, int blockSize) {
        if (data == null || data.length == 0 || data.length % blockSize != 0) {
            return null;
        }
        // Masked so a last byte above 127 reads as its unsigned value, which then fails the range
        // check.
        int padLen = data[data.length - 1] & 0xff;
        if (padLen < 1 || padLen > blockSize) {
            return null;
        }
        // Every pad byte is checked, not only the last.
        for (int i = data.length - padLen; i < data.length; i++) {
            if (data[i] != (byte) padLen) {
                return null;
            }
        }
        return Arrays.copyOf(data, data.length - padLen);
    }

    public static void printBas64(String label, byte[] data) {
        ZAYKLog.JCE_LOG(label + ":" + Base64.getEncoder().encodeToString(data), 0);
    }
}
