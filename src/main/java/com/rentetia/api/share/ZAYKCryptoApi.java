/*
 * Static wrappers that send symmetric-cipher requests (CTR and other modes) and SM9 key
 * generation, sign, verify, encrypt and decrypt requests to a hardware security module over a
 * socket, then return the decoded result. Each method checks its arguments and gets a handle from
 * ZAYKSocketService.ZAYK_SelectHsm. It builds a request with SocketPackageEncode using a numeric
 * command code, sends it with ZAYK_SendAndReceive on the same handle, and decodes the reply into a
 * Map read by string keys such as errCode, byte1Data and byte2Data. Failures after validation are
 * logged through ZAYKLog and caught, and reported as null, or as false for verification.
 */
package com.rentetia.api.share;

import com.rentetia.api.debug.ZAYKLog;
import com.rentetia.api.provider.ZAYKJceGlobal;
import com.rentetia.api.socket.ZAYKSocketService;
import com.rentetia.api.socketMessage.SocketPackageDecode;
import com.rentetia.api.socketMessage.SocketPackageEncode;
import org.bouncycastle.asn1.ASN1Sequence;

import java.util.Map;

/**
 * Has no fields, so calls share no state here; the order of steps only matters inside each method:
 * select a handle, encode, send, decode, then check errCode before reading any output entry.
 */
public class ZAYKCryptoApi {

    /** ZAYKJce CTR对称加密
     * @param index 密钥索引, 为0时使用明文密钥
     * @param key 明文密钥
     * @param pucCount 计数器初值
     * @param uiCountStep 计数器步长
     * @param algType 算法类型 (SM1/SMS4/AES CTR)
     * @param inputData 加密的明文数据
     * @return 加密结果, 失败返回null
     * */
    public static byte[] SymEnc_CRT(int index, byte[] key, byte[] pucCount, int uiCountStep, int algType, byte[] inputData) {
        byte[] reqDerByte = null;
        ZAYKLog.JCE_LOG("===================>> SymEnc_CRT() => start", 1);

        // Per the javadoc, index 0 means the caller's plaintext key is used, so a key is mandatory
        // only then; a positive index with a null key passes this check.
        if (0 == index && key == null) {
            ZAYKLog.JCE_LOG("------------->> SymEnc_CRT () => ERR index==0&&key==null", 1);
            return null;
        }
        // Negative indexes are rejected; together with the check above, the accepted cases are
        // index 0 with a key, or index above 0 with or without one.
        if (0 > index) {
            ZAYKLog.JCE_LOG("------------->> SymEnc_CRT () => ERR index<0  index=" + index, 1);
            return null;
        }
        if (null == inputData) {
            ZAYKLog.JCE_LOG("------------->> SymEnc_CRT () => ERR inputData==null", 1);
            return null;
        }
        // Only whole 8-byte multiples pass: 16 or 24 bytes go through, 12 or 20 are rejected, and
        // an empty array passes because 0 % 8 is 0.
        if (inputData.length % 8 != 0) {
            ZAYKLog.JCE_LOG("------------->> SymEnc_CRT () => inputData.length%8!=0   inputData.length=" + inputData.length + "\n", 1);
            return null;
        }
        // Only the three CTR constants are accepted; any other value, including the CBC constants
        // that SymEnc takes, returns null before the device is contacted.
        if (algType != ZAYKJceGlobal.SGD_SM1_CTR && algType != ZAYKJceGlobal.SGD_SMS4_CTR && algType != ZAYKJceGlobal.SGD_AES_CTR) {
            ZAYKLog.JCE_LOG("------------->> SymEnc_CRT () => Err algType" + algType + "\n", 1);
            return null;
        }

        // Reached only when index is above 0, because index 0 with a null key returned earlier; a
        // new 16-byte array is passed so the encoder always receives a non-null key argument.
        if (key == null) {
            key = new byte[16];
        }

        try {
            int fd = ZAYKSocketService.ZAYK_SelectHsm();
            // A negative handle from ZAYK_SelectHsm is treated as failure, and nothing is sent.
            if (0 > fd) {
                ZAYKLog.JCE_LOG("------------->> SymEnc_CRT ZAYK_SelectHsm=> Error! rv=" + fd, 0);
                return null;
            }

            // 组包编码
            reqDerByte = SocketPackageEncode.HSMRequest(fd, 81, SocketPackageEncode.ReqAsn1Encode(fd, algType, index, key, pucCount, uiCountStep, inputData));
            byte[] resq = ZAYKSocketService.ZAYK_SendAndReceive(fd, reqDerByte);

            // 解码
            Map mapData = SocketPackageDecode.encDerToStruct_little(resq);
            // encDerToStruct_little yields null when the reply cannot be turned into a map; that
            // case is logged and reported as null.
            if (mapData == null) {
                ZAYKLog.JCE_LOG("------------->> SymEnc_CRT() => Error! Get mapData==null", 1);
                return null;
            }
            // errCode is stored as a String; if it is missing or not numeric, parseInt throws
            // NumberFormatException, which the catch below turns into a null result.
            int errCode = Integer.parseInt((String) mapData.get("errCode"));
            // Any non-zero device code counts as failure; only 0 lets the output be read.
            if (errCode != 0) {
                ZAYKLog.JCE_LOG("------------->> SymEnc_CRT() => Error! Get ErrCode=" + errCode, 1);
                return null;
            }

            // The CTR result comes from byte1Data; if that entry is absent, outData.length in the
            // log line throws NullPointerException, which is caught and gives null.
            byte[] outData = (byte[]) mapData.get("byte1Data");
            ZAYKLog.JCE_LOG("===================>> SymEnc_CRT() => OK! end outDataLen=" + outData.length, 1);
            return outData;
        } catch (Exception e) {
            ZAYKLog.JCE_LOG("------------->> SymEnc_CRT() => Error! Exp=" + e.getMessage(), 1);
            return null;
        }
    }

