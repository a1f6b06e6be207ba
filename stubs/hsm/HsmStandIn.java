/*
 * Stand-in for the HSM device, not the device. It answers the library's DER requests on port 13556
 * of this machine, one request at a time on each connection, and does the cryptography in software
 * with Bouncy Castle: sessions, SM2 key pairs, signatures and encryption, SMS4/AES/DES/3DES ECB, CBC
 * and CTR, HMAC and random bytes. It leaves out SM1, which has no published specification (SM1 ids
 * get a nonzero errCode), keys that outlive the process (those it holds by index are made at random
 * on first use), the device's own management and its tamper protection.
 *
 * SM9 rests on pairings, which no package served here computes, so SM9 is done plainly: not SM9's
 * mathematics but its contract, computed from the input every time. A random master secret is made
 * at start; a user key for (scheme, id) is HMAC-SM3 of the master secret over the scheme, the id and
 * the field's number (two 32-byte fields for SGD_SM9_1, four for SGD_SM9_3). A signature is a random
 * h and HMAC-SM3 of the signer's key over h and the data; it verifies when the key derived from the
 * id gives the same. Encryption to an id derives that id's SGD_SM9_3 key, and an SM3 KDF of the key,
 * a random r and the id gives the key stream and a MAC key; decryption does the same with the key
 * it is sent and refuses when the MAC does not match. The encryption type is not used. A sign,
 * verify, encrypt or decrypt body that does not start with INTEGER 1 is refused.
 */
package hsm;

import com.rentetia.api.provider.ZAYKJceGlobal;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.Pack;
import org.bouncycastle.util.Strings;

public class HsmStandIn {

    public static final int PORT = 13556;

    static final int ERR_SESSION = 1;
    static final int ERR_UNSUPPORTED = 2;
    static final int ERR_FAILED = 3;

