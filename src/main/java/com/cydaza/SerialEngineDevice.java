package com.cydaza;

import com.cydaza.misc.MiscDevice;
import com.cydaza.tty.TtyDevice;

/**
 * What the serial scan engines share: the serial port at 9600 8N1, power (pin 1) and the hardware
 * trigger (pin 4, low while pressed) on the misc GPIO node, and reads that take one whole decode
 * or reply.
 */
public abstract class SerialEngineDevice {
    private static final int PIN_POWER = 1;
    private static final int PIN_TRIGGER = 4;
    private static final int READ_WAIT_MS = 100;
    private static final int BYTE_GAP_MS = 20;
    private static final int REPLY_TIMEOUT_MS = 500;

    protected final TtyDevice mTty;
    private final MiscDevice mMisc;
    private final boolean mReadBlock;

    /** Decides whether the bytes read so far hold the whole reply. */
    protected interface ReplyCheck {
        boolean isWhole(byte[] reply, int length);
    }

    /**
     * @param readBlock whether reads of the port block (VMIN/VTIME) rather than return at once
     */
    protected SerialEngineDevice(String ttyDev, boolean readBlock) {
        mTty = new TtyDevice(ttyDev);
        mMisc = new MiscDevice("/dev/SE955_MISC", 0xa3);
        mReadBlock = readBlock;
    }

    /**
     * Powers the engine, with the trigger released, and opens the port.
     *
     * @return whether the port is open
     */
    protected boolean powerAndOpen() {
        mMisc.setPinHigh(PIN_POWER);
        mMisc.setPinHigh(PIN_TRIGGER);
        if (mTty.ttyOpen() <= 0) {
            return false;
        }
        mTty.ttyInit(TtyDevice.TTY_B9600, TtyDevice.TTY_CS8, TtyDevice.TTY_STOPB_1,
                TtyDevice.TTY_PAR_NONE, mReadBlock);
        mTty.ttyClrBuffer();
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
     * Waits a little for input, then reads until the line has been quiet for a short gap or the
     * buffer is full, so that one read takes one whole decode.
     *
     * @return the bytes read, 0 when nothing came, -1 when the port is closed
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
     * Drops what is waiting on the line, writes one command and reads its reply until the check
     * finds it whole.
     *
     * @return the reply's length, or -1 when no whole reply came in time
     */
    protected int transact(byte[] command, byte[] reply, ReplyCheck check) {
        if (!isOpened()) {
            return -1;
        }
        mTty.ttyClrBuffer();
        if (deviceWrite(command, 0, command.length) != command.length) {
            return -1;
        }
        int total = 0;
        long deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
        while (total < reply.length) {
            int left = (int) (deadline - System.currentTimeMillis());
            if (left <= 0 || mTty.ttySelectTimeout(left) <= 0) {
                return -1;
            }
            int n = mTty.ttyRead(reply, total, reply.length - total);
            if (n > 0) {
                total += n;
                if (check.isWhole(reply, total)) {
                    return total;
                }
            }
        }
        return -1;
    }
}
