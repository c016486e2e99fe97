/*
 * Checks IBeacon.parse on a built advertisement: UUID, major, minor, proximity, and rejection of a
 * truncated record.
 */
package com.elderex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.IBeacon;

@RunWith(RobolectricTestRunner.class)
public class IBeaconTest {

    @Test
    public void parsesAnAdvertisementAndRejectsAShortOne() {
        // Major 258 is 0x0102, stored as bytes 0x01 and 0x02 at offsets 25 and 26.
        final byte[] record = SdkTestSupport.advertisement("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 258, 7, -59);
        final IBeacon beacon = IBeacon.parse(record, -50);
        // The UUID comes back lowercase with dashes.
        assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0", beacon.getUuid());
        assertEquals(258, beacon.getMajor());
        assertEquals(7, beacon.getMinor());
        // rssi -50 against tx power -59 is closer than the 1 m reference: immediate
        assertEquals(1, beacon.getProximity());
        // Twenty bytes end inside the UUID (offsets 9 to 24), so parse returns null.
        assertNull(IBeacon.parse(Arrays.copyOf(record, 20), -50));
    }
}