    /** ZAYKJce CTR对称解密
     * @param index 密钥索引, 为0时使用明文密钥
     * @param key 明文密钥
     * @param pucCount 计数器初值
     * @param uiCountStep 计数器步长
     * @param algType 算法类型 (SM1/SMS4/AES CTR)
     * @param inputData 解密的密文数据
     * @return 解密结果, 失败返回null
     * */
    public static byte[] SymDec_CRT(int index, byte[] key, byte[] pucCount, int uiCountStep, int algType, byte[] inputData) {
        byte[] reqDerByte = null;
        ZAYKLog.JCE_LOG("===================>> SymDec_CRT() => start", 1);

        // The same validation, key substitution and decode flow as SymEnc_CRT is applied; the two
        // methods differ only in the command code and the log text.
        if (0 == index && key == null) {
            ZAYKLog.JCE_LOG("------------->> SymDec_CRT () => ERR index==0&&key==null", 1);
            return null;
        }
        if (0 > index) {
            ZAYKLog.JCE_LOG("------------->> SymDec_CRT () => ERR index<0  index=" + index, 1);
            return null;
        }
        if (null == inputData) {
            ZAYKLog.JCE_LOG("------------->> SymDec_CRT () => ERR inputData==null", 1);
            return null;
        }
        if (inputData.length % 8 != 0) {
            ZAYKLog.JCE_LOG("------------->> SymDec_CRT () => inputData.length%8!=0   inputData.length=" + inputData.length + "\n", 1);
            return null;
        }
        if (algType != ZAYKJceGlobal.SGD_SM1_CTR && algType != ZAYKJceGlobal.SGD_SMS4_CTR && algType != ZAYKJceGlobal.SGD_AES_CTR) {
            ZAYKLog.JCE_LOG("------------->> SymDec_CRT () => Err algType" + algType + "\n", 1);
            return null;
        }

        if (key == null) {
            key = new byte[16];
        }

        try {
            int fd = ZAYKSocketService.ZAYK_SelectHsm();
            if (0 > fd) {
                ZAYKLog.JCE_LOG("------------->> SymDec_CRT ZAYK_SelectHsm=> Error! rv=" + fd, 0);
                return null;
            }

            // 组包编码
            reqDerByte = SocketPackageEncode.HSMRequest(fd, 82, SocketPackageEncode.ReqAsn1Encode(fd, algType, index, key, pucCount, uiCountStep, inputData));
            byte[] resq = ZAYKSocketService.ZAYK_SendAndReceive(fd, reqDerByte);

            // 解码
            Map mapData = SocketPackageDecode.encDerToStruct_little(resq);
            if (mapData == null) {
                ZAYKLog.JCE_LOG("------------->> SymDec_CRT() => Error! Get mapData==null", 1);
                return null;
            }
            int errCode = Integer.parseInt((String) mapData.get("errCode"));
            if (errCode != 0) {
                ZAYKLog.JCE_LOG("------------->> SymDec_CRT() => Error! Get ErrCode=" + errCode, 1);
                return null;
            }

            byte[] outData = (byte[]) mapData.get("byte1Data");
            ZAYKLog.JCE_LOG("===================>> SymDec_CRT() => OK! end outDataLen=" + outData.length, 1);
            return outData;
        } catch (Exception e) {
            ZAYKLog.JCE_LOG("------------->> SymDec_CRT() => Error! Exp=" + e.getMessage(), 1);
            return null;
        }
    }

