/*
 * Covers ScanDevice with the SE955 and UE966 engines, the raw default engine and a missing port,
 * each backed by a ScanEngine process except the last. ssiEngineJobs runs one sequence for both
 * SSI models: detection, decoding, clearing the cache, settings, decode format 1, sleep and wake,
 * then close.
 */
package com.cydaza.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.cydaza.OdmUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SerialScanDeviceTest {

    /**
     * Detects the engine on ro.scan.ttydev and checks the persisted type and the model.
     */
    private static ScanDevice detect(String scanType, int model) {
        ScanDevice scan = new ScanDevice(RuntimeEnvironment.getApplication());
        scan.checkScanType();
        assertEquals(scanType, SystemProperties.get(ScanDevice.PERSIST_SCAN_TYPE));
        assertEquals(model, scan.getScannerModel());
        return scan;
    }

    /** Decodes in format 0 and 1, the read cache, symbologies, trigger mode and the rest over SSI. */
    private static void ssiEngineJobs(String engineName, String scanType, int model, String serial) throws Exception {
        try (ScanEngine engine = new ScanEngine(engineName)) {
            ScanDevice scan = detect(scanType, model);
            assertTrue(scan.open());
            scan.startDecode();
            engine.feed("4006381333931", "CARGO-0042");
            assertEquals("4006381333931", ScanEngine.nextBarcode(scan));
            assertEquals("CARGO-0042", ScanEngine.nextBarcode(scan));

            // The barcode gets 300 ms to reach the read cache, so cleanReadCache has something to
            // drop.
            engine.feed("DROPPED");
            OdmUtil.delayms(300);
            scan.cleanReadCache();
            assertNull(scan.readBarcode());

            assertEquals(0, scan.setEAN13Disable());
            assertFalse(scan.isEAN13Enable());
            assertEquals(0, scan.setEAN13Enable());
            assertTrue(scan.isEAN13Enable());
            assertEquals(0, scan.setTriggerModePulse());
            assertEquals(ScanDevice.SCANNER_TRIGGER_MODE_PULSE, scan.getTriggerMode());
            scan.setScanTimeOut(50);
            // setScanTimeOut(50) reaches this engine as setting 88=50, unchanged.
            assertTrue(engine.took("88=50"));
            assertEquals(serial, scan.getScannerSerialNum());

            // Decode format 1: packets that readBarcode parses, as open() leaves it on an engine set so.
            int formatParam = 0xEE;
            // The setting goes through the model's own setter, since the other model's setter
            // returns -1.
            assertEquals(0, model == ScanDevice.SCANNER_SE955
                    ? scan.setSE955SingleParam(formatParam, 1) : scan.setUE966SingleParam(formatParam, 1));
            Field decodeFormat = ScanDevice.class.getDeclaredField("mDecodeFormat");
            decodeFormat.setAccessible(true);
            // mDecodeFormat is written directly, so readBarcode parses packets without a reopen.
            decodeFormat.setInt(scan, 1);
            engine.feed("4006381333931", "PALLET-7");
            assertEquals("4006381333931", ScanEngine.nextBarcode(scan));
            assertEquals("PALLET-7", ScanEngine.nextBarcode(scan));

            // Asleep, the engine decodes nothing until it is woken.
            scan.sleep();
            // sleep leaves isOpened false and wakeUp sets it true again; AFTER-SLEEP, fed while
            // asleep, is read after waking.
            assertFalse(scan.isOpened());
            engine.feed("AFTER-SLEEP");
            assertNull(ScanEngine.nextBarcode(scan));
            scan.wakeUp();
            assertTrue(scan.isOpened());
            assertEquals("AFTER-SLEEP", ScanEngine.nextBarcode(scan));

            assertTrue(scan.close());
            assertFalse(scan.isOpened());
        }
    }

    @Test
    public void se955IsDetectedAndServesItsJobs() throws Exception {
        ssiEngineJobs("se955", "1D_SE955", ScanDevice.SCANNER_SE955, "10427522");
    }

    @Test
    public void ue966IsDetectedAndServesItsJobs() throws Exception {
        ssiEngineJobs("ue966", "1D_UE966", ScanDevice.SCANNER_UE966, "20318840");
    }

    @Test
    public void callsForAnotherModelAreRefused() throws Exception {
        try (ScanEngine engine = new ScanEngine("se955")) {
            ScanDevice scan = new ScanDevice(RuntimeEnvironment.getApplication());
            // open(model) opens the SE955 without detection; calls for the UE966 or EM3900, and
            // induction trigger mode, then return -1 or false, while the SE955's own getter
            // answers.
            assertTrue(scan.open(ScanDevice.SCANNER_SE955));
            assertEquals(-1, scan.setUE966SingleParam(0xEE, 1));
            assertEquals(-1, scan.getEM3900SingleParam(0x2E, 0));
            assertEquals(-1, scan.setTriggerModeInduction());
            assertFalse(scan.isQRCodeEnable());
            assertEquals(1, scan.getSE955SingleParam(0x80));
            scan.close();
        }
    }

    @Test
    public void defaultEngineIsOpenedRawWhenNothingAnswers() throws Exception {
        try (ScanEngine engine = new ScanEngine("raw")) {
            // With an engine that answers no probe, detection falls back to DEF_SCAN and the port
            // is read as raw text.
            ScanDevice scan = detect("DEF_SCAN", ScanDevice.SCANNER_DEF);
            assertTrue(scan.open());
            scan.startDecode();
            engine.feed("RAW-00017");
            assertEquals("RAW-00017", ScanEngine.nextBarcode(scan));
            assertTrue(scan.close());
        }
    }

    @Test
    public void openFailsWhenThePortIsMissing() {
        // With a path that does not exist, detection still yields DEF_SCAN, but both forms of open
        // fail.
        org.robolectric.shadows.ShadowSystemProperties.override("ro.scan.ttydev", "/nonexistent/ttyScan");
        ScanDevice scan = detect("DEF_SCAN", ScanDevice.SCANNER_DEF);
        assertFalse(scan.open());
        assertFalse(scan.open(ScanDevice.SCANNER_SE955));
        assertFalse(scan.isOpened());
    }
}
