/*
 * Drives the SE955 engine with SSI packets built by SE955Util and exchanged through the base
 * class's transact. sendCommand sends one packet, waits until the reply's length byte says it is
 * complete, and hands back exactly that packet. Parameter reads send PARAM_REQUEST and search the
 * PARAM_SEND answer for the wanted number. Writes send PARAM_SEND with the permanent status and
 * expect CMD_ACK. Numbers travel as one- or two-byte arrays, and the int overloads accept only the
 * one-byte range; every command needs the port opened by deviceEnable first.
 */
package com.cydaza.se955;

import android.util.Log;

import com.cydaza.OdmUtil;
import com.cydaza.SerialEngineDevice;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Driver of the SE955 1D engine: SSI over the serial port. Settings are SSI single parameters; a
 * parameter number is one byte, or a 0xF0-0xF2 prefix and one byte for the extended numbers.
 */
public class SE955Device extends SerialEngineDevice {
    private static final String TAG = "SE955Device";

    /**
     * One-byte parameter numbers, all below 0xF0, so the int overloads of getSingleParam and
     * setSingleParam accept them.
     */
    private static final int PARAM_POWER_MODE = 0x80;
    private static final int PARAM_TRIGGER_MODE = 0x8A;
    private static final int PARAM_LASER_ON_TIME = 0x88;
    private static final int PARAM_DECODE_FORMAT = 0xEE;

    /**
     * Symbology numbers are kept as the exact bytes sent; a first byte of 0xF0 marks the two-byte
     * form, which only the byte-array overloads can carry.
     */
    private static final byte[] UPCA = {0x01};
    private static final byte[] UPCE = {0x02};
    private static final byte[] EAN13 = {0x03};
    private static final byte[] EAN8 = {0x04};
    private static final byte[] DISCRETE_2OF5 = {0x05};
    private static final byte[] INTERLEAVED_2OF5 = {0x06};
    private static final byte[] CODABAR = {0x07};
    private static final byte[] CODE128 = {0x08};
    private static final byte[] CODE93 = {0x09};
    private static final byte[] CODE11 = {0x0A};
    private static final byte[] MSI = {0x0B};
    private static final byte[] UPCE1 = {0x0C};
    private static final byte[] UCC_EAN128 = {0x0E};
    private static final byte[] CODE39 = {0x00};
    private static final byte[] ISBT128 = {0x54};
    private static final byte[] GS1_DATABAR = {(byte) 0xF0, 0x52};
    private static final byte[] GS1_DATABAR_LIMITED = {(byte) 0xF0, 0x53};
    private static final byte[] GS1_DATABAR_EXPANDED = {(byte) 0xF0, 0x54};
    private static final byte[] CHINESE_2OF5 = {(byte) 0xF0, (byte) 0x98};

    /**
     * @param ttyDev the engine's serial port
     * @param readBlock whether reads of the port block (VMIN/VTIME) rather than return at once
     */
    public SE955Device(String ttyDev, boolean readBlock) {
        super(ttyDev, readBlock);
    }

    /**
     * Powers the engine, with the trigger released, and opens the port.
     *
     * @return whether the port is open
     */
    public boolean deviceEnable() {
        // No probe command follows, so success means only that the port opened, not that an engine
        // answered.
        return powerAndOpen();
    }

    public int deviceRead(byte[] buf) {
        return deviceRead(buf, 0, buf.length);
    }

    public int deviceWrite(byte[] data, int len) {
        return deviceWrite(data, 0, len);
    }

