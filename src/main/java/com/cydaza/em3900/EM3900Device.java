/*
 * Drives the EM3900 engine over the shared serial base: each setting access builds a packet with
 * EM3900Util, runs it through transact, and checks the reply's header, status and CRC before using
 * its data field. Reads return one whole setting byte. A bit change reads that byte, edits one bit
 * in the copy and writes it back, so each setter costs two round trips and keeps the other bits as
 * the engine reported them. deviceEnable has to succeed first, since every command needs the open
 * port, and its trigger-mode read doubles as the presence probe.
 */
package com.cydaza.em3900;

import android.util.Log;

import com.cydaza.SerialEngineDevice;

/**
 * Driver of the EM3900 2D engine on the serial port. Its settings are bits of numbered setting
 * bytes: a parameter number and a bit position address one of them.
 */
public class EM3900Device extends SerialEngineDevice {
    private static final String TAG = "EM3900Device";

    /** Bits 0-1 of setting 0x0000: 0 pulse, 1 host, 2 continuous, 3 induction. */
    private static final int PARAM_TRIGGER_MODE = 0x0000;
    /**
     * Trigger mode is the two low bits, so modes run 0 to 3, and the upper six bits of the same
     * byte are kept whenever the mode is written.
     */
    private static final int TRIGGER_MODE_MASK = 0x03;

    /** One setting byte for each symbology, enabled by its bit 0. */
    private static final int EAN13 = 0x002E;
    private static final int EAN8 = 0x002F;
    private static final int UPCA = 0x0030;
    private static final int UPCE = 0x0031;
    private static final int CODE128 = 0x0032;
    private static final int UCC_EAN128 = 0x0033;
    private static final int AIM128 = 0x0034;
    private static final int CODE39 = 0x0035;
    private static final int CODE93 = 0x0036;
    private static final int CODE11 = 0x0037;
    private static final int CODABAR = 0x0038;
    private static final int INTERLEAVED_2OF5 = 0x0039;
    private static final int INDUSTRIAL_2OF5 = 0x003A;
    private static final int STANDARD_2OF5 = 0x003B;
    private static final int MATRIX_2OF5 = 0x003C;
    private static final int MSI = 0x003D;
    private static final int PLESSEY = 0x003E;
    private static final int ISSN = 0x003F;
    private static final int ISBN = 0x0040;
    private static final int GS1_DATABAR = 0x0041;
    private static final int GS1_DATABAR_LIMITED = 0x0042;
    private static final int GS1_DATABAR_EXPANDED = 0x0043;
    private static final int PDF417 = 0x0044;
    private static final int DATA_MATRIX = 0x0045;
    private static final int QR_CODE = 0x0046;
    /**
     * Each symbology byte below is switched by this bit alone; setSingleParam writes the byte's
     * other bits back as they were read.
     */
    private static final int ENABLE_BIT = 0;

    public EM3900Device(String ttyDev) {
        // Reads return at once here, so any waiting rests on the select timeouts in the base
        // class's read and transact.
        super(ttyDev, false);
    }

    /**
     * Powers the engine, opens the port and asks for the trigger mode setting; an engine that
     * does not answer leaves the port closed.
     *
     * @return whether the engine answered
     */
    public boolean deviceEnable() {
        if (!powerAndOpen()) {
            return false;
        }
        // The probe only passes on a reply with the right header, zero status and a matching CRC
        // within the reply timeout.
        if (readSetting(PARAM_TRIGGER_MODE) < 0) {
            Log.i(TAG, "no EM3900 on " + mTty.getName());
            // After this the port is closed, so later reads and writes return -1 until
            // deviceEnable succeeds.
            deviceClose();
            return false;
        }
        return true;
    }

