/*
 * Reports device identity values from android.os.Build: serial number, model and OS release.
 */
package com.pelterel.CargoControl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public class ExtUtils {

    public String getSerial(Context context) {
        String serial = "";

        // From API 26 the serial needs READ_PHONE_STATE; without that permission the result stays
        // an empty string.
        if (Build.VERSION.SDK_INT < 26) {
            serial = Build.SERIAL;
        } else {
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                serial = Build.getSerial();
            }
        }
        return serial;
    }

    public String getDeviceName() {
        return Build.MODEL;
    }

    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

}
