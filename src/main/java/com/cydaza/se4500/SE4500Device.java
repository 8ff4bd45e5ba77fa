/*
 * Drives a native barcode engine through BarCodeReader and turns its decode callbacks into strings
 * that a caller polls for. open confirms through a sysfs file that the expected engine is fitted,
 * opens the reader and registers this object as its decode callback. startDecode then begins a
 * read, and onDecodeComplete later stores the decoded text and a symbology name, which readBarcode
 * and getBarcodeType each hand back once. The fields state, mIsDecoding, mIsDecodeFailed and
 * mScanEnable are shared between the caller's methods and the callback, and they decide which
 * calls take effect. close stops any active read and releases the reader.
 */
package com.cydaza.se4500;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import com.motorolasolutions.adc.decoder.BarCodeReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/*
 * This class supports MOT SE4500 SDK.
 */
public class SE4500Device implements BarCodeReader.DecodeCallback {

	static {
		// Runs once, when the class is first loaded; if any library fails to load, the error is
		// only logged and the class still loads.
		try {
			System.loadLibrary("IAL");
			System.loadLibrary("SDL");
			System.loadLibrary("barcodereader");
		} catch (UnsatisfiedLinkError ule) {
			Log.e("SE4500Device", "WARNING: Could not loadLibrary");
		}
	}

	private final static String TAG = "SE4500Device";

	private static final boolean DEBUG = true;

	/**
	 * Modes for state. The methods here only move state between STATE_IDLE and STATE_DECODE, while
	 * setIdle also knows how to leave the other modes.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_DECODE = 1;
	private static final int STATE_HANDSFREE = 2;
	private static final int STATE_PREVIEW = 3;
	private static final int STATE_SNAPSHOT = 4;
	private static final int STATE_VIDEO = 5;

	private int state = STATE_IDLE;

	/**
	 * Compared with 7 and 9 by isHandsFree and isAutoAim to decide whether a successful read stops
	 * the engine.
	 */
	private int trigMode;

	private int decodes;
	private int motionEvents;
	private int modechgEvents;
	private int snapNum;

	private static final boolean saveSnapshot = false;

	private static boolean sigcapImage = true;

	private boolean beepMode = true;
	private boolean snapPreview;
	private boolean atMain = false;

	/**
	 * Read from Camera.getNumberOfCameras in the constructor and used as the default reader id by
	 * open(); on a device reporting two cameras, open() opens id 2.
	 */
	private int mNumberOfCameras = 0;
	private static final int SCAN_ID = 1;

	private BarCodeReader mBarCodeReader = null;
	private Context mContext;
	private boolean mScanEnable = false;
	/**
	 * Last decoded text and symbology name, written by onDecodeComplete and cleared by readBarcode
	 * and getBarcodeType as they are read.
	 */
	private String mCodeData = null;
	private String mCodeType = null;

	/**
	 * mIsDecodeFailed is set when the engine throws in startDecode and blocks further starts until
	 * close or a timeout callback clears it; mIsDecoding is true from startDecode until a result,
	 * cancel or timeout arrives.
	 */
	private boolean mIsDecodeFailed = false;
	private boolean mIsDecoding = false;

	/**
	 * Static, so every instance shares it; each startDecode resets it to 0, and the callback sets
	 * it from the symbology argument when it reports length -3.
	 */
	private static int decCount = 0;

	private int mCodingFormat = CODING_FORMAT_UNICODE;
	public static final int CODING_FORMAT_UNICODE = 0;
	public static final int CODING_FORMAT_GBK = 1;
	/*** The file reporting the 2D scanner type ***/
	public static final String SE4500_EXIST = "/sys/devices/virtual/misc/moto_sdl/2d_exist_type";	
	private static final String SERIAL_NUMBER_PATH = "/sys/devices/virtual/misc/moto_sdl/serial_number";
	private static final String MODEL_NUMBER_PATH = "/sys/devices/virtual/misc/moto_sdl/model_number";

	/*** The 2d_exist_type that names this engine ***/
	private final String mExistType;

	public SE4500Device(Context context) {
		this(context, "se4500");
	}

	/**
	 * Lets a subclass expect a different 2d_exist_type value. The camera count is taken once,
	 * here, so open() uses the count from construction time.
	 */
	protected SE4500Device(Context context, String existType) {
		mNumberOfCameras = Camera.getNumberOfCameras();
		mContext = context;
		mExistType = existType;
	}

	public boolean isOpened() {
		return mScanEnable;
	}

	public boolean open() {
		return open(mNumberOfCameras);
	}

