package com.cydaza;

import java.nio.charset.StandardCharsets;

/**
 * Small helpers shared by the device classes.
 */
public class OdmUtil {

    /**
     * Two lowercase hex digits per byte, with no separator: {0x0a, 0xff} gives "0aff". A null
     * array gives null.
     */
    public static String bytesToHexString(byte[] src) {
        if (src == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(src.length * 2);
        for (byte b : src) {
            sb.append(Character.forDigit((b >> 4) & 0x0f, 16));
            sb.append(Character.forDigit(b & 0x0f, 16));
        }
        return sb.toString();
    }

    public static String bytesToAscii(byte[] buf, int offset, int length) {
        return new String(buf, offset, length, StandardCharsets.US_ASCII);
    }

    public static void delayms(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