    /**
     * Sends one command and waits for the reply.
     *
     * @return the reply's data, or null when no good reply came
     */
    private byte[] sendCommand(int type, int address, byte[] data) {
        byte[] reply = new byte[258];
        // A reply is whole once its four header bytes have arrived and length + 2 more follow,
        // length being byte 3; a one-byte data field needs 4 + 1 + 2 = 7 bytes. The length >= 4
        // test comes first so byte 3 is never read before it has arrived. transact clears the
        // input first, so any barcode data waiting on the line is dropped.
        int total = transact(EM3900Util.buildCommand(type, address, data), reply,
                (buf, length) -> length >= 4 && length >= 4 + (buf[3] & 0xff) + 2);
        if (total < 0) {
            return null;
        }
        int length = reply[3] & 0xff;
        int crc = ((reply[4 + length] & 0xff) << 8) | (reply[5 + length] & 0xff);
        // The packet must start 0x02 0x00, the status byte must be zero, and the big-endian CRC
        // after the data must match the CRC over status, length and data (2 + length bytes from
        // offset 2); any failure gives null, the same as a timeout.
        if (EM3900Util.getPacketPrefixCode(reply, total) != EM3900Util.PREFIX_REPLY
                || reply[2] != 0x00 || crc != EM3900Util.crc16(reply, 2, 2 + length)) {
            return null;
        }
        // Only the data field is returned, without header or CRC; a zero length gives an empty
        // array.
        byte[] out = new byte[length];
        System.arraycopy(reply, 4, out, 0, length);
        return out;
    }

    /** @return the setting byte, or -1 when the engine gave none */
    private int readSetting(int address) {
        // A read sends one data byte of value 1 and takes the first data byte of the reply,
        // unsigned, so results run 0 to 255; an empty data field counts as no answer.
        byte[] data = sendCommand(EM3900Util.TYPE_READ, address, new byte[]{1});
        return data == null || data.length < 1 ? -1 : data[0] & 0xff;
    }

    private int writeSetting(int address, int value) {
        // Only the low eight bits of value are sent; any good reply yields 0, whatever its data
        // holds.
        return sendCommand(EM3900Util.TYPE_WRITE, address, new byte[]{(byte) value}) == null ? -1 : 0;
    }

    /** @return the bit, 0 or 1, or -1 when the engine gave none */
    public int getSingleParam(int paramNum, int bitposition) {
        int setting = readSetting(paramNum);
        // Example: setting 0x05 with bitposition 2 gives (5 >> 2) & 1 = 1, and with bitposition 1
        // gives 0.
        return setting < 0 ? -1 : (setting >> bitposition) & 1;
    }

    /** Sets one bit of a setting byte to value (0 or 1), leaving its other bits. */
    public int setSingleParam(int paramNum, int bitposition, int value) {
        // A failed read stops here, before anything is written.
        int setting = readSetting(paramNum);
        if (setting < 0) {
            return -1;
        }
        // Example: setting 0x05, bitposition 1, value 1 gives 0x07; bitposition 0, value 0 gives
        // 0x04. Any nonzero value counts as 1, and the byte is written even when the bit already
        // held that value.
        setting = value != 0 ? setting | (1 << bitposition) : setting & ~(1 << bitposition);
        return writeSetting(paramNum, setting);
    }

    public int getTriggerMode() {
        int setting = readSetting(PARAM_TRIGGER_MODE);
        // A byte of 0xF6 reads as mode 2; the upper bits are ignored.
        return setting < 0 ? -1 : setting & TRIGGER_MODE_MASK;
    }

    public int setTriggerMode(int mode) {
        int setting = readSetting(PARAM_TRIGGER_MODE);
        if (setting < 0) {
            return -1;
        }
        // The mode is masked as well, so mode 5 is written as 1; with a current byte of 0xF6 and
        // mode 1, the byte sent is 0xF5.
        return writeSetting(PARAM_TRIGGER_MODE, (setting & ~TRIGGER_MODE_MASK) | (mode & TRIGGER_MODE_MASK));
    }

    private boolean isEnable(int param) {
        // A failed read gives -1, so an engine that does not answer reads as disabled, and this
        // result cannot tell the two apart.
        return getSingleParam(param, ENABLE_BIT) == 1;
    }