    /** ZAYKJce 对称加密
     * @param index 密钥索引, 为0时使用明文密钥
     * @param key 明文密钥
     * @param iv 初始化向量
     * @param algType 算法类型
     * @param inputData 加密的明文数据
     * @return 解码后的响应数据, 失败返回null
     * */
    public static Map SymEnc(int index, byte[] key, byte[] iv, int algType, byte[] inputData) {
        byte[] reqDerByte = null;
        ZAYKLog.JCE_LOG("===================>> SymEnc() => start", 1);

        // Same index and key rules as the CTR methods: index 0 needs a key, negative indexes are
        // rejected.
        if (0 == index && key == null) {
            ZAYKLog.JCE_LOG("------------->> SymEnc () => ERR index==0&&key==null", 1);
            return null;
        }
        if (0 > index) {
            ZAYKLog.JCE_LOG("------------->> SymEnc () => ERR index<0  index=" + index, 1);
            return null;
        }
        if (null == inputData) {
            ZAYKLog.JCE_LOG("------------->> SymEnc () => ERR inputData==null", 1);
            return null;
        }
        // Same 8-byte-multiple rule; for example a 30-byte input is rejected and a 32-byte input
        // passes.
        if (inputData.length % 8 != 0) {
            ZAYKLog.JCE_LOG("------------->> SymEnc () => inputData.length%8!=0   inputData.length=" + inputData.length + "\n", 1);
            return null;
        }

        // algType is not otherwise limited here; only the five CBC constants trigger the IV
        // checks, and any other value skips them.
        if (algType == ZAYKJceGlobal.SGD_SM1_CBC || algType == ZAYKJceGlobal.SGD_SMS4_CBC ||
                algType == ZAYKJceGlobal.SGD_3DES_CBC || algType == ZAYKJceGlobal.SGD_DES_CBC || algType == ZAYKJceGlobal.SGD_AES_CBC) {
            if (iv == null) {
                ZAYKLog.JCE_LOG("------------->> SymEnc () => ERR iv==null algType=" + algType + "\n", 1);
                return null;
            }
            // The IV length must match the cipher family: DES and 3DES CBC need exactly 8 bytes,
            // and SM1, SMS4 and AES CBC need exactly 16, so a 16-byte IV with SGD_DES_CBC or an
            // 8-byte IV with SGD_AES_CBC both return null.
            if (algType == ZAYKJceGlobal.SGD_3DES_CBC || algType == ZAYKJceGlobal.SGD_DES_CBC) {
                if (iv.length != 8) {
                    ZAYKLog.JCE_LOG("------------->> SymEnc () => ERR algType=" + algType + " ivLen=" + iv.length + "\n", 1);
                    return null;
                }
            } else {
                if (iv.length != 16) {
                    ZAYKLog.JCE_LOG("------------->> SymEnc () => ERR algType=" + algType + " ivLen=" + iv.length + "\n", 1);
                    return null;
                }
            }
        }

        // Reached with a null iv only for non-CBC algTypes, since the CBC branch above returns on
        // a null iv; a new 16-byte array keeps the encoder's iv argument non-null.
        if (iv == null) {
            iv = new byte[16];
        }
        // As in the CTR methods, this only happens for a positive index.
        if (key == null) {
            key = new byte[16];
        }

        try {
            int fd = ZAYKSocketService.ZAYK_SelectHsm();
            if (0 > fd) {
                ZAYKLog.JCE_LOG("------------->> SymEnc ZAYK_SelectHsm=> Error! rv=" + fd, 0);
                return null;
            }

            // 组包编码
            reqDerByte = SocketPackageEncode.HSMRequest(fd, 64, SocketPackageEncode.ReqAsn1Encode(fd, algType, index, key, iv, inputData));
            byte[] resq = ZAYKSocketService.ZAYK_SendAndReceive(fd, reqDerByte);

            // 解码
            Map mapData = SocketPackageDecode.encDerToStruct_little(resq);
            if (mapData == null) {
                ZAYKLog.JCE_LOG("------------->> SymEnc() => Error! Get mapData==null", 1);
                return null;
            }
            int errCode = Integer.parseInt((String) mapData.get("errCode"));
            if (errCode != 0) {
                ZAYKLog.JCE_LOG("------------->> SymEnc() => Error! Get ErrCode=" + errCode, 1);
                return null;
            }

            // byte2Data is read here only to log its length; a missing entry therefore makes the
            // method return null through the catch.
            byte[] outData = (byte[]) mapData.get("byte2Data");
            ZAYKLog.JCE_LOG("===================>> SymEnc() => OK! end outDataLen=" + outData.length, 1);
            // The whole decoded map is returned, errCode included, so callers take the encrypted
            // bytes from it themselves.
            return mapData;
        } catch (Exception e) {
            ZAYKLog.JCE_LOG("------------->> SymEnc() => Error! Exp=" + e.getMessage(), 1);
            return null;
        }
    }

