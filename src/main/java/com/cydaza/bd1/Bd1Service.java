/*
 * Exposes a BD1 device to Binder callers through the IBd1Service interface and publishes itself
 * with ServiceManager under the name "bd1Service". Loading the class loads the native library.
 * enable passes a weak reference to this service into native_init, and native code later hands
 * that reference back to the private report callbacks. Each callback turns raw device values into
 * a broadcast intent with a fixed action and a Bundle of extras for the owner user. The request
 * methods forward their arguments to native calls. mEnabled and the partial wake lock follow each
 * other: the lock is held only while enabling has succeeded and not yet been undone.
 */
package com.cydaza.bd1;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * The Bd1Service class manages the BD1 device
 *
 * {@hide}
 */
public class Bd1Service extends IBd1Service.Stub {
    /**
     * 日志输出标记
     */
    private static final String TAG = "Bd1Service";

    /**
     * 调试输出开关
     */
    private static final boolean DEBUG = true;

    static {
        // Runs once at class load. If the library is missing, the error is caught and only logged,
        // so the class still loads. Any later native call would then throw UnsatisfiedLinkError.
        try {
            Log.e(TAG, "Init JNI here!");
            System.loadLibrary("bd1jni");
            class_init_native();
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "WARNING: Could not load libbd1jni.so");
        }
    }

    /**
     * Holds seven IC values in the order addr, bid, uflag, pried, level, encrypt, unum. They stay
     * all zero until the first reportICXX callback replaces the array.
     */
    private int[] BD_INFO = {0, 0, 0, 0, 0, 0, 0};

    private Context mContext;
    /**
     * Bound to whichever looper the constructor finds. Its handler only logs messages.
     */
    private EventHandler mEventHandler;
    private PowerManager.WakeLock mWakeLock = null;
    private AudioManager mAudioManager;
    /**
     * True only after native_init succeeded and no later native_release returned 0. The enable and
     * disable paths use it as their guard.
     */
    private boolean mEnabled = false;

    private static Bd1Service sInstance;

    /**
     * Return the one BD1 instance for each process, creating it on the first call.
     *
     * @hide
     */
    public static Bd1Service init(Context context) {
        // Locking on the class keeps two concurrent first calls from both constructing. A later
        // call gets the existing instance, and its context argument is ignored.
        synchronized (Bd1Service.class) {
            if (sInstance == null) {
                sInstance = new Bd1Service(context);
            } else {
                Log.d(TAG, "init() called multiple times!  sInstance = " + sInstance);
            }
            return sInstance;
        }
    }

    /**
     * The constructor, registers with ServiceManager to operate the service
     * and enables the device if the "bd1_mode" setting is on.
     */
    public Bd1Service(Context context) {
        Looper looper;
        // Prefers the calling thread's looper and falls back to the main looper. The handler is
        // null only when neither exists.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
        mContext = context;
        mEnabled = false;
        // Registration happens before the setting is read, so the service name is published even
        // when the device starts disabled.
        ServiceManager.addService("bd1Service", this);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, Bd1Service.class.getName());
        // With reference counting off, a single release undoes any number of acquires.
        mWakeLock.setReferenceCounted(false);
        // A missing setting reads as 0, so the device is enabled at startup only when "bd1_mode"
        // is exactly 1. During construction no Binder call is in progress, so enable's permission
        // check applies to this process itself.
        if (Settings.Global.getInt(mContext.getContentResolver(), "bd1_mode", 0) == 1) {
            enable();
        }
    }

    /**
     * Acquires only when the lock is not held and releases only when it is held, so repeated calls
     * with the same flag do nothing.
     */
    private void stayAwake(boolean awake) {
        if (mWakeLock != null) {
            if (awake && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            } else if (!awake && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }

    /**
     * Obtaining Information of Integrated Circuit
     */
    @Override
    public int[] getICInfo() {
        // Returns the cached array itself, so callers see the values from the last reportICXX.
        return BD_INFO;
    }

    /**
     * API to enable device for Information Report.
     *
     * @return true: success, false: otherwise
     * @see #disable
     * @see #native_init
     */
    @Override
    public boolean enable() {
        // Throws SecurityException when neither the Binder caller nor this process holds
        // ACCESS_FINE_LOCATION.
        mContext.enforceCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION, TAG);
        if (!isEnabled()) {
            // The weak reference lets native code keep a handle without keeping the service alive.
            // Each report callback receives it back as wd_ref and drops the event once it is
            // cleared.
            mEnabled = native_init(new WeakReference(this));
            // The wake lock follows the native result and is acquired only when native_init
            // returned true.
            stayAwake(mEnabled);
            // The intent is built on every attempt but broadcast only on success, with the extra
            // "enabled" set to 1.
            Intent enableIntent = new Intent("com.cydaza.bd1.BD1_ENABLED_CHANGED");
            enableIntent.putExtra("enabled", 1);
            Log.d(TAG, "action = com.cydaza.bd1.BD1_ENABLED_CHANGED");
            if (mEnabled) {
                mContext.sendBroadcastAsUser(enableIntent, UserHandle.OWNER);
            }
            return mEnabled;
        } else {
            Log.w(TAG, "BD1 device is already enabled! mEnabled =" + mEnabled);
            return true;
        }
    }

    /**
     * API to disable device for Information Report.
     *
     * @return true: success, false: otherwise
     * @see #enable
     * @see #native_release
     */
    @Override
    public boolean disable() {
        mContext.enforceCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION, TAG);
        if (isEnabled()) {
            // native_release returns 0 on success, which clears mEnabled. Any nonzero result
            // leaves the service enabled, yet the wake lock below is released either way.
            mEnabled = native_release() == 0 ? false : true;
            stayAwake(false);
            Intent enableIntent = new Intent("com.cydaza.bd1.BD1_ENABLED_CHANGED");
            enableIntent.putExtra("enabled", 0);
            Log.d(TAG, "action = com.cydaza.bd1.BD1_ENABLED_CHANGED");
            if (!mEnabled) {
                mContext.sendBroadcastAsUser(enableIntent, UserHandle.OWNER);
            }
            // True when the device ended up disabled. For example, a release result of 0 gives
            // mEnabled false and a return of true.
            return !mEnabled;
        } else {
            Log.w(TAG, "BD1 device is already disabled! mEnabled =" + mEnabled);
            return true;
        }
    }

    /**
     * Disable device for Information Report.
     *
     * @return true or false of success.
     */
    @Override
    public boolean settingsDisable() {
        // Follows the same steps as disable, minus the action log line, so the same broadcast with
        // "enabled" 0 is sent on success.
        mContext.enforceCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION, TAG);
        if (isEnabled()) {
            mEnabled = native_release() == 0 ? false : true;
            stayAwake(false);
            Intent enableIntent = new Intent("com.cydaza.bd1.BD1_ENABLED_CHANGED");
            enableIntent.putExtra("enabled", 0);

            if (!mEnabled) {
                mContext.sendBroadcastAsUser(enableIntent, UserHandle.OWNER);
            }
            return !mEnabled;
        } else {
            Log.w(TAG, "BD1 device is already disabled! mEnabled =" + mEnabled);
            return true;
        }
    }

    /**
     * API to check device state.
     *
     * @return true if device is enabled, otherwise false
     * @see #enable
     * @see #disable
     */
    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    protected void finalize() {
        // Releases the native connection when the service is garbage collected, whatever mEnabled
        // holds.
        native_release();
    }

    /**
     * API to send a DWSQ request.
     *
     * @param freq
     *            request frequency
     *
     * @return true or false of success.
     */
    @Override
    public boolean requestDWSQ(int freq) {
        mContext.enforceCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION, TAG);
        // freq is passed unchanged to native code, and the native boolean is the result.
        return (native_requestDWSQ(freq));
    }

    /**
     * Renders each byte as two lowercase hex digits followed by a space, and returns null for null
     * or empty input. For example, {10, -1} becomes "0a ff ", trailing space included.
     */
    public String bytesToHexString(byte[] src){
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking turns negative bytes into 0..255, so -1 prints as "ff" rather than
            // "ffffffff".
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Single-digit values are padded, so 10 prints as "0a" instead of "a".
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
            stringBuilder.append(" ");
        }
        return stringBuilder.toString();
    }

    /**
     * API to send a TXSQ message to a specific target.
     *
     * @param target_uid numeric target id as string
     * @param message string msg
     *
     * @return true or false of success.
     */
    @Override
    public boolean requestTXSQ(String target_uid, String message) {
        // This request checks SEND_SMS, unlike the location permission used by enable, disable and
        // requestDWSQ.
        mContext.enforceCallingOrSelfPermission(Manifest.permission.SEND_SMS, TAG);
        if ((target_uid == null) || (message == null)) {
            return false;
        }
        Log.d(TAG, "String target_uid = " + target_uid);
        Log.d(TAG, "message = {" + message + "}");
        // A non-numeric id, or one outside the int range, throws NumberFormatException to the
        // caller before any native call.
        int tar_id = Integer.parseInt(target_uid);
        // getBytes uses the platform default charset, which is UTF-8 on Android, so len counts
        // bytes rather than characters. For example, "你好" gives a len of 6.
        byte[] msg_buff = message.getBytes();
        int len = msg_buff.length;
        Log.d(TAG, "byte[] len = " + len);
        Log.d(TAG, "Hex msg_buff[] = {" + bytesToHexString(msg_buff) + "}");
        Log.d(TAG, "int tar_id = " + tar_id);
        return (native_requestTXSQ(tar_id, msg_buff, len));
    }

    @Override
    public boolean requestICJC() {
        return (native_requestICJC());
    }

    /**
     * API to send an XTZJ request.
     *
     * @param freq request frequency
     *
     * @return true or false of success.
     */
    @Override
    public boolean requestXTZJ(int freq) {
        // freq is passed unchanged to native code.
        return (native_requestXTZJ(freq));
    }

    @Override
    public boolean requestSJSC(int freq) {
        return (native_requestSJSC(freq));
    }


    private class EventHandler extends Handler {
        private Bd1Service mService;

        public EventHandler(Bd1Service bd1s, Looper looper) {
            super(looper);
            mService = bd1s;
        }

        @Override
        public void handleMessage(Message msg) {
            // With no cases, every message falls to default and is logged as an error.
            switch (msg.what) {
                default:
                    Log.e(TAG, "Unknown message type " + msg.what);
            }
        }
    }

    /**
     * Called from native code with the reference given to native_init. The extra "dwxx" carries
     * latitude, longitude, height and time in that order. Any exception, such as a
     * ClassCastException from an unexpected wd_ref, is printed and swallowed so it does not reach
     * the native caller.
     */
    private void reportDWXX(Object wd_ref, double latitude, double longitude, double height, double time) {
        try {
            Bd1Service c = (Bd1Service) ((WeakReference) wd_ref).get();
            if(c == null) {
                return;
            }

            Intent intent = new Intent("com.cydaza.bd1.BD1_DWXX_REPORT_ACTION");
            Bundle b = new Bundle();

            double[] dwxx = new double[4];

            dwxx[0] = latitude;
            dwxx[1] = longitude;
            dwxx[2] = height;
            dwxx[3] = time;
            for (int i = 0; i < dwxx.length; i++) {
                Log.d(TAG, "dwxx[" + i + "] =" + dwxx[i]);
            }
            b.putDoubleArray("dwxx", dwxx);
            intent.putExtras(b);
            // Only receivers holding ACCESS_FINE_LOCATION get this broadcast.
            c.mContext.sendBroadcastAsUser(intent, UserHandle.OWNER, Manifest.permission.ACCESS_FINE_LOCATION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reportTXXX(Object wd_ref, int type, int addr, int len, byte[] content) {
        try {
            Bd1Service c = (Bd1Service) ((WeakReference) wd_ref).get();
            if (c == null) {
                return;
            }
            // The whole content array is decoded with the default charset. len and type are never
            // used to select bytes: len is only logged, and type is not read at all.
            String message = new String(content);
            Log.d(TAG, "addr = " + addr);
            Log.d(TAG, "len = " + len);
            Log.d(TAG, "message = " + message);
            Intent intent = new Intent("com.cydaza.bd1.BD1_TXXX_REPORT_ACTION");
            Bundle b = new Bundle();
            b.putString("txxx", message);
            b.putInt("id", addr);
            intent.putExtras(b);
            // Sends "txxx" as the text and "id" as the sender address, delivered only to receivers
            // holding RECEIVE_SMS.
            c.mContext.sendBroadcastAsUser(intent, UserHandle.OWNER, Manifest.permission.RECEIVE_SMS);
            Log.d(TAG, "reportTXXX sendBroadcast");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reportICXX(Object wd_ref, int icAddr, int icFid, int icBid, int icUflag, int icPried, int icLevel, int icEncrypt,
                            int icUnum) {
        try {
            Bd1Service c = (Bd1Service) ((WeakReference) wd_ref).get();
            if (c == null) {
                return;
            }

            // Cached IC info leaves out icFid
            c.BD_INFO = new int[]{icAddr, icBid, icUflag, icPried, icLevel, icEncrypt, icUnum};

            // Unlike the cache above, the broadcast keeps all eight values in parameter order, so
            // its indexes differ. For example, BD_INFO[1] is icBid, while icxx[1] is icFid and
            // icBid sits at icxx[2].
            Intent intent = new Intent("com.cydaza.bd1.BD1_ICXX_REPORT_ACTION");
            Bundle b = new Bundle();

            int[] icxx = new int[8];
            icxx[0] = icAddr;
            icxx[1] = icFid;
            icxx[2] = icBid;
            icxx[3] = icUflag;
            icxx[4] = icPried;
            icxx[5] = icLevel;
            icxx[6] = icEncrypt;
            icxx[7] = icUnum;
            for (int i = 0; i < icxx.length; i++) {
                Log.d(TAG, "ICXX[" + i + "] =" + icxx[i]);
            }
            b.putIntArray("icxx", icxx);
            intent.putExtras(b);
            // No receiver permission is required for this broadcast.
            c.mContext.sendBroadcastAsUser(intent, UserHandle.OWNER);
            Log.d(TAG, "reportICXX sendBroadcast");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends four status values as "zjxx" and the power array as "power", unchanged. A null power
     * array throws at the logging loop, and the catch then skips the broadcast.
     */
    private void reportZJXX(Object wd_ref, int icst, int hwst, int battery, int station, int[] power) {
        try {
            Bd1Service c = (Bd1Service) ((WeakReference) wd_ref).get();
            if (c == null) {
                return;
            }

            Intent intent = new Intent("com.cydaza.bd1.BD1_ZJXX_REPORT_ACTION");
            Bundle b = new Bundle();

            // Order is icst, hwst, battery, station.
            int[] zjxx = new int[4];

            zjxx[0] = icst;
            zjxx[1] = hwst;
            zjxx[2] = battery;
            zjxx[3] = station;
            for (int i = 0; i < zjxx.length; i++) {
                Log.d(TAG, "zjxx[" + i + "] =" + zjxx[i]);
            }
            for (int i = 0; i < power.length; i++) {
                Log.d(TAG, "power[" + i + "] =" + power[i]);
            }
            b.putIntArray("zjxx", zjxx);
            b.putIntArray("power", power);

            intent.putExtras(b);
            c.mContext.sendBroadcastAsUser(intent, UserHandle.OWNER);
            Log.d(TAG, "reportZJXX sendBroadcast");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reportSJXX(Object wd_ref, int year, int month, int day, int hour, int minute, int second) {
        try {
            Bd1Service c = (Bd1Service) ((WeakReference) wd_ref).get();
            if (c == null) {
                return;
            }

            Intent intent = new Intent("com.cydaza.bd1.BD1_SJXX_REPORT_ACTION");
            Bundle b = new Bundle();

            // Values go out as native code supplied them, year through second, with no range
            // checks.
            int[] sjxx = new int[6];

            sjxx[0] = year;
            sjxx[1] = month;
            sjxx[2] = day;
            sjxx[3] = hour;
            sjxx[4] = minute;
            sjxx[5] = second;
            for (int i = 0; i < sjxx.length; i++) {
                Log.d(TAG, "sjxx[" + i + "] =" + sjxx[i]);
            }
            b.putIntArray("sjxx", sjxx);
            intent.putExtras(b);
            c.mContext.sendBroadcastAsUser(intent, UserHandle.OWNER);
            Log.d(TAG, "reportSJXX sendBroadcast");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag decides which extras join "flag": 0, 1 and 6 add "cmd", 4 adds "wait_time", and any
     * other flag sends only the flag. For example, flag 4 with a waitTime of 5 yields flag=4 and
     * wait_time=5, and no cmd.
     */
    private void reportFKXX(Object wd_ref, int flag, int waitTime, char[] cmd) {
        try {
            Bd1Service c = (Bd1Service) ((WeakReference) wd_ref).get();
            if (c == null) {
                return;
            }

            Intent intent = new Intent("com.cydaza.bd1.BD1_FKXX_REPORT_ACTION");
            Bundle b = new Bundle();

            // Conversion runs before the switch, so a null cmd throws NullPointerException for
            // every flag and no broadcast is sent.
            String cmdStr = String.valueOf(cmd);

            b.putInt("flag", flag);
            Log.d(TAG, "flag = " + flag);

            switch (flag) {
                case 0:
                case 1:
                case 6:
                    Log.d(TAG, "cmd = " + cmdStr);
                    b.putString("cmd", cmdStr);
                    break;
                case 4:
                    b.putInt("wait_time",waitTime);
                    Log.d(TAG, "waitTime = " + waitTime);
                    break;
                default:
                    break;
            }

            b.putInt("flag", flag);
            intent.putExtras(b);
            c.mContext.sendBroadcastAsUser(intent, UserHandle.OWNER);
            Log.d(TAG, "reportFKXX sendBroadcast");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*
     * ****************************************************************
     * ********** Native function prototypes follow from here **********
     * ****************************************************************
     */

    /**
     * Native function to initiate the device connection.
     *
     * @return true, if successful
     */
    private native boolean native_init(Object weak_reference);

    /**
     *
     * Native function to terminate the device connection.
     *
     * @return 0, if successful
     */
    private native int native_release();

    /**
     * Receives freq exactly as requestDWSQ was given it.
     */
    private native boolean native_requestDWSQ(int freq);

    /**
     * Receives the parsed numeric id, the encoded message bytes and their byte count from
     * requestTXSQ.
     */
    private native boolean native_requestTXSQ(int tarId, byte[] msgBuff, int len);

    private native boolean native_requestSJSC(int freq);

    private native boolean native_requestICJC();

    private native boolean native_requestXTZJ(int freq);

    /**
     * Invoked only from the static initializer, once per class load, before any instance exists.
     */
    static private native void class_init_native();
}
