/*
 * Checks that ZAYK_Random gives null before a successful ZAYK_SetHsmIp, that bad settings throw
 * ZAYKException and leave it unconnected, and that a valid call then makes ZAYK_Random work.
 */
package com.rentetia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.rentetia.api.exception.ZAYKException;
import hsm.HsmStandIn;
import org.junit.Test;

/** Runs in a JVM of its own (surefire reuseForks=false), so it starts unconnected. */
public class ConnectTest {

    @Test
    public void connectRefusesBadSettingsThenOpensASession() throws Exception {
        HsmStandIn.start();
        assertNull(ZAYKHSMAPI.ZAYK_Random(16));
        // One out-of-range address (300) in the comma-separated list fails the whole call.
        assertThrows(ZAYKException.class, () -> ZAYKHSMAPI.ZAYK_SetHsmIp("127.0.0.1,300.0.0.1", 2));
        assertThrows(ZAYKException.class, () -> ZAYKHSMAPI.ZAYK_SetHsmIp("127.0.0.1", 0));
        assertNull(ZAYKHSMAPI.ZAYK_Random(16));

        assertTrue(ZAYKHSMAPI.ZAYK_SetHsmIp("127.0.0.1", 2));
        assertEquals(16, ZAYKHSMAPI.ZAYK_Random(16).length);
    }
}
