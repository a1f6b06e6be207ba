/*
 * Checks ZAYKHSMAPI against Bouncy Castle over one connection opened before all tests. It covers
 * SM2 key generation, signing, verifying, encryption and decryption, both with external keys and
 * with key indexes. It also covers SM3 and SM3 HMAC, SMS4 CBC streaming over uneven pieces, file
 * encryption, decryption and hashing through files in the working directory, and many threads at
 * once. Library output is checked by Bouncy Castle and the reverse, which pins each byte format
 * down.
 */
package com.rentetia.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.rentetia.api.exception.ZAYKException;
import com.rentetia.api.provider.ZAYKJceGlobal;
import hsm.HsmStandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

public class ZAYKHSMAPITest {

    static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    /**
     * Domain parameters from the sm2p256v1 curve, base point and order, for Bouncy Castle's key
     * classes.
     */
    static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN());
    static final byte[] MESSAGE = "message to sign".getBytes();
    /**
     * Filled with random bytes in connect, so each run uses a new SMS4 key and IV.
     */
    static final byte[] KEY = new byte[16];
    static final byte[] IV = new byte[16];

    @BeforeClass
    public static void connect() throws Exception {
        HsmStandIn.start();
        ZAYKHSMAPI.ZAYK_SetHsmIp("127.0.0.1", 3);
        new SecureRandom().nextBytes(KEY);
        new SecureRandom().nextBytes(IV);
    }

    static byte[] random(int length) {
        byte[] data = new byte[length];
        new SecureRandom().nextBytes(data);
        return data;
    }

    /**
     * Reads 32-byte big-endian x from bytes 0..31 and y from 32..63; BigInteger(1, …) keeps a
     * leading 1 bit from making a value negative.
     */
    static ECPublicKeyParameters publicKey(byte[] keyPair) {
        return new ECPublicKeyParameters(SM2.getCurve().createPoint(new BigInteger(1, Arrays.copyOfRange(keyPair, 0, 32)),
                new BigInteger(1, Arrays.copyOfRange(keyPair, 32, 64))), DOMAIN);
    }

    /**
     * The private d sits in bytes 64..95.
     */
    static ECPrivateKeyParameters privateKey(byte[] keyPair) {
        return new ECPrivateKeyParameters(new BigInteger(1, Arrays.copyOfRange(keyPair, 64, 96)), DOMAIN);
    }

    /**
     * PlainDSAEncoding takes the signature as r followed by s, 32 bytes each, the form
     * ZAYK_SM2Sign returns.
     */
    static boolean bcVerify(byte[] keyPair, byte[] message, byte[] rs) {
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(false, publicKey(keyPair));
        signer.update(message, 0, message.length);
        return signer.verifySignature(rs);
    }

    @Test
    public void randomGivesTheLengthAskedFor() throws Exception {
        byte[] first = ZAYKHSMAPI.ZAYK_Random(4096);
        assertEquals(4096, first.length);
        // Two 4096-byte draws match only with negligible chance, so this catches a fixed or
        // repeated output.
        assertTrue(!java.util.Arrays.equals(first, ZAYKHSMAPI.ZAYK_Random(4096)));
    }

    @Test
    public void keyPairHoldsDTimesG() throws Exception {
        byte[] keyPair = ZAYKHSMAPI.ZAYK_GenerateKeyPair();
        // A valid pair has Q = d·G; normalize gives the affine coordinates compared with bytes
        // 0..63.
        ECPoint q = SM2.getG().multiply(privateKey(keyPair).getD()).normalize();
        assertArrayEquals(Arrays.copyOf(keyPair, 64), Arrays.concatenate(q.getAffineXCoord().getEncoded(), q.getAffineYCoord().getEncoded()));
    }

    @Test
    public void signWithAnExternalKeyVerifiesWithBouncyCastle() throws Exception {
        byte[] keyPair = ZAYKHSMAPI.ZAYK_GenerateKeyPair();
        byte[] rs = ZAYKHSMAPI.ZAYK_SM2Sign(0, keyPair, MESSAGE);
        assertTrue(bcVerify(keyPair, MESSAGE, rs));
    }

    @Test
    public void signWithAKeyIndexVerifiesWithThatIndex() throws Exception {
        // A null key with index 7 uses the key held under that index.
        byte[] rs = ZAYKHSMAPI.ZAYK_SM2Sign(7, null, MESSAGE);
        assertTrue(ZAYKHSMAPI.ZAYK_SM2Verify(7, null, MESSAGE, rs));
        // A signature checked under another index's key throws instead of returning false.
        assertThrows(ZAYKException.class, () -> ZAYKHSMAPI.ZAYK_SM2Verify(8, null, MESSAGE, rs));
    }

    @Test
    public void verifyPassesOwnAndBouncyCastleSignaturesAndRefusesAnotherMessage() throws Exception {
        byte[] keyPair = ZAYKHSMAPI.ZAYK_GenerateKeyPair();
        byte[] pub = Arrays.copyOf(keyPair, 64);
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(true, new ParametersWithRandom(privateKey(keyPair), new SecureRandom()));
        signer.update(MESSAGE, 0, MESSAGE.length);
        byte[] bcSignature = signer.generateSignature();

        assertTrue(ZAYKHSMAPI.ZAYK_SM2Verify(0, pub, MESSAGE, bcSignature));
        assertTrue(ZAYKHSMAPI.ZAYK_SM2Verify(0, pub, MESSAGE, ZAYKHSMAPI.ZAYK_SM2Sign(0, keyPair, MESSAGE)));
        // A wrong message also makes verify throw.
        assertThrows(ZAYKException.class, () -> ZAYKHSMAPI.ZAYK_SM2Verify(0, pub, "another message".getBytes(), bcSignature));
    }

    @Test
    public void encryptGivesC1C3C2ThatBouncyCastleDecrypts() throws Exception {
        byte[] keyPair = ZAYKHSMAPI.ZAYK_GenerateKeyPair();
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        for (byte[] plain : new byte[][] { random(5), random(100) }) {
            // ZAYK_SM2Encrypt leaves out the leading 0x04 tag of C1 that Bouncy Castle's C1C3C2
            // decryption expects, so it is put back.
            byte[] cipher = Arrays.prepend(ZAYKHSMAPI.ZAYK_SM2Encrypt(0, Arrays.copyOf(keyPair, 64), plain), (byte) 4);
            engine.init(false, privateKey(keyPair));
            assertArrayEquals(plain, engine.processBlock(cipher, 0, cipher.length));
        }
    }

    @Test
    public void decryptWithAnExternalKeyAndWithAKeyIndex() throws Exception {
        byte[] keyPair = ZAYKHSMAPI.ZAYK_GenerateKeyPair();
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        for (byte[] plain : new byte[][] { random(5), random(100) }) {
            engine.init(true, new ParametersWithRandom(publicKey(keyPair), new SecureRandom()));
            byte[] cipher = engine.processBlock(plain, 0, plain.length);
            // Bouncy Castle's cipher is passed without that tag, and the external private key is
            // the 32 bytes of d.
            assertArrayEquals(plain, ZAYKHSMAPI.ZAYK_SM2Decrypt(0, Arrays.copyOfRange(keyPair, 64, 96), Arrays.copyOfRange(cipher, 1, cipher.length)));
            // Round trip inside the library with the key under index 3.
            assertArrayEquals(plain, ZAYKHSMAPI.ZAYK_SM2Decrypt(3, null, ZAYKHSMAPI.ZAYK_SM2Encrypt(3, null, plain)));
        }
    }

    @Test
    public void hmacEqualsBouncyCastleAndVerifyRefusesAChangedMessage() throws Exception {
        HMac hmac = new HMac(new SM3Digest());
        hmac.init(new KeyParameter(KEY));
        hmac.update(MESSAGE, 0, MESSAGE.length);
        byte[] expected = new byte[32];
        hmac.doFinal(expected, 0);

        byte[] mac = ZAYKHSMAPI.ZAYK_HMAC(0, KEY, 1, MESSAGE);
        assertArrayEquals(expected, mac);
        assertTrue(ZAYKHSMAPI.ZAYK_HMACVerify(0, KEY, 1, MESSAGE, mac));
        // Standard output is captured during the failing verify, to check the library does not
        // print the MAC it computed for the changed message.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            assertThrows(ZAYKException.class, () -> ZAYKHSMAPI.ZAYK_HMACVerify(0, KEY, 1, "changed".getBytes(), mac));
        } finally {
            System.setOut(stdout);
        }
        // That MAC is computed afterwards and its hex looked for in the captured text.
        assertFalse(printed.toString().contains(Hex.toHexString(ZAYKHSMAPI.ZAYK_HMAC(0, KEY, 1, "changed".getBytes()))));
    }

    @Test
    public void sm3EqualsBouncyCastle() throws Exception {
        SM3Digest sm3 = new SM3Digest();
        sm3.update(MESSAGE, 0, MESSAGE.length);
        byte[] expected = new byte[32];
        sm3.doFinal(expected, 0);
        assertArrayEquals(expected, ZAYKHSMAPI.ZAYK_SM3(MESSAGE));
    }

    @Test
    public void streamAcrossChunkBordersIsSms4CbcWithPkcs7() throws Exception {
        byte[] data = random(5000);
        BufferedBlockCipher bc = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SM4Engine()));
        bc.init(true, new ParametersWithIV(new KeyParameter(KEY), IV));
        // 5000 data bytes with PKCS#7 give 5008 bytes.
        byte[] expected = new byte[bc.getOutputSize(data.length)];
        bc.doFinal(expected, bc.processBytes(data, 0, data.length, expected, 0));

        ZAYKSYMHANDLE handle = new ZAYKSYMHANDLE();
        ZAYKHSMAPI.ZAYK_EncInit(0, KEY, IV, ZAYKJceGlobal.SGD_SMS4_CBC, handle);
        ByteArrayOutputStream cipher = new ByteArrayOutputStream();
        // Updata gets totals of 700, 2200 and 4900 bytes, none a multiple of 16, and Final gets
        // the last 100.
        for (int[] piece : new int[][] { { 0, 700 }, { 700, 2200 }, { 2200, 4900 } }) {
            byte[] out = ZAYKHSMAPI.ZAYK_EncUpdata(handle, Arrays.copyOfRange(data, piece[0], piece[1]));
            cipher.write(out == null ? new byte[0] : out);
        }
        cipher.write(ZAYKHSMAPI.ZAYK_EncFinal(handle, Arrays.copyOfRange(data, 4900, 5000)));
        assertArrayEquals(expected, cipher.toByteArray());

        ZAYKHSMAPI.ZAYK_DecInit(0, KEY, IV, ZAYKJceGlobal.SGD_SMS4_CBC, handle);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // Decryption pieces of 1000, 2000 and 1500 bytes; Final gets the remaining 508 (5008 −
        // 4500), and the result equals the data only once the padding is gone.
        for (int[] piece : new int[][] { { 0, 1000 }, { 1000, 3000 }, { 3000, 4500 } }) {
            byte[] out = ZAYKHSMAPI.ZAYK_DecUpdata(handle, Arrays.copyOfRange(expected, piece[0], piece[1]));
            plain.write(out == null ? new byte[0] : out);
        }
        plain.write(ZAYKHSMAPI.ZAYK_DecFinal(handle, Arrays.copyOfRange(expected, 4500, expected.length)));
        assertArrayEquals(data, plain.toByteArray());
    }

    /** a stream that, like a socket's, reads and reports at most 1000 bytes at a time */
    static InputStream shortReads(byte[] data) {
        return new FilterInputStream(new ByteArrayInputStream(data)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Caps each read at 1000 bytes, so the code under test must read repeatedly to
                // fill its buffers.
                return super.read(b, off, Math.min(len, 1000));
            }

            @Override
            public int available() throws IOException {
                // available is capped too, so it never reports the whole remaining length.
                return Math.min(super.available(), 1000);
            }
        };
    }

    @Test
    public void fileEncryptDecryptAndSm3() throws Exception {
        byte[] data = random(40000);
        java.nio.file.Path file = Files.createTempFile("plain", ".bin");
        Files.write(file, data);

        // No IV and no CBC: the expected file cipher is SMS4 in ECB mode with PKCS#7 padding.
        BufferedBlockCipher bc = new PaddedBufferedBlockCipher(new SM4Engine());
        bc.init(true, new KeyParameter(KEY));
        byte[] expected = new byte[bc.getOutputSize(data.length)];
        bc.doFinal(expected, bc.processBytes(data, 0, data.length, expected, 0));

        try (InputStream in = new FileInputStream(file.toFile())) {
            // What EncFile returns is closed before encData.dat is read from the working
            // directory.
            ZAYKHSMAPI.ZAYK_EncFile(0, KEY, in).close();
        }
        assertArrayEquals(expected, Files.readAllBytes(Paths.get("encData.dat")));
        try (InputStream in = new FileInputStream("encData.dat")) {
            ZAYKHSMAPI.ZAYK_DecFile(0, KEY, in).close();
        }
        assertArrayEquals(data, Files.readAllBytes(Paths.get("plainData.dat")));
        try (InputStream in = new FileInputStream(file.toFile())) {
            ZAYKHSMAPI.ZAYK_SM3File(in).close();
        }
        // SM3File leaves the 32-byte digest of the file in SM3Data.dat.
        assertArrayEquals(ZAYKHSMAPI.ZAYK_SM3(data), Files.readAllBytes(Paths.get("SM3Data.dat")));
        Files.delete(file);

        // 2 × 16 × 1024 = 32768 bytes, a multiple of 16, so PKCS#7 adds a whole block and the
        // cipher is 32784 bytes.
        byte[] twoBuffers = random(2 * 16 * 1024);
        bc.init(true, new KeyParameter(KEY));
        byte[] twoBuffersCipher = new byte[bc.getOutputSize(twoBuffers.length)];
        bc.doFinal(twoBuffersCipher, bc.processBytes(twoBuffers, 0, twoBuffers.length, twoBuffersCipher, 0));
        // Through shortReads every input arrives in pieces of at most 1000 bytes.
        ZAYKHSMAPI.ZAYK_EncFile(0, KEY, shortReads(twoBuffers)).close();
        assertArrayEquals(twoBuffersCipher, Files.readAllBytes(Paths.get("encData.dat")));
        ZAYKHSMAPI.ZAYK_DecFile(0, KEY, shortReads(twoBuffersCipher)).close();
        assertArrayEquals(twoBuffers, Files.readAllBytes(Paths.get("plainData.dat")));
    }

    @Test
    public void severalThreadsShareThePool() throws Exception {
        // Forty HMAC requests on eight threads must each get the MAC computed on this thread, so
        // no reply reaches the wrong caller.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<byte[]>> results = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            results.add(pool.submit((Callable<byte[]>) () -> ZAYKHSMAPI.ZAYK_HMAC(0, KEY, 1, MESSAGE)));
        }
        byte[] expected = ZAYKHSMAPI.ZAYK_HMAC(0, KEY, 1, MESSAGE);
        for (Future<byte[]> result : results) {
            assertArrayEquals(expected, result.get());
        }
        pool.shutdown();
    }
}