    static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN(), SM2.getH());

    private static HsmStandIn started;

    private final SecureRandom random = new SecureRandom();
    private final Set<BigInteger> sessions = ConcurrentHashMap.newKeySet();
    private final Map<Integer, AsymmetricCipherKeyPair> sm2Keys = new ConcurrentHashMap<>();
    private final Map<Integer, byte[]> symKeys = new ConcurrentHashMap<>();
    private final byte[] sm9Master = randomBytes(32);

    public static void main(String[] args) throws IOException {
        System.out.println("HSM stand-in listening on port " + PORT);
        new HsmStandIn().serve(new ServerSocket(PORT));
    }

    /** Starts the stand-in in this JVM, once, listening in the background. */
    public static synchronized void start() throws IOException {
        if (started == null) {
            ServerSocket server = new ServerSocket(PORT);
            started = new HsmStandIn();
            daemon(() -> started.serve(server));
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    void serve(ServerSocket server) {
        while (true) {
            try {
                Socket socket = server.accept();
                daemon(() -> connection(socket));
            } catch (IOException e) {
                System.out.println("HSM stand-in: accept failed: " + e.getMessage());
                return;
            }
        }
    }

    private void connection(Socket socket) {
        try (Socket s = socket) {
            ASN1InputStream in = new ASN1InputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            ASN1Primitive request;
            while ((request = in.readObject()) != null) {
                out.write(answer(ASN1Sequence.getInstance(request)));
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("HSM stand-in: connection closed: " + e.getMessage());
        }
    }

    /** request: SEQUENCE { INTEGER version, INTEGER type, [type] IMPLICIT body, GeneralizedTime } */
    byte[] answer(ASN1Sequence request) throws IOException {
        int type = intAt(request, 1);
        ASN1Encodable result;
        try {
            ASN1Sequence body = ASN1Sequence.getInstance((ASN1TaggedObject) request.getObjectAt(2), false);
            if (type == 2) {
                result = body.size() == 1 ? openSession() : ok(new DERTaggedObject(false, 0, sm9UserKey(intAt(body, 1), stringAt(body, 2))));
            } else if (type >= 3 && type <= 6) {
                result = sm9(type, body);
            } else {
                result = session(type, body);
            }
        } catch (Exception e) {
            System.out.println("HSM stand-in: type " + type + " failed: " + e);
            result = new ASN1Integer(ERR_FAILED);
        }
        return new DERSequence(new ASN1Encodable[] { new ASN1Integer(ZAYKJceGlobal.JCEVERSION), new ASN1Integer(type),
                new DERTaggedObject(true, type, result), new DERGeneralizedTime(new Date()) }).getEncoded();
    }

    private ASN1Encodable openSession() {
        BigInteger handle = new BigInteger(31, random);
        sessions.add(handle);
        return ok(new ASN1Integer(handle));
    }

    /** body: SEQUENCE { INTEGER handle, fields... }; the fields are read from index 1 on. */
    private ASN1Encodable session(int type, ASN1Sequence b) throws Exception {
        if (!sessions.contains(ASN1Integer.getInstance(b.getObjectAt(0)).getValue())) {
            return new ASN1Integer(ERR_SESSION);
        }
        switch (type) {
        case 7:
            return ok(octets(randomBytes(intAt(b, 1))));
        case 17:
            return ok(publicKey(heldKey(intAt(b, 1))));
        case 19: {
            AsymmetricCipherKeyPair pair = newKeyPair();
            BigInteger d = ((ECPrivateKeyParameters) pair.getPrivate()).getD();
            return ok(publicKey(pair), new DERSequence(new ASN1Encodable[] { new ASN1Integer(256), field(d) }));
        }
        case 35:
            return ok(sign(privateKey(b.getObjectAt(2)), octetsAt(b, 3)));
        case 36:
            return new ASN1Integer(verify(publicPoint(b.getObjectAt(2)), octetsAt(b, 3), ASN1Sequence.getInstance(b.getObjectAt(4))) ? 0 : ERR_FAILED);
        case 37:
            return ok(sign(((ECPrivateKeyParameters) heldKey(intAt(b, 1)).getPrivate()).getD(), octetsAt(b, 2)));
        case 39:
            return ok(sm2Encrypt(publicPoint(b.getObjectAt(2)), octetsAt(b, 3)));
        case 40:
            return ok(octets(sm2Decrypt(privateKey(b.getObjectAt(2)), ASN1Sequence.getInstance(b.getObjectAt(3)))));
        case 42:
            return ok(octets(sm2Decrypt(((ECPrivateKeyParameters) heldKey(intAt(b, 1)).getPrivate()).getD(), ASN1Sequence.getInstance(b.getObjectAt(3)))));
        case 64:
        case 65:
            return symmetric(type == 64, intAt(b, 1), symKey(intAt(b, 2), octetsAt(b, 3)), octetsAt(b, 4), octetsAt(b, 5));
        case 81:
        case 82:
            return ctr(intAt(b, 1), symKey(intAt(b, 2), octetsAt(b, 3)), octetsAt(b, 4), intAt(b, 5), octetsAt(b, 6));
        case 97:
            return hmac(intAt(b, 2), symKey(intAt(b, 1), octetsAt(b, 3)), octetsAt(b, 4));
        default:
            return new ASN1Integer(ERR_UNSUPPORTED);
        }
    }

    // ---- SM2 ----

    private AsymmetricCipherKeyPair newKeyPair() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(DOMAIN, random));
        return generator.generateKeyPair();
    }

    private AsymmetricCipherKeyPair heldKey(int keyIndex) {
        if (keyIndex < 1 || keyIndex > 999) {
            throw new IllegalArgumentException("no SM2 key at index " + keyIndex);
        }
        return sm2Keys.computeIfAbsent(keyIndex, i -> newKeyPair());
    }

    private static DERSequence publicKey(AsymmetricCipherKeyPair pair) {
        ECPoint q = ((ECPublicKeyParameters) pair.getPublic()).getQ().normalize();
        return new DERSequence(new ASN1Encodable[] { new ASN1Integer(256), field(q.getAffineXCoord().toBigInteger()),
                field(q.getAffineYCoord().toBigInteger()) });
    }

    /** SEQUENCE { INTEGER bits, OCTET x, OCTET y } */
    private static ECPoint publicPoint(ASN1Encodable key) {
        ASN1Sequence seq = ASN1Sequence.getInstance(key);
        return SM2.getCurve().validatePoint(unsignedAt(seq, 1), unsignedAt(seq, 2));
    }

    /** SEQUENCE { INTEGER bits, OCTET d } */
    private static BigInteger privateKey(ASN1Encodable key) {
        return unsignedAt(ASN1Sequence.getInstance(key), 1);
    }

    /** Signs the digest e: r = (e + x1) mod n, s = ((1 + d)^-1 (k - r d)) mod n. */
    private DERSequence sign(BigInteger d, byte[] digest) {
        BigInteger n = SM2.getN();
        BigInteger e = new BigInteger(1, digest);
        BigInteger r;
        BigInteger s;
        do {
            BigInteger k;
            do {
                k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
                r = e.add(SM2.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
            } while (r.signum() == 0 || r.add(k).equals(n));
            s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
        } while (s.signum() == 0);
        return new DERSequence(new ASN1Encodable[] { field(r), field(s) });
    }

    private static boolean verify(ECPoint q, byte[] digest, ASN1Sequence signature) {
        BigInteger n = SM2.getN();
        BigInteger r = unsignedAt(signature, 0);
        BigInteger s = unsignedAt(signature, 1);
        if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0) {
            return false;
        }
        BigInteger t = r.add(s).mod(n);
        if (t.signum() == 0) {
            return false;
        }
        BigInteger x1 = SM2.getG().multiply(s).add(q.multiply(t)).normalize().getAffineXCoord().toBigInteger();
        return new BigInteger(1, digest).add(x1).mod(n).equals(r);
    }

    /** SEQUENCE { OCTET x, OCTET y, OCTET C3, INTEGER cLen, OCTET C2 (at least 32 bytes) } from C1C3C2 */
    private DERSequence sm2Encrypt(ECPoint q, byte[] plain) throws Exception {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(q, DOMAIN), random));
        byte[] c = engine.processBlock(plain, 0, plain.length);
        return new DERSequence(new ASN1Encodable[] { field(new BigInteger(1, Arrays.copyOfRange(c, 1, 33))),
                field(new BigInteger(1, Arrays.copyOfRange(c, 33, 65))), octets(Arrays.copyOfRange(c, 65, 97)),
                new ASN1Integer(plain.length), octets(Arrays.copyOf(Arrays.copyOfRange(c, 97, c.length), Math.max(32, plain.length))) });
    }

    private static byte[] sm2Decrypt(BigInteger d, ASN1Sequence cipher) throws Exception {
        byte[] c1 = SM2.getCurve().validatePoint(unsignedAt(cipher, 0), unsignedAt(cipher, 1)).getEncoded(false);
        byte[] c2 = Arrays.copyOf(octetsAt(cipher, 4), intAt(cipher, 3));
        byte[] c = Arrays.concatenate(c1, octetsAt(cipher, 2), c2);
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, new ECPrivateKeyParameters(d, DOMAIN));
        return engine.processBlock(c, 0, c.length);
    }

    // ---- symmetric ----

    /** The key sent when index is 0, else a random key held for the index. */
    private byte[] symKey(int index, byte[] sent) {
        return index == 0 ? sent : symKeys.computeIfAbsent(index, i -> randomBytes(16));
    }

    private static BlockCipher engine(int alg) {
        if (alg == ZAYKJceGlobal.SGD_SMS4_ECB || alg == ZAYKJceGlobal.SGD_SMS4_CBC || alg == ZAYKJceGlobal.SGD_SMS4_CTR) {
            return new SM4Engine();
        } else if (alg == ZAYKJceGlobal.SGD_AES_CBC || alg == ZAYKJceGlobal.SGD_AES_CTR) {
            return new AESEngine();
        } else if (alg == ZAYKJceGlobal.SGD_DES_CBC) {
            return new DESEngine();
        } else if (alg == ZAYKJceGlobal.SGD_3DES_CBC) {
            return new DESedeEngine();
        }
        return null;
    }

    /** ECB or CBC over whole blocks; answers { 0, next iv, output }. */
    private static ASN1Encodable symmetric(boolean encrypt, int alg, byte[] key, byte[] iv, byte[] data) {
        BlockCipher cipher = engine(alg);
        if (cipher == null || alg == ZAYKJceGlobal.SGD_SMS4_CTR || alg == ZAYKJceGlobal.SGD_AES_CTR) {
            return new ASN1Integer(ERR_UNSUPPORTED);
        }
        boolean cbc = alg != ZAYKJceGlobal.SGD_SMS4_ECB;
        int blockSize = cipher.getBlockSize();
        if (data.length % blockSize != 0) {
            return new ASN1Integer(ERR_FAILED);
        }
        if (cbc) {
            cipher = new CBCBlockCipher(cipher);
            cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        } else {
            cipher.init(encrypt, new KeyParameter(key));
        }
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += blockSize) {
            cipher.processBlock(data, i, out, i);
        }
        byte[] nextIv = cbc && data.length > 0 ? Arrays.copyOfRange(encrypt ? out : data, data.length - blockSize, data.length) : iv;
        return ok(octets(nextIv), octets(out));
    }

    /** CTR: block i is xored with E(counter + i * step). */
    private static ASN1Encodable ctr(int alg, byte[] key, byte[] counter, int step, byte[] data) {
        BlockCipher cipher = engine(alg);
        if (alg != ZAYKJceGlobal.SGD_SMS4_CTR && alg != ZAYKJceGlobal.SGD_AES_CTR) {
            return new ASN1Integer(ERR_UNSUPPORTED);
        }
        int blockSize = cipher.getBlockSize();
        cipher.init(true, new KeyParameter(key));
        BigInteger modulus = BigInteger.ONE.shiftLeft(8 * blockSize);
        BigInteger count = new BigInteger(1, counter);
        byte[] keyStream = new byte[blockSize];
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            if (i % blockSize == 0) {
                cipher.processBlock(BigIntegers.asUnsignedByteArray(blockSize, count), 0, keyStream, 0);
                count = count.add(BigInteger.valueOf(step)).mod(modulus);
            }
            out[i] = (byte) (data[i] ^ keyStream[i % blockSize]);
        }
        return ok(octets(out));
    }

    /** alg: 1 SM3, 2 SHA-1, 4 SHA-256 */
    private static ASN1Encodable hmac(int alg, byte[] key, byte[] data) {
        Digest digest = alg == 1 ? new SM3Digest() : alg == 2 ? new SHA1Digest() : alg == 4 ? new SHA256Digest() : null;
        if (digest == null) {
            return new ASN1Integer(ERR_UNSUPPORTED);
        }
        return ok(octets(mac(digest, key, data)));
    }

    private static byte[] mac(Digest digest, byte[] key, byte[]... parts) {
        HMac mac = new HMac(digest);
        mac.init(new KeyParameter(key));
        for (byte[] part : parts) {
            mac.update(part, 0, part.length);
        }
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    // ---- SM9, plainly (see the header) ----

    /** SEQUENCE { INTEGER 256, OCTET a, OCTET b } for SGD_SM9_1, with OCTET c, OCTET d for SGD_SM9_3 */
    private DERSequence sm9UserKey(int scheme, byte[] id) {
        int fields = scheme == ZAYKJceGlobal.SGD_SM9_1 ? 2 : scheme == ZAYKJceGlobal.SGD_SM9_3 ? 4 : 0;
        if (fields == 0) {
            throw new IllegalArgumentException("no SM9 scheme " + scheme);
        }
        ASN1Encodable[] key = new ASN1Encodable[fields + 1];
        key[0] = new ASN1Integer(256);
        for (int i = 1; i <= fields; i++) {
            key[i] = octets(mac(new SM3Digest(), sm9Master, Pack.intToBigEndian(scheme), new byte[] { (byte) i }, id));
        }
        return new DERSequence(key);
    }

    /** the octet fields of a user key, one after another */
    private static byte[] keyBytes(ASN1Sequence key) {
        byte[] bytes = new byte[0];
        for (int i = 1; i < key.size(); i++) {
            bytes = Arrays.concatenate(bytes, octetsAt(key, i));
        }
        return bytes;
    }

    private ASN1Encodable sm9(int type, ASN1Sequence b) throws Exception {
        if (intAt(b, 0) != 1) {
            return new ASN1Integer(ERR_SESSION);
        }
        switch (type) {
        case 3: {
            byte[] h = randomBytes(32);
            byte[] data = octetsAt(b, 2);
            return ok(new DERSequence(new ASN1Encodable[] { octets(h),
                    octets(mac(new SM3Digest(), keyBytes(ASN1Sequence.getInstance(b.getObjectAt(1))), h, data)) }));
        }
        case 4: {
            ASN1Sequence signature = ASN1Sequence.getInstance(b.getObjectAt(3));
            byte[] key = keyBytes(sm9UserKey(ZAYKJceGlobal.SGD_SM9_1, stringAt(b, 1)));
            byte[] expected = mac(new SM3Digest(), key, octetsAt(signature, 0), octetsAt(b, 2));
            return new ASN1Integer(Arrays.constantTimeAreEqual(expected, octetsAt(signature, 1)) ? 0 : ERR_FAILED);
        }
        case 5: {
            byte[] id = stringAt(b, 1);
            byte[] data = octetsAt(b, 3);
            byte[] r = randomBytes(32);
            byte[] k = sm9Kdf(keyBytes(sm9UserKey(ZAYKJceGlobal.SGD_SM9_3, id)), r, id, data.length);
            byte[] c2 = xor(data, k);
            return ok(new DERSequence(new ASN1Encodable[] { octets(r), octets(sm9Mac(k, c2)), octets(c2) }));
        }
        default: {
            ASN1Sequence cipher = ASN1Sequence.getInstance(b.getObjectAt(4));
            byte[] c2 = octetsAt(cipher, 2);
            byte[] k = sm9Kdf(keyBytes(ASN1Sequence.getInstance(b.getObjectAt(3))), octetsAt(cipher, 0), stringAt(b, 2), c2.length);
            if (!Arrays.constantTimeAreEqual(sm9Mac(k, c2), octetsAt(cipher, 1))) {
                return new ASN1Integer(ERR_FAILED);
            }
            return ok(octets(xor(c2, k)));
        }
        }
    }

    /** length bytes of key stream, then 32 bytes of MAC key */
    private static byte[] sm9Kdf(byte[] key, byte[] r, byte[] id, int length) {
        KDF2BytesGenerator kdf = new KDF2BytesGenerator(new SM3Digest());
        kdf.init(new KDFParameters(Arrays.concatenate(key, r, id), null));
        byte[] out = new byte[length + 32];
        kdf.generateBytes(out, 0, out.length);
        return out;
    }

    private static byte[] sm9Mac(byte[] k, byte[] c2) {
        return mac(new SM3Digest(), Arrays.copyOfRange(k, k.length - 32, k.length), c2);
    }

    private static byte[] xor(byte[] data, byte[] keyStream) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ keyStream[i]);
        }
        return out;
    }

    // ---- encoding ----

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    /** SEQUENCE { INTEGER 0, fields... } */
    static DERSequence ok(ASN1Encodable... fields) {
        ASN1Encodable[] all = new ASN1Encodable[fields.length + 1];
        all[0] = new ASN1Integer(0);
        System.arraycopy(fields, 0, all, 1, fields.length);
        return new DERSequence(all);
    }

    static DEROctetString octets(byte[] bytes) {
        return new DEROctetString(bytes);
    }

    /** a 64-byte field, value in bytes 32..63 */
    static DEROctetString field(BigInteger value) {
        return octets(Arrays.concatenate(new byte[32], BigIntegers.asUnsignedByteArray(32, value)));
    }

    static int intAt(ASN1Sequence seq, int i) {
        return ASN1Integer.getInstance(seq.getObjectAt(i)).getValue().intValueExact();
    }

    static byte[] octetsAt(ASN1Sequence seq, int i) {
        return ASN1OctetString.getInstance(seq.getObjectAt(i)).getOctets();
    }

    static byte[] stringAt(ASN1Sequence seq, int i) {
        return Strings.toUTF8ByteArray(DERUTF8String.getInstance(seq.getObjectAt(i)).getString());
    }

    static BigInteger unsignedAt(ASN1Sequence seq, int i) {
        return new BigInteger(1, octetsAt(seq, i));
    }
}
