/*
 * Appends timestamped text and raw bytes to log files in one directory, rotating each file just
 * before a write once it passes about 1 MiB. The directory path is static, so one init call sets
 * it for every instance, and the Context overloads reach init lazily through getAppStorage.
 * Context messages, stack traces and ranged bytes go to the coreLogName file, writeLog(String)
 * goes to the logName file, and whole byte arrays go to a separate bytes file.
 */
package com.pelterel.CargoControl;

import android.content.Context;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LogHelper {

    /**
     * Slots per log in rotation: the current file plus the suffixes 1 to 9.
     */
    private static final int count = 10;
    private static final String logExt = ".txt";
    private static final String logName = "cashboxlog";
    private static final String coreLogName = "fiscalcorelog";
    /**
     * Static, so all instances share it; empty until init runs, which is the state getAppStorage
     * checks.
     */
    private static String logFile = "";
    private static String logPath = "";
    private static String errorMessage = "";

    public String getAppStorage(Context context) {
        if(logFile.length() == 0)
            init(context);
        return logPath;
    }

    public void init(Context context) {
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        File storage = null;

        // The first external files directory is used only if it exists and is readable and
        // writable; otherwise the fallback below applies.
        if(dirs.length > 0) {
            storage = dirs[0];
            if(storage == null || !storage.exists() || !storage.canRead() || !storage.canWrite()) {
                storage = null;
            }
        }

        if(storage == null) {
            // Fallback: a logName folder in the shared external storage root, created if absent.
            storage = new File(Environment.getExternalStorageDirectory(), logName);
            if (!storage.exists())
                storage.mkdirs();
        }

        logPath = storage.getPath() + "/";
        logFile = logPath + logName + logExt;
    }

    public String getErrorMessage () {
        return errorMessage;
    }

    public String getLogFile(Context context, String name) {
        return getAppStorage(context) + name + logExt;
    }

    public String getLogFile(Context context) {
        return getLogFile(context, coreLogName);
    }

    public synchronized void writeLog(Context context, String message) {
        // Rotation runs before getLogFile, which may be what first calls init, so it works with
        // logPath as it stands at that moment.
        optimizeLog(coreLogName);
        try {
            FileOutputStream fos = new FileOutputStream(getLogFile(context), true);
            try {
                Calendar calendar = Calendar.getInstance();
                Date dat = calendar.getTime();
                // Each line is the time as dd.MM.yyyy HH:mm:ss, a colon, then the message; the
                // file is opened for append and closed on every call.
                SimpleDateFormat std_datetime_format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ROOT);
                fos.write((std_datetime_format.format(dat.getTime()) + ":" + message + "\n").getBytes(StandardCharsets.UTF_8));
            } finally {
                fos.flush();
                fos.close();
            }
        }
        catch (Exception ex) {ex.printStackTrace();}
    }

    // false, if exception occurred
    public synchronized boolean writeLog(String message)
    {
        // Unlike the Context overloads, this one never calls init, so logPath must already be set.
        boolean res = true;
        optimizeLog(logName);

        try {
            FileOutputStream fos = new FileOutputStream(logPath+logName+logExt, true);
            try {
                Calendar calendar = Calendar.getInstance();
                Date dat = calendar.getTime();
                SimpleDateFormat std_datetime_format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ROOT);
                fos.write((std_datetime_format.format(dat.getTime()) + ":" + message + "\n").getBytes(StandardCharsets.UTF_8));
            } finally {
                fos.flush();
                fos.close();
            }
        }
        catch (Exception ex) {ex.printStackTrace(); res = false;}

        return res;
    }

    public synchronized void writeLog(Context context, StackTraceElement[] stackTrace) {
        if (stackTrace != null) {
            StringBuilder s = new StringBuilder();
            // Elements are joined one per line and written as a single timestamped entry; a null
            // array writes nothing.
            for (StackTraceElement item : stackTrace) {
                s.append(item.toString());
                s.append("\n");
            }
            writeLog(context,s.toString());
        }
    }

    public synchronized void writeBytes(Context context, byte[] data) {
        // Whole arrays go to their own bytes log, raw, with no timestamp or newline.
        optimizeLog("bytes");
        try {
            FileOutputStream fos = new FileOutputStream(getLogFile(context, "bytes"), true);
            try {
                fos.write(data);
            } finally {
                fos.flush();
                fos.close();
            }
        }
        catch (Exception ex) {ex.printStackTrace();}
    }

    public synchronized void writeBytes(Context context, byte[] data, int start, int len) {
        // A ranged write goes into the core text log instead, with no timestamp.
        optimizeLog(coreLogName);
        try {
            FileOutputStream fos = new FileOutputStream(getLogFile(context), true);
            try {
                fos.write(data, start, len);
            } finally {
                fos.flush();
                fos.close();
            }
        }
        catch (Exception ex) {ex.printStackTrace();}
    }

    /**
     * The named log in logPath, the one about to be written, is checked and rotated.
     */
    private void optimizeLog(String name) {
        // Если размер больше 1М, то текущий файл крутим.
        File f = new File(logPath, name+logExt);
        // Size in whole KiB, so rotation starts at 1025 KiB, that is 1,049,600 bytes or more.
        long fileSize = f.length()/1024;
        if(fileSize > 1024) {

            File f1, f2;
            // Works from the oldest slot down, deleting slot i and then moving slot i-1 into it.
            // With count 10, slot 9 is dropped, 8 becomes 9, and so on until the current file
            // becomes slot 1, so the next write starts a new current file.
            for(int i=count-1; i>=0; i--) {
                f1 = new File(logPath, name + (i==0 ? "" : i) + logExt);
                if(f1.exists())
                    f1.delete();
                if(i>0) {
                    f2 = new File(logPath, name + (i==1 ? "" : (i-1)) + logExt);
                    if(f2.exists())
                        f2.renameTo(f1);
                }
            }
        }
    }
}