	/**
	 * The sysfs check runs on every call, before the already-open test, so even an open instance
	 * returns false if the file no longer matches. mScanEnable is set before the reader is opened
	 * and is reset by close() if opening throws.
	 */
	public boolean open(int scanId) {
		
		// Make sure it is an se4500 device
		try {
			File motofile=new File(SE4500_EXIST);
			if (!motofile.exists()){
				Log.e(TAG, "The file does not exist");
				return mScanEnable=false;
			}
			BufferedReader input = new BufferedReader(new FileReader(motofile));
			// readLine drops the line terminator; an empty file gives null, so the equals call
			// below throws into the catch, which reports the engine as absent.
			String se4500exist = input.readLine();
			input.close();
			// The match is exact and case-sensitive, so added spaces or a different case make it
			// fail.
			if (!se4500exist.equals(mExistType)) {
				Log.e(TAG, "se4500 does not exist");
				return mScanEnable=false;
			}
		} catch (Exception e) {
			Log.e(TAG, "se4500 does not exist");
			e.printStackTrace();
			return mScanEnable=false;
		}

		if (mScanEnable) {
			Log.e(TAG, "already opened. mScanEnable = " + mScanEnable);
			return mScanEnable;
		}

		mScanEnable = true;
		try {
			Log.e(TAG, "scan open scanId = " + scanId);
			mBarCodeReader = BarCodeReader.open(scanId, mContext);
			if (mBarCodeReader == null) {
				Log.e(TAG, "2D scan open failed");
				return mScanEnable=false;
			}
			mBarCodeReader.setDecodeCallback(this);
		} catch (Exception ex) {
			Log.e(TAG, "open excp:" + ex);
			close();
		}

		return mScanEnable;
	}

	public boolean close() {
		// Runs before release, so a read in progress is stopped while the reader still exists.
		setIdle();
		mScanEnable = false;

		mIsDecodeFailed = false;
		mIsDecoding = false;
		Log.e(TAG, "SE4500Device.close()");

		if (mBarCodeReader != null) {
			mBarCodeReader.release();
			Log.e(TAG, "SE4500Device.mBarCodeReader = null");
			mBarCodeReader = null;
		}

		return true;
	}

	public void startDecode() {
		// Each guard returns after at most a debug log: a closed device, a read already active, or
		// an earlier failure means nothing is sent to the engine.
		if (!mScanEnable) {
			if (DEBUG)
				Log.d(TAG, "scan not open: mScanEnable = " + mScanEnable);

			return;
		}

		if (state != STATE_IDLE) {
			if (DEBUG)
				Log.d(TAG, "state not STATE_IDLE");

			return;
		}

		if (mIsDecodeFailed) {
			if (DEBUG)
				Log.d(TAG, "decoding failed, please wait");

			return;
		}

		if (mIsDecoding) {
			if (DEBUG)
				Log.d(TAG, "decoding, please wait");

			return;
		}

		try {
			if (DEBUG)
				Log.d(TAG, "startDecode");

			// These mark the read as active; onDecodeComplete clears them when a result, cancel or
			// timeout arrives.
			state = STATE_DECODE;
			mIsDecoding = true;

			decCount = 0;

			mBarCodeReader.startDecode();
		} catch (Exception ex) {
			Log.e(TAG, "startDecode failed");
			Log.e(TAG, "excp:" + ex);
			mIsDecodeFailed = true;
		}
	}

	public void stopDecode() {
		if (!mScanEnable) {
			if (DEBUG)
				Log.d(TAG, "scan not open: mScanEnable = " + mScanEnable);

			return;
		}

		if (mIsDecodeFailed) {
			if (DEBUG)
				Log.d(TAG, "decoding failed, please wait");

			return;
		}

		// Only a read that startDecode began and that has not finished is stopped; setIdle sends
		// the stop to the engine while state is still STATE_DECODE.
		if (!mIsDecoding) {
			if (DEBUG)
				Log.d(TAG, "not Decoding");

			return;
		}

		if (DEBUG)
			Log.d(TAG, "stopDecode");

		setIdle();
	}

	public String readBarcode() {
		// Returns the stored text and clears it, so each result is handed out once; a second call
		// before the next read returns null.
		String codedata = mCodeData;
		mCodeData = null;
		return codedata;
	}

	public String getBarcodeType() {
		String codetype = mCodeType;
		mCodeType = null;
		return codetype;
	}