    /** ZAYKJce 对称解密
     * @param index 密钥索引, 为0时使用明文密钥
     * @param key 明文密钥
     * @param iv 初始化向量
     * @param algType 算法类型
     * @param inputData 解密的密文数据
     * @return 解码后的响应数据, 失败返回null
     * */
    public static Map SymDec(int index, byte[] key, byte[] iv, int algType, byte[] inputData) {
        byte[] reqDerByte = null;
        ZAYKLog.JCE_LOG("===================>> SymDec() => start", 1);

        // SymDec repeats SymEnc's argument rules exactly, so the same index, length and IV rules
        // hold on both sides.
        if (0 == index && key == null) {
            ZAYKLog.JCE_LOG("------------->> SymDec () => ERR index==0&&key==null", 1);
            return null;
        }
        if (0 > index) {
            ZAYKLog.JCE_LOG("------------->> SymDec () => ERR index<0  index=" + index, 1);
            return null;
        }
        if (null == inputData) {
            ZAYKLog.JCE_LOG("------------->> SymDec () => ERR inputData==null", 1);
            return null;
        }
        if (inputData.length % 8 != 0) {
            ZAYKLog.JCE_LOG("------------->> SymDec () => inputData.length%8!=0   inputData.length=" + inputData.length + "\n", 1);
            return null;
        }

        // The same IV rules as SymEnc apply: 8 bytes for DES and 3DES CBC, 16 bytes for SM1, SMS4
        // and AES CBC, and no check for other algTypes.
        if (algType == ZAYKJceGlobal.SGD_SM1_CBC || algType == ZAYKJceGlobal.SGD_SMS4_CBC ||
                algType == ZAYKJceGlobal.SGD_3DES_CBC || algType == ZAYKJceGlobal.SGD_DES_CBC || algType == ZAYKJceGlobal.SGD_AES_CBC) {
            if (iv == null) {
                ZAYKLog.JCE_LOG("------------->> SymDec () => ERR iv==null algType=" + algType + "\n", 1);
                return null;
            }
            if (algType == ZAYKJceGlobal.SGD_3DES_CBC || algType == ZAYKJceGlobal.SGD_DES_CBC) {
                if (iv.length != 8) {
                    ZAYKLog.JCE_LOG("------------->> SymDec () => ERR algType=" + algType + " ivLen=" + iv.length + "\n", 1);
                    return null;
                }
            } else {
                if (iv.length != 16) {
                    ZAYKLog.JCE_LOG("------------->> SymDec () => ERR algType=" + algType + " ivLen=" + iv.length + "\n", 1);
                    return null;
                }
            }
        }

        // Same defaulting as SymEnc: only non-CBC algTypes can arrive here with a null iv.
        if (iv == null) {
            iv = new byte[16];
        }
        if (key == null) {
            key = new byte[16];
        }

        try {
            int fd = ZAYKSocketService.ZAYK_SelectHsm();
            if (0 > fd) {
                ZAYKLog.JCE_LOG("------------->> SymEnc ZAYK_SelectHsm=> Error! rv=" + fd, 0);
                return null;
            }

            // 组包编码
            reqDerByte = SocketPackageEncode.HSMRequest(fd, 65, SocketPackageEncode.ReqAsn1Encode(fd, algType, index, key, iv, inputData));
            byte[] resq = ZAYKSocketService.ZAYK_SendAndReceive(fd, reqDerByte);

            // 解码
            Map mapData = SocketPackageDecode.encDerToStruct_little(resq);
            if (mapData == null) {
                ZAYKLog.JCE_LOG("------------->> SymDec() => Error! Get mapData==null", 1);
                return null;
            }
            int errCode = Integer.parseInt((String) mapData.get("errCode"));
            if (errCode != 0) {
                ZAYKLog.JCE_LOG("------------->> SymDec() => Error! Get ErrCode=" + errCode, 1);
                return null;
            }

            // As in SymEnc, the result is left in the map under byte2Data, and its length is read
            // only for logging.
            byte[] outData = (byte[]) mapData.get("byte2Data");
            ZAYKLog.JCE_LOG("===================>> SymDec() => OK! end outDataLen=" + outData.length, 1);
            // The full map is returned rather than the decrypted bytes alone.
            return mapData;
        } catch (Exception e) {
            ZAYKLog.JCE_LOG("------------->> SymDec() => Error! Exp=" + e.getMessage(), 1);
            return null;
        }
    }

