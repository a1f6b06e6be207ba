/*
 * Checks PKCS#7 pad and unpad with full and partial blocks and bad input, the dotted IPv4 check,
 * and keyless DIGSM3 against the SM3 digest of "abc".
 */
package com.rentetia.api.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class DataTypeChangeTest {

    @Test
    public void padAddsOneToBlockBytesAndUnpadRemovesThem() {
        byte[] full = new byte[16];
        // A full 16-byte block still gets a whole block of padding, each byte 16, giving 32 bytes.
        byte[] padded = DataTypeChange.pad(full, 16);
        assertEquals(32, padded.length);
        assertEquals(16, padded[31]);
        assertArrayEquals(full, DataTypeChange.unpad(padded, 16));

        byte[] odd = { 1, 2, 3 };
        padded = DataTypeChange.pad(odd, 16);
        // 3 bytes need 16 − 3 = 13 bytes of value 13 (0x0d).
        assertEquals("010203" + "0d".repeat(13), Hex.toHexString(padded));
        assertArrayEquals(odd, DataTypeChange.unpad(padded, 16));
    }

    @Test
    public void unpadGivesNullForWrongPadding() {
        byte[] padded = DataTypeChange.pad(new byte[5], 16);
        // Bytes 5..15 are padding of value 11; setting one to 3 makes the check fail.
        padded[10] = 3;
        assertNull(DataTypeChange.unpad(padded, 16));
        // A last byte of 0 is below the smallest pad length of 1; 15 bytes are not a whole block.
        assertNull(DataTypeChange.unpad(new byte[16], 16));
        assertNull(DataTypeChange.unpad(new byte[15], 16));
    }

    @Test
    public void isIpTakesDottedIpv4Only() {
        assertTrue(DataTypeChange.isIp("127.0.0.1"));
        assertTrue(DataTypeChange.isIp("255.255.255.0"));
        assertFalse(DataTypeChange.isIp("256.0.0.1"));
        assertFalse(DataTypeChange.isIp("1.2.3"));
        assertFalse(DataTypeChange.isIp("localhost"));
        assertFalse(DataTypeChange.isIp(""));
    }

    @Test
    public void sm3OfAbcIsTheStandardVector() {
        DIGSM3 sm3 = new DIGSM3();
        sm3.engineUpdate("abc".getBytes(), 0, 3);
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", Hex.toHexString(sm3.engineDigest()));
    }
}