	@Override
	public void onDecodeComplete(int symbology, int length, byte[] data,
			BarCodeReader reader) {
		// Returning to idle first lets the next startDecode pass its state check, whatever the
		// result.
		if (state == STATE_DECODE) {
			state = STATE_IDLE;
		}

		// Length -3 carries a count in the symbology argument rather than a result; it is kept in
		// decCount, and no other field changes.
		if (length == -3) {
			decCount = symbology;
		}

		if (length > 0) {
			// Unless the trigger mode is 7 or 9, the engine is stopped after each good read, so
			// one trigger gives one result.
			if (!isHandsFree() && !isAutoAim()) {
				mBarCodeReader.stopDecode();
			}

			decodes++;

			// Symbology 105, which parseDecodeType names Signature Capture, converts the whole
			// data array rather than only its first length bytes.
			if (symbology == 105) {
				mCodeData = decodeByteToString(data);
				mCodeType = parseDecodeType(symbology);

				mIsDecoding = false;
			} else {
				byte[] decodeBuff = null;
				// 0x99 marks a multi-packet result: byte 0 is the real symbology, byte 1 is the
				// packet count, and from byte 2 on each packet has two skipped bytes, a length
				// byte and then that many data bytes.
				if (symbology == 0x99) {
					// Multi-packet data: real symbology, packet count, then packets
					int type = data.length > 0 ? data[0] : symbology;
					// Bytes are signed, so a type or count above 127 reads as negative; a negative
					// count skips the loop, and the result is empty data.
					int n = data.length > 1 ? data[1] : 0;
					int off = 2;
					int pos = 0;
					// Sized to the whole input, so it can hold every packet; only the pos bytes
					// copied go on to decodeByteToString. Example: data = {t, 2, a, b, 3, x, y,
					// z, c, d, 1, w} gives packets "xyz" and "w", so the data is "xyzw".
					byte[] tempData = new byte[data.length];
					for (int i = 0; i < n; i++) {
						// A packet header needs the bytes at off, off+1 and off+2; if the last of
						// these lies past the end, parsing stops and keeps the packets read so
						// far.
						if (off + 2 >= data.length) {
							break;
						}
						off++;
						off++;
						int len = data[off++];
						// Stops on a negative length or on one that runs past the array, so the
						// copy stays inside data.
						if (len < 0 || len > data.length - off) {
							break;
						}
						System.arraycopy(data, off, tempData, pos, len);
						off += len;
						pos += len;
					}

					if (pos < tempData.length) {
						tempData[pos] = 0x00;
					}

					// Replacing symbology makes parseDecodeType name the real type instead of the
					// wrapper code.
					symbology = type;
					decodeBuff = Arrays.copyOf(tempData, pos);
				} else {
					decodeBuff = new byte[length];
					System.arraycopy(data, 0, decodeBuff, 0, length);
				}

				mCodeData = decodeByteToString(decodeBuff);
				mCodeType = parseDecodeType(symbology);

				mIsDecoding = false;
			}
		} else {
			// Negative lengths other than -1, and -3 handled above, change neither flag. A timeout
			// also clears mIsDecodeFailed, which unblocks starts after a failed one.
			switch (length) {
			case -1:
				Log.e(TAG, "decode cancelled");
				mIsDecoding = false;
				break;
			case 0:
				Log.e(TAG, "decode timed out");
				mIsDecodeFailed = false;
				mIsDecoding = false;
				break;
			}
		}
	}

	private boolean isHandsFree() {
		if (trigMode == 7)
			return true;
		return false;
	}

	private boolean isAutoAim() {
		if (trigMode == 9)
			return true;
		return false;
	}

	/**
	 * Records the old state, sets idle, then undoes what the old state had started. It returns the
	 * old state, except that idle, snapshot and unknown states all return STATE_IDLE.
	 * mBarCodeReader is touched only when the old state is decode, hands-free, preview or video.
	 */
	private int setIdle() {
		int result = state;
		boolean stopBarcodeReader = false;
		state = STATE_IDLE;
		switch (result) {
		case STATE_IDLE:
			result = STATE_IDLE;
			break;
		case STATE_DECODE:
		case STATE_HANDSFREE:
			stopBarcodeReader = true;
			break;
		case STATE_PREVIEW:
			// Leaving preview stops it and then requests a picture with no callback.
			mBarCodeReader.stopPreview();
			mBarCodeReader.takePicture(null);
			break;
		case STATE_SNAPSHOT:
			result = STATE_IDLE;
			break;
		case STATE_VIDEO:
			mBarCodeReader.stopPreview();
			break;
		default:
			result = STATE_IDLE;
			break;
		}
		if (stopBarcodeReader) {
			mBarCodeReader.stopDecode();
		}

		return result;
	}

