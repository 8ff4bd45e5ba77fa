/*
 * Wraps a serial tty device that is opened and driven through native JNI calls, keeping its
 * descriptor and last settings in instance fields. A caller opens the device by path, configures
 * it with a ttyInit or ttyUsbInit overload, then reads, writes, polls or clears it, and finally
 * closes it. Every ttyInit overload fills in defaults and ends in the seven-argument version,
 * which checks the values and records speed, flow control and read mode before calling native
 * code. Reads pass the recorded read mode to native code, so configuration should come before
 * reading.
 */
package com.cydaza.tty;

import android.util.Log;

public class TtyDevice {

    /**
     * Default read mode for the overloads that take none: false selects NOBLOCK_VMIN and
     * NOBLOCK_VTIME.
     */
    public final static boolean DEF_READ_BLOCK = false;
    /**
     * Same value as O_RDWR, so the no-argument ttyOpen opens read-write without O_NOCTTY or
     * O_NONBLOCK.
     */
    public final static int DEF_OPEN_STATUS = 2;
    public final static int NOBLOCK_VMIN = 0;
    public final static int NOBLOCK_VTIME = 0;
    /**
     * Blocking pair: with VMIN 1 and VTIME 10 both above zero, ttyInit records the read mode as
     * blocking.
     */
    public final static int BLOCK_VMIN = 1;
    public final static int BLOCK_VTIME = 10;
    private final static String TAG = "TtyDevice";
    public static final int DEF_STOPBITS = 1;
    public static final int DEF_DATABITS = 8;
    public static final int DEF_PARITY = 0;

    static {
        try {
            // A missing library is only logged, so the class still loads; any native method called
            // later then throws UnsatisfiedLinkError.
            System.loadLibrary("ttyjni");
        } catch (UnsatisfiedLinkError e) {
            Log.e("TtyDevice", "WARNING: Could not load libttyjni.so");
        }
    }

    /*
     * Stop bit define
     */
    public static final int TTY_STOPB_1 = 1;
    public static final int TTY_STOPB_2 = 2;

    /*
     * Cs define
     */
    public static final int TTY_CS5 = 5;
    public static final int TTY_CS6 = 6;
    public static final int TTY_CS7 = 7;
    public static final int TTY_CS8 = 8;

    /*
     * Parity define
     */
    public static final int TTY_PAR_NONE = 0;
    public static final int TTY_PAR_EVEN = 1;
    public static final int TTY_PAR_ODD = 2;

    /*
     * Speed define
     */
    public static final int TTY_B0 = 0;
    public static final int TTY_B1200 = 1200;
    public static final int TTY_B2400 = 2400;
    public static final int TTY_B4800 = 4800;
    public static final int TTY_B9600 = 9600;
    public static final int TTY_B19200 = 19200;
    public static final int TTY_B38400 = 38400;
    public static final int TTY_B57600 = 57600;
    public static final int TTY_B115200 = 115200;
    public static final int TTY_B230400 = 230400;
    public static final int TTY_B460800 = 460800;
    public static final int TTY_B921600 = 921600;

    /*
     * Open flags, Linux's values, which fcntl.h gives in octal
     */
    public static final int O_RDONLY = 0x00000000;
    public static final int O_WRONLY = 0x00000001;
    public static final int O_RDWR = 0x00000002;
    public static final int O_NOCTTY = 00000400;
    public static final int O_APPEND = 00002000;
    public static final int O_NONBLOCK = 00004000;

    /**
     * Most native entry points take the raw descriptor, and the wrappers below pass mFd whether or
     * not the device is open.
     */
    private static native int nativeTtyOpen(String port, int flags);

    private static native int nativeTtyClose(int fd);

    private static native int nativeTtyInit(int fd, int baud, int data_bit, int stop_bit, int parity, int vmin, int vtime, boolean rtscts);

    private static native int nativeTtyUsbInit(int fd, int vmin, int vtime);

    private static native int nativeTtyRead(int fd, boolean block, byte[] buf, int offset, int size);

    private static native int nativeTtyReadBlock(int fd, boolean block, byte[] buf, int offset, int size);

    private static native int nativeTtyWrite(int fd, byte[] buf, int offset, int size);

