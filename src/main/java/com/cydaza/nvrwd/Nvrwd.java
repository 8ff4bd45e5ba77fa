package com.cydaza.nvrwd;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import com.cydaza.OdmUtil;

import java.io.IOException;

/**
 * Client for the "nvrwd" socket in the reserved namespace. Each call opens one connection, sends
 * one request and reads one reply. The reply starts with a 4-byte status word.
 */
public class Nvrwd {
    private final static String TAG = "NvrwdJ";
    private final static String SOCKET_NAME_NVREAD = "nvrwd"; // LocalSocketAddress.Namespace.RESERVED
    public static final int NV_MAX_I = 30020;
    public static final int NV_BD_ADDR_I = 447;//Bluetooth MAC address
    public static final int NV_SYS_SW_VER_I = 568;//system software version
    public static final int NV_UE_IMEI_I = 550;//IMEI
    public static final int NV_MEID_I = 1943;//MEID
    public static final int NV_WLAN_MAC_ADDRESS_I = 4678;//WIFI MAC address
    public static final int NV_HDR_AN_AUTH_NAI_I = 579;//NAI
    public static final int NV_FACTORY_DATA_1_I = 2497;
    public static final int NV_FACTORY_DATA_2_I = 2498;
    public static final int NV_FACTORY_DATA_3_I = 2499;
    public static final int NV_FACTORY_DATA_4_I = 2500;
    public static final int NV_HS_USB_CURRENT_COMPOSITION_I = 4526;//usb pid
    public static final int NV_SW_VERSION_INFO_I = 2808;
    public static final int NV_OEM_ITEM_1_I = 6853;
    public static final int NV_OEM_ITEM_2_I = 6854;
    public static final int NV_OEM_ITEM_3_I = 6855;
    public static final int NV_OEM_ITEM_4_I = 6856;
    public static final int NV_OEM_ITEM_5_I = 6857;
    public static final int NV_OEM_ITEM_6_I = 6858;
    public static final int NV_OEM_ITEM_7_I = 6859;
    public static final int NV_OEM_ITEM_8_I = 6860;
    /**
     * The ids 30000..30019 sit below NV_MAX_I (30020). Any id added past 30019 is rejected by
     * read() and write() unless NV_MAX_I is raised.
     */
    public static final int NV_OEM_PRI_00_64BYTE = 30000;
    public static final int NV_OEM_PRI_01_64BYTE = (NV_OEM_PRI_00_64BYTE + 1);
    public static final int NV_OEM_PRI_02_64BYTE = (NV_OEM_PRI_00_64BYTE + 2);
    public static final int NV_OEM_PRI_03_64BYTE = (NV_OEM_PRI_00_64BYTE + 3);
    public static final int NV_OEM_PRI_04_64BYTE = (NV_OEM_PRI_00_64BYTE + 4);
    public static final int NV_OEM_PRI_05_64BYTE = (NV_OEM_PRI_00_64BYTE + 5);
    public static final int NV_OEM_PRI_06_64BYTE = (NV_OEM_PRI_00_64BYTE + 6);
    public static final int NV_OEM_PRI_07_64BYTE = (NV_OEM_PRI_00_64BYTE + 7);
    public static final int NV_OEM_PRI_08_64BYTE = (NV_OEM_PRI_00_64BYTE + 8);
    public static final int NV_OEM_PRI_09_64BYTE = (NV_OEM_PRI_00_64BYTE + 9);
    public static final int NV_OEM_PRI_10_64BYTE = (NV_OEM_PRI_00_64BYTE + 10);
    public static final int NV_OEM_PRI_11_64BYTE = (NV_OEM_PRI_00_64BYTE + 11);
    public static final int NV_OEM_PRI_12_64BYTE = (NV_OEM_PRI_00_64BYTE + 12);
    public static final int NV_OEM_PRI_13_64BYTE = (NV_OEM_PRI_00_64BYTE + 13);
    public static final int NV_OEM_PRI_14_64BYTE = (NV_OEM_PRI_00_64BYTE + 14);
    public static final int NV_OEM_PRI_15_64BYTE = (NV_OEM_PRI_00_64BYTE + 15);
    public static final int NV_OEM_PRI_16_64BYTE = (NV_OEM_PRI_00_64BYTE + 16);
    public static final int NV_OEM_PRI_17_64BYTE = (NV_OEM_PRI_00_64BYTE + 17);
    public static final int NV_OEM_PRI_18_64BYTE = (NV_OEM_PRI_00_64BYTE + 18);
    public static final int NV_OEM_PRI_19_64BYTE = (NV_OEM_PRI_00_64BYTE + 19);
    /**
     * Upper bound for a single read of reply data, and the size of the receive buffer.
     */
    public static final int BYTES_MAX_I = 512;