    /**
     * Each symbology has its own setting byte: a getter is one read, and a setter is a read and a
     * write that returns 0 or -1 from setSingleParam.
     */
    public boolean isUPCAEnable() { return isEnable(UPCA); }
    public int setUPCAEnable() { return setSingleParam(UPCA, ENABLE_BIT, 1); }
    public int setUPCADisable() { return setSingleParam(UPCA, ENABLE_BIT, 0); }

    public boolean isUPCEEnable() { return isEnable(UPCE); }
    public int setUPCEEnable() { return setSingleParam(UPCE, ENABLE_BIT, 1); }
    public int setUPCEDisable() { return setSingleParam(UPCE, ENABLE_BIT, 0); }

    public boolean isEAN13Enable() { return isEnable(EAN13); }
    public int setEAN13Enable() { return setSingleParam(EAN13, ENABLE_BIT, 1); }
    public int setEAN13Disable() { return setSingleParam(EAN13, ENABLE_BIT, 0); }

    public boolean isEAN8Enable() { return isEnable(EAN8); }
    public int setEAN8Enable() { return setSingleParam(EAN8, ENABLE_BIT, 1); }
    public int setEAN8Disable() { return setSingleParam(EAN8, ENABLE_BIT, 0); }

    public boolean isCode39Enable() { return isEnable(CODE39); }
    public int setCode39Enable() { return setSingleParam(CODE39, ENABLE_BIT, 1); }
    public int setCode39Disable() { return setSingleParam(CODE39, ENABLE_BIT, 0); }

    public boolean isInterleaved2of5Enable() { return isEnable(INTERLEAVED_2OF5); }
    public int setInterleaved2of5Enable() { return setSingleParam(INTERLEAVED_2OF5, ENABLE_BIT, 1); }
    public int setInterleaved2of5Disable() { return setSingleParam(INTERLEAVED_2OF5, ENABLE_BIT, 0); }

    public boolean isCodabarEnable() { return isEnable(CODABAR); }
    public int setCodabarEnable() { return setSingleParam(CODABAR, ENABLE_BIT, 1); }
    public int setCodabarDisable() { return setSingleParam(CODABAR, ENABLE_BIT, 0); }

    public boolean isCode128Enable() { return isEnable(CODE128); }
    public int setCode128Enable() { return setSingleParam(CODE128, ENABLE_BIT, 1); }
    public int setCode128Disable() { return setSingleParam(CODE128, ENABLE_BIT, 0); }

    /**
     * UCC/EAN-128 and AIM-128 have their own bytes, 0x0033 and 0x0034, so switching Code 128 here
     * leaves them unchanged.
     */
    public boolean isUCCEAN128Enable() { return isEnable(UCC_EAN128); }
    public int setUCCEAN128Enable() { return setSingleParam(UCC_EAN128, ENABLE_BIT, 1); }
    public int setUCCEAN128Disable() { return setSingleParam(UCC_EAN128, ENABLE_BIT, 0); }

    public boolean isCode93Enable() { return isEnable(CODE93); }
    public int setCode93Enable() { return setSingleParam(CODE93, ENABLE_BIT, 1); }
    public int setCode93Disable() { return setSingleParam(CODE93, ENABLE_BIT, 0); }

    public boolean isCode11Enable() { return isEnable(CODE11); }
    public int setCode11Enable() { return setSingleParam(CODE11, ENABLE_BIT, 1); }
    public int setCode11Disable() { return setSingleParam(CODE11, ENABLE_BIT, 0); }

    public boolean isMSIEnable() { return isEnable(MSI); }
    public int setMSIEnable() { return setSingleParam(MSI, ENABLE_BIT, 1); }
    public int setMSIDisable() { return setSingleParam(MSI, ENABLE_BIT, 0); }

    public boolean isGS1DataBarEnable() { return isEnable(GS1_DATABAR); }
    public int setGS1DataBarEnable() { return setSingleParam(GS1_DATABAR, ENABLE_BIT, 1); }
    public int setGS1DataBarDisable() { return setSingleParam(GS1_DATABAR, ENABLE_BIT, 0); }

