package com.cydaza.misc;

import android.util.Log;

/**
 * The misc GPIO node that powers and triggers the scan engines. Each call opens the node, sets one
 * pin through an ioctl built from the node's magic number, and closes it again.
 */
public class MiscDevice {
    private static final String TAG = "MiscDevice";

    static {
        try {
            System.loadLibrary("miscjni");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "WARNING: Could not load libmiscjni.so");
        }
    }

    private final String mNode;
    private final int mMagic;

    public MiscDevice(String node, int magic) {
        mNode = node;
        mMagic = magic;
    }

    /** @return 0 when done, otherwise negative */
    public int setPinHigh(int pin) {
        return nativeSetPin(mNode, mMagic, pin, 1);
    }

    /** @return 0 when done, otherwise negative */
    public int setPinLow(int pin) {
        return nativeSetPin(mNode, mMagic, pin, 0);
    }

    private static native int nativeSetPin(String node, int magic, int pin, int level);
}