    /**
     * Returns "" for an id outside 0..NV_MAX_I-1 or on an I/O error. Otherwise returns whatever
     * doReadRec gives, which may be null.
     */
    public static String read(int nv_id){
        String ret = "";
        Log.d(TAG, "read nv_id=" + nv_id);
        if (nv_id >= NV_MAX_I || nv_id < 0) {
            Log.e(TAG, "read nv_id is not right");
            return ret;
        }
        // The read request has no terminator. For id 550 exactly the bytes "r550" are sent.
        String nvid = "r" + nv_id;
        LocalSocket localSocket = null;
        Log.d(TAG, "read nvid=" + nvid);
        try {
            localSocket = new LocalSocket();
            LocalSocketAddress socketAddress = new LocalSocketAddress(SOCKET_NAME_NVREAD, LocalSocketAddress.Namespace.RESERVED);
            localSocket.connect(socketAddress);
            localSocket.getOutputStream().write(nvid.getBytes());
            //read
            ret = doReadRec(localSocket, nv_id);
        } catch (IOException e) {
        }
        // The socket is closed on both the success and the exception path, so each call leaves no
        // connection open.
        if (localSocket != null) {
            try {
                localSocket.close();
            } catch (IOException e) { // if localSocket IO ERROR
            }
        }
        Log.d(TAG, "read call ret: " + ret);
        return ret;
    }
    /**
     * Rejects an id outside 0..NV_MAX_I-1 and an empty buffer. Returns true only when the daemon's
     * status word is not -1.
     */
    public static boolean write(int nv_id, byte[] buffer){
        boolean ret = false;
        Log.d(TAG, "write nv_id=" + nv_id);
        Log.d(TAG, "write buffer.length=" + buffer.length);
        if (nv_id >= NV_MAX_I || nv_id < 0 || buffer.length == 0) {
            Log.e(TAG, "nv_id or buffer.length is not right");
            return ret;
        }
        // The write request is "w", the decimal id, a NUL, then the raw payload. For id 447 the
        // header is "w447\0", 5 bytes. tmp.length() equals its byte count only because every
        // character is ASCII.
        String tmp = "w" + nv_id + (char)0;
        LocalSocket localSocket = null;
        try {
            byte[] out = new byte[tmp.length() + buffer.length];
            System.arraycopy(tmp.getBytes(), 0, out, 0, tmp.length());
            System.arraycopy(buffer, 0, out, tmp.length(), buffer.length);
            
            Log.d(TAG, "doWriteRec buffer: " + OdmUtil.bytesToHexString(out));
            
            localSocket = new LocalSocket();
            LocalSocketAddress socketAddress = new LocalSocketAddress(SOCKET_NAME_NVREAD, LocalSocketAddress.Namespace.RESERVED);
            localSocket.connect(socketAddress);
            localSocket.getOutputStream().write(out);
            //write
            ret = doWriteRec(localSocket, nv_id);
        } catch (IOException e) {
        }
        if (localSocket != null) {
            try {
                localSocket.close();
            } catch (IOException e) {// if localSocket IO ERROR
            }
        }
        Log.d(TAG, "read call ret: " + ret);
        return ret;
    }
    /**
     * Ids not listed in the switch return "" once the status word is valid. Each case takes what a
     * single read returns, up to its limit.
     */
    private static String doReadRec(LocalSocket localSocket, int nv_id){
        byte[] buffer = new byte[BYTES_MAX_I]; //buffer space
        String ret = "";
        int ret1 = -1;
        try {
            int countRead1 = localSocket.getInputStream().read(buffer, 0,4); //read from socket
            if(countRead1 == 4){
                // The status word is big-endian: 00 00 00 01 gives 1. ret1 stays -1 when fewer
                // than 4 bytes arrive, and FF FF FF FF also decodes to -1, so both count as
                // failure.
                ret1 = ((buffer[0] & 0xff) << 24) | ((buffer[1] & 0xff) << 16) |
                        ((buffer[2] & 0xff) << 8 ) | (buffer[3] & 0xff);
            }
            // read() gives -1 when the daemon closes before the status word.
            byte[] out1 = new byte[Math.max(countRead1, 0)];
            System.arraycopy(buffer, 0, out1, 0, out1.length);
            Log.d(TAG, "doReadRec buffer: " + OdmUtil.bytesToHexString(out1));
            Log.d(TAG, "doReadRec countRead1: " + countRead1);
            Log.d(TAG, "doReadRec ret1: " + ret1);
        } catch (IOException e) {
            //return empty
            Log.d(TAG, "doReadRec nv_id: " + nv_id + ", ret: " + ret);
            return ret;
        }

        // A -1 status returns null, while a bad id or an I/O error on the status read returns "".
        // Callers of read() can therefore see either value.
        if(ret1 == -1) {
            return null;
        }
        //read value from buffer:
        switch (nv_id) {
            case Nvrwd.NV_SYS_SW_VER_I://system software version
            case Nvrwd.NV_HS_USB_CURRENT_COMPOSITION_I://usb pid
            case Nvrwd.NV_SW_VERSION_INFO_I:
            {
                try {
                    int countRead = localSocket.getInputStream().read(buffer, 0, BYTES_MAX_I); //read from socket
                    if (countRead < 0) break; // the daemon closed before sending the value
                    byte[] out = new byte[countRead];
                    System.arraycopy(buffer, 0, out, 0, countRead);
                    ret = new String(out);
                } catch (IOException e) {
                }
            }
            break;

            case Nvrwd.NV_FACTORY_DATA_1_I:
            case Nvrwd.NV_FACTORY_DATA_2_I:
            case Nvrwd.NV_FACTORY_DATA_3_I:
            case Nvrwd.NV_OEM_ITEM_1_I:
            case Nvrwd.NV_OEM_ITEM_2_I:
            case Nvrwd.NV_OEM_ITEM_3_I:
            case Nvrwd.NV_OEM_ITEM_4_I:
            case Nvrwd.NV_OEM_ITEM_5_I:
            case Nvrwd.NV_OEM_ITEM_6_I:
            {
                try {
                    int countRead = localSocket.getInputStream().read(buffer, 0, BYTES_MAX_I); //read from socket
                    if (countRead < 0) break;
                    byte[] out = new byte[countRead];
                    System.arraycopy(buffer, 0, out, 0, countRead);
                    ret = new String(out);
                } catch (IOException e) {
                }
            }
            break;

            // raw bytes returned as a hex string
            case Nvrwd.NV_FACTORY_DATA_4_I:
            case Nvrwd.NV_OEM_ITEM_7_I:
            case Nvrwd.NV_OEM_ITEM_8_I:
            {
                try {
                    int countRead = localSocket.getInputStream().read(buffer, 0, BYTES_MAX_I); //read from socket
                    if (countRead < 0) break;
                    byte[] out = new byte[countRead];
                    System.arraycopy(buffer, 0, out, 0, countRead);
                    ret = OdmUtil.bytesToHexString(out);
                } catch (IOException e) {
                }
            }
            break;

            case Nvrwd.NV_OEM_PRI_00_64BYTE :
            case Nvrwd.NV_OEM_PRI_01_64BYTE :
            case Nvrwd.NV_OEM_PRI_02_64BYTE :
            case Nvrwd.NV_OEM_PRI_03_64BYTE :
            case Nvrwd.NV_OEM_PRI_04_64BYTE :
            case Nvrwd.NV_OEM_PRI_05_64BYTE :
            case Nvrwd.NV_OEM_PRI_06_64BYTE :
            case Nvrwd.NV_OEM_PRI_07_64BYTE :
            case Nvrwd.NV_OEM_PRI_08_64BYTE :
            case Nvrwd.NV_OEM_PRI_09_64BYTE :
            case Nvrwd.NV_OEM_PRI_10_64BYTE :
            case Nvrwd.NV_OEM_PRI_11_64BYTE :
            case Nvrwd.NV_OEM_PRI_12_64BYTE :
            case Nvrwd.NV_OEM_PRI_13_64BYTE :
            case Nvrwd.NV_OEM_PRI_14_64BYTE :
            case Nvrwd.NV_OEM_PRI_15_64BYTE :
            case Nvrwd.NV_OEM_PRI_16_64BYTE :
            case Nvrwd.NV_OEM_PRI_17_64BYTE :
            case Nvrwd.NV_OEM_PRI_18_64BYTE :
            case Nvrwd.NV_OEM_PRI_19_64BYTE :
            {
                try {
                    int countRead = localSocket.getInputStream().read(buffer, 0, BYTES_MAX_I); //read from socket
                    if (countRead < 0) break;
                    byte[] out = new byte[countRead];
                    System.arraycopy(buffer, 0, out, 0, countRead);
                    ret = new String(out);
                } catch (IOException e) {
                }
            }
            break;

            case Nvrwd.NV_BD_ADDR_I:
            case Nvrwd.NV_WLAN_MAC_ADDRESS_I: //WIFI MAC address
            {
                try {
                    // Reads up to 6 bytes and prints them in reverse order. For example, 11 22 33
                    // 44 55 66 becomes "66:55:44:33:22:11".
                    int countRead = localSocket.getInputStream().read(buffer, 0,6); //read from socket
                    if (countRead < 0) break;
                    byte[] out = new byte[countRead];
                    System.arraycopy(buffer, 0, out, 0, countRead);
                    ret = bytesToMacAddrString(out, true);
                } catch (IOException e) {
                }
            }
            break;

            case Nvrwd.NV_HDR_AN_AUTH_NAI_I://NAI
            {
                try {
                    int countRead = localSocket.getInputStream().read(buffer, 0,BYTES_MAX_I); //read from socket
                    if (countRead < 0) break;
                    byte[] out = new byte[countRead];
                    System.arraycopy(buffer, 0, out, 0, countRead);
                    // The reply must hold at least 65 bytes: a length byte of 1..64, then that
                    // many characters, one byte per char. For example, {3, 'a', 'b', 'c', ...}
                    // gives "abc".
                    if(out.length >= 65){
                        int nai_len = out[0] & 0x000000ff;
                        if(nai_len > 0 && nai_len <= 64){
                            StringBuilder naiStrBuilder = new StringBuilder();
                            for(int i = 1; i <= nai_len; i++){
                                int nai = out[i] & 0x000000ff;
                                naiStrBuilder.append((char)nai);
                            }

                            ret = new String(naiStrBuilder);
                        }

                    }

                } catch (IOException e) {
                }
            }
            break;

            case Nvrwd.NV_UE_IMEI_I://IMEI
            {
                int temp = 0;
                try {
                    int countRead = localSocket.getInputStream().read(buffer, 0,BYTES_MAX_I); //read from socket
                    if (countRead < 0) break;
                    byte[] out = new byte[countRead];
                    System.arraycopy(buffer, 0, out, 0, countRead);

                    // out[0] is the count of BCD bytes that follow, at most 8 and no more than
                    // were received. A larger count leaves the switch with an empty result, and a
                    // negative one skips the loop.
                    int factor = out[0]; // length
                    if(factor > 8 || factor >= out.length){ //imei 8Bytes BCD
                        break;
                    }
                    // Digits come low nibble first, then high nibble, and the low nibble of the
                    // first byte is skipped. The first nibble above 9 ends decoding. For example,
                    // {0x08, 0x3A, 0x21, ...} gives "3", then "12", so the result starts "312".
                    for(int i = 1;i <= factor; i++) {
                        //low 4 bit, skipped in the first byte
                        temp = out[i] & 0x0f;
                        if(i != 1){
                            if(temp > 9){
                                break;
                            }
                            ret += ("0123456789abcdef").charAt(temp);
                        }
                        //high 4 bit
                        temp = (out[i] & 0xf0) >> 4;
                        if(temp > 9){
                            break;
                        }
                        ret += ("0123456789abcdef").charAt(temp);
                    }
                } catch (IOException e) {
                }
            }
            break;

            case Nvrwd.NV_MEID_I://MEID
            {
                try {
                    int countRead = localSocket.getInputStream().read(buffer, 0,BYTES_MAX_I); //read from socket
                    if (countRead < 0) break;
                    byte[] out = new byte[countRead];
                    System.arraycopy(buffer, 0, out, 0, countRead);
                    // The first 7 bytes are reversed before hex conversion, so out[6] comes first
                    // and out[0] last. Shorter replies give "".
                    if(out.length >= 7){
                        byte[] tmp = new byte[7];
                        byte[] meid = new byte[7];
                        System.arraycopy(out, 0, tmp, 0, meid.length);
                        for(int i = 0; i < tmp.length; i++){
                            meid[i] = tmp[tmp.length - i - 1];
                        }

                        ret = OdmUtil.bytesToHexString(meid);
                    }

                } catch (IOException e) {
                }
            }
            break;

        }
        Log.d(TAG, "doReadRec nv_id: " + nv_id + ", ret: " + ret);
        return ret;
    }
    private static boolean doWriteRec(LocalSocket localSocket, int nv_id){
        byte[] buffer = new byte[BYTES_MAX_I]; //buffer space
        boolean ret = false;
        int ret1 = -1;
        try {
            int countRead1 = localSocket.getInputStream().read(buffer, 0,4); //read from socket
            if(countRead1 == 4){
                ret1 = ((buffer[0] & 0xff) << 24) | ((buffer[1] & 0xff) << 16) |
                        ((buffer[2] & 0xff) << 8 ) | (buffer[3] & 0xff);

            }
            // read() gives -1 when the daemon closes before the status word.
            byte[] out1 = new byte[Math.max(countRead1, 0)];
            System.arraycopy(buffer, 0, out1, 0, out1.length);
            Log.d(TAG, "doWriteRec buffer: " + OdmUtil.bytesToHexString(out1));
            Log.d(TAG, "doWriteRec countRead1: " + countRead1);
            Log.d(TAG, "doWriteRec ret1: " + ret1);
        } catch (IOException e) {
        }


        // Any status word other than -1 counts as success, including nonzero values. 00 00 00 00
        // gives true, FF FF FF FF or a short header gives false.
        if(ret1 == -1) {
            ret = false;
        }else{
            ret = true;
        }

        Log.d(TAG, "doWriteRec nv_id: " + nv_id + ", ret: " + ret);
        return ret;
    }


