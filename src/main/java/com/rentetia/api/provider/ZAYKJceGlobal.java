package com.rentetia.api.provider;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;

/**
 * Settings and state shared by the library: the HSMs, their connections and sessions, and the
 * algorithm ids.
 */
public class ZAYKJceGlobal {

    public static final int JCEVERSION = 1;

    // set by ZAYKHSMAPI.ZAYK_SetHsmIp
    public static String[] serverIP;
    /**
     * HSMNUM and SOCKETNUM size the arrays and socket pool built by ZAYKSocketService.ZAYK_Init,
     * so they must be set before it runs.
     */
    public static int HSMNUM = 0;
    public static int SOCKETNUM = 0;
    public static int port;

    // one per HSM, kept by ZAYKSocketService.ZAYK_OpenSession
    public static ASN1Integer[] sessionHandle;
    public static ASN1GeneralizedTime[] openSessionTime;

    /**
     * In bits: 32-byte coordinates, matching the 64-byte x and y public key.
     */
    public static final int SM2KeyLen = 256;

    // GM/T 0006 ids where it has them, distinct values for the rest
    public static final int SGD_SM1_CBC = 0x00000102;
    public static final int SGD_SM1_CTR = 0x00000120;
    public static final int SGD_SMS4_ECB = 0x00000401;
    public static final int SGD_SMS4_CBC = 0x00000402;
    public static final int SGD_SMS4_CTR = 0x00000420;
    public static final int SGD_DES_CBC = 0x00001002;
    public static final int SGD_3DES_CBC = 0x00002002;
    public static final int SGD_AES_CBC = 0x00004002;
    public static final int SGD_AES_CTR = 0x00004020;
    /**
     * The _1 ids sign and the _3 ids encrypt, as the SM9 tests use them.
     */
    public static final int SGD_SM2_1 = 0x00020200;
    public static final int SGD_SM2_3 = 0x00020800;
    public static final int SGD_SM9_1 = 0x00100200;
    public static final int SGD_SM9_3 = 0x00100800;
}