    /** ZAYKJce 生成SM9用户私钥*/
    public static byte[] GenerateKeyPair_SM9(int scheme, byte[] id) {
        byte[] reqDerByte = null;
        ZAYKLog.JCE_LOG("===================>> GenerateKeyPair_SM9() => start", 1);

        // Only id is checked; scheme is passed to the encoder and to the wrapping step unchanged.
        if (null == id) {
            ZAYKLog.JCE_LOG("------------->> GenerateKeyPair_SM9 () => ERR id==null", 1);
            return null;
        }

        try {
            int fd = ZAYKSocketService.ZAYK_SelectHsm();
            if (0 > fd) {
                ZAYKLog.JCE_LOG("------------->> GenerateKeyPair_SM9 ZAYK_SelectHsm=> Error! rv=" + fd, 0);
                return null;
            }

            // 组包编码
            reqDerByte = SocketPackageEncode.HSMRequest_SM9(fd, 2, SocketPackageEncode.ReqAsn1Encode_SM9(scheme, id));
            DataTypeChange.printBas64("EncDec", reqDerByte);
            byte[] resq = ZAYKSocketService.ZAYK_SendAndReceive(fd, reqDerByte);

            // 解码
            Map mapData = SocketPackageDecode.encDerToStruct_little_SM9(resq);
            if (mapData == null) {
                ZAYKLog.JCE_LOG("------------->> GenerateKeyPair_SM9() => Error! Get mapData==null", 1);
                return null;
            }

            int errCode = Integer.parseInt((String) mapData.get("errCode"));
            if (errCode != 0) {
                ZAYKLog.JCE_LOG("------------->> GenerateKeyPair_SM9() => Error! Get ErrCode=" + errCode, 1);
                return null;
            }

            byte[] outData = (byte[]) mapData.get("byte1Data");
            // The caller receives the output of byteArrayToDERTaggedObject built from scheme and
            // the device's byte1Data, not the raw byte1Data itself.
            byte[] pri =  SocketPackageEncode.byteArrayToDERTaggedObject(scheme,outData);
            ZAYKLog.JCE_LOG("===================>> GenerateKeyPair_SM9() => OK! end outDataLen=" + outData.length, 1);
            return pri;
        } catch (Exception e) {
            ZAYKLog.JCE_LOG("------------->> GenerateKeyPair_SM9() => Error! Exp=" + e.getMessage(), 1);
            return null;
        }
    }

