package com.cydaza.n4313;

import android.util.Log;

import com.cydaza.misc.MiscDevice;
import com.cydaza.tty.TtyDevice;

import java.nio.charset.StandardCharsets;

/**
 * Driver of the N4313 1D engine on the serial port at 9600 8N1, with power and the hardware
 * trigger on the misc GPIO node. Its settings are text commands: SYN 'M' CR, the command, its
 * value (or '?' to query it) and '.', answered with the command, the value and ACK (or ENQ/NAK),
 * then '.'.
 */
public class N4313Device {
    private static final String TAG = "N4313Device";

    private static final int PIN_POWER = 1;
    private static final int PIN_TRIGGER = 4;
    private static final int REPLY_TIMEOUT_MS = 500;
    private static final int READ_WAIT_MS = 100;
    private static final int BYTE_GAP_MS = 20;
    private static final byte[] PREFIX = {0x16, 'M', 0x0D};
    private static final byte TERMINATOR = '.';
    private static final byte ACK = 0x06;
    private static final byte[] SERIAL_NUMBER = {'S', 'E', 'R', 'N', 'U', 'M'};
    private static final byte[] QUERY = {'?'};

    private final TtyDevice mTty;
    private final MiscDevice mMisc;
    private final boolean mReadBlock;

    /**
     * @param readBlock whether reads of the port block (VMIN/VTIME) rather than return at once
     */
    public N4313Device(String ttyDev, boolean readBlock) {
        mTty = new TtyDevice(ttyDev);
        mMisc = new MiscDevice("/dev/SE955_MISC", 0xa3);
        mReadBlock = readBlock;
    }

    /**
     * Powers the engine, opens the port and asks for the serial number; an engine that does not
     * answer leaves the port closed.
     *
     * @return whether the engine answered
     */
    public boolean deviceEnable() {
        mMisc.setPinHigh(PIN_POWER);
        mMisc.setPinHigh(PIN_TRIGGER);
        if (mTty.ttyOpen() <= 0) {
            return false;
        }
        mTty.ttyInit(TtyDevice.TTY_B9600, TtyDevice.TTY_CS8, TtyDevice.TTY_STOPB_1,
                TtyDevice.TTY_PAR_NONE, mReadBlock);
        mTty.ttyClrBuffer();
        if (getScannerSerialNum() == null) {
            Log.i(TAG, "no N4313 on " + mTty.getName());
            mTty.ttyClose();
            return false;
        }
        return true;
    }

    public boolean deviceDisable() {
        mMisc.setPinLow(PIN_TRIGGER);
        return mMisc.setPinLow(PIN_POWER) == 0;
    }

    public void deviceClose() {
        mTty.ttyClose();
    }

    public boolean isOpened() {
        return mTty.isOpened();
    }

    public void doHwTriggerDown() {
        mMisc.setPinLow(PIN_TRIGGER);
    }

    public void doHwTriggerUp() {
        mMisc.setPinHigh(PIN_TRIGGER);
    }

    /**
     * Waits a little for input, then reads until the line has been quiet for a short gap.
     *
     * @return the bytes read, 0 when nothing came, -1 on error
     */
    public int deviceRead(byte[] buf, int offset, int len) {
        if (!isOpened()) {
            return -1;
        }
        int total = 0;
        int wait = READ_WAIT_MS;
        while (total < len && mTty.ttySelectTimeout(wait) > 0) {
            int n = mTty.ttyRead(buf, offset + total, len - total);
            if (n <= 0) {
                break;
            }
            total += n;
            wait = BYTE_GAP_MS;
        }
        return total;
    }

    public int deviceWrite(byte[] data, int offset, int len) {
        if (!isOpened()) {
            return -1;
        }
        return mTty.ttyWrite(data, offset, len);
    }

    /**
     * Sends one command with its value and waits for the reply.
     *
     * @return the value the engine acknowledged, or null when it refused or did not answer
     */
    private String sendCommand(byte[] command, byte[] value) {
        if (!isOpened()) {
            return null;
        }
        mTty.ttyClrBuffer();
        byte[] packet = new byte[PREFIX.length + command.length + value.length + 1];
        System.arraycopy(PREFIX, 0, packet, 0, PREFIX.length);
        System.arraycopy(command, 0, packet, PREFIX.length, command.length);
        System.arraycopy(value, 0, packet, PREFIX.length + command.length, value.length);
        packet[packet.length - 1] = TERMINATOR;
        if (deviceWrite(packet, 0, packet.length) != packet.length) {
            return null;
        }
        byte[] reply = new byte[256];
        int total = 0;
        long deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline && total < reply.length) {
            int left = (int) (deadline - System.currentTimeMillis());
            if (mTty.ttySelectTimeout(Math.max(left, 1)) <= 0) {
                continue;
            }
            int n = mTty.ttyRead(reply, total, reply.length - total);
            if (n <= 0) {
                continue;
            }
            total += n;
            if (reply[total - 1] == TERMINATOR) {
                if (total < command.length + 2 || reply[total - 2] != ACK) {
                    return null;
                }
                return new String(reply, command.length, total - command.length - 2, StandardCharsets.US_ASCII);
            }
        }
        return null;
    }

    /**
     * @return 0 when the engine took the value, -1 when it refused it or did not answer
     */
    public int setSingleParam(byte[] command, byte[] value) {
        return sendCommand(command, value) == null ? -1 : 0;
    }

    public String getScannerSerialNum() {
        return sendCommand(SERIAL_NUMBER, QUERY);
    }
}