    private static native int nativeTtySelectTimeout(int fd, int timeout);

    private static native int nativeTtyClrBuffer(int fd);

    private String mDevName = null;
    private int mSpeed = 0;
    /**
     * -1 means closed; isOpened treats only values above zero as open, so descriptor 0 counts as
     * closed.
     */
    private int mFd = -1;
    /**
     * Set by ttyInit and ttyUsbInit and handed to every read; false until one of them runs.
     */
    private boolean mReadBlock = false;
    /**
     * Kept so the six-argument ttyInit can reuse the last flow-control choice; starts false.
     */
    private boolean mRtsCts = false;

    public int getFd() {
        return mFd;
    }

    public String getName() {
        return mDevName;
    }

    public int getSpeed() {
        return mSpeed;
    }

    public boolean isOpened() {
        return mFd > 0;
    }

    public boolean isReadBlock() {
        return mReadBlock;
    }

    public boolean isRtsCtsEn() {
        return mRtsCts;
    }

    public TtyDevice(String devName) {
        mDevName = devName;
    }

    public int ttyOpen() {
        return ttyOpen(DEF_OPEN_STATUS);
    }

    public int ttyOpen(int flags) {
        // Already open, or no usable name: the current descriptor comes back unchanged, so a
        // repeat call opens nothing new, and an empty name on a never-opened device returns -1.
        if (mFd > 0 || mDevName == null || mDevName.length() <= 0) {
            return mFd;
        }
        // The native result is stored as is; isOpened reports it open only if it is above zero.
        mFd = nativeTtyOpen(mDevName, flags);
        return mFd;
    }

    public int ttyClose() {
        int ret = -1;
        // Closing a device that is not open does nothing and returns -1; otherwise mFd goes back
        // to -1 whatever the native result.
        if (mFd > 0) {
            ret = nativeTtyClose(mFd);
            mFd = -1;
        }
        return ret;
    }

    /**
     * Defaults: 8 data bits, 1 stop bit, no parity, non-blocking reads.
     */
    public int ttyInit(int baud) {
        return ttyInit(baud, DEF_DATABITS, DEF_STOPBITS, DEF_PARITY, DEF_READ_BLOCK);
    }

    public int ttyInit(int baud, boolean blocked) {
        if (blocked) {
            return ttyInit(baud, DEF_DATABITS, DEF_STOPBITS, DEF_PARITY, BLOCK_VMIN, BLOCK_VTIME);
        } else {
            return ttyInit(baud, DEF_DATABITS, DEF_STOPBITS, DEF_PARITY, NOBLOCK_VMIN, NOBLOCK_VTIME);
        }
    }

    public int ttyInit(int baud, int data_bit, int stop_bit, int parity) {
        return ttyInit(baud, data_bit, stop_bit, parity, DEF_READ_BLOCK);
    }

    public int ttyInit(int baud, int data_bit, int stop_bit, int parity, boolean use_block) {
        if (use_block) {
            return ttyInit(baud, data_bit, stop_bit, parity, BLOCK_VMIN, BLOCK_VTIME);
        } else {
            return ttyInit(baud, data_bit, stop_bit, parity, NOBLOCK_VMIN, NOBLOCK_VTIME);
        }
    }

    public int ttyInit(int baud, int data_bit, int stop_bit, int parity, boolean use_block, boolean rtscts) {
        if (use_block) {
            return ttyInit(baud, data_bit, stop_bit, parity, BLOCK_VMIN, BLOCK_VTIME, rtscts);
        } else {
            return ttyInit(baud, data_bit, stop_bit, parity, NOBLOCK_VMIN, NOBLOCK_VTIME, rtscts);
        }
    }

    public int ttyInit(int baud, int data_bit, int stop_bit, int parity, int vmin, int vtime) {
        // Keeps the flow-control setting recorded by the previous ttyInit, or false if there was
        // none.
        return ttyInit(baud, data_bit, stop_bit, parity, vmin, vtime, mRtsCts);

    }

