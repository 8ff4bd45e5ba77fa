package com.cydaza.nvrwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** No nvrwd daemon can be reached here (LocalSocket cannot connect under Robolectric). */
@RunWith(RobolectricTestRunner.class)
public class NvrwdTest {

    @Test
    public void badIdsAndAnUnreachableDaemonGiveEmptyResults() {
        assertEquals("", Nvrwd.read(Nvrwd.NV_MAX_I));
        assertEquals("", Nvrwd.read(-1));
        assertFalse(Nvrwd.write(Nvrwd.NV_OEM_ITEM_1_I, new byte[0]));
        assertEquals("", Nvrwd.read(Nvrwd.NV_UE_IMEI_I));
        assertFalse(Nvrwd.write(Nvrwd.NV_OEM_ITEM_1_I, new byte[]{1, 2}));
    }

    @Test
    public void macAddressIsPrintedInEitherByteOrder() {
        byte[] mac = {0x11, 0x22, 0x33, 0x44, 0x55, (byte) 0xAB};
        assertEquals("ab:55:44:33:22:11", Nvrwd.bytesToMacAddrString(mac, true));
        assertEquals("11:22:33:44:55:ab", Nvrwd.bytesToMacAddrString(mac, false));
    }
}