    /**ZAYKJce SM9签名*/
    public static byte[] ExternalSign_SM9(byte[] SM9SignUserPrivateKey,byte[] pucData) {
        byte[] reqDerByte = null;
        ZAYKLog.JCE_LOG("===================>> ExternalSign_SM9() => start", 1);

        // Both arguments are required; the private key is given as encoded bytes rather than by
        // index.
        if (null == SM9SignUserPrivateKey || null == pucData) {
            ZAYKLog.JCE_LOG("------------->> ExternalSign_SM9 () => ERR SM9SignUserPrivateKey==null||pucData==null", 1);
            return null;
        }

        try {
            int fd = ZAYKSocketService.ZAYK_SelectHsm();
            if (0 > fd) {
                ZAYKLog.JCE_LOG("------------->> ExternalSign_SM9 ZAYK_SelectHsm=> Error! rv=" + fd, 0);
                return null;
            }
            // The key bytes are parsed into an ASN1Sequence before encoding; an exception during
            // parsing is caught below and gives null.
            ASN1Sequence sm9Pri = SocketPackageEncode.byteArrayToASN1Sequence(SM9SignUserPrivateKey);
            // 组包编码
            reqDerByte = SocketPackageEncode.HSMRequest_SM9(fd, 3, SocketPackageEncode.ReqAsn1Encode_SM9(sm9Pri,pucData));
            byte[] resq = ZAYKSocketService.ZAYK_SendAndReceive(fd, reqDerByte);

            // 解码
            Map mapData = SocketPackageDecode.encDerToStruct_little_SM9(resq);
            if (mapData == null) {
                ZAYKLog.JCE_LOG("------------->> ExternalSign_SM9() => Error! Get mapData==null", 1);
                return null;
            }

            int errCode = Integer.parseInt((String) mapData.get("errCode"));
            if (errCode != 0) {
                ZAYKLog.JCE_LOG("------------->> ExternalSign_SM9() => Error! Get ErrCode=" + errCode, 1);
                return null;
            }

            // The signature is returned as the raw byte1Data from the reply.
            byte[] outData = (byte[]) mapData.get("byte1Data");
            ZAYKLog.JCE_LOG("===================>> ExternalSign_SM9() => OK! end outDataLen=" + outData.length, 1);
            return outData;
        } catch (Exception e) {
            ZAYKLog.JCE_LOG("------------->> ExternalSign_SM9() => Error! Exp=" + e.getMessage(), 1);
            return null;
        }
    }