    /**
     * Sends one SSI command and waits for the engine's reply packet.
     *
     * @return the reply packet, or null when none came
     */
    protected byte[] sendCommand(int opcode, int status, byte[] data) {
        byte[] reply = new byte[258];
        // The first reply byte is the SSI length, and the reply is whole once that many bytes plus
        // two more are in; a length byte of 4 means 6 bytes. At most 255 + 2 = 257 bytes, so the
        // 258-byte buffer always holds one packet.
        int length = transact(SE955Util.buildPacket(opcode, status, data), reply,
                (buf, total) -> total >= (buf[0] & 0xff) + 2);
        // A timeout and a packet that SE955Util.getPacketOpcode rejects by returning 0 are both
        // logged and reported as null.
        if (length < 0 || SE955Util.getPacketOpcode(reply, (reply[0] & 0xff) + 2) == 0) {
            Log.e(TAG, "no good reply to " + SE955Util.getOpcodeString(opcode));
            return null;
        }
        // Bytes read past the packet's end in the same read are dropped here.
        byte[] out = new byte[(reply[0] & 0xff) + 2];
        System.arraycopy(reply, 0, out, 0, out.length);
        return out;
    }

    private static byte[] paramNumber(int paramNum) {
        // Negative numbers and 0xF0 or above give null, and the int overloads then return -1
        // without sending anything.
        return paramNum >= 0 && paramNum < 0xF0 ? new byte[]{(byte) paramNum} : null;
    }

    public int getSingleParam(int paramNum) {
        byte[] number = paramNumber(paramNum);
        return number == null ? -1 : getSingleParam(number);
    }

    /**
     * Asks for one parameter with PARAM_REQUEST. The engine answers with PARAM_SEND: a beep code,
     * then the parameter number and its value.
     *
     * @return the value, or -1 when the engine gave none
     */
    public int getSingleParam(byte[] paramNumData) {
        byte[] reply = sendCommand(SE955Util.PARAM_REQUEST, 0, paramNumData);
        if (reply == null || (reply[1] & 0xff) != SE955Util.PARAM_SEND) {
            return -1;
        }
        // The last two bytes are left out of the search, and the scan starts one byte past the
        // header to skip the beep code.
        int end = reply.length - 2;
        for (int i = SE955Util.SSI_HEADER_LENGTH + 1; i < end; ) {
            // Each entry is a number, two bytes when its first byte is 0xF0 or above, then one
            // value byte. Example: data beep, 0xF0, 0x52, 0x01 gives numLength 2 and compares
            // {0xF0, 0x52} with the wanted number, returning 0x01 on a match; on a mismatch i
            // moves on by 3.
            int numLength = (reply[i] & 0xff) >= 0xF0 ? 2 : 1;
            // Stops when the value byte would fall at or past end, so a cut-off last entry is
            // never read.
            if (i + numLength >= end) {
                break;
            }
            if (Arrays.equals(Arrays.copyOfRange(reply, i, i + numLength), paramNumData)) {
                // The first matching entry wins; values come back unsigned, 0 to 255.
                return reply[i + numLength] & 0xff;
            }
            i += numLength + 1;
        }
        return -1;
    }

    public int setSingleParam(int paramNum, int value) {
        byte[] number = paramNumber(paramNum);
        return number == null ? -1 : setSingleParam(number, value);
    }

    /**
     * Sets one parameter permanently with PARAM_SEND: no beep (0xFF), the number, the value.
     *
     * @return 0 when the engine acknowledged it, otherwise -1
     */
    public int setSingleParam(byte[] paramNumData, int value) {
        byte[] data = new byte[paramNumData.length + 2];
        // Example: enabling CHINESE_2OF5 sends data 0xFF, 0xF0, 0x98, 0x01; only the low eight
        // bits of value are sent.
        data[0] = (byte) 0xFF;
        System.arraycopy(paramNumData, 0, data, 1, paramNumData.length);
        data[data.length - 1] = (byte) value;
        byte[] reply = sendCommand(SE955Util.PARAM_SEND, SE955Util.STATUS_PERMANENT, data);
        // Any reply other than CMD_ACK, or none at all, gives -1.
        return reply != null && (reply[1] & 0xff) == SE955Util.CMD_ACK ? 0 : -1;
    }

