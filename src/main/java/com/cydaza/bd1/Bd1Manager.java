/*
 * Process-wide singleton that forwards each call to a system service registered under
 * "bd1Service", looked up through the platform ServiceManager and bound as an IBd1Service proxy
 * via its AIDL Stub. Each request method fetches the proxy lazily through getService, calls the
 * remote method of the same name and returns its answer. A RemoteException or NullPointerException
 * is logged and turned into false, or into null for getICInfo, so callers never see these
 * exceptions. The NullPointerException path covers getService yielding null when no service is
 * registered.
 */
package com.cydaza.bd1;

import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

public class Bd1Manager {
    public static final String BD1_DWXX_REPORT_ACTION = "com.cydaza.bd1.BD1_DWXX_REPORT_ACTION";
    public static final String BD1_ENABLED_CHANGED_ACTION = "com.cydaza.bd1.BD1_ENABLED_CHANGED";
    public static final String BD1_FKXX_REPORT_ACTION = "com.cydaza.bd1.BD1_FKXX_REPORT_ACTION";
    public static final String BD1_ICXX_REPORT_ACTION = "com.cydaza.bd1.BD1_ICXX_REPORT_ACTION";
    public static final String BD1_SERVICE = "bd1Service";
    public static final String BD1_SIGNAL_CHANGED_ACTION = "com.cydaza.bd1.BD1_SIGNAL_CHANGED";
    public static final String BD1_SJXX_REPORT_ACTION = "com.cydaza.bd1.BD1_SJXX_REPORT_ACTION";
    public static final String BD1_TXXX_REPORT_ACTION = "com.cydaza.bd1.BD1_TXXX_REPORT_ACTION";
    public static final String BD1_ZJXX_REPORT_ACTION = "com.cydaza.bd1.BD1_ZJXX_REPORT_ACTION";
    private static final boolean DEBUG = true;
    public static final String EXTRA_BD1_DWXX = "dwxx";
    public static final String EXTRA_BD1_ENABLED = "enabled";
    public static final String EXTRA_BD1_FKXX_CMD = "cmd";
    public static final String EXTRA_BD1_FKXX_FLAG = "flag";
    public static final String EXTRA_BD1_FKXX_WAITTIME = "wait_time";
    public static final String EXTRA_BD1_ICXX = "icxx";
    public static final String EXTRA_BD1_POWER = "power";
    public static final String EXTRA_BD1_SJXX = "sjxx";
    public static final String EXTRA_BD1_TXXX = "txxx";
    public static final String EXTRA_BD1_TXXX_ID = "id";
    public static final String EXTRA_BD1_ZJXX = "zjxx";
    private static final String TAG = "Bd1Manager";
    /**
     * Created once when the class loads; getDefault hands out this same object, and all instance
     * methods share the static proxy below.
     */
    private static Bd1Manager sInstance = new Bd1Manager();
    /**
     * Cached binder proxy shared by every caller. It stays null until a lookup finds the service.
     */
    private static IBd1Service sService = null;

    private Bd1Manager() {
    }

    public static Bd1Manager getDefault() {
        return sInstance;
    }

    /**
     * Returns the cached proxy when set; otherwise looks the service up again, so a failed lookup
     * is retried on the next call rather than remembered.
     */
    private static IBd1Service getService() {
        IBd1Service iBd1Service = sService;
        if (iBd1Service != null) {
            return iBd1Service;
        }
        // asInterface returns null for a null binder, so when the service is not registered
        // sService stays null and the caller's method call throws the NullPointerException that
        // each wrapper catches.
        sService = IBd1Service.Stub.asInterface(ServiceManager.getService(BD1_SERVICE));
        return sService;
    }

    /**
     * A false result can mean the service declined or that it could not be reached; the log entry
     * is the only way to tell them apart.
     */
    public boolean enable() {
        try {
            return getService().enable();
        } catch (RemoteException e) {
            Log.e(TAG, "Dead object in enable", e);
            return false;
        } catch (NullPointerException e2) {
            Log.e(TAG, "NullPointerException in enable", e2);
            return false;
        }
    }