    /**ZAYKJce SM9验签*/
    public static boolean ExternalVerify_SM9(byte[] id,byte[] plainData,byte[] signData) {
        byte[] reqDerByte = null;
        ZAYKLog.JCE_LOG("===================>> ExternalVerify_SM9() => start", 1);

        // Unlike the other methods, this one reports every failure as false.
        if (null == id || null == plainData || null == signData) {
            ZAYKLog.JCE_LOG("------------->> ExternalVerify_SM9 () => ERR Id==null||plainData==null||signData==null", 1);
            return false;
        }

        try {
            int fd = ZAYKSocketService.ZAYK_SelectHsm();
            if (0 > fd) {
                ZAYKLog.JCE_LOG("------------->> ExternalVerify_SM9 ZAYK_SelectHsm=> Error! rv=" + fd, 0);
                return false;
            }
            // The signature bytes are parsed into an ASN1Sequence; an exception here is caught
            // below and gives false.
            ASN1Sequence sm9Sign = SocketPackageEncode.byteArrayToASN1Sequence(signData);
            // 组包编码
            reqDerByte = SocketPackageEncode.HSMRequest_SM9(fd, 4, SocketPackageEncode.ReqAsn1Encode_SM9(id,plainData,sm9Sign));
            byte[] resq = ZAYKSocketService.ZAYK_SendAndReceive(fd, reqDerByte);

            // 解码
            Map mapData = SocketPackageDecode.encDerToStruct_little_SM9(resq);
            if (mapData == null) {
                ZAYKLog.JCE_LOG("------------->> ExternalVerify_SM9() => Error! Get mapData==null", 1);
                return false;
            }

            // The result depends only on errCode: 0 gives true, while a non-zero code, a null map
            // or any exception gives false, so a rejected signature and a communication failure
            // look the same to the caller.
            int errCode = Integer.parseInt((String) mapData.get("errCode"));
            if (errCode != 0) {
                ZAYKLog.JCE_LOG("------------->> ExternalVerify_SM9() => Error! Get ErrCode=" + errCode, 1);
                return false;
            }
            ZAYKLog.JCE_LOG("===================>> ExternalVerify_SM9() => OK!=", 1);
            return true;
        } catch (Exception e) {
            ZAYKLog.JCE_LOG("------------->> ExternalVerify_SM9() => Error! Exp=" + e.getMessage(), 1);
            return false;
        }
    }

    /**ZAYKJce SM9加密*/
    public static byte[] ExternalEncrypt_SM9(byte[] id,int type,byte[] pucData) {
        byte[] reqDerByte = null;
        ZAYKLog.JCE_LOG("===================>> ExternalEncrypt_SM9() => start", 1);

        // id and pucData are required; type is passed to the encoder unchecked.
        if (null == id || null == pucData) {
            ZAYKLog.JCE_LOG("------------->> ExternalEncrypt_SM9 () => ERR id==null||pucData==null", 1);
            return null;
        }

        try {
            // The (byte[], int, byte[]) overload sent below uses command code 5.
            int fd = ZAYKSocketService.ZAYK_SelectHsm();
            if (0 > fd) {
                ZAYKLog.JCE_LOG("------------->> ExternalEncrypt_SM9 ZAYK_SelectHsm=> Error! rv=" + fd, 0);
                return null;
            }
            // 组包编码
            reqDerByte = SocketPackageEncode.HSMRequest_SM9(fd, 5, SocketPackageEncode.ReqAsn1Encode_SM9(id,type,pucData));
            // The raw response is printed through DataTypeChange; the request holds the plaintext
            // and is not.
            byte[] resq = ZAYKSocketService.ZAYK_SendAndReceive(fd , reqDerByte);
            DataTypeChange.printBas64("1122EncDec", resq);
            // 解码
            Map mapData = SocketPackageDecode.encDerToStruct_little_SM9(resq);
            if (mapData == null) {
                ZAYKLog.JCE_LOG("------------->> ExternalEncrypt_SM9() => Error! Get mapData==null", 1);
                return null;
            }

            int errCode = Integer.parseInt((String) mapData.get("errCode"));
            if (errCode != 0) {
                ZAYKLog.JCE_LOG("------------->> ExternalEncrypt_SM9() => Error! Get ErrCode=" + errCode, 1);
                return null;
            }

            // The ciphertext is returned as the raw byte1Data from the reply.
            byte[] outData = (byte[]) mapData.get("byte1Data");
            ZAYKLog.JCE_LOG("===================>> ExternalEncrypt_SM9() => OK! end outDataLen=" + outData.length, 1);
            return outData;
        } catch (Exception e) {
            ZAYKLog.JCE_LOG("------------->> ExternalEncrypt_SM9() => Error! Exp=" + e.getMessage(), 1);
            return null;
        }
    }