	@Override
	public void onEvent(int event, int info, byte[] data, BarCodeReader reader) {
		// Only events 5 and 6 are counted; all other events are ignored.
		switch (event) {
		case 5: // scan mode changed
			modechgEvents++;
			break;

		case 6: // motion detected
			motionEvents++;
			break;
		}
	}

	/**
	 * Returns -1 when no reader is open or the call throws NumberFormatException; otherwise the
	 * engine's value is returned as is.
	 */
	public int doGetParam(int parameter) {
		try {
			if (mBarCodeReader != null)
				return mBarCodeReader.getNumParameter(parameter);
		} catch (NumberFormatException nfe) {
		}
		return -1;
	}

	/**
	 * Works like doGetParam, passing the engine's own return code through.
	 */
	public int doSetParam(int parameter, int pdata) {
		try {
			if (mBarCodeReader != null)
				return mBarCodeReader.setParameter(parameter, pdata);
		} catch (NumberFormatException nfe) {
		}
		return -1;
	}

	/**
	 * @brief: Default is CODING_FORMAT_UNICODE.
	 * @param codingFormat
	 *            <li>CODING_FORMAT_UNICODE</li>
	 *            <li>CODING_FORMAT_GBK</li>
	 * @return
	 *         <li>Success:0</li> <li>Fail:-1</li>
	 */
	public int setCodingFormat(int codingFormat) {
		if (codingFormat == CODING_FORMAT_UNICODE) {
			mCodingFormat = CODING_FORMAT_UNICODE;
			return 0;
		} else if (codingFormat == CODING_FORMAT_GBK) {
			mCodingFormat = CODING_FORMAT_GBK;
			return 0;
		}
		// Any other value returns -1 and leaves the current format unchanged.
		return -1;
	}

	private String decodeByteToString(byte[] barCode) {
		String codeData = null;
		// UNICODE and any unexpected format use the platform default charset; GBK also falls back
		// to it if the runtime lacks that charset.
		if (mCodingFormat == CODING_FORMAT_UNICODE) {
			// default
			codeData = new String(barCode);
		} else if (mCodingFormat == CODING_FORMAT_GBK) {
			try {
				codeData = new String(barCode, "GBK");
			} catch (UnsupportedEncodingException e) {
				// just ignore, and use default
				codeData = new String(barCode);
			}
		} else {
			// default
			codeData = new String(barCode);
		}
		return codeData;
	}

	public String getScannerSerialNum() {
		return readFile(SERIAL_NUMBER_PATH);
	}

	public String getScannerModelNum() {
		return readFile(MODEL_NUMBER_PATH);
	}

	/**
	 * Returns the whole file as text, read 1024 chars at a time, with any trailing newline kept; a
	 * missing file or a read error gives an empty string.
	 */
	private static String readFile(String pathName) {
		String res = "";
		File file = new File(pathName);
		if (!file.exists()) {
			return res;
		}
		try {
			char[] buf = new char[1024];
			FileReader fr = new FileReader(file);
			int n = 0;
			while ((n = fr.read(buf)) > 0) {
				res += new String(buf, 0, n);
			}
			fr.close();
		} catch (IOException e) {
			return "";
		}
		return res;
	}

