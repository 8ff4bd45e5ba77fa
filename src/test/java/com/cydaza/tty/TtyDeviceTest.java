/*
 * Exercises TtyDevice against the path of a ScanEngine opened in "raw" mode. One test runs the
 * whole sequence of open, configure, poll, read, write, flush and close, and checks the return
 * code of each step. The other checks that a missing port and out-of-range line settings are
 * refused with -1.
 */
package com.cydaza.tty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydaza.OdmUtil;
import com.cydaza.scan.ScanEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** The port is a pseudo-terminal with the raw engine stand-in on its other side. */
@RunWith(RobolectricTestRunner.class)
public class TtyDeviceTest {

    @Test
    public void portIsOpenedSetUpReadWrittenAndCleared() throws Exception {
        // Try-with-resources closes the engine only after both ports are closed, so the other side
        // of the terminal stays up for the whole sequence.
        try (ScanEngine engine = new ScanEngine("raw")) {
            TtyDevice tty = new TtyDevice(engine.path);
            // A successful open yields a positive value. A failed one yields -1, as the second
            // test shows.
            assertTrue(tty.ttyOpen() > 0);
            assertEquals(0, tty.ttyInit(TtyDevice.TTY_B9600, TtyDevice.TTY_CS8, TtyDevice.TTY_STOPB_1, TtyDevice.TTY_PAR_NONE));
            assertFalse(tty.isReadBlock());
            // Nothing has been fed yet, so a 100 ms select times out and returns 0.
            assertEquals(0, tty.ttySelectTimeout(100));

            engine.feed("PING-1");
            assertTrue(tty.ttySelectTimeout(2000) > 0);
            // The short pause lets all six fed bytes arrive, so one read is expected to return the
            // whole "PING-1".
            OdmUtil.delayms(50);
            byte[] buf = new byte[32];
            int n = tty.ttyRead(buf);
            assertEquals("PING-1", new String(buf, 0, n, StandardCharsets.US_ASCII));
            // A second read on the drained port returns 0 at once instead of waiting, which
            // matches isReadBlock being false.
            assertEquals(0, tty.ttyRead(buf));
            assertEquals(4, tty.ttyWrite("PONG".getBytes(StandardCharsets.US_ASCII)));

            engine.feed("STALE");
            assertTrue(tty.ttySelectTimeout(2000) > 0);
            // Clearing the buffer drops the unread "STALE" bytes, so the following select times
            // out with 0.
            assertEquals(0, tty.ttyClrBuffer());
            assertEquals(0, tty.ttySelectTimeout(100));
            // A second device on the same path, opened with explicit flags while the first is
            // still open, must also get a positive value and close with 0.
            TtyDevice flagged = new TtyDevice(engine.path);
            assertTrue(flagged.ttyOpen(TtyDevice.O_RDWR | TtyDevice.O_NOCTTY | TtyDevice.O_NONBLOCK) > 0);
            assertEquals(0, flagged.ttyClose());
            assertEquals(0, tty.ttyClose());
            assertFalse(tty.isOpened());
        }
    }

    @Test
    public void badSettingsAndMissingPortsAreRefused() {
        TtyDevice tty = new TtyDevice("/nonexistent/ttyScan");
        assertEquals(-1, tty.ttyOpen());
        assertFalse(tty.isOpened());
        assertEquals(-1, tty.ttyClose());
        // Each call puts one argument out of range: 9 data bits, 3 stop bits, a baud of -1, or
        // parity 5. Every one returns -1.
        assertEquals(-1, tty.ttyInit(TtyDevice.TTY_B9600, 9, TtyDevice.TTY_STOPB_1, TtyDevice.TTY_PAR_NONE));
        assertEquals(-1, tty.ttyInit(TtyDevice.TTY_B9600, TtyDevice.TTY_CS8, 3, TtyDevice.TTY_PAR_NONE));
        assertEquals(-1, tty.ttyInit(-1, TtyDevice.TTY_CS8, TtyDevice.TTY_STOPB_1, TtyDevice.TTY_PAR_NONE));
        assertEquals(-1, tty.ttyInit(TtyDevice.TTY_B9600, TtyDevice.TTY_CS8, TtyDevice.TTY_STOPB_1, 5));
    }
}