    /**ZAYKJce SM9解密*/
    public static byte[] ExternalDecrypt_SM9(byte[] id,int type,byte[] SM9EncUserPrivateKey, byte[] encData) {
        byte[] reqDerByte = null;
        ZAYKLog.JCE_LOG("===================>> ExternalDecrypt_SM9() => start", 1);

        // All three byte arrays are required; type is passed to the encoder as given.
        if (null == id || null == SM9EncUserPrivateKey || null == encData) {
            ZAYKLog.JCE_LOG("------------->> ExternalDecrypt_SM9 () => ERR id==null||SM9EncUserPrivateKey==null||encData==null", 1);
            return null;
        }

        try {
            int fd = ZAYKSocketService.ZAYK_SelectHsm();
            if (0 > fd) {
                ZAYKLog.JCE_LOG("------------->> ExternalDecrypt_SM9 ZAYK_SelectHsm=> Error! rv=" + fd, 0);
                return null;
            }
            // Both the private key and the ciphertext are parsed into ASN1Sequence objects before
            // encoding, and an exception in either parse is caught and gives null.
            ASN1Sequence sm9Pri = SocketPackageEncode.byteArrayToASN1Sequence(SM9EncUserPrivateKey);
            ASN1Sequence sm9Enc = SocketPackageEncode.byteArrayToASN1Sequence(encData);

            // 组包编码
            reqDerByte = SocketPackageEncode.HSMRequest_SM9(fd, 6, SocketPackageEncode.ReqAsn1Encode_SM9(type, id, sm9Pri,sm9Enc));
            byte[] resq = ZAYKSocketService.ZAYK_SendAndReceive(fd , reqDerByte);

            // 解码
            Map mapData = SocketPackageDecode.encDerToStruct_little_SM9(resq);
            if (mapData == null) {
                ZAYKLog.JCE_LOG("------------->> ExternalDecrypt_SM9() => Error! Get mapData==null", 1);
                return null;
            }

            int errCode = Integer.parseInt((String) mapData.get("errCode"));
            if (errCode != 0) {
                ZAYKLog.JCE_LOG("------------->> ExternalDecrypt_SM9() => Error! Get ErrCode=" + errCode, 1);
                return null;
            }

            // The plaintext is read from byte1Data; a missing entry throws in the length log
            // below, which is caught and gives null.
            byte[] outData = (byte[]) mapData.get("byte1Data");
            ZAYKLog.JCE_LOG("===================>> ExternalDecrypt_SM9() => OK! end outDataLen=" + outData.length, 1);
            return outData;
        } catch (Exception e) {
            ZAYKLog.JCE_LOG("------------->> ExternalDecrypt_SM9() => Error! Exp=" + e.getMessage(), 1);
            return null;
        }
    }

}
