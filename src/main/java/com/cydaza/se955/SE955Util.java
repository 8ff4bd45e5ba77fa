package com.cydaza.se955;

import com.cydaza.OdmUtil;

/**
 * SSI packet helpers. A packet is [length, opcode, source, status, data..., checksum high,
 * checksum low]; length counts every byte but the checksum, and the checksum is the two's
 * complement of the sum of those bytes.
 */
public class SE955Util {
    public static final int SSI_HEADER_LENGTH = 4;
    public static final int SOURCE_HOST = 0x04;
    public static final int STATUS_PERMANENT = 0x08;

    public static final int CMD_ACK = 0xD0;
    public static final int CMD_NAK = 0xD1;
    public static final int DECODE_DATA = 0xF3;
    public static final int PARAM_SEND = 0xC6;
    public static final int PARAM_REQUEST = 0xC7;
    public static final int REQUEST_REVISION = 0xA3;
    public static final int REPLY_REVISION = 0xA4;
    public static final int SLEEP = 0xEB;
    public static final int WAKEUP = 0x00;

    public static byte[] buildPacket(int opcode, int status, byte[] data) {
        int length = SSI_HEADER_LENGTH + data.length;
        byte[] packet = new byte[length + 2];
        packet[0] = (byte) length;
        packet[1] = (byte) opcode;
        packet[2] = (byte) SOURCE_HOST;
        packet[3] = (byte) status;
        System.arraycopy(data, 0, packet, SSI_HEADER_LENGTH, data.length);
        int checksum = checksum(packet, length);
        packet[length] = (byte) (checksum >> 8);
        packet[length + 1] = (byte) checksum;
        return packet;
    }

    static int checksum(byte[] buf, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += buf[i] & 0xff;
        }
        return (-sum) & 0xffff;
    }

    /**
     * The opcode of the packet that fills buf[0..len), or 0 when those bytes are not one whole
     * packet with a good checksum (raw decode data, for example).
     */
    public static int getPacketOpcode(byte[] buf, int len) {
        if (len < SSI_HEADER_LENGTH + 2 || (buf[0] & 0xff) != len - 2) {
            return 0;
        }
        int checksum = ((buf[len - 2] & 0xff) << 8) | (buf[len - 1] & 0xff);
        if (checksum != checksum(buf, len - 2)) {
            return 0;
        }
        return buf[1] & 0xff;
    }

    public static String getOpcodeString(int opcode) {
        switch (opcode) {
            case CMD_ACK:
                return "CMD_ACK";
            case CMD_NAK:
                return "CMD_NAK";
            case DECODE_DATA:
                return "DECODE_DATA";
            case PARAM_SEND:
                return "PARAM_SEND";
            case PARAM_REQUEST:
                return "PARAM_REQUEST";
            case REQUEST_REVISION:
                return "REQUEST_REVISION";
            case REPLY_REVISION:
                return "REPLY_REVISION";
            case SLEEP:
                return "SLEEP";
            case 0:
                return "NOT_A_PACKET";
            default:
                return "UNKNOWN 0x" + Integer.toHexString(opcode);
        }
    }

    /**
     * The barcode text of a DECODE_DATA packet, [length, 0xF3, source, status, barcode type,
     * data..., checksum], or null when buf holds no such packet.
     */
    public static String parseDecodeData(byte[] buf, int len) {
        if (getPacketOpcode(buf, len) != DECODE_DATA || len < SSI_HEADER_LENGTH + 3) {
            return null;
        }
        return OdmUtil.bytesToAscii(buf, SSI_HEADER_LENGTH + 1, len - SSI_HEADER_LENGTH - 3);
    }
}
