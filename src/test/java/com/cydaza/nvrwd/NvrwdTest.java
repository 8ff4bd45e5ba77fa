/*
 * Checks Nvrwd's public read, write and MAC formatting with no daemon reachable, and its private
 * reply readers against fixed byte streams supplied through an overridden LocalSocket.
 */
package com.cydaza.nvrwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.net.LocalSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

/** No nvrwd daemon can be reached here (LocalSocket cannot connect under Robolectric). */
@RunWith(RobolectricTestRunner.class)
public class NvrwdTest {

    @Test
    public void badIdsAndAnUnreachableDaemonGiveEmptyResults() {
        // Out-of-range ids (NV_MAX_I, -1) read as empty; a valid id also reads empty, and writes
        // return false, because no daemon answers.
        assertEquals("", Nvrwd.read(Nvrwd.NV_MAX_I));
        assertEquals("", Nvrwd.read(-1));
        assertFalse(Nvrwd.write(Nvrwd.NV_OEM_ITEM_1_I, new byte[0]));
        assertEquals("", Nvrwd.read(Nvrwd.NV_UE_IMEI_I));
        assertFalse(Nvrwd.write(Nvrwd.NV_OEM_ITEM_1_I, new byte[]{1, 2}));
    }

    @Test
    public void aDaemonThatClosesEarlyGivesAFailureNotACrash() throws Exception {
        byte[] ok = {0, 0, 0, 0};
        // Four zero bytes followed by text give that text, an empty stream gives null, and the
        // four zero bytes alone give an empty string.
        assertEquals("1.2.3", reply("doReadRec", new byte[]{0, 0, 0, 0, '1', '.', '2', '.', '3'}, Nvrwd.NV_SYS_SW_VER_I));
        assertNull(reply("doReadRec", new byte[0], Nvrwd.NV_SYS_SW_VER_I));
        assertEquals("", reply("doReadRec", ok, Nvrwd.NV_SYS_SW_VER_I));
        // doWriteRec on a stream that ends before any reply returns false.
        assertEquals(false, reply("doWriteRec", new byte[0], Nvrwd.NV_OEM_ITEM_1_I));
    }

    /** Hands the daemon's reply, up to its close, to the request's reply reader. */
    private static Object reply(String reader, byte[] bytes, int id) throws Exception {
        InputStream in = new ByteArrayInputStream(bytes);
        LocalSocket socket = new LocalSocket() {
            @Override
            public InputStream getInputStream() {
                return in;
            }
        };
        // The readers are found by name and by the (LocalSocket, int) signature, so renaming
        // either breaks this test.
        Method method = Nvrwd.class.getDeclaredMethod(reader, LocalSocket.class, int.class);
        method.setAccessible(true);
        return method.invoke(null, socket, id);
    }

    @Test
    public void macAddressIsPrintedInEitherByteOrder() {
        byte[] mac = {0x11, 0x22, 0x33, 0x44, 0x55, (byte) 0xAB};
        // true prints the bytes last to first, false in array order, each as two lower-case hex
        // digits.
        assertEquals("ab:55:44:33:22:11", Nvrwd.bytesToMacAddrString(mac, true));
        assertEquals("11:22:33:44:55:ab", Nvrwd.bytesToMacAddrString(mac, false));
    }
}
