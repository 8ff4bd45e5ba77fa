/*
 * Drives a barcode scanner that can be any of six models or a plain serial reader, and picks one
 * backend on each call from the current mScannerModel value. Detection probes the backends in turn
 * through checkScanType and saves the winner as a system property. getScannerModel reads that
 * property back, and open() with no argument relies on it. A normal session detects, opens,
 * optionally tunes parameters, runs startDecode, readBarcode and stopDecode, then closes. Every
 * dispatch switches on mScannerModel, and the trigger methods do nothing unless mOpened is true.
 * When the current model lacks a feature, the model-specific calls return -1, false or null.
 */
package com.cydaza.scan;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;

import com.cydaza.OdmUtil;
import com.cydaza.em3900.EM3900Device;
import com.cydaza.em3900.EM3900Util;
import com.cydaza.misc.MiscDevice;
import com.cydaza.n4313.N4313Device;
import com.cydaza.se4500.SE4500Device;
import com.cydaza.se4750.SE4750Device;
import com.cydaza.se955.SE955Device;
import com.cydaza.se955.SE955Util;
import com.cydaza.tty.TtyDevice;
import com.cydaza.ue966.UE966Device;
import com.cydaza.ue966.UE966Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class ScanDevice {
    private static final String TAG = "ScanDevice";
    private static final boolean DEBUG = true;

    /**
     * Sets the buffer size readBarcode uses for N4313 and the default serial path. The SE955,
     * UE966 and EM3900 paths allocate 258 bytes instead.
     */
    private static final int DEF_READ_BUF_LENGTH = 256;  // 256 bytes

    /**
     * These are the values mScannerModel holds. open(int) and checkScanType(int) accept them, and
     * getScannerModel returns them. No constant has the value 2, so passing 2 to open(int) takes
     * the default serial path.
     */
    public static final int SCANNER_DEF = 0;
    public static final int SCANNER_SE955 = 1;
    public static final int SCANNER_UE966 = 3;
    public static final int SCANNER_EM3900 = 4;
    public static final int SCANNER_SE4500 = 5;
    public static final int SCANNER_SE4750 = 6;
    public static final int SCANNER_N4313 = 7;

    /**
     * This property is read once, in the constructor. When it is unset, every serial backend falls
     * back to the default tty path given there.
     */
    private static final String RO_SCAN_TTYDEV = "ro.scan.ttydev";

    /**
     * Both checkScanType overloads write this property through setPropScanType, and
     * getScannerModel reads it. The six model strings below are the only values that map to a
     * non-default model. Any other value, including DEF_SCAN, maps to SCANNER_DEF.
     */
    public static final String PERSIST_SCAN_TYPE = "persist.sys.scan.type";
    private static final String SCAN_TYPE_DEF_SCAN = "DEF_SCAN";
    private static final String SCAN_TYPE_1D_SE955 = "1D_SE955";
    private static final String SCAN_TYPE_1D_UE966 = "1D_UE966";
    private static final String SCAN_TYPE_1D_N4313 = "1D_N4313";
    private static final String SCAN_TYPE_2D_EM3900 = "2D_EM3900";
    private static final String SCAN_TYPE_2D_SE4500 = "2D_SE4500";
    private static final String SCAN_TYPE_2D_SE4750 = "2D_SE4750";

    /**
     * check1DSE955 matches these two strings with contains() against the type string the device
     * reports. Either match selects the SE955 backend.
     */
    private static final String SE955_TYPE = "SE-955";
    private static final String SE965_TYPE = "SE-965";
    private static final String SE955_SWREVISION = "NBRSYPA";
    /**
     * check1DUE966 matches this prefix with startsWith() against the software revision. The match
     * is case-sensitive.
     */
    private static final String UE966_SWREVISION = "uE966";

    /**
     * getTriggerMode returns these values after parse1DTriggerMode or parse2DTriggerMode has
     * translated the device's raw code. Any raw code those helpers do not list becomes -1.
     */
    public static final int SCANNER_TRIGGER_MODE_UNKNOWN = -1;
    public static final int SCANNER_TRIGGER_MODE_PULSE = 1;
    public static final int SCANNER_TRIGGER_MODE_LEVEL = 2;
    public static final int SCANNER_TRIGGER_MODE_CONTINUOUS = 3;
    public static final int SCANNER_TRIGGER_MODE_INDUCTION = 4;
    public static final int SCANNER_TRIGGER_MODE_BLINKING = 5;
    public static final int SCANNER_TRIGGER_MODE_HOST = 6;

    public static final int CODING_FORMAT_UNICODE = 0x00;
    public static final int CODING_FORMAT_GBK = 0x01;

    /**
     * Each backend gets one wrapper, built in the constructor and kept for the object's lifetime.
     * Only the wrapper selected by mScannerModel is used by open, close, read, write and the
     * feature methods.
     */
    private SE955Device mSE955Device;
    private N4313Device mN4313Device;
    private UE966Device mUE966Device;
    private EM3900Device mEM3900Device;
    private MiscDevice mMiscDevice;
    private TtyDevice mTtyDev;
    private SE4500Device mSE4500Device;
    private SE4750Device mSE4750Device;

    /**
     * open() fills this from the device, for SE955 and UE966 only, after it has written the power
     * mode and decode format.
     */
    private int mLaserOnTime = 0;
    /**
     * open() caches the device's decode format here for SE955 and UE966. readBarcode uses it to
     * pick the packet it accepts, so it stays 0 until open() has run for one of those models.
     */
    private int mDecodeFormat = 0;
    /**
     * open() sets this flag, close() sets it to the inverse of its result, and sleep and wakeUp
     * also update it. Only startDecode and stopDecode check it; read, write and the parameter
     * calls do not.
     */
    private boolean mOpened = false;
    /**
     * This value is passed to ttyInit on the default serial path. Nothing in this class assigns
     * it, so it stays false.
     */
    private boolean mReadBlock = false;
    /**
     * getScannerModel, the probes and open(int) all assign this field. close, read, write and
     * every feature method dispatch on it, so it must match the backend that is actually open.
     */
    private int mScannerModel = SCANNER_DEF;
    /**
     * A probe changes this only when it succeeds, and nothing resets it to DEF_SCAN. That is why a
     * later checkScanType() keeps an earlier result.
     */
    private String mScanType = SCAN_TYPE_DEF_SCAN;
    /**
     * These are scratch flags for the probes. When both are true, a probe has claimed the hardware
     * and every later probe skips its work. Both checkScanType overloads clear them before
     * probing.
     */
    private boolean mDeviceEnable = false;
    private boolean mDeviceOpen = false;
    /**
     * Any non-zero value lets stopDecode release the trigger. With 0, stopDecode does nothing for
     * every model.
     */
    private int mScannerLongPressMode = 0;
    /**
     * Only the SE4500 branch of readBarcode sets this field. getCodeType hands it out once and
     * then clears it.
     */
    private String mCodeType = null;

    public ScanDevice(Context context) {

        // SE955, N4313, UE966, EM3900 and the raw tty wrapper all receive this same path. Only one
        // of them should be opened at a time, which the mScannerModel dispatch maintains.
        String ttydev = SystemProperties.get(RO_SCAN_TTYDEV, "/dev/ttyHSL2");
        mSE955Device = new SE955Device(ttydev, false);
        mN4313Device = new N4313Device(ttydev, false);
        mUE966Device = new UE966Device(ttydev);
        mEM3900Device = new EM3900Device(ttydev);
        // The misc device drives the numbered pins that the default serial path raises and lowers
        // in open, close, startDecode and stopDecode.
        mMiscDevice = new MiscDevice("/dev/SE955_MISC", 0xa3);
        mTtyDev = new TtyDevice(ttydev);
        // The two imager backends take the Context instead of a tty path. read() and write() do
        // not serve them; they supply barcodes through their own readBarcode.
        mSE4500Device = new SE4500Device(context);
        mSE4750Device = new SE4750Device(context);
    }

    public int getScannerModel() {

        // The persisted string maps to a constant, and the result is also stored in mScannerModel.
        // For example, "2D_EM3900" gives 4, and an unset property gives 0. Because close and the
        // other dispatches use that field, calling this on an open device whose property names
        // another model redirects them.
        String scantype = SystemProperties.get(PERSIST_SCAN_TYPE, SCAN_TYPE_DEF_SCAN);
        Log.i(TAG, "getScannerModel = " + scantype);
        if (SCAN_TYPE_1D_SE955.equals(scantype)) {
            mScannerModel = SCANNER_SE955;
        } else if (SCAN_TYPE_1D_UE966.equals(scantype)) {
            mScannerModel = SCANNER_UE966;
        } else if (SCAN_TYPE_1D_N4313.equals(scantype)) {
            mScannerModel = SCANNER_N4313;
        } else if (SCAN_TYPE_2D_EM3900.equals(scantype)) {
            mScannerModel = SCANNER_EM3900;
        } else if (SCAN_TYPE_2D_SE4500.equals(scantype)) {
            mScannerModel = SCANNER_SE4500;
        } else if (SCAN_TYPE_2D_SE4750.equals(scantype)) {
            mScannerModel = SCANNER_SE4750;
        } else {
            mScannerModel = SCANNER_DEF;
        }

        return mScannerModel;
    }

    private void setPropScanType(String scantype) {

        // The property name starts with "persist.", so on Android the value survives a reboot.
        // getScannerModel can then pick the model without probing again.
        Log.i(TAG, "set ScanType = " + scantype);

        SystemProperties.set(PERSIST_SCAN_TYPE, scantype);
    }

    public void checkScanType() {

        // Probing opens and closes each candidate in turn, so do not call this while another
        // backend is open on the same tty.
        Log.d(TAG, "checkScanType = " + mScanType);

        // Both flags are cleared here so that the first probe's guard lets it run even if an
        // earlier call left them set.
        mDeviceEnable = false;
        mDeviceOpen = false;

        // Each later probe runs only while mScanType is still DEF_SCAN, so the first successful
        // probe wins. If a previous call already detected a model, every guard fails and that
        // result is persisted again.
        if (mScanType.equals(SCAN_TYPE_DEF_SCAN)) {
            check1DSE955();
        }

        if (mScanType.equals(SCAN_TYPE_DEF_SCAN)) {
            check1DUE966();
        }

        if (mScanType.equals(SCAN_TYPE_DEF_SCAN)) {
            // The two imager probes read the same file and compare it with different strings, so
            // at most one of them can match.
            check2DSE4500();
        }

        if (mScanType.equals(SCAN_TYPE_DEF_SCAN)) {
            check2DSE4750();
        }

        // N4313 and EM3900 accept any port that enables and opens, with no identity check. Running
        // them earlier would let them claim a port that an SE955 or UE966 should own.
        if (mScanType.equals(SCAN_TYPE_DEF_SCAN)) {
            check1DN4313();
        }

        if (mScanType.equals(SCAN_TYPE_DEF_SCAN)) {
            check2DEM3900();
        }

        // The property is written even when no probe matched. In that case it holds whatever
        // mScanType already was, which is DEF_SCAN on a fresh object.
        setPropScanType(mScanType);
    }

    /**
     * This overload probes only the requested model. If that probe fails, mScanType keeps its
     * previous value and that value is persisted. SCANNER_DEF and unknown values skip probing but
     * still rewrite the property.
     */
    public void checkScanType(int Type) {

        mDeviceEnable = false;
        mDeviceOpen = false;

        switch (Type) {
            case SCANNER_SE955:
                check1DSE955();
                break;
            case SCANNER_UE966:
                check1DUE966();
                break;
            case SCANNER_EM3900:
                check2DEM3900();
                break;
            case SCANNER_SE4500:
                check2DSE4500();
                break;
            case SCANNER_SE4750:
                check2DSE4750();
                break;
            case SCANNER_N4313:
                check1DN4313();
                break;
            default:
                break;
        }

        setPropScanType(mScanType);
    }

    private void check1DSE955() {

        Log.i(TAG, "check SE955");

        // The body runs unless an earlier probe left both flags true. Within checkScanType(int),
        // the reset just before means it always runs.
        if (!mDeviceEnable || !mDeviceOpen) {
            // Both the enable result and the open state must be true before the device is asked to
            // identify itself.
            mDeviceEnable = mSE955Device.deviceEnable();
            mDeviceOpen = mSE955Device.isOpened();
            if (mDeviceEnable && mDeviceOpen) {
                String scannerType = mSE955Device.getScannerType();
                // A null reply, or a reply containing neither type string, counts as a failed
                // probe. A string with extra text around "SE-955" still matches, because
                // contains() is used.
                if (scannerType != null && scannerType.contains(SE955_TYPE)) {
                    mScanType = SCAN_TYPE_1D_SE955;
                    mScannerModel = SCANNER_SE955;
                    Log.d(TAG, "Scanner Type = SE-955");
                } else if (scannerType != null && scannerType.contains(SE965_TYPE)) {
                    mScanType = SCAN_TYPE_1D_SE955;
                    mScannerModel = SCANNER_SE955;
                    Log.d(TAG, "Scanner Type = SE-965");
                } else {
                    // Clearing the flags here lets the next probe's guard pass, even though the
                    // port enabled and opened.
                    mDeviceEnable = false;
                    mDeviceOpen = false;
                }
            } else {
                Log.i(TAG, "not SE955");
            }

            // The port is always closed and disabled, whether or not the probe matched. open()
            // therefore has to enable it again.
            mSE955Device.deviceClose();
            mSE955Device.deviceDisable();
        }
    }

    private void check1DUE966() {

        Log.i(TAG, "check UE966");

        if (!mDeviceEnable || !mDeviceOpen) {
            mDeviceEnable = mUE966Device.deviceEnable();
            mDeviceOpen = mUE966Device.isOpened();
            if (mDeviceEnable && mDeviceOpen) {
                String swRevision = mUE966Device.getSwRevision();
                // For example, "uE966-1.0" matches and "UE966" does not. A null revision is
                // treated as a failed probe.
                if (swRevision != null && swRevision.startsWith(UE966_SWREVISION)) {
                    mScanType = SCAN_TYPE_1D_UE966;
                    mScannerModel = SCANNER_UE966;

                } else {
                    mDeviceEnable = false;
                    mDeviceOpen = false;
                }
            } else {
                Log.i(TAG, "not UE966 ");
            }

            // As with SE955, probing never leaves the UE966 port open.
            mUE966Device.deviceClose();
            mUE966Device.deviceDisable();
        }
    }

    private void check1DN4313() {

        Log.i(TAG, "check N4313");

        if (!mDeviceEnable || !mDeviceOpen) {
            // Success here depends only on the port enabling and opening. No identity string is
            // read.
            mDeviceEnable = mN4313Device.deviceEnable();
            mDeviceOpen = mN4313Device.isOpened();
            Log.i(TAG, "mDeviceEnable = " + mDeviceEnable);
            Log.i(TAG, "mDeviceOpen = " + mDeviceOpen);
            if (mDeviceEnable && mDeviceOpen) {
                mScanType = SCAN_TYPE_1D_N4313;
                mScannerModel = SCANNER_N4313;
            } else {
                Log.i(TAG, "not N4313");
            }

            // The port is closed and disabled even on success. The result survives only in
            // mScanType and mScannerModel.
            mN4313Device.deviceClose();
            mN4313Device.deviceDisable();
        }
    }

    private void check2DEM3900() {

        Log.i(TAG, "check EM3900");

        if (!mDeviceEnable || !mDeviceOpen) {
            // Like N4313, this accepts any device that enables and opens. In checkScanType() it
            // runs last.
            mDeviceEnable = mEM3900Device.deviceEnable();
            mDeviceOpen = mEM3900Device.isOpened();
            if (mDeviceEnable && mDeviceOpen) {
                mScanType = SCAN_TYPE_2D_EM3900;
                mScannerModel = SCANNER_EM3900;
            } else {
                Log.i(TAG, "not EM3900");
            }

            mEM3900Device.deviceClose();
            mEM3900Device.deviceDisable();
        }
    }

    private static final String SE4500_SCAN_FILE = "/sys/devices/virtual/misc/moto_sdl/2d_exist_type";

    private void check2DSE4500() {

        Log.i(TAG, "check SE4500");
        // The imager probe reads a sysfs-style file instead of opening a port. A missing file
        // means the probe failed.
        File motofile = new File(SE4500_SCAN_FILE);
        if (!motofile.exists()) {
            Log.i(TAG, "not SE4500");
            return;
        }

        try {
            BufferedReader input = new BufferedReader(new FileReader(motofile));
            // Only the first line counts. An empty file makes readLine return null, so equals()
            // throws; the catch below treats that as "not SE4500".
            String se4500exist = input.readLine();
            input.close();
            // The comparison is exact and case-sensitive, so "se4500 " with a trailing space or
            // "SE4500" does not match.
            if (!se4500exist.equals("se4500")) {
                Log.i(TAG, "not SE4500");
            } else {
                // Both flags are set without opening any hardware. The only effect is to stop
                // later probes, since this probe ignores the flag guard the serial probes use.
                mDeviceEnable = true;
                mDeviceOpen = true;
                mScanType = SCAN_TYPE_2D_SE4500;
                mScannerModel = SCANNER_SE4500;
            }

        } catch (Exception e) {
            // Any failure to read the file is logged and the probe simply fails. mScanType stays
            // unchanged.
            Log.i(TAG, "not SE4500");
            e.printStackTrace();
        }
    }

    private static final String SE4750_SCAN_FILE = "/sys/devices/virtual/misc/moto_sdl/2d_exist_type";

    private void check2DSE4750() {

        Log.i(TAG, "check SE4750");
        // The file path is the same one the SE4500 probe reads, so the file's first line alone
        // decides which imager is present.
        File motofile = new File(SE4750_SCAN_FILE);
        if (!motofile.exists()) {
            Log.i(TAG, "not SE4750");
            return;
        }

        try {
            BufferedReader input = new BufferedReader(new FileReader(motofile));
            String se4750exist = input.readLine();
            input.close();
            // This is an exact match on "se4750". In checkScanType() this probe runs only if the
            // SE4500 probe did not match.
            if (!se4750exist.equals("se4750")) {
                Log.i(TAG, "not SE4750");
            } else {
                // Like the SE4500 probe, this claims the imager from the file alone, without
                // opening the device.
                mDeviceEnable = true;
                mDeviceOpen = true;
                mScanType = SCAN_TYPE_2D_SE4750;
                mScannerModel = SCANNER_SE4750;
            }

        } catch (Exception e) {
            Log.i(TAG, "not SE4750");
            e.printStackTrace();
        }
    }

    public boolean isOpened() {

        // This returns the flag as the last open, close, sleep or wakeUp left it. It does not
        // query the hardware.
        return mOpened;
    }

    public boolean open() {

        // The model comes from the persisted property, not from a fresh probe. If no checkScanType
        // call has ever stored a model, this opens the default serial path.
        return open(getScannerModel());
    }

    public boolean open(int scannerModel) {

        boolean ret = false;
        // The model is stored before the switch so the model checks inside setSE955SingleParam and
        // setUE966SingleParam pass. It also makes close() dispatch to the backend opened here.
        mScannerModel = scannerModel;
        Log.d(TAG, "open >> mScannerModel = " + mScannerModel);
        switch (mScannerModel) {
            case SCANNER_SE955:
                // The return value of deviceEnable is not used. Success is judged only by
                // isOpened().
                mSE955Device.deviceEnable();
                ret = mSE955Device.isOpened();
                Log.d(TAG, "SCANNER_SE955 ret = " + ret);
                if (ret) {
                    // Each setting is written only when the device reports a different value,
                    // which avoids an extra write when it already matches.
                    if (1 != mSE955Device.getPowerMode()) {
                        mSE955Device.setPowerMode(1);
                    }

                    // A decode format of 0 makes readBarcode accept only packets whose opcode
                    // parses as 0, returning them as raw ASCII.
                    if (0 != mSE955Device.getDecodeFormat()) {
                        mSE955Device.setDecodeFormat(0);
                    }

                    // 0x8a equals 136, the parameter number setScanTimeOut writes. Every open
                    // therefore resets it to 0, so call setScanTimeOut after open() or its value
                    // is lost.
                    setSE955SingleParam(0x8a, 0);
                    // Both values are read after the writes above, so they reflect what the device
                    // holds after configuration.
                    mLaserOnTime = mSE955Device.getLaserOnTime();
                    mDecodeFormat = mSE955Device.getDecodeFormat();
                }
                break;
            case SCANNER_UE966:
                mUE966Device.deviceEnable();
                ret = mUE966Device.isOpened();
                Log.d(TAG, "SCANNER_UE966 ret = " + ret);
                if (ret) {
                    // UE966 is put into power mode 0, whereas SE955 above is put into mode 1.
                    if (0 != mUE966Device.getPowerMode()) {
                        mUE966Device.setPowerMode(0);
                    }

                    if (0 != mUE966Device.getDecodeFormat()) {
                        mUE966Device.setDecodeFormat(0);
                    }

                    // As with SE955, this zeroes parameter 136. Any timeout set before open() is
                    // overwritten.
                    setUE966SingleParam(0x8a, 0);
                    mLaserOnTime = mUE966Device.getLaserOnTime();
                    mDecodeFormat = mUE966Device.getDecodeFormat();
                }
                break;
            case SCANNER_EM3900:
                // EM3900 gets no configuration at open. The result is just whether the port
                // opened.
                mEM3900Device.deviceEnable();
                ret = mEM3900Device.isOpened();
                break;
            case SCANNER_SE4500:
                // The imager's open() return value is ignored. isOpened() decides the result.
                mSE4500Device.open();
                ret = mSE4500Device.isOpened();
                Log.d(TAG, "SCANNER_SE4500 ret = " + ret);
                break;
            case SCANNER_SE4750:
                mSE4750Device.open();
                ret = mSE4750Device.isOpened();
                Log.d(TAG, "SCANNER_SE4750 ret = " + ret);
                break;
            case SCANNER_N4313:
                mN4313Device.deviceEnable();
                ret = mN4313Device.isOpened();
                Log.d(TAG, "SCANNER_N4313 ret = " + ret);
                break;
            case SCANNER_DEF:
            default:
                // Six pins are raised, but only pin 1's result counts. A return of 0 from
                // setPinHigh is treated as success. Pin 3 is not touched.
                mMiscDevice.setPinHigh(0);
                ret = (mMiscDevice.setPinHigh(1) == 0) ? true : false;
                mMiscDevice.setPinHigh(2);
                mMiscDevice.setPinHigh(4);
                mMiscDevice.setPinHigh(5);
                mMiscDevice.setPinHigh(6);

                // A descriptor of 0 or below fails the open, so fd 0 is also treated as failure.
                int fd = mTtyDev.ttyOpen();
                Log.e(TAG, "fd = " + fd);
                if (ret && fd > 0) {
                    // The port is configured for 9600 baud, 8 data bits, 1 stop bit and no parity.
                    // Only after this does the default path report success.
                    mTtyDev.ttyInit(TtyDevice.TTY_B9600, TtyDevice.TTY_CS8, TtyDevice.TTY_STOPB_1,
                            TtyDevice.TTY_PAR_NONE, mReadBlock);
                    ret = true;
                } else {
                    ret = false;
                }
                break;
        }

        // mOpened mirrors only this call's result. A failed open clears it even if a previous open
        // had succeeded.
        mOpened = ret;

        return ret;
    }

    public boolean close() {

        boolean ret = false;

        // The dispatch uses the model set by the last open(int), the probes or getScannerModel.
        // Any of those calls made after open changes which backend gets closed.
        Log.e(TAG, "close() >> mScannerModel = " + mScannerModel);
        switch (mScannerModel) {
            case SCANNER_SE955:
                mSE955Device.deviceClose();
                // For the serial models, the result comes from deviceDisable. The deviceClose
                // result is not used.
                ret = mSE955Device.deviceDisable();
                break;
            case SCANNER_UE966:
                mUE966Device.deviceClose();
                ret = mUE966Device.deviceDisable();
                break;
            case SCANNER_EM3900:
                mEM3900Device.deviceClose();
                ret = mEM3900Device.deviceDisable();
                break;
            case SCANNER_SE4500:
                ret = mSE4500Device.close();
                break;
            case SCANNER_SE4750:
                ret = mSE4750Device.close();
                break;
            case SCANNER_N4313:
                mN4313Device.deviceClose();
                ret = mN4313Device.deviceDisable();
                break;
            case SCANNER_DEF:
            default:
                // This mirrors open in reverse order: the tty closes first, then the pins drop.
                // Only pin 1's result counts, with 0 meaning success.
                mTtyDev.ttyClose();
                mMiscDevice.setPinLow(0);
                ret = (mMiscDevice.setPinLow(1) == 0) ? true : false;
                mMiscDevice.setPinLow(2);
                mMiscDevice.setPinLow(4);
                mMiscDevice.setPinLow(5);
                mMiscDevice.setPinLow(6);
                break;
        }
        // A failed close leaves mOpened true, so startDecode and stopDecode stay active.
        mOpened = !ret;
        return ret;
    }

    public void setScanTimeOut(int time) {

        // The mOpened flag is not checked here. EM3900 and the default path ignore the call
        // without logging.
        Log.d(TAG, "setScanTimeOut >> mScannerModel = " + mScannerModel);
        if (SCANNER_SE4500 == mScannerModel) {
            // The imagers and the SE955 and UE966 scanners all take the timeout as parameter 136,
            // passed unchanged.
            mSE4500Device.doSetParam(136, time);

        } else if (SCANNER_SE4750 == mScannerModel) {
            mSE4750Device.doSetParam(136, time);

        } else if (SCANNER_SE955 == mScannerModel) {
            mSE955Device.setSingleParam(136, time);

        } else if (SCANNER_UE966 == mScannerModel) {
            mUE966Device.setSingleParam(136, time);

        } else if (SCANNER_N4313 == mScannerModel) {
            byte[] TimeOut = {0x41, 0x4f, 0x53, 0x4d, 0x50, 0x54};// AOSMPT
            // Only one digit is computed, from time/10, followed by three '0' characters. For
            // example, time 50 gives '5','0','0','0' and time 35 gives '3','0','0','0'; a
            // remainder below 10 is dropped.
            byte[] TimeOutValue =
                    {(byte) ((time / 10) + '0'), '0', '0', '0'};

            int ret = mN4313Device.setSingleParam(TimeOut, TimeOutValue);
            Log.d(TAG, "setScanTimeOut(int time) >> mN4313Device.setSingleParam > ret = " +
                    ret);
        }
    }

    public void setScanLongPressMode(int mode) {

        // The value is not checked. Any non-zero value enables the release step in stopDecode.
        mScannerLongPressMode = mode;
    }

    public void startDecode() {

        // When the scanner is not open, or was put to sleep, the call returns without logging.
        if (!mOpened) {
            return;
        }

        Log.d(TAG, "startDecode() >> mOpened " + mOpened + " mScannerModel = " + mScannerModel);
        switch (mScannerModel) {
            case SCANNER_SE955:
                // This is a short pulse: trigger up, a 10 ms wait, then trigger down. It leaves
                // the trigger held down, and stopDecode or the next startDecode releases it.
                mSE955Device.doHwTriggerUp();
                OdmUtil.delayms(10);
                mSE955Device.doHwTriggerDown();
                break;
            case SCANNER_UE966:
                mUE966Device.doHwTriggerUp();
                OdmUtil.delayms(10);
                mUE966Device.doHwTriggerDown();
                break;
            case SCANNER_EM3900:
                mEM3900Device.doHwTriggerUp();
                OdmUtil.delayms(10);
                mEM3900Device.doHwTriggerDown();
                break;
            case SCANNER_SE4500:
                // The imagers start decoding through their own call, with no trigger pulse.
                mSE4500Device.startDecode();
                break;
            case SCANNER_SE4750:
                mSE4750Device.startDecode();
                break;
            case SCANNER_N4313:
                mN4313Device.doHwTriggerUp();
                OdmUtil.delayms(10);
                mN4313Device.doHwTriggerDown();
                break;
            case SCANNER_DEF:
            default:

                // On the default path, pin 4 goes high for 10 ms and is left low.
                mMiscDevice.setPinHigh(4);
                OdmUtil.delayms(10);
                mMiscDevice.setPinLow(4);
                break;
        }
    }

    public void stopDecode() {

        // Like startDecode, this is a silent no-op while mOpened is false.
        if (!mOpened) {
            return;
        }

        Log.d(TAG, "stopDecode() >> mScannerModel = " + mScannerModel);
        switch (mScannerModel) {
            case SCANNER_SE955:
                // With long-press mode 0, the trigger stays down after startDecode. It is only
                // raised by the up step of the next startDecode.
                if (mScannerLongPressMode == 0) {
                    break;
                }
                mSE955Device.doHwTriggerUp();
                break;
            case SCANNER_UE966:
                if (mScannerLongPressMode == 0) {
                    break;
                }
                mUE966Device.doHwTriggerUp();
                break;
            case SCANNER_EM3900:
                if (mScannerLongPressMode == 0) {
                    break;
                }
                mEM3900Device.doHwTriggerUp();
                break;
            case SCANNER_SE4500:
                if (mScannerLongPressMode == 0) {
                    break;
                }
                // In mode 0 the imager's stopDecode is skipped as well, so decoding ends however
                // the imager itself ends it.
                mSE4500Device.stopDecode();
                break;
            case SCANNER_SE4750:
                if (mScannerLongPressMode == 0) {
                    break;
                }
                mSE4750Device.stopDecode();
                break;
            case SCANNER_N4313:
                if (mScannerLongPressMode == 0) {
                    break;
                }
                mN4313Device.doHwTriggerUp();
                break;
            case SCANNER_DEF:
            default:
                if (mScannerLongPressMode == 0) {
                    break;
                }
                // Pin 4 is driven back high, the opposite of the level startDecode leaves it at.
                mMiscDevice.setPinHigh(4);
                break;
        }
    }

    public int read(byte[] readBuf) {

        // The whole buffer is the target. A null array throws a NullPointerException before any
        // dispatch.
        return read(readBuf, 0, readBuf.length);
    }

    public int read(byte[] readBuf, int bufLen) {

        return read(readBuf, 0, bufLen);
    }

    public int read(byte[] readBuf, int offset, int bufLen) {

        // The result stays -1 for the imager models, which return barcodes only through
        // readBarcode.
        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                // The SE955 path passes only the array, so offset and bufLen are not forwarded to
                // the device.
                ret = mSE955Device.deviceRead(readBuf);
                break;
            case SCANNER_UE966:
                ret = mUE966Device.deviceRead(readBuf, offset, bufLen);
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.deviceRead(readBuf, offset, bufLen);
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
                Log.e(TAG, "SCANNER_SE4500/SE4750 does not support this method:read()");
                break;
            case SCANNER_N4313:
                ret = mN4313Device.deviceRead(readBuf, offset, bufLen);
                break;
            default:
                // SCANNER_DEF and any unlisted model value read from the raw tty opened by open().
                ret = mTtyDev.ttyRead(readBuf, offset, bufLen);
                break;
        }

        return ret;
    }

    public int write(byte[] data) {

        // A null array throws a NullPointerException here, as in read(byte[]).
        return write(data, 0, data.length);
    }

    public int write(byte[] data, int dataLen) {

        return write(data, 0, dataLen);
    }

    public int write(byte[] data, int offset, int dataLen) {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                // The SE955 path forwards the array and dataLen but not offset.
                ret = mSE955Device.deviceWrite(data, dataLen);
                break;
            case SCANNER_UE966:
                ret = mUE966Device.deviceWrite(data, offset, dataLen);
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.deviceWrite(data, offset, dataLen);
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
                // The imagers accept no raw writes, and the result stays -1.
                Log.e(TAG, "SCANNER_SE4500/SE4750 does not support this method:write()");
                break;
            case SCANNER_N4313:
                ret = mN4313Device.deviceWrite(data, offset, dataLen);
                break;
            default:
                ret = mTtyDev.ttyWrite(data, offset, dataLen);
                break;
        }
        return ret;
    }

    public String readBarcode() {

        String snStr = null;
        int readRet = 0;
        switch (mScannerModel) {
            case SCANNER_SE955:
                // The buffer is allocated per call, so no bytes carry over between reads. A packet
                // longer than 258 bytes is not read in one call.
                byte[] readBuf = new byte[258];
                readRet = read(readBuf);
                if (readRet > 0) {
                    // The opcode is parsed from the bytes just read. That opcode and the cached
                    // mDecodeFormat together decide the result.
                    int opcode = SE955Util.getPacketOpcode(readBuf, readRet);
                    Log.i(TAG, "TestThread read data opcode: " + SE955Util.getOpcodeString(opcode));
                    // With format 1, only opcode 243 packets are parsed. With format 0, which
                    // open() sets, only opcode 0 packets are returned as ASCII of all readRet
                    // bytes. Any other packet is consumed and null is returned.
                    if (mDecodeFormat == 1 && opcode == 243) {
                        snStr = SE955Util.parseDecodeData(readBuf, readRet);
                    } else if (mDecodeFormat == 0 && opcode == 0) {
                        snStr = OdmUtil.bytesToAscii(readBuf, 0, readRet);
                    }
                }
                break;
            case SCANNER_UE966:
                readBuf = new byte[258];
                readRet = read(readBuf);
                if (readRet > 0) {
                    int opcode = UE966Util.getPacketOpcode(readBuf, readRet);
                    Log.d(TAG, "TestThread read data opcode: " + UE966Util.getOpcodeString(opcode));
                    // UE966 applies the same format and opcode rules as SE955, using UE966Util's
                    // parsers.
                    if (mDecodeFormat == 1 && opcode == 243) {
                        snStr = UE966Util.parseDecodeData(readBuf, readRet);
                    } else if (mDecodeFormat == 0 && opcode == 0) {
                        snStr = OdmUtil.bytesToAscii(readBuf, 0, readRet);
                    }
                }
                break;
            case SCANNER_EM3900:
                readBuf = new byte[258];
                readRet = read(readBuf);
                if (readRet > 0) {
                    // EM3900 data counts as a barcode only when its prefix code parses as 0. The
                    // whole read is then converted to ASCII.
                    int prefixcode = EM3900Util.getPacketPrefixCode(readBuf, readRet);
                    if (prefixcode == 0) {
                        snStr = OdmUtil.bytesToAscii(readBuf, 0, readRet);
                    }
                }
                break;
            case SCANNER_SE4500:
                // SE4500 is the only branch that records a code type, for getCodeType to hand out.
                snStr = mSE4500Device.readBarcode();
                mCodeType = mSE4500Device.getBarcodeType();
                break;
            case SCANNER_SE4750:
                // SE4750 returns its barcode but leaves mCodeType untouched. getCodeType then
                // returns null, or a value left over from an earlier SE4500 read.
                snStr = mSE4750Device.readBarcode();
                break;
            case SCANNER_N4313:
                // N4313 and the default path accept any non-empty read as a barcode, with no
                // framing check.
                readBuf = new byte[DEF_READ_BUF_LENGTH];
                readRet = read(readBuf);
                if (readRet > 0) {
                    snStr = OdmUtil.bytesToAscii(readBuf, 0, readRet);
                }
                break;
            case SCANNER_DEF:
            default:
                readBuf = new byte[DEF_READ_BUF_LENGTH];
                readRet = read(readBuf);
                if (readRet > 0) {
                    snStr = OdmUtil.bytesToAscii(readBuf, 0, readRet);
                }
                break;
        }

        // The result is null when nothing was read (readRet of 0 or -1) or when the packet was
        // rejected.
        return snStr;
    }

    public String getCodeType() {

        // This is a one-shot read: the second call returns null until readBarcode stores a new
        // type.
        String codeType = mCodeType;
        mCodeType = null;
        return codeType;
    }

    public void sleep() {

        switch (mScannerModel) {
            case SCANNER_SE955:

                // After sleep, mOpened is false, so startDecode and stopDecode do nothing until
                // wakeUp.
                mSE955Device.sleep();
                mOpened = false;
                break;
            case SCANNER_UE966:

                mUE966Device.sleep();
                mOpened = false;
                break;
            case SCANNER_SE4500:

                // SE4500 is closed instead of put to sleep. wakeUp reopens it.
                mSE4500Device.close();
                mOpened = false;
                break;
            case SCANNER_SE4750:
            // SE4750 and N4313 keep their state and mOpened unchanged, and log nothing.
            case SCANNER_N4313:

                break;
            case SCANNER_EM3900:
            default:
                // EM3900 and the default path only log. mOpened is left as it was.
                Log.e(TAG, mScanType + " Unsupport for this interface.");
                break;
        }
    }

    public void wakeUp() {

        switch (mScannerModel) {
            case SCANNER_SE955:

                // mOpened becomes true whatever wakeUp did, since its result is not checked.
                mSE955Device.wakeUp();
                mOpened = true;
                break;
            case SCANNER_UE966:

                mUE966Device.wakeUp();
                mOpened = true;
                break;
            case SCANNER_SE4500:

                // SE4500 reports readiness from its open() result. A failed reopen leaves mOpened
                // false.
                mOpened = mSE4500Device.open();
                break;
            case SCANNER_SE4750:
            case SCANNER_N4313:

                break;
            case SCANNER_EM3900:
            default:

                Log.e(TAG, mScanType + " Unsupport for this interface.");
                break;
        }
    }

    public String getScannerSerialNum() {

        // The result is null for EM3900, the default path and any unlisted model.
        String ret = null;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.getScannerSerialNum();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.getScannerSerialNum();
                break;
            case SCANNER_SE4500:
                ret = mSE4500Device.getScannerSerialNum();
                break;
            case SCANNER_SE4750:
                ret = mSE4750Device.getScannerSerialNum();
                break;
            case SCANNER_N4313:
                ret = mN4313Device.getScannerSerialNum();
                break;
            case SCANNER_EM3900:
            default:
                Log.e(TAG, mScanType + " Unsupport for this interface.");
                break;
        }
        return ret;
    }

    public String getScannerModelNum() {

        String ret = null;
        // Only the two imagers report a model number. N4313 is not listed and falls to the default
        // branch, so the result is null.
        switch (mScannerModel) {
            case SCANNER_SE4500:
                ret = mSE4500Device.getScannerModelNum();
                break;
            case SCANNER_SE4750:
                ret = mSE4750Device.getScannerModelNum();
                break;
            case SCANNER_SE955:
            case SCANNER_UE966:
            case SCANNER_EM3900:
            default:
                Log.e(TAG, mScanType + " Unsupport for this interface.");
                break;
        }
        return ret;
    }

    public void cleanReadCache() {
        int readRet = 0;
        byte[] readBuf = new byte[258];
        // Reads repeat while each read fills the whole 258-byte buffer. For example, 600 waiting
        // bytes read as 258, 258 and 84, and the loop stops after 84. A return of 0 or -1 ends it
        // at once.
        do {
            readRet = read(readBuf);
            if (readRet > 0) {
                Log.w(TAG, "skip read cache data, length: " + readRet);
            }
        } while (readRet == readBuf.length);
    }

    public int getSE955SingleParam(byte[] paramNumData) {

        // The mismatch case returns -1 without touching the device. mScannerModel must already be
        // SCANNER_SE955, for example after open(SCANNER_SE955).
        if (mScannerModel != SCANNER_SE955) {
            Log.e(TAG, "mScannerModel is not se955");
            return -1;
        }

        // Here the parameter number is given as raw bytes. The int overload below takes a plain
        // number.
        return mSE955Device.getSingleParam(paramNumData);
    }

    public int getSE955SingleParam(int paramNum) {

        if (mScannerModel != SCANNER_SE955) {
            Log.e(TAG, "mScannerModel is not se955");
            return -1;
        }

        return mSE955Device.getSingleParam(paramNum);
    }

    /**
     * open() calls the int form of this setter itself, which is why it assigns mScannerModel
     * before configuring.
     */
    public int setSE955SingleParam(byte[] paramNumData, int value) {

        if (mScannerModel != SCANNER_SE955) {
            Log.e(TAG, "mScannerModel is not se955");
            return -1;
        }

        return mSE955Device.setSingleParam(paramNumData, value);
    }

    /**
     * The value is forwarded unchecked. The device wrapper decides how it is encoded.
     */
    public int setSE955SingleParam(int paramNum, int value) {

        if (mScannerModel != SCANNER_SE955) {
            Log.e(TAG, "mScannerModel is not se955");
            return -1;
        }

        return mSE955Device.setSingleParam(paramNum, value);
    }

    public int getUE966SingleParam(byte[] paramNumData) {

        // The UE966 wrappers follow the same rule as the SE955 ones: -1 unless the current model
        // is UE966.
        if (mScannerModel != SCANNER_UE966) {
            Log.e(TAG, "mScannerModel is not ue966");
            return -1;
        }

        return mUE966Device.getSingleParam(paramNumData);
    }

    public int getUE966SingleParam(int paramNum) {

        if (mScannerModel != SCANNER_UE966) {
            Log.e(TAG, "mScannerModel is not ue966");
            return -1;
        }

        return mUE966Device.getSingleParam(paramNum);
    }

    public int setUE966SingleParam(byte[] paramNumData, int value) {

        if (mScannerModel != SCANNER_UE966) {
            Log.e(TAG, "mScannerModel is not ue966");
            return -1;
        }

        return mUE966Device.setSingleParam(paramNumData, value);
    }

    public int setUE966SingleParam(int paramNum, int value) {

        // open() calls this to zero parameter 0x8a on UE966, after mScannerModel has been set.
        if (mScannerModel != SCANNER_UE966) {
            Log.e(TAG, "mScannerModel is not ue966");
            return -1;
        }

        return mUE966Device.setSingleParam(paramNum, value);
    }

    public int getEM3900SingleParam(int paramNum, int bitposition) {

        // EM3900 parameters are addressed by a number plus a bit position within it, so the get
        // and set calls both take both.
        if (mScannerModel != SCANNER_EM3900) {
            Log.e(TAG, "mScannerModel is not em3900");
            return -1;
        }

        return mEM3900Device.getSingleParam(paramNum, bitposition);
    }

    public int setEM3900SingleParam(int paramNum, int bitposition, int value) {

        if (mScannerModel != SCANNER_EM3900) {
            Log.e(TAG, "mScannerModel is not em3900");
            return -1;
        }

        // The bit position and value are forwarded unchecked. Their ranges are not enforced here.
        return mEM3900Device.setSingleParam(paramNum, bitposition, value);
    }

    public int getSE4500SingleParam(int paramNum) {

        // The SE4500 wrappers use doGetParam and doSetParam, the same calls setScanTimeOut uses
        // for parameter 136.
        if (mScannerModel != SCANNER_SE4500) {
            Log.e(TAG, "mScannerModel is not se4500");
            return -1;
        }

        return mSE4500Device.doGetParam(paramNum);
    }

    public int setSE4500SingleParam(int paramNum, int value) {

        if (mScannerModel != SCANNER_SE4500) {
            Log.e(TAG, "mScannerModel is not se4500");
            return -1;
        }

        return mSE4500Device.doSetParam(paramNum, value);
    }

    /**
     * The coding format is passed through unchecked. CODING_FORMAT_UNICODE and CODING_FORMAT_GBK
     * are the two values this class defines.
     */
    public int setSE4500CodingFormat(int codingformat) {

        if (mScannerModel != SCANNER_SE4500) {
            Log.e(TAG, "mScannerModel is not se4500");
            return -1;
        }

        return mSE4500Device.setCodingFormat(codingformat);
    }

    public int getSE4750SingleParam(int paramNum) {

        // The SE4750 wrappers mirror the SE4500 ones and refuse with -1 under any other model.
        if (mScannerModel != SCANNER_SE4750) {
            Log.e(TAG, "mScannerModel is not se4750");
            return -1;
        }

        return mSE4750Device.doGetParam(paramNum);
    }

    public int setSE4750SingleParam(int paramNum, int value) {

        if (mScannerModel != SCANNER_SE4750) {
            Log.e(TAG, "mScannerModel is not se4750");
            return -1;
        }

        return mSE4750Device.doSetParam(paramNum, value);
    }

    /**
     * As with SE4500, nothing restricts the value to the CODING_FORMAT_* constants.
     */
    public int setSE4750CodingFormat(int codingformat) {

        if (mScannerModel != SCANNER_SE4750) {
            Log.e(TAG, "mScannerModel is not se4750");
            return -1;
        }

        return mSE4750Device.setCodingFormat(codingformat);
    }

    public boolean isUPCAEnable() {

        // A false result means either that UPC-A is disabled or that the current model does not
        // support the query. Callers cannot tell these apart.
        boolean ret = false;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.isUPCAEnable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.isUPCAEnable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.isUPCAEnable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            // N4313 has no case here, so it shares the default branch with the imagers and the
            // serial path and gets the same log message.
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setUPCAEnable() {

        // The result is -1 for unsupported models, and otherwise whatever the device wrapper
        // returns. mOpened is not checked first.
        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setUPCAEnable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setUPCAEnable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setUPCAEnable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setUPCADisable() {

        // The disable setters use the same dispatch and -1 convention as the enable setters.
        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setUPCADisable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setUPCADisable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setUPCADisable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public boolean isUPCEEnable() {

        // UPC-E uses the same three-backend dispatch as UPC-A.
        boolean ret = false;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.isUPCEEnable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.isUPCEEnable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.isUPCEEnable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setUPCEEnable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setUPCEEnable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setUPCEEnable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setUPCEEnable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setUPCEDisable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setUPCEDisable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setUPCEDisable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setUPCEDisable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public boolean isUPCE1Enable() {

        boolean ret = false;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.isUPCE1Enable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.isUPCE1Enable();
                break;
            case SCANNER_EM3900:
                // EM3900 does not offer UPC-E1 here, so this logs and returns false like an
                // unsupported model.
                Log.e(TAG, "SCANNER_EM3900 does not support UPC-E1");
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setUPCE1Enable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setUPCE1Enable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setUPCE1Enable();
                break;
            case SCANNER_EM3900:
                // The EM3900 case returns -1 without contacting the device.
                Log.e(TAG, "SCANNER_EM3900 does not support UPC-E1");
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setUPCE1Disable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setUPCE1Disable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setUPCE1Disable();
                break;
            case SCANNER_EM3900:
                Log.e(TAG, "SCANNER_EM3900 does not support UPC-E1");
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public boolean isEAN13Enable() {

        // EAN-13 is supported by all three serial-command models, and the rest return false.
        boolean ret = false;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.isEAN13Enable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.isEAN13Enable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.isEAN13Enable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    /**
     * For SE4500 and SE4750, enabling EAN-13 this way is refused. These serial-command setters do
     * not reach the imagers.
     */
    public int setEAN13Enable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setEAN13Enable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setEAN13Enable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setEAN13Enable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setEAN13Disable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setEAN13Disable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setEAN13Disable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setEAN13Disable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:

                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public boolean isEAN8Enable() {

        // EAN-8 follows the EAN-13 pattern.
        boolean ret = false;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.isEAN8Enable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.isEAN8Enable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.isEAN8Enable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setEAN8Enable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setEAN8Enable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setEAN8Enable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setEAN8Enable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setEAN8Disable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setEAN8Disable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setEAN8Disable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setEAN8Disable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public boolean isCode39Enable() {

        // Code 39 is available on SE955, UE966 and EM3900.
        boolean ret = false;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.isCode39Enable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.isCode39Enable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.isCode39Enable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setCode39Enable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setCode39Enable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setCode39Enable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setCode39Enable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setCode39Disable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setCode39Disable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setCode39Disable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setCode39Disable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public boolean isInterleaved2of5Enable() {

        // Interleaved 2 of 5 is available on SE955, UE966 and EM3900, unlike Discrete 2 of 5
        // below.
        boolean ret = false;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.isInterleaved2of5Enable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.isInterleaved2of5Enable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.isInterleaved2of5Enable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setInterleaved2of5Enable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setInterleaved2of5Enable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setInterleaved2of5Enable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setInterleaved2of5Enable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setInterleaved2of5Disable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setInterleaved2of5Disable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setInterleaved2of5Disable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setInterleaved2of5Disable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public boolean isDiscrete2of5Enable() {

        boolean ret = false;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.isDiscrete2of5Enable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.isDiscrete2of5Enable();
                break;
            case SCANNER_EM3900:
                // Discrete 2 of 5 is supported only by the two 1D scanners, so EM3900 gets false
                // and -1.
                Log.e(TAG, "SCANNER_EM3900 does not support Discrete 2 of 5");
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setDiscrete2of5Enable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setDiscrete2of5Enable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setDiscrete2of5Enable();
                break;
            case SCANNER_EM3900:
                Log.e(TAG, "SCANNER_EM3900 does not support Discrete 2 of 5");
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setDiscrete2of5Disable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setDiscrete2of5Disable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setDiscrete2of5Disable();
                break;
            case SCANNER_EM3900:
                Log.e(TAG, "SCANNER_EM3900 does not support Discrete 2 of 5");
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public boolean isCodabarEnable() {

        // Codabar is available on all three serial-command models.
        boolean ret = false;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.isCodabarEnable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.isCodabarEnable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.isCodabarEnable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setCodabarEnable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setCodabarEnable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setCodabarEnable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setCodabarEnable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setCodabarDisable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setCodabarDisable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setCodabarDisable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setCodabarDisable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public boolean isCode128Enable() {

        // Code 128 uses the same dispatch as Codabar.
        boolean ret = false;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.isCode128Enable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.isCode128Enable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.isCode128Enable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setCode128Enable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setCode128Enable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setCode128Enable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setCode128Enable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setCode128Disable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setCode128Disable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setCode128Disable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setCode128Disable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public boolean isUCCEAN128Enable() {

        // UCC/EAN-128 is handled separately from Code 128 on each backend, with its own enable and
        // disable calls.
        boolean ret = false;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.isUCCEAN128Enable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.isUCCEAN128Enable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.isUCCEAN128Enable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setUCCEAN128Enable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setUCCEAN128Enable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setUCCEAN128Enable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setUCCEAN128Enable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setUCCEAN128Disable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setUCCEAN128Disable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setUCCEAN128Disable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setUCCEAN128Disable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public boolean isISBT128Enable() {

        boolean ret = false;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.isISBT128Enable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.isISBT128Enable();
                break;
            case SCANNER_EM3900:
                // ISBT 128 is refused on EM3900, like UPC-E1 and Discrete 2 of 5.
                Log.e(TAG, "SCANNER_EM3900 does not support ISBT128");
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setISBT128Enable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setISBT128Enable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setISBT128Enable();
                break;
            case SCANNER_EM3900:
                Log.e(TAG, "SCANNER_EM3900 does not support ISBT128");
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setISBT128Disable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setISBT128Disable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setISBT128Disable();
                break;
            case SCANNER_EM3900:
                Log.e(TAG, "SCANNER_EM3900 does not support ISBT128");
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public boolean isCode93Enable() {

        // Code 93 is available on SE955, UE966 and EM3900.
        boolean ret = false;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.isCode93Enable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.isCode93Enable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.isCode93Enable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setCode93Enable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setCode93Enable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setCode93Enable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setCode93Enable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setCode93Disable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setCode93Disable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setCode93Disable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setCode93Disable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public boolean isCode11Enable() {

        // Code 11 follows the same pattern.
        boolean ret = false;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.isCode11Enable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.isCode11Enable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.isCode11Enable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setCode11Enable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setCode11Enable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setCode11Enable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setCode11Enable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setCode11Disable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setCode11Disable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setCode11Disable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setCode11Disable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public boolean isMSIEnable() {

        // MSI is available on all three serial-command models.
        boolean ret = false;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.isMSIEnable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.isMSIEnable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.isMSIEnable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setMSIEnable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setMSIEnable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setMSIEnable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setMSIEnable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setMSIDisable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setMSIDisable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setMSIDisable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setMSIDisable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public boolean isChinese2of5Enable() {

        boolean ret = false;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.isChinese2of5Enable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.isChinese2of5Enable();
                break;
            case SCANNER_EM3900:
                // Chinese 2 of 5 is available only on the 1D scanners.
                Log.e(TAG, "SCANNER_EM3900 does not support Chinese 2 of 5");
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setChinese2of5Enable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setChinese2of5Enable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setChinese2of5Enable();
                break;
            case SCANNER_EM3900:
                Log.e(TAG, "SCANNER_EM3900 does not support Chinese 2 of 5");
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setChinese2of5Disable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setChinese2of5Disable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setChinese2of5Disable();
                break;
            case SCANNER_EM3900:
                Log.e(TAG, "SCANNER_EM3900 does not support Chinese 2 of 5");
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public boolean isGS1DataBarEnable() {

        // All three GS1 DataBar variants below are supported on SE955, UE966 and EM3900.
        boolean ret = false;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.isGS1DataBarEnable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.isGS1DataBarEnable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.isGS1DataBarEnable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setGS1DataBarEnable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setGS1DataBarEnable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setGS1DataBarEnable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setGS1DataBarEnable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setGS1DataBarDisable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setGS1DataBarDisable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setGS1DataBarDisable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setGS1DataBarDisable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public boolean isGS1DataBarLimitedEnable() {

        // The Limited variant has its own enable and disable pair, separate from the base DataBar
        // calls.
        boolean ret = false;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.isGS1DataBarLimitedEnable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.isGS1DataBarLimitedEnable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.isGS1DataBarLimitedEnable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setGS1DataBarLimitedEnable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setGS1DataBarLimitedEnable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setGS1DataBarLimitedEnable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setGS1DataBarLimitedEnable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setGS1DataBarLimitedDisable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setGS1DataBarLimitedDisable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setGS1DataBarLimitedDisable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setGS1DataBarLimitedDisable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public boolean isGS1DataBarExpandedEnable() {

        // The Expanded variant follows the same pattern.
        boolean ret = false;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.isGS1DataBarExpandedEnable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.isGS1DataBarExpandedEnable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.isGS1DataBarExpandedEnable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setGS1DataBarExpandedEnable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setGS1DataBarExpandedEnable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setGS1DataBarExpandedEnable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setGS1DataBarExpandedEnable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setGS1DataBarExpandedDisable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setGS1DataBarExpandedDisable();
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setGS1DataBarExpandedDisable();
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setGS1DataBarExpandedDisable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public boolean isAIM128Enable() {

        // This group is the reverse of the 1D-only groups: only EM3900 supports AIM 128, and the
        // 1D scanners log and return false or -1.
        boolean ret = false;
        switch (mScannerModel) {
            case SCANNER_SE955:
                Log.e(TAG, "SCANNER_SE955 does not support AIM128");
                break;
            case SCANNER_UE966:
                Log.e(TAG, "SCANNER_UE966 does not support AIM128");
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.isAIM128Enable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setAIM128Enable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                Log.e(TAG, "SCANNER_SE955 does not support AIM128");
                break;
            case SCANNER_UE966:
                Log.e(TAG, "SCANNER_UE966 does not support AIM128");
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setAIM128Enable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setAIM128Disable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                Log.e(TAG, "SCANNER_SE955 does not support AIM128");
                break;
            case SCANNER_UE966:
                Log.e(TAG, "SCANNER_UE966 does not support AIM128");
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setAIM128Disable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    /**
     * ISSN is supported only on EM3900.
     */
    public boolean isISSNEnable() {

        boolean ret = false;
        switch (mScannerModel) {
            case SCANNER_SE955:
                Log.e(TAG, "SCANNER_SE955 does not support ISSN");
                break;
            case SCANNER_UE966:
                Log.e(TAG, "SCANNER_UE966 does not support ISSN");
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.isISSNEnable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setISSNEnable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                Log.e(TAG, "SCANNER_SE955 does not support ISSN");
                break;
            case SCANNER_UE966:
                Log.e(TAG, "SCANNER_UE966 does not support ISSN");
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setISSNEnable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setISSNDisable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                Log.e(TAG, "SCANNER_SE955 does not support ISSN");
                break;
            case SCANNER_UE966:
                Log.e(TAG, "SCANNER_UE966 does not support ISSN");
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setISSNDisable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    /**
     * ISBN is supported only on EM3900.
     */
    public boolean isISBNEnable() {

        boolean ret = false;
        switch (mScannerModel) {
            case SCANNER_SE955:
                Log.e(TAG, "SCANNER_SE955 does not support ISBN");
                break;
            case SCANNER_UE966:
                Log.e(TAG, "SCANNER_UE966 does not support ISBN");
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.isISBNEnable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setISBNEnable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                Log.e(TAG, "SCANNER_SE955 does not support ISBN");
                break;
            case SCANNER_UE966:
                Log.e(TAG, "SCANNER_UE966 does not support ISBN");
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setISBNEnable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setISBNDisable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                Log.e(TAG, "SCANNER_SE955 does not support ISBN");
                break;
            case SCANNER_UE966:
                Log.e(TAG, "SCANNER_UE966 does not support ISBN");
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setISBNDisable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    /**
     * Matrix 2 of 5 is supported only on EM3900.
     */
    public boolean isMatrix2of5Enable() {

        boolean ret = false;
        switch (mScannerModel) {
            case SCANNER_SE955:
                Log.e(TAG, "SCANNER_SE955 does not support Matrix 2 of 5");
                break;
            case SCANNER_UE966:
                Log.e(TAG, "SCANNER_UE966 does not support Matrix 2 of 5");
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.isMatrix2of5Enable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setMatrix2of5Enable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                Log.e(TAG, "SCANNER_SE955 does not support Matrix 2 of 5");
                break;
            case SCANNER_UE966:
                Log.e(TAG, "SCANNER_UE966 does not support Matrix 2 of 5");
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setMatrix2of5Enable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setMatrix2of5Disable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                Log.e(TAG, "SCANNER_SE955 does not support Matrix 2 of 5");
                break;
            case SCANNER_UE966:
                Log.e(TAG, "SCANNER_UE966 does not support Matrix 2 of 5");
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setMatrix2of5Disable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    /**
     * Industrial 2 of 5 is supported only on EM3900.
     */
    public boolean isIndustrial25Enable() {

        boolean ret = false;
        switch (mScannerModel) {
            case SCANNER_SE955:
                Log.e(TAG, "SCANNER_SE955 does not support Industrial 25");
                break;
            case SCANNER_UE966:
                Log.e(TAG, "SCANNER_UE966 does not support Industrial 25");
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.isIndustrial25Enable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setIndustrial25Enable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                Log.e(TAG, "SCANNER_SE955 does not support Industrial 25");
                break;
            case SCANNER_UE966:
                Log.e(TAG, "SCANNER_UE966 does not support Industrial 25");
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setIndustrial25Enable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setIndustrial25Disable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                Log.e(TAG, "SCANNER_SE955 does not support Industrial 25");
                break;
            case SCANNER_UE966:
                Log.e(TAG, "SCANNER_UE966 does not support Industrial 25");
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setIndustrial25Disable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    /**
     * Standard 2 of 5 is supported only on EM3900.
     */
    public boolean isStandard25Enable() {

        boolean ret = false;
        switch (mScannerModel) {
            case SCANNER_SE955:
                Log.e(TAG, "SCANNER_SE955 does not support Standard 25");
                break;
            case SCANNER_UE966:
                Log.e(TAG, "SCANNER_UE966 does not support Standard 25");
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.isStandard25Enable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setStandard25Enable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                Log.e(TAG, "SCANNER_SE955 does not support Standard 25");
                break;
            case SCANNER_UE966:
                Log.e(TAG, "SCANNER_UE966 does not support Standard 25");
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setStandard25Enable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setStandard25Disable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                Log.e(TAG, "SCANNER_SE955 does not support Standard 25");
                break;
            case SCANNER_UE966:
                Log.e(TAG, "SCANNER_UE966 does not support Standard 25");
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setStandard25Disable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    /**
     * Plessey is supported only on EM3900.
     */
    public boolean isPlesseyEnable() {

        boolean ret = false;
        switch (mScannerModel) {
            case SCANNER_SE955:
                Log.e(TAG, "SCANNER_SE955 does not support Plessey");
                break;
            case SCANNER_UE966:
                Log.e(TAG, "SCANNER_UE966 does not support Plessey");
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.isPlesseyEnable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setPlesseyEnable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                Log.e(TAG, "SCANNER_SE955 does not support Plessey");
                break;
            case SCANNER_UE966:
                Log.e(TAG, "SCANNER_UE966 does not support Plessey");
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setPlesseyEnable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setPlesseyDisable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                Log.e(TAG, "SCANNER_SE955 does not support Plessey");
                break;
            case SCANNER_UE966:
                Log.e(TAG, "SCANNER_UE966 does not support Plessey");
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setPlesseyDisable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    /**
     * PDF417 is supported only on EM3900 here. The imagers are not reached by these serial-command
     * methods.
     */
    public boolean isPDF417Enable() {

        boolean ret = false;
        switch (mScannerModel) {
            case SCANNER_SE955:
                Log.e(TAG, "SCANNER_SE955 does not support PDF417");
                break;
            case SCANNER_UE966:
                Log.e(TAG, "SCANNER_UE966 does not support PDF417");
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.isPDF417Enable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setPDF417Enable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                Log.e(TAG, "SCANNER_SE955 does not support PDF417");
                break;
            case SCANNER_UE966:
                Log.e(TAG, "SCANNER_UE966 does not support PDF417");
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setPDF417Enable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setPDF417Disable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                Log.e(TAG, "SCANNER_SE955 does not support PDF417");
                break;
            case SCANNER_UE966:
                Log.e(TAG, "SCANNER_UE966 does not support PDF417");
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setPDF417Disable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    /**
     * Data Matrix is supported only on EM3900, like PDF417.
     */
    public boolean isDataMatrixEnable() {

        boolean ret = false;
        switch (mScannerModel) {
            case SCANNER_SE955:
                Log.e(TAG, "SCANNER_SE955 does not support Data Matrix");
                break;
            case SCANNER_UE966:
                Log.e(TAG, "SCANNER_UE966 does not support Data Matrix");
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.isDataMatrixEnable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setDataMatrixEnable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                Log.e(TAG, "SCANNER_SE955 does not support Data Matrix");
                break;
            case SCANNER_UE966:
                Log.e(TAG, "SCANNER_UE966 does not support Data Matrix");
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setDataMatrixEnable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setDataMatrixDisable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                Log.e(TAG, "SCANNER_SE955 does not support Data Matrix");
                break;
            case SCANNER_UE966:
                Log.e(TAG, "SCANNER_UE966 does not support Data Matrix");
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setDataMatrixDisable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    /**
     * QR Code is supported only on EM3900.
     */
    public boolean isQRCodeEnable() {

        boolean ret = false;
        switch (mScannerModel) {
            case SCANNER_SE955:
                Log.e(TAG, "SCANNER_SE955 does not support QR Code");
                break;
            case SCANNER_UE966:
                Log.e(TAG, "SCANNER_UE966 does not support QR Code");
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.isQRCodeEnable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setQRCodeEnable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                Log.e(TAG, "SCANNER_SE955 does not support QR Code");
                break;
            case SCANNER_UE966:
                Log.e(TAG, "SCANNER_UE966 does not support QR Code");
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setQRCodeEnable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setQRCodeDisable() {

        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                Log.e(TAG, "SCANNER_SE955 does not support QR Code");
                break;
            case SCANNER_UE966:
                Log.e(TAG, "SCANNER_UE966 does not support QR Code");
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setQRCodeDisable();
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int getTriggerMode() {

        // The raw code is read from the device and translated by the helper for its scanner
        // family. Unsupported models return -1, the same value as SCANNER_TRIGGER_MODE_UNKNOWN.
        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = parse1DTriggerMode(mSE955Device.getTriggerMode());
                break;
            case SCANNER_UE966:
                ret = parse1DTriggerMode(mUE966Device.getTriggerMode());
                break;
            case SCANNER_EM3900:
                ret = parse2DTriggerMode(mEM3900Device.getTriggerMode());
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    // Maps the 1D scanners' raw trigger mode to SCANNER_TRIGGER_MODE_*
    private int parse1DTriggerMode(int triggermode) {

        int ret;
        // These raw codes are the ones the setters below write for SE955 and UE966. For example,
        // setTriggerModePulse writes 2, which reads back as SCANNER_TRIGGER_MODE_PULSE (1). Codes
        // 7 and 8 can be read, but no setter here writes them.
        switch (triggermode) {
            case 2:
                ret = SCANNER_TRIGGER_MODE_PULSE;
                break;
            case 0:
                ret = SCANNER_TRIGGER_MODE_LEVEL;
                break;
            case 4:
                ret = SCANNER_TRIGGER_MODE_CONTINUOUS;
                break;
            case 7:
                ret = SCANNER_TRIGGER_MODE_BLINKING;
                break;
            case 8:
                ret = SCANNER_TRIGGER_MODE_HOST;
                break;
            default:
                ret = SCANNER_TRIGGER_MODE_UNKNOWN;
                break;
        }
        return ret;
    }

    // Maps the EM3900's raw trigger mode to SCANNER_TRIGGER_MODE_*
    private int parse2DTriggerMode(int triggermode) {

        int ret;
        // EM3900 uses different raw codes from the 1D scanners. Pulse is 0 here but 2 there, and
        // raw 1 maps to SCANNER_TRIGGER_MODE_HOST with no setter for it.
        switch (triggermode) {
            case 0:
                ret = SCANNER_TRIGGER_MODE_PULSE;
                break;
            case 2:
                ret = SCANNER_TRIGGER_MODE_CONTINUOUS;
                break;
            case 3:
                ret = SCANNER_TRIGGER_MODE_INDUCTION;
                break;
            case 1:
                ret = SCANNER_TRIGGER_MODE_HOST;
                break;
            default:
                ret = SCANNER_TRIGGER_MODE_UNKNOWN;
                break;
        }
        return ret;
    }

    public int setTriggerModePulse() {

        // Each model gets the raw code that its parse helper maps back to
        // SCANNER_TRIGGER_MODE_PULSE: 2 for SE955 and UE966, 0 for EM3900.
        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setTriggerMode(2);
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setTriggerMode(2);
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setTriggerMode(0);
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setTriggerModeLevel() {

        // Level mode is raw 0 on the 1D scanners. EM3900 has no level code in parse2DTriggerMode,
        // so it is refused.
        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setTriggerMode(0);
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setTriggerMode(0);
                break;
            case SCANNER_EM3900:
                Log.e(TAG, "SCANNER_EM3900 does not support TriggerMode Level");
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setTriggerModeContinuous() {

        // Raw 4 on the 1D scanners and raw 2 on EM3900 both read back as
        // SCANNER_TRIGGER_MODE_CONTINUOUS.
        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                ret = mSE955Device.setTriggerMode(4);
                break;
            case SCANNER_UE966:
                ret = mUE966Device.setTriggerMode(4);
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setTriggerMode(2);
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }

    public int setTriggerModeInduction() {

        // Induction exists only in the EM3900 mapping (raw 3), so the 1D scanners refuse it and
        // return -1.
        int ret = -1;
        switch (mScannerModel) {
            case SCANNER_SE955:
                Log.e(TAG, "SCANNER_SE955 does not support TriggerMode Induction");
                break;
            case SCANNER_UE966:
                Log.e(TAG, "SCANNER_UE966 does not support TriggerMode Induction");
                break;
            case SCANNER_EM3900:
                ret = mEM3900Device.setTriggerMode(3);
                break;
            case SCANNER_SE4500:
            case SCANNER_SE4750:
            default:
                Log.e(TAG, "DEF_SCAN does not support serial command");
                break;
        }
        return ret;
    }
}