    //------------util function---------------------------
    /**
     * @param bytes address bytes
     * @param reverseAddr whether to emit the bytes in reverse order
     * @return the colon-separated hex address string
     */
    public static String bytesToMacAddrString(byte[] bytes, boolean reverseAddr) {
        // null input gives null, and an empty array gives "".
        if(bytes == null){
            return null;
        }
        StringBuilder ret = new StringBuilder(bytes.length * 2);
        int temp = 0;
        if(reverseAddr){
            for (int i = bytes.length -1; i >= 0; i--) {
                // The & 0x0f strips sign extension from the shift. Byte 0xAB is -85, -85 >> 4 is
                // -6, and -6 & 0x0f is 0xA.
                temp = (bytes[i] >> 4) & 0x0f;
                ret.append("0123456789abcdef".charAt(temp));
                temp = bytes[i] & 0x0f;
                ret.append("0123456789abcdef".charAt(temp));
                if(i > 0){ //add :
                    ret.append(":");
                }
            }
        }else{
            for (int i = 0; i < bytes.length; i++) {
                temp = (bytes[i] >> 4)& 0x0f;
                ret.append("0123456789abcdef".charAt(temp));
                temp = bytes[i] & 0x0f;
                ret.append("0123456789abcdef".charAt(temp));
                if(i < bytes.length -1){ //add :
                    ret.append(":");
                }
            }
        }

        return ret.toString();
    }

    /**
     * Little-endian, the opposite of the status word decoding: 0x01020304 becomes {04, 03, 02,
     * 01}.
     */
    private static byte[] intToByteArray(int iSource) {
        byte[] bLocalArr = new byte[4];
        for (int i = 0; i < 4; i++) {
            bLocalArr[i] = (byte) (iSource >> i*8 & 0xff);
        }
        return bLocalArr;
    }
}
