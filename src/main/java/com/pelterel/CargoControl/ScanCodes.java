/*
 * Launches a ZXing barcode scan from an activity supplied beforehand, and declares a native
 * callback method alongside it.
 */
package com.pelterel.CargoControl;

import android.app.Activity;

import com.google.zxing.integration.android.IntentIntegrator;

public class ScanCodes {
    private Activity activity;
    public void prepare(Activity act) {
        activity = act;
    };

    public void scan() {
        // prepare must run first; otherwise the integrator is given a null activity.
        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.setCaptureActivity(CaptureActivity.class);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.setPrompt("Scan something");
        integrator.setBeepEnabled(false);
        integrator.initiateScan();
    }

    public native void callbackScan(String data, int type);
}