    public boolean isGS1DataBarLimitedEnable() { return isEnable(GS1_DATABAR_LIMITED); }
    public int setGS1DataBarLimitedEnable() { return setSingleParam(GS1_DATABAR_LIMITED, ENABLE_BIT, 1); }
    public int setGS1DataBarLimitedDisable() { return setSingleParam(GS1_DATABAR_LIMITED, ENABLE_BIT, 0); }

    public boolean isGS1DataBarExpandedEnable() { return isEnable(GS1_DATABAR_EXPANDED); }
    public int setGS1DataBarExpandedEnable() { return setSingleParam(GS1_DATABAR_EXPANDED, ENABLE_BIT, 1); }
    public int setGS1DataBarExpandedDisable() { return setSingleParam(GS1_DATABAR_EXPANDED, ENABLE_BIT, 0); }

    public boolean isAIM128Enable() { return isEnable(AIM128); }
    public int setAIM128Enable() { return setSingleParam(AIM128, ENABLE_BIT, 1); }
    public int setAIM128Disable() { return setSingleParam(AIM128, ENABLE_BIT, 0); }

    public boolean isISSNEnable() { return isEnable(ISSN); }
    public int setISSNEnable() { return setSingleParam(ISSN, ENABLE_BIT, 1); }
    public int setISSNDisable() { return setSingleParam(ISSN, ENABLE_BIT, 0); }

    public boolean isISBNEnable() { return isEnable(ISBN); }
    public int setISBNEnable() { return setSingleParam(ISBN, ENABLE_BIT, 1); }
    public int setISBNDisable() { return setSingleParam(ISBN, ENABLE_BIT, 0); }

    public boolean isMatrix2of5Enable() { return isEnable(MATRIX_2OF5); }
    public int setMatrix2of5Enable() { return setSingleParam(MATRIX_2OF5, ENABLE_BIT, 1); }
    public int setMatrix2of5Disable() { return setSingleParam(MATRIX_2OF5, ENABLE_BIT, 0); }

    public boolean isIndustrial25Enable() { return isEnable(INDUSTRIAL_2OF5); }
    public int setIndustrial25Enable() { return setSingleParam(INDUSTRIAL_2OF5, ENABLE_BIT, 1); }
    public int setIndustrial25Disable() { return setSingleParam(INDUSTRIAL_2OF5, ENABLE_BIT, 0); }

    public boolean isStandard25Enable() { return isEnable(STANDARD_2OF5); }
    public int setStandard25Enable() { return setSingleParam(STANDARD_2OF5, ENABLE_BIT, 1); }
    public int setStandard25Disable() { return setSingleParam(STANDARD_2OF5, ENABLE_BIT, 0); }

    public boolean isPlesseyEnable() { return isEnable(PLESSEY); }
    public int setPlesseyEnable() { return setSingleParam(PLESSEY, ENABLE_BIT, 1); }
    public int setPlesseyDisable() { return setSingleParam(PLESSEY, ENABLE_BIT, 0); }

    public boolean isPDF417Enable() { return isEnable(PDF417); }
    public int setPDF417Enable() { return setSingleParam(PDF417, ENABLE_BIT, 1); }
    public int setPDF417Disable() { return setSingleParam(PDF417, ENABLE_BIT, 0); }

    public boolean isDataMatrixEnable() { return isEnable(DATA_MATRIX); }
    public int setDataMatrixEnable() { return setSingleParam(DATA_MATRIX, ENABLE_BIT, 1); }
    public int setDataMatrixDisable() { return setSingleParam(DATA_MATRIX, ENABLE_BIT, 0); }

    public boolean isQRCodeEnable() { return isEnable(QR_CODE); }
    public int setQRCodeEnable() { return setSingleParam(QR_CODE, ENABLE_BIT, 1); }
    public int setQRCodeDisable() { return setSingleParam(QR_CODE, ENABLE_BIT, 0); }
}
