package com.cydaza.n4313;

import android.util.Log;

import com.cydaza.SerialEngineDevice;

import java.nio.charset.StandardCharsets;

/**
 * Driver of the N4313 1D engine on the serial port. Its settings are text commands: SYN 'M' CR,
 * the command, its value (or '?' to query it) and '.', answered with the command, the value and
 * ACK (or ENQ/NAK), then '.'.
 */
public class N4313Device extends SerialEngineDevice {
    private static final String TAG = "N4313Device";

    private static final byte[] PREFIX = {0x16, 'M', 0x0D};
    private static final byte TERMINATOR = '.';
    private static final byte ACK = 0x06;
    private static final byte[] SERIAL_NUMBER = {'S', 'E', 'R', 'N', 'U', 'M'};
    private static final byte[] QUERY = {'?'};

    /**
     * @param readBlock whether reads of the port block (VMIN/VTIME) rather than return at once
     */
    public N4313Device(String ttyDev, boolean readBlock) {
        super(ttyDev, readBlock);
    }

    /**
     * Powers the engine, opens the port and asks for the serial number; an engine that does not
     * answer leaves the port closed.
     *
     * @return whether the engine answered
     */
    public boolean deviceEnable() {
        if (!powerAndOpen()) {
            return false;
        }
        if (getScannerSerialNum() == null) {
            Log.i(TAG, "no N4313 on " + mTty.getName());
            deviceClose();
            return false;
        }
        return true;
    }

    /**
     * Sends one command with its value and waits for the reply.
     *
     * @return the value the engine acknowledged, or null when it refused or did not answer
     */
    private String sendCommand(byte[] command, byte[] value) {
        byte[] packet = new byte[PREFIX.length + command.length + value.length + 1];
        System.arraycopy(PREFIX, 0, packet, 0, PREFIX.length);
        System.arraycopy(command, 0, packet, PREFIX.length, command.length);
        System.arraycopy(value, 0, packet, PREFIX.length + command.length, value.length);
        packet[packet.length - 1] = TERMINATOR;
        byte[] reply = new byte[256];
        int total = transact(packet, reply, (buf, length) -> buf[length - 1] == TERMINATOR);
        if (total < command.length + 2 || reply[total - 2] != ACK) {
            return null;
        }
        return new String(reply, command.length, total - command.length - 2, StandardCharsets.US_ASCII);
    }

    /**
     * @return 0 when the engine took the value, -1 when it refused it or did not answer
     */
    public int setSingleParam(byte[] command, byte[] value) {
        return sendCommand(command, value) == null ? -1 : 0;
    }

    public String getScannerSerialNum() {
        return sendCommand(SERIAL_NUMBER, QUERY);
    }
}
