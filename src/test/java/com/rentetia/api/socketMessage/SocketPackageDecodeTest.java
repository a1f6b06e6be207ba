/*
 * Checks that SocketPackageDecode.encDerToStruct_little turns a DER reply into a map, with errCode
 * as a string and each following reply field as its DER bytes under byte1Data, byte2Data. Each
 * test builds its reply with the helper below from SM2 keys encoded by SocketPackageEncode.
 */
package com.rentetia.api.socketMessage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.junit.Test;

public class SocketPackageDecodeTest {

    /**
     * Builds SEQUENCE { INTEGER 1, INTEGER type, [type] EXPLICIT SEQUENCE fields, GeneralizedTime
     * now }, so the tag number always equals the type.
     */
    private static byte[] reply(int type, ASN1Encodable... fields) throws Exception {
        return new DERSequence(new ASN1Encodable[] { new ASN1Integer(1), new ASN1Integer(type),
                new DERTaggedObject(true, type, new DERSequence(fields)), new DERGeneralizedTime(new Date()) }).getEncoded();
    }

    @Test
    public void publicKeyReplyDecodesToByte1Data() throws Exception {
        DERSequence pub = SocketPackageEncode.SM2PublicEncode(256, new byte[64], new byte[64]);
        // Type 17 with fields INTEGER 0 then the public key: the 0 must come back as errCode "0".
        Map map = SocketPackageDecode.encDerToStruct_little(reply(17, new ASN1Integer(0), pub));
        assertEquals("0", map.get("errCode"));
        assertArrayEquals(pub.getEncoded(), (byte[]) map.get("byte1Data"));
    }

    @Test
    public void keyPairReplyDecodesToByte1DataAndByte2Data() throws Exception {
        DERSequence pub = SocketPackageEncode.SM2PublicEncode(256, new byte[64], new byte[64]);
        DERSequence pri = SocketPackageEncode.SM2PrivateEncode(256, new byte[64]);
        // With type 19 the second field, the private key, must land in byte2Data, keeping field
        // order.
        Map map = SocketPackageDecode.encDerToStruct_little(reply(19, new ASN1Integer(0), pub, pri));
        assertArrayEquals(pub.getEncoded(), (byte[]) map.get("byte1Data"));
        assertArrayEquals(pri.getEncoded(), (byte[]) map.get("byte2Data"));
    }
}