    public boolean disable() {
        try {
            return getService().disable();
        } catch (RemoteException e) {
            Log.e(TAG, "Dead object in disable", e);
            return false;
        } catch (NullPointerException e2) {
            Log.e(TAG, "NullPointerException in disable", e2);
            return false;
        }
    }

    public boolean settingsDisable() {
        try {
            return getService().settingsDisable();
        } catch (RemoteException e) {
            Log.e(TAG, "Dead object in settingsDisable", e);
            return false;
        } catch (NullPointerException e2) {
            Log.e(TAG, "NullPointerException in settingsDisable", e2);
            return false;
        }
    }

    /**
     * Unreachable service reads as disabled, because both failure paths return false.
     */
    public boolean isEnabled() {
        try {
            return getService().isEnabled();
        } catch (RemoteException e) {
            Log.e(TAG, "Dead object in isEnabled", e);
            return false;
        } catch (NullPointerException e2) {
            Log.e(TAG, "NullPointerException in isEnabled", e2);
            return false;
        }
    }

    /**
     * Null is returned only on failure here; otherwise the array comes straight from the service,
     * with its length and contents set by the remote side.
     */
    public int[] getICInfo() {
        try {
            return getService().getICInfo();
        } catch (RemoteException e) {
            Log.e(TAG, "Dead object in getICInfo", e);
            return null;
        } catch (NullPointerException e2) {
            Log.e(TAG, "NullPointerException in getICInfo", e2);
            return null;
        }
    }

    /**
     * freq is passed to the service unchanged; no range check is done on this side.
     */
    public boolean requestDWSQ(int freq) {
        try {
            return getService().requestDWSQ(freq);
        } catch (RemoteException e) {
            Log.e(TAG, "Dead object in requestDWSQ", e);
            return false;
        } catch (NullPointerException e2) {
            Log.e(TAG, "NullPointerException in requestDWSQ", e2);
            return false;
        }
    }

    /**
     * uid and message are forwarded as given, with no validation or encoding here.
     */
    public boolean requestTXSQ(String uid, String message) {
        try {
            return getService().requestTXSQ(uid, message);
        } catch (RemoteException e) {
            Log.e(TAG, "Dead object in requestTXSQ", e);
            return false;
        } catch (NullPointerException e2) {
            Log.e(TAG, "NullPointerException in requestTXSQ", e2);
            return false;
        }
    }

    public boolean requestICJC() {
        try {
            return getService().requestICJC();
        } catch (RemoteException e) {
            Log.e(TAG, "Dead object in requestICJC", e);
            return false;
        } catch (NullPointerException e2) {
            Log.e(TAG, "NullPointerException in requestICJC", e2);
            return false;
        }
    }

    /**
     * Same wrapper pattern as requestDWSQ: freq goes through unchanged and any remote or lookup
     * failure yields false.
     */
    public boolean requestXTZJ(int freq) {
        try {
            return getService().requestXTZJ(freq);
        } catch (RemoteException e) {
            Log.e(TAG, "Dead object in requestXTZJ", e);
            return false;
        } catch (NullPointerException e2) {
            Log.e(TAG, "NullPointerException in requestXTZJ", e2);
            return false;
        }
    }

    public boolean requestSJSC(int freq) {
        try {
            return getService().requestSJSC(freq);
        } catch (RemoteException e) {
            Log.e(TAG, "Dead object in requestSJSC", e);
            return false;
        } catch (NullPointerException e2) {
            Log.e(TAG, "NullPointerException in requestSJSC", e2);
            return false;
        }
    }

    public void reportDWXX() {
    }

    public void reportICXX() {
    }

    public void reportZJXX() {
    }

    public void reportSJXX() {
    }

    public void reportTXXX() {
    }
}
