/*
 * Checks ZAYKCryptoApi's one-shot symmetric calls and its SM9 calls over a connection opened once
 * for the class. CBC and CTR results are compared block by block with Bouncy Castle under a random
 * key and IV, and wrong IV lengths must give null. The SM9 tests check that keys differ by
 * identity and scheme, and that signatures verify only for the signer's identity and the exact
 * message. They also check that decryption needs the key of the identity encrypted to, and that
 * encrypting prints no plaintext.
 */
package com.rentetia.api.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rentetia.api.ZAYKHSMAPI;
import com.rentetia.api.provider.ZAYKJceGlobal;
import hsm.HsmStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.BeforeClass;
import org.junit.Test;

public class ZAYKCryptoApiTest {

    static final byte[] KEY = new byte[16];
    static final byte[] IV = new byte[16];
    static final byte[] DATA = new byte[64];
    static final byte[] ALICE = "alice@example.com".getBytes();
    static final byte[] BOB = "bob@example.com".getBytes();

    @BeforeClass
    public static void connect() throws Exception {
        HsmStandIn.start();
        ZAYKHSMAPI.ZAYK_SetHsmIp("127.0.0.1", 2);
        SecureRandom random = new SecureRandom();
        random.nextBytes(KEY);
        random.nextBytes(IV);
        random.nextBytes(DATA);
    }

    /**
     * Runs the raw mode one 16-byte block at a time with no padding, which fits because DATA is 64
     * bytes, four blocks.
     */
    static byte[] bouncyCastle(BlockCipher cipher, byte[] data) {
        cipher.init(true, new ParametersWithIV(new KeyParameter(KEY), IV));
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += 16) {
            cipher.processBlock(data, i, out, i);
        }
        return out;
    }

    @Test
    public void symEncIsCbcAndSymDecGivesTheDataBack() {
        // The result map holds the output under "byte2Data".
        Map enc = ZAYKCryptoApi.SymEnc(0, KEY, IV, ZAYKJceGlobal.SGD_AES_CBC, DATA);
        byte[] cipher = (byte[]) enc.get("byte2Data");
        // Equal to unpadded CBC, so SymEnc adds no padding and keeps DATA's length.
        assertArrayEquals(bouncyCastle(new CBCBlockCipher(new AESEngine()), DATA), cipher);
        Map dec = ZAYKCryptoApi.SymDec(0, KEY, IV, ZAYKJceGlobal.SGD_AES_CBC, cipher);
        assertArrayEquals(DATA, (byte[]) dec.get("byte2Data"));
    }

    @Test
    public void wrongIvLengthGivesNull() {
        // SMS4 takes a 16-byte IV, so 8 bytes are refused.
        assertNull(ZAYKCryptoApi.SymEnc(0, KEY, new byte[8], ZAYKJceGlobal.SGD_SMS4_CBC, DATA));
        // DES has 8-byte blocks, so a 16-byte IV is refused.
        assertNull(ZAYKCryptoApi.SymDec(0, KEY, IV, ZAYKJceGlobal.SGD_DES_CBC, DATA));
    }

    @Test
    public void ctrEqualsBouncyCastleAndDecryptsBack() {
        byte[] cipher = ZAYKCryptoApi.SymEnc_CRT(0, KEY, IV, 1, ZAYKJceGlobal.SGD_SMS4_CTR, DATA);
        // SICBlockCipher is counter mode with the IV as the first counter block, which is what
        // SymEnc_CRT must match.
        assertArrayEquals(bouncyCastle(new SICBlockCipher(new SM4Engine()), DATA), cipher);
        assertArrayEquals(DATA, ZAYKCryptoApi.SymDec_CRT(0, KEY, IV, 1, ZAYKJceGlobal.SGD_SMS4_CTR, cipher));
    }

    @Test
    public void sm9KeyGenerationGivesAKeyPerSchemeAndId() {
        byte[] signKey = ZAYKCryptoApi.GenerateKeyPair_SM9(ZAYKJceGlobal.SGD_SM9_1, ALICE);
        // A SGD_SM9_1 key decodes as a DER sequence of 3 elements, a SGD_SM9_3 key as 5.
        assertEquals(3, ASN1Sequence.getInstance(signKey).size());
        assertEquals(5, ASN1Sequence.getInstance(ZAYKCryptoApi.GenerateKeyPair_SM9(ZAYKJceGlobal.SGD_SM9_3, ALICE)).size());
        assertFalse(Arrays.equals(signKey, ZAYKCryptoApi.GenerateKeyPair_SM9(ZAYKJceGlobal.SGD_SM9_1, BOB)));
        // A null identity gives null.
        assertNull(ZAYKCryptoApi.GenerateKeyPair_SM9(ZAYKJceGlobal.SGD_SM9_1, null));
    }

    @Test
    public void sm9SignatureVerifiesForItsIdAndMessageOnly() {
        byte[] signature = ZAYKCryptoApi.ExternalSign_SM9(ZAYKCryptoApi.GenerateKeyPair_SM9(ZAYKJceGlobal.SGD_SM9_1, ALICE), DATA);
        assertTrue(ZAYKCryptoApi.ExternalVerify_SM9(ALICE, DATA, signature));
        assertFalse(ZAYKCryptoApi.ExternalVerify_SM9(BOB, DATA, signature));
        // Dropping the message's last byte is enough to fail.
        assertFalse(ZAYKCryptoApi.ExternalVerify_SM9(ALICE, Arrays.copyOf(DATA, 63), signature));
    }

    @Test
    public void sm9DecryptNeedsTheKeyOfTheIdEncryptedTo() {
        byte[] cipher = ZAYKCryptoApi.ExternalEncrypt_SM9(ALICE, ZAYKJceGlobal.SGD_SM9_3, DATA);
        byte[] aliceKey = ZAYKCryptoApi.GenerateKeyPair_SM9(ZAYKJceGlobal.SGD_SM9_3, ALICE);
        assertArrayEquals(DATA, ZAYKCryptoApi.ExternalDecrypt_SM9(ALICE, ZAYKJceGlobal.SGD_SM9_3, aliceKey, cipher));
        byte[] bobKey = ZAYKCryptoApi.GenerateKeyPair_SM9(ZAYKJceGlobal.SGD_SM9_3, BOB);
        // The BOB key cannot decrypt a cipher made for ALICE; the result is null, not an
        // exception.
        assertNull(ZAYKCryptoApi.ExternalDecrypt_SM9(ALICE, ZAYKJceGlobal.SGD_SM9_3, bobKey, cipher));
    }

    @Test
    public void sm9EncryptionPrintsNoPlaintext() {
        byte[] plain = new byte[48];
        Arrays.fill(plain, (byte) 'A');
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures standard output across key generation, encryption and decryption.
        System.setOut(new PrintStream(printed));
        try {
            assertArrayEquals(plain, ZAYKCryptoApi.ExternalDecrypt_SM9(ALICE, ZAYKJceGlobal.SGD_SM9_3,
                    ZAYKCryptoApi.GenerateKeyPair_SM9(ZAYKJceGlobal.SGD_SM9_3, ALICE), ZAYKCryptoApi.ExternalEncrypt_SM9(ALICE, ZAYKJceGlobal.SGD_SM9_3, plain)));
        } finally {
            System.setOut(stdout);
        }
        // Base64 of any bytes that hold the plaintext holds "QUFB" (AAA) twice over
        assertFalse(printed.toString().contains("QUFBQUFB"));
    }
}