	/**
	 * Maps the engine's symbology code to a display name; a code that is not listed, such as 42,
	 * gives "Unknow type 42".
	 */
	private String parseDecodeType(int symbology) {
		String typeString = null;
		switch (symbology) {
		case 1:
			typeString = "Code 39";
			break;
		case 2:
			typeString = "Codabar";
			break;
		case 3:
			typeString = "Code 128";
			break;
		case 4:
			typeString = "Discrete (Standard) 2 of 5";
			break;
		case 5:
			typeString = "IATA";
			break;
		case 6:
			typeString = "Interleaved 2 of 5";
			break;
		case 7:
			typeString = "Code 93";
			break;
		case 8:
			typeString = "UPC-A";
			break;
		case 9:
			typeString = "UPC-E0";
			break;
		case 10:
			typeString = "EAN-8";
			break;
		case 11:
			typeString = "EAN-13";
			break;
		case 12:
			typeString = "Code 11";
			break;
		case 13:
			typeString = "Code 49";
			break;
		case 14:
			typeString = "MSI";
			break;
		case 15:
			typeString = "EAN-128";
			break;
		case 16:
			typeString = "UPC-E1";
			break;
		case 17:
			typeString = "PDF-417";
			break;
		case 18:
			typeString = "Code 16K";
			break;
		case 19:
			typeString = "Code 39 Full ASCII";
			break;
		case 20:
			typeString = "UPC-D";
			break;
		case 21:
			typeString = "Code 39 Trioptic";
			break;
		case 22:
			typeString = "Bookland";
			break;
		case 23:
			typeString = "Coupon Code";
			break;
		case 24:
			typeString = "NW-7";
			break;
		case 25:
			typeString = "ISBT-128";
			break;
		case 26:
			typeString = "Micro PDF";
			break;
		case 27:
			typeString = "DataMatrix";
			break;
		case 28:
			typeString = "QR Code";
			break;
		case 29:
			typeString = "Micro PDF CCA";
			break;
		case 30:
			typeString = "PostNet US";
			break;
		case 31:
			typeString = "Planet Code";
			break;
		case 32:

			typeString = "Code 32";
			break;
		case 33:
			typeString = "ISBT-128 Con";
			break;
		case 34:
			typeString = "Japan Postal";
			break;
		case 35:
			typeString = "Australian Postal";
			break;
		case 36:
			typeString = "Dutch Postal";
			break;
		case 37:
			typeString = "MaxiCode";
			break;
		case 38:
			typeString = "Canadian Postal";
			break;
		case 39:
			typeString = "UK Postal";
			break;
		case 40:
			typeString = "Macro PDF";
			break;
		case 41:
			typeString = "Macro QR";
			break;
		case 44:
			typeString = "Micro QR";
			break;
		case 45:
			typeString = "Aztec";
			break;
		case 46:
			typeString = "Aztec Rune";
			break;
		case 48:
			typeString = "GS1 DataBar-14";
			break;
		case 49:
			typeString = "GS1 DataBar Limited";
			break;
		case 50:
			typeString = "GS1 DataBar Expanded";
			break;
		case 52:
			typeString = "USPS 4CB";
			break;
		case 53:
			typeString = "UPU 4State";
			break;
		case 54:
			typeString = "ISSN";
			break;
		case 55:
			typeString = "Scanlet";
			break;
		case 56:
			typeString = "CueCode";
			break;
		case 57:
			typeString = "Matrix 2 of 5";
			break;
		case 72:
			typeString = "UPC-A + 2 Supplemental";
			break;
		case 73:
			typeString = "UPC-E0 + 2 Supplemental";
			break;
		case 74:
			typeString = "EAN-8 + 2 Supplemental";
			break;
		case 75:
			typeString = "EAN-13 + 2 Supplemental";
			break;
		case 82:
			typeString = "CCA EAN-13";
			break;
		case 83:
			typeString = "CCA EAN-8";
			break;
		case 84:
			typeString = "CCA GS1 DataBar Expanded";
			break;
		case 85:
			typeString = "CCA GS1 DataBar Limited";
			break;
		case 86:
			typeString = "CCA GS1 DataBar-14";
			break;
		case 87:
			typeString = "CCA UPC-A";
			break;
		case 88:
			typeString = "CCA UPC-E";
			break;
		case 89:
			typeString = "CCC EAN-128";
			break;
		case 90:
			typeString = "TLC-39";
			break;
		case 97:
			typeString = "CCB EAN-128";
			break;
		case 98:
			typeString = "CCB EAN-13";
			break;
		case 99:
			typeString = "CCB EAN-8";
			break;
		case 100:
			typeString = "CCB GS1 DataBar Expanded";
			break;
		case 101:
			typeString = "CCB GS1 DataBar Limited";
			break;
		case 102:
			typeString = "CCB GS1 DataBar-14";
			break;
		case 103:
			typeString = "CCB UPC-A";
			break;
		case 104:
			typeString = "CCB UPC-E";
			break;
		case 105:
			typeString = "Signature Capture";
			break;
		case 114:
			typeString = "Chinese 2 of 5";
			break;
		case 115:
			typeString = "Korean 3 of 5";
			break;
		case 136:
			typeString = "UPC-A + 5 supplemental";
			break;
		case 137:
			typeString = "UPC-E0 + 5 supplemental";
			break;
		case 138:
			typeString = "EAN-8 + 5 supplemental";
			break;
		case 139:
			typeString = "EAN-13 + 5 supplemental";
			break;
		case 80:
			typeString = "UPC-E1 + 2 Supplemental";
			break;
		case 144:
			typeString = "UPC-E1 + 5 Supplemental";
			break;
		case 154:
			typeString = "Macro Micro PDF";
			break;
		case 180:
			typeString = "GS1 Databar Coupon";
			break;

		default:
			typeString = "Unknow type " + symbology;
			break;
		}
		return typeString;
	}
}
