package com.pelterel.CargoControl;

/**
 * The app's own capture screen, which ScanCodes hands to IntentIntegrator. It is zxing's capture
 * activity with the library's layouts; the manifest gives it its theme.
 */
public class CaptureActivity extends com.journeyapps.barcodescanner.CaptureActivity {
}
