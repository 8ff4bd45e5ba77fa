// Stand-in for the imager's decoder SDK (BarCodeReader with its native IAL/SDL/barcodereader
// libraries), which no registry serves. It has only the members that SE4500Device calls. The
// imager is simulated: what it is shown is the picture file named by the system property
// "barcodereader.picture", decoded with zxing core. Decodes are delivered, like the SDK's, on the
// looper of the thread that opened the reader, with the data bytes as they stand in the symbol.
package com.motorolasolutions.adc.decoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class BarCodeReader {
    public static final String PICTURE_PROPERTY = "barcodereader.picture";

    public interface DecodeCallback {
        void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader);

        void onEvent(int event, int info, byte[] data, BarCodeReader reader);
    }

    public interface PictureCallback {
        void onPictureTaken(int format, int width, int height, byte[] data, BarCodeReader reader);
    }

    private final Map<Integer, Integer> mParameters = new HashMap<>();
    private final Handler mHandler;
    private DecodeCallback mDecodeCallback;
    private Runnable mPendingDecode;

    private BarCodeReader() {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        mHandler = new Handler(looper);
    }

    public static BarCodeReader open(int readerId, Context context) {
        return new BarCodeReader();
    }

    public void setDecodeCallback(DecodeCallback callback) {
        mDecodeCallback = callback;
    }

    /** Decodes the picture shown now; no picture, or no barcode in it, reports a timeout. */
    public void startDecode() {
        final Result result = decodePicture(System.getProperty(PICTURE_PROPERTY));
        mPendingDecode = new Runnable() {
            @Override
            public void run() {
                mPendingDecode = null;
                if (mDecodeCallback == null) {
                    return;
                }
                if (result == null) {
                    mDecodeCallback.onDecodeComplete(0, 0, new byte[0], BarCodeReader.this);
                } else {
                    byte[] data = symbolBytes(result);
                    mDecodeCallback.onDecodeComplete(symbology(result), data.length, data, BarCodeReader.this);
                }
            }
        };
        mHandler.post(mPendingDecode);
    }

    /** A decode still pending is cancelled and reported with length -1. */
    public void stopDecode() {
        if (mPendingDecode != null) {
            mHandler.removeCallbacks(mPendingDecode);
            mPendingDecode = null;
            if (mDecodeCallback != null) {
                mDecodeCallback.onDecodeComplete(0, -1, new byte[0], this);
            }
        }
    }

    /** Nothing here starts a preview, so there is none to stop. */
    public void stopPreview() {
    }

    /** Hands the callback the picture file shown, as it is, with its size. */
    public void takePicture(PictureCallback callback) {
        String path = System.getProperty(PICTURE_PROPERTY);
        if (callback == null || path == null) {
            return;
        }
        try {
            File file = new File(path);
            BufferedImage image = ImageIO.read(file);
            if (image != null) {
                callback.onPictureTaken(0, image.getWidth(), image.getHeight(), Files.readAllBytes(file.toPath()), this);
            }
        } catch (IOException e) {
            // no picture to take
        }
    }

    public void release() {
        if (mPendingDecode != null) {
            mHandler.removeCallbacks(mPendingDecode);
            mPendingDecode = null;
        }
        mDecodeCallback = null;
    }

    /** The value last set, or -1 for a parameter never set. */
    public int getNumParameter(int param) {
        Integer value = mParameters.get(param);
        return value == null ? -1 : value;
    }

    public int setParameter(int param, int value) {
        mParameters.put(param, value);
        return 0;
    }

    private static Result decodePicture(String path) {
        if (path == null) {
            return null;
        }
        try {
            BufferedImage image = ImageIO.read(new File(path));
            if (image == null) {
                return null;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            // One char a byte wherever the symbol names no character set (ECI) of its own.
            hints.put(DecodeHintType.CHARACTER_SET, "ISO-8859-1");
            return new MultiFormatReader().decode(bitmap, hints);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The data bytes as they stand in the symbol. Where the symbol names no character set (ECI),
     * each byte segment stands in the text one char a byte, and the whole text gives the bytes
     * back; where one made the text, the bytes are the byte segments'.
     */
    @SuppressWarnings("unchecked")
    private static byte[] symbolBytes(Result result) {
        String text = result.getText();
        Map<ResultMetadataType, Object> metadata = result.getResultMetadata();
        List<byte[]> segments = metadata == null ? null : (List<byte[]>) metadata.get(ResultMetadataType.BYTE_SEGMENTS);
        if (segments == null) {
            return text.getBytes(StandardCharsets.ISO_8859_1);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int at = 0;
        for (byte[] segment : segments) {
            bytes.write(segment, 0, segment.length);
            if (at >= 0) {
                String chars = new String(segment, StandardCharsets.ISO_8859_1);
                at = text.indexOf(chars, at);
                at = at < 0 ? at : at + chars.length();
            }
        }
        return at >= 0 ? text.getBytes(StandardCharsets.ISO_8859_1) : bytes.toByteArray();
    }

    /** zxing's format in the decoder's symbology numbering. */
    private static int symbology(Result result) {
        switch (result.getBarcodeFormat()) {
            case CODE_39: return 1;
            case CODABAR: return 2;
            case CODE_128: return 3;
            case ITF: return 6;
            case CODE_93: return 7;
            case UPC_A: return 8;
            case UPC_E: return 9;
            case EAN_8: return 10;
            case EAN_13: return 11;
            case PDF_417: return 17;
            case DATA_MATRIX: return 27;
            case QR_CODE: return 28;
            case MAXICODE: return 37;
            case AZTEC: return 45;
            case RSS_14: return 48;
            case RSS_EXPANDED: return 50;
            default: return 0;
        }
    }
}
