package com.rentetia.api.share;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * SM3. Made with an SM2 public key, it first takes in the user hash Z of that key (GM/T 0009).
 */
public class DIGSM3 {

    private static final byte[] DEFAULT_USER_ID = "1234567812345678".getBytes();

    private final SM3Digest digest = new SM3Digest();

    public DIGSM3() {
    }

    /**
     * @param x the public key's x: 64 bytes, value in bytes 32..63
     * @param y the public key's y: 64 bytes, value in bytes 32..63
     */
    public DIGSM3(byte[] x, byte[] y) {
        X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
        // ENTL is the id's length in bits as two big-endian bytes: 16 bytes gives 128, sent as
        // 0x00, 0x80.
        int entl = DEFAULT_USER_ID.length * 8;
        digest.update((byte) (entl >> 8));
        digest.update((byte) entl);
        engineUpdate(DEFAULT_USER_ID, 0, DEFAULT_USER_ID.length);
        // Order a, b, Gx, Gy is fixed by the Z formula; each field encodes to 32 bytes.
        for (byte[] field : new byte[][] { sm2.getCurve().getA().getEncoded(), sm2.getCurve().getB().getEncoded(),
                sm2.getG().getAffineXCoord().getEncoded(), sm2.getG().getAffineYCoord().getEncoded() }) {
            engineUpdate(field, 0, field.length);
        }
        engineUpdate(x, 32, 32);
        engineUpdate(y, 32, 32);
        // doFinal resets the digest, so Z is fed back in first and later updates hash Z followed
        // by the message, as SM2 signing needs.
        byte[] z = engineDigest();
        engineUpdate(z, 0, z.length);
    }

    public void engineUpdate(byte[] data, int offset, int len) {
        digest.update(data, offset, len);
    }

    public byte[] engineDigest() {
        byte[] md = new byte[digest.getDigestSize()];
        digest.doFinal(md, 0);
        return md;
    }
}