    public int ttyInit(int baud, int data_bit, int stop_bit, int parity, int vmin, int vtime, boolean rtscts) {
        // Invalid values return -1 before any field changes, so the previous settings stay
        // recorded.
        if (baud < 0 || vmin < 0 || vtime < 0) {
            return -1;
        }
        if (data_bit != TTY_CS5 && data_bit != TTY_CS6 && data_bit != TTY_CS7 && data_bit != TTY_CS8) {
            return -1;
        }
        if (stop_bit != TTY_STOPB_1 && stop_bit != TTY_STOPB_2) {
            return -1;
        }
        if (parity != TTY_PAR_EVEN && parity != TTY_PAR_ODD && parity != TTY_PAR_NONE) {
            return -1;
        }

        // Recorded before the native call, so these fields change even if native configuration
        // then fails.
        mSpeed = baud;
        mRtsCts = rtscts;
        // Blocking only when both are positive: vmin 1 with vtime 10 gives true, but vmin 1 with
        // vtime 0 gives false.
        if (vmin > 0 && vtime > 0) {
            mReadBlock = true;
        } else {
            mReadBlock = false;
        }

        return nativeTtyInit(mFd, baud, data_bit, stop_bit, parity, vmin, vtime, rtscts);
    }

    /**
     * Sets read timing only, not speed or framing, and records block as the read mode directly.
     */
    public int ttyUsbInit(boolean block) {
        mReadBlock = block;
        if (block) {
            return nativeTtyUsbInit(mFd, BLOCK_VMIN, BLOCK_VTIME);
        } else {
            return nativeTtyUsbInit(mFd, NOBLOCK_VMIN, NOBLOCK_VTIME);
        }

    }

    public int ttyUsbInit(boolean block, int vtime) {
        mReadBlock = block;
        if (block) {
            // Integer division: a vtime of 1500 becomes 15, and any value below 100 becomes 0
            // while VMIN stays 1.
            return nativeTtyUsbInit(mFd, BLOCK_VMIN, vtime / 100);
        } else {
            return nativeTtyUsbInit(mFd, NOBLOCK_VMIN, NOBLOCK_VTIME);
        }

    }

    public int ttyRead(byte buf[]) {
        // buf.length is read in Java, so a null buf throws NullPointerException before native code
        // runs.
        return nativeTtyRead(mFd, mReadBlock, buf, 0, buf.length);
    }

    public int ttyRead(byte buf[], int size) {
        return nativeTtyRead(mFd, mReadBlock, buf, 0, size);
    }

    public int ttyRead(byte buf[], int offset, int size) {
        return nativeTtyRead(mFd, mReadBlock, buf, offset, size);
    }

    public int ttyReadBlock(byte buf[]) {
        if (buf != null) {
            return ttyReadBlock(buf, 0, buf.length);
        }
        // A null buffer is still passed on, with size 0.
        return ttyReadBlock(buf, 0, 0);
    }

    public int ttyReadBlock(byte buf[], int size) {
        return ttyReadBlock(buf, 0, size);
    }

    public int ttyReadBlock(byte buf[], int offset, int size) {
        // Passes the recorded read mode just as ttyRead does; only the native entry point differs.
        return nativeTtyReadBlock(mFd, mReadBlock, buf, offset, size);
    }

    public int ttyWrite(byte buf[]) {
        // Returns the native result unchanged, with no check that the device is open.
        return nativeTtyWrite(mFd, buf, 0, buf.length);
    }

    public int ttyWrite(byte buf[], int size) {
        return nativeTtyWrite(mFd, buf, 0, size);
    }

    public int ttyWrite(byte buf[], int offset, int size) {
        return nativeTtyWrite(mFd, buf, offset, size);
    }

    /**
     * Polls any descriptor, not only this device's, with a fixed timeout of 1.
     */
    public int ttySelect(int fd) {
        return ttySelectTimeout(fd, 1);
    }

    public int ttySelectTimeout(int fd, int timeout) {
        return nativeTtySelectTimeout(fd, timeout);
    }

    /**
     * Polls this device through mFd, which is -1 while closed.
     */
    public int ttySelect() {
        return ttySelect(mFd);
    }

    public int ttySelectTimeout(int timeout) {
        return ttySelectTimeout(mFd, timeout);
    }

    /*
     * Discards stale data held in the tty buffer.
     */
    public int ttyClrBuffer() {
        return nativeTtyClrBuffer(mFd);
    }
}
