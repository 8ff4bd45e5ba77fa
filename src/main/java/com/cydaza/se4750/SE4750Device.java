package com.cydaza.se4750;

import android.content.Context;

import com.cydaza.se4500.SE4500Device;

/**
 * The SE4750 imager: the same decoder SDK and driver as the SE4500, on a device whose
 * 2d_exist_type file says "se4750".
 */
public class SE4750Device extends SE4500Device {

    public SE4750Device(Context context) {
        super(context, "se4750");
    }
}