    /**
     * The REPLY_REVISION text: software revision, board type, engine type and serial number,
     * separated by spaces.
     */
    private String[] getRevisionFields() {
        byte[] reply = sendCommand(SE955Util.REQUEST_REVISION, 0, new byte[0]);
        if (reply == null || (reply[1] & 0xff) != SE955Util.REPLY_REVISION) {
            return null;
        }
        // The text runs from the end of the header to just before the last two bytes, read as
        // ASCII.
        String text = new String(reply, SE955Util.SSI_HEADER_LENGTH,
                reply.length - SE955Util.SSI_HEADER_LENGTH - 2, StandardCharsets.US_ASCII);
        // trim and a whitespace split make runs of spaces or a leading space harmless; fewer than
        // four fields gives null, so the getters below can index up to 3.
        String[] fields = text.trim().split("\\s+");
        return fields.length >= 4 ? fields : null;
    }

    public String getSwRevision() {
        // Each getter sends its own REQUEST_REVISION, so reading all three fields costs three
        // round trips.
        String[] fields = getRevisionFields();
        return fields == null ? null : fields[0];
    }

    public String getScannerType() {
        String[] fields = getRevisionFields();
        return fields == null ? null : fields[2];
    }

    public String getScannerSerialNum() {
        String[] fields = getRevisionFields();
        return fields == null ? null : fields[3];
    }

    public void sleep() {
        // The reply, or its absence, is ignored.
        sendCommand(SE955Util.SLEEP, 0, new byte[0]);
    }

    /**
     * A lone WAKEUP byte, then the 10 ms the engine needs before it takes a command.
     */
    public void wakeUp() {
        deviceWrite(new byte[]{(byte) SE955Util.WAKEUP}, 1);
        OdmUtil.delayms(10);
    }

    public int getPowerMode() {
        return getSingleParam(PARAM_POWER_MODE);
    }

    public int setPowerMode(int mode) {
        // Only the low eight bits of mode reach the engine; the result is 0 on CMD_ACK, otherwise
        // -1.
        return setSingleParam(PARAM_POWER_MODE, mode);
    }

    public int getDecodeFormat() {
        return getSingleParam(PARAM_DECODE_FORMAT);
    }

    public int setDecodeFormat(int format) {
        return setSingleParam(PARAM_DECODE_FORMAT, format);
    }

    public int getLaserOnTime() {
        return getSingleParam(PARAM_LASER_ON_TIME);
    }

    public int getTriggerMode() {
        return getSingleParam(PARAM_TRIGGER_MODE);
    }

    public int setTriggerMode(int mode) {
        return setSingleParam(PARAM_TRIGGER_MODE, mode);
    }

    private boolean isEnable(byte[] param) {
        // Only a value of exactly 1 counts as enabled; other values and -1 for no answer both read
        // as disabled.
        return getSingleParam(param) == 1;
    }

    /**
     * Each symbology is a whole parameter whose value is written outright, so every getter and
     * setter is one transaction; setters return 0 on CMD_ACK and -1 otherwise.
     */
    public boolean isUPCAEnable() { return isEnable(UPCA); }
    public int setUPCAEnable() { return setSingleParam(UPCA, 1); }
    public int setUPCADisable() { return setSingleParam(UPCA, 0); }

    public boolean isUPCEEnable() { return isEnable(UPCE); }
    public int setUPCEEnable() { return setSingleParam(UPCE, 1); }
    public int setUPCEDisable() { return setSingleParam(UPCE, 0); }

    public boolean isUPCE1Enable() { return isEnable(UPCE1); }
    public int setUPCE1Enable() { return setSingleParam(UPCE1, 1); }
    public int setUPCE1Disable() { return setSingleParam(UPCE1, 0); }

    public boolean isEAN13Enable() { return isEnable(EAN13); }
    public int setEAN13Enable() { return setSingleParam(EAN13, 1); }
    public int setEAN13Disable() { return setSingleParam(EAN13, 0); }

    public boolean isEAN8Enable() { return isEnable(EAN8); }
    public int setEAN8Enable() { return setSingleParam(EAN8, 1); }
    public int setEAN8Disable() { return setSingleParam(EAN8, 0); }

