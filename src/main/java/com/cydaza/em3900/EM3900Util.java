package com.cydaza.em3900;

/**
 * Packets of the EM3900 serial protocol. A command is [0x7E, 0x00, type, length, address high,
 * address low, data..., CRC high, CRC low], type 0x07 reading and 0x08 writing setting bytes; the
 * engine's reply is [0x02, 0x00, status, length, data..., CRC high, CRC low]. The CRC is
 * CRC-16/XMODEM over type..data. Everything else the engine sends is barcode data.
 */
public class EM3900Util {
    public static final int PREFIX_BARCODE = 0;
    public static final int PREFIX_REPLY = 0x02;
    public static final int TYPE_READ = 0x07;
    public static final int TYPE_WRITE = 0x08;

    /**
     * @return PREFIX_REPLY for a command reply, PREFIX_BARCODE (0) for barcode data
     */
    public static int getPacketPrefixCode(byte[] buf, int len) {
        if (len >= 4 && buf[0] == PREFIX_REPLY && buf[1] == 0x00) {
            return PREFIX_REPLY;
        }
        return PREFIX_BARCODE;
    }

    public static int crc16(byte[] buf, int offset, int len) {
        int crc = 0;
        for (int i = offset; i < offset + len; i++) {
            crc ^= (buf[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }

    public static byte[] buildCommand(int type, int address, byte[] data) {
        byte[] packet = new byte[6 + data.length + 2];
        packet[0] = 0x7E;
        packet[1] = 0x00;
        packet[2] = (byte) type;
        packet[3] = (byte) data.length;
        packet[4] = (byte) (address >> 8);
        packet[5] = (byte) address;
        System.arraycopy(data, 0, packet, 6, data.length);
        int crc = crc16(packet, 2, 4 + data.length);
        packet[packet.length - 2] = (byte) (crc >> 8);
        packet[packet.length - 1] = (byte) crc;
        return packet;
    }
}
