/*
 * Drives ScanDevice's SE4500 path against a BarCodeReader that decodes picture files. setUp lets
 * open refuse, then writes a reader and flags into the driver's private fields by reflection.
 * Tests either call the decode callback directly, or show a generated barcode picture through
 * PICTURE_PROPERTY, run startDecode and idle the main looper so the decode completes. tearDown
 * clears the property so that no picture carries over to the next test.
 */
package com.cydaza.se4500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cydaza.scan.ScanDevice;
import com.cydaza.se4750.SE4750Device;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.motorolasolutions.adc.decoder.BarCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * This machine has no 2d_exist_type file, so open() refuses here; each test hands the driver an
 * opened reader as open() does on a device, and ScanDevice then dispatches to it.
 */
@RunWith(RobolectricTestRunner.class)
public class ImagerScanDeviceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ScanDevice scan;
    private SE4500Device imager;
    private BarCodeReader reader;

    @Before
    public void setUp() throws Exception {
        scan = new ScanDevice(RuntimeEnvironment.getApplication());
        // open fails here, but the ScanDevice still holds the SE4500Device it created, which the
        // next line takes.
        assertFalse(scan.open(ScanDevice.SCANNER_SE4500));
        imager = (SE4500Device) get(scan, ScanDevice.class, "mSE4500Device");
        reader = BarCodeReader.open(0, RuntimeEnvironment.getApplication());
        // The driver is the reader's decode callback, so reader decodes arrive in its
        // onDecodeComplete.
        reader.setDecodeCallback(imager);
        set(imager, "mBarCodeReader", reader);
        set(imager, "mScanEnable", true);
        set(scan, ScanDevice.class, "mOpened", true);
        scan.setScanLongPressMode(1);
    }

    @After
    public void tearDown() {
        System.clearProperty(BarCodeReader.PICTURE_PROPERTY);
    }

    @Test
    public void decodesReachReadBarcodeAndGetCodeTypeOnce() throws Exception {
        // Symbology 11 is reported as EAN-13; each barcode and its type are handed out once, then
        // null.
        imager.onDecodeComplete(11, 13, "4006381333931".getBytes(), reader);
        assertEquals("4006381333931", scan.readBarcode());
        assertEquals("EAN-13", scan.getCodeType());
        assertNull(scan.readBarcode());
        assertNull(scan.getCodeType());

        // 0x99: real symbology, packet count, then packets of two skipped bytes, length, data.
        byte[] multi = {28, 2, 0, 0, 3, 'a', 'b', 'c', 0, 0, 2, 'd', 'e'};
        // Tracing multi: 28 is reported as QR Code, 2 packets follow, the first skips 0,0 and
        // takes 3 bytes abc, the second skips 0,0 and takes 2 bytes de, joined as abcde.
        imager.onDecodeComplete(0x99, multi.length, multi, reader);
        assertEquals("abcde", scan.readBarcode());
        assertEquals("QR Code", scan.getCodeType());

        byte[] signature = {'S', 'I', 'G'};
        // Type 105 is reported as Signature Capture, and its bytes are passed through as text.
        imager.onDecodeComplete(105, signature.length, signature, reader);
        assertEquals("SIG", scan.readBarcode());
        assertEquals("Signature Capture", scan.getCodeType());

        // The reader hands over the symbol's own bytes, which the coding format turns into text.
        assertEquals(0, scan.setSE4500CodingFormat(ScanDevice.CODING_FORMAT_GBK));
        // The QR symbol holds the GBK bytes of the text, which read back as that text because the
        // coding format is GBK.
        show(BarcodeFormat.QR_CODE, "货物-4500", "GBK");
        scan.startDecode();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("货物-4500", scan.readBarcode());
        // 7 is not an accepted coding format, so the setter returns -1.
        assertEquals(-1, scan.setSE4500CodingFormat(7));
    }

    @Test
    public void readerDecodesWhatItIsShownAndRecoversFromTimeoutAndCancel() throws Exception {
        // Nothing shown: a timeout, after which the next startDecode is accepted.
        scan.startDecode();
        // Idling runs the queued decode, which times out with no picture set.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(scan.readBarcode());

        show(BarcodeFormat.EAN_13, "4006381333931", null);
        scan.startDecode();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4006381333931", scan.readBarcode());
        assertEquals("EAN-13", scan.getCodeType());

        // A decode stopped before it completes is cancelled; the next one is accepted.
        show(BarcodeFormat.QR_CODE, "LOAD 17 / BAY 4", null);
        scan.startDecode();
        scan.stopDecode();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(scan.readBarcode());
        // The picture is still set, so the next startDecode decodes it.
        scan.startDecode();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("LOAD 17 / BAY 4", scan.readBarcode());
        assertEquals("QR Code", scan.getCodeType());

        // Parameter 136, set to 30, reads back as 30.
        assertEquals(0, scan.setSE4500SingleParam(136, 30));
        assertEquals(30, scan.getSE4500SingleParam(136));
        assertTrue(scan.close());
    }

    @Test
    public void imagersRefuseToOpenWithoutTheExistTypeFile() {
        assertFalse(new SE4500Device(RuntimeEnvironment.getApplication()).open());
        assertFalse(new SE4750Device(RuntimeEnvironment.getApplication()).open());
        // Opened through ScanDevice, the SE4750 also refuses, and a refused open leaves no barcode
        // to read.
        assertFalse(scan.open(ScanDevice.SCANNER_SE4750));
        assertNull(scan.readBarcode());
    }

    /** Shows the reader a picture of the barcode, its text coded in charset (null: the default). */
    private void show(BarcodeFormat format, String text, String charset) throws Exception {
        File picture = folder.newFile(format + ".png");
        // QR codes are drawn 200 wide and linear codes 400, both 200 high.
        int width = format == BarcodeFormat.QR_CODE ? 200 : 400;
        // Without a charset no hints are passed, so the writer uses its default encoding.
        Map<EncodeHintType, Object> hints = charset == null ? null : Collections.singletonMap(EncodeHintType.CHARACTER_SET, charset);
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, 200, hints);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Dark modules become black pixels and the rest white.
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ImageIO.write(image, "png", picture);
        // The reader decodes the file at this property's path when a decode runs.
        System.setProperty(BarCodeReader.PICTURE_PROPERTY, picture.getPath());
    }

    /**
     * Reads a private field declared on owner from target.
     */
    private static Object get(Object target, Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Two-name form for fields declared on SE4500Device.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        set(target, SE4500Device.class, name, value);
    }

    private static void set(Object target, Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
