/*
 * Runs ScanDevice's detection against EM3900 and N4313 engine processes from ScanEngine, then
 * checks decoding and the settings each model supports. openDetected is the shared path:
 * detection, the persisted type string and model, open, startDecode, and two fed barcodes read
 * back in order.
 */
package com.cydaza.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engines found without an identity string, after the identity-checked probes fail. */
@RunWith(RobolectricTestRunner.class)
public class EngineProbeScanDeviceTest {

    private static ScanDevice openDetected(ScanEngine engine, String scanType, int model) throws Exception {
        ScanDevice scan = new ScanDevice(RuntimeEnvironment.getApplication());
        // checkScanType probes the port that ScanEngine's constructor put in ro.scan.ttydev, so
        // the engine must exist before the ScanDevice probes.
        scan.checkScanType();
        assertEquals(scanType, SystemProperties.get(ScanDevice.PERSIST_SCAN_TYPE));
        assertEquals(model, scan.getScannerModel());
        assertTrue(scan.open());
        scan.startDecode();
        engine.feed("4006381333931", "CARGO-0042");
        assertEquals("4006381333931", ScanEngine.nextBarcode(scan));
        assertEquals("CARGO-0042", ScanEngine.nextBarcode(scan));
        return scan;
    }

    @Test
    public void em3900IsDetectedAndServesItsJobs() throws Exception {
        try (ScanEngine engine = new ScanEngine("em3900")) {
            ScanDevice scan = openDetected(engine, "2D_EM3900", ScanDevice.SCANNER_EM3900);

            assertEquals(0, scan.setQRCodeDisable());
            assertFalse(scan.isQRCodeEnable());
            // took confirms that setQRCodeDisable sent setting 0046=0 to the engine.
            assertTrue(engine.took("0046=0"));
            assertEquals(0, scan.setQRCodeEnable());
            assertTrue(scan.isQRCodeEnable());
            assertEquals(0, scan.setTriggerModeInduction());
            assertEquals(ScanDevice.SCANNER_TRIGGER_MODE_INDUCTION, scan.getTriggerMode());
            assertEquals(0, scan.setTriggerModeContinuous());
            assertEquals(ScanDevice.SCANNER_TRIGGER_MODE_CONTINUOUS, scan.getTriggerMode());
            // This engine refuses level trigger mode with -1.
            assertEquals(-1, scan.setTriggerModeLevel());

            // One bit is set; the other bits of that setting byte stay.
            assertEquals(0, scan.getEM3900SingleParam(0x0100, 3));
            // Bits 3 and 5 of setting 0x0100 are set, then bit 3 is cleared; bit 5 still reading 1
            // shows that each write changes only its own bit.
            assertEquals(0, scan.setEM3900SingleParam(0x0100, 3, 1));
            assertEquals(0, scan.setEM3900SingleParam(0x0100, 5, 1));
            assertEquals(0, scan.setEM3900SingleParam(0x0100, 3, 0));
            assertEquals(0, scan.getEM3900SingleParam(0x0100, 3));
            assertEquals(1, scan.getEM3900SingleParam(0x0100, 5));
            assertTrue(scan.close());
        }
    }

    @Test
    public void n4313IsDetectedAndServesItsJobs() throws Exception {
        try (ScanEngine engine = new ScanEngine("n4313")) {
            ScanDevice scan = openDetected(engine, "1D_N4313", ScanDevice.SCANNER_N4313);

            scan.setScanTimeOut(50);
            // A timeout of 50 reaches this engine as AOSMPT=5000, that is 50 × 100.
            assertTrue(engine.took("AOSMPT=5000"));
            assertEquals("20431313", scan.getScannerSerialNum());
            // The N4313 reports its trigger mode as UNKNOWN.
            assertEquals(ScanDevice.SCANNER_TRIGGER_MODE_UNKNOWN, scan.getTriggerMode());
            assertTrue(scan.close());
        }
    }
}