    public boolean isCode39Enable() { return isEnable(CODE39); }
    public int setCode39Enable() { return setSingleParam(CODE39, 1); }
    public int setCode39Disable() { return setSingleParam(CODE39, 0); }

    public boolean isInterleaved2of5Enable() { return isEnable(INTERLEAVED_2OF5); }
    public int setInterleaved2of5Enable() { return setSingleParam(INTERLEAVED_2OF5, 1); }
    public int setInterleaved2of5Disable() { return setSingleParam(INTERLEAVED_2OF5, 0); }

    public boolean isDiscrete2of5Enable() { return isEnable(DISCRETE_2OF5); }
    public int setDiscrete2of5Enable() { return setSingleParam(DISCRETE_2OF5, 1); }
    public int setDiscrete2of5Disable() { return setSingleParam(DISCRETE_2OF5, 0); }

    public boolean isCodabarEnable() { return isEnable(CODABAR); }
    public int setCodabarEnable() { return setSingleParam(CODABAR, 1); }
    public int setCodabarDisable() { return setSingleParam(CODABAR, 0); }

    public boolean isCode128Enable() { return isEnable(CODE128); }
    public int setCode128Enable() { return setSingleParam(CODE128, 1); }
    public int setCode128Disable() { return setSingleParam(CODE128, 0); }

    public boolean isUCCEAN128Enable() { return isEnable(UCC_EAN128); }
    public int setUCCEAN128Enable() { return setSingleParam(UCC_EAN128, 1); }
    public int setUCCEAN128Disable() { return setSingleParam(UCC_EAN128, 0); }

    public boolean isISBT128Enable() { return isEnable(ISBT128); }
    public int setISBT128Enable() { return setSingleParam(ISBT128, 1); }
    public int setISBT128Disable() { return setSingleParam(ISBT128, 0); }

    public boolean isCode93Enable() { return isEnable(CODE93); }
    public int setCode93Enable() { return setSingleParam(CODE93, 1); }
    public int setCode93Disable() { return setSingleParam(CODE93, 0); }

    public boolean isCode11Enable() { return isEnable(CODE11); }
    public int setCode11Enable() { return setSingleParam(CODE11, 1); }
    public int setCode11Disable() { return setSingleParam(CODE11, 0); }

    public boolean isMSIEnable() { return isEnable(MSI); }
    public int setMSIEnable() { return setSingleParam(MSI, 1); }
    public int setMSIDisable() { return setSingleParam(MSI, 0); }

    /**
     * Chinese 2 of 5 and the GS1 DataBar family use two-byte numbers with the 0xF0 prefix, so
     * getSingleParam matches both bytes of each entry.
     */
    public boolean isChinese2of5Enable() { return isEnable(CHINESE_2OF5); }
    public int setChinese2of5Enable() { return setSingleParam(CHINESE_2OF5, 1); }
    public int setChinese2of5Disable() { return setSingleParam(CHINESE_2OF5, 0); }

    public boolean isGS1DataBarEnable() { return isEnable(GS1_DATABAR); }
    public int setGS1DataBarEnable() { return setSingleParam(GS1_DATABAR, 1); }
    public int setGS1DataBarDisable() { return setSingleParam(GS1_DATABAR, 0); }

    public boolean isGS1DataBarLimitedEnable() { return isEnable(GS1_DATABAR_LIMITED); }
    public int setGS1DataBarLimitedEnable() { return setSingleParam(GS1_DATABAR_LIMITED, 1); }
    public int setGS1DataBarLimitedDisable() { return setSingleParam(GS1_DATABAR_LIMITED, 0); }

    public boolean isGS1DataBarExpandedEnable() { return isEnable(GS1_DATABAR_EXPANDED); }
    public int setGS1DataBarExpandedEnable() { return setSingleParam(GS1_DATABAR_EXPANDED, 1); }
    public int setGS1DataBarExpandedDisable() { return setSingleParam(GS1_DATABAR_EXPANDED, 0); }
}
