/*
 * Drives a pool of HSM connections for SM2 key generation, signing, verification and public-key
 * encryption, HMAC, SM3 hashing, chunked symmetric encryption and decryption, file encryption and
 * random numbers. ZAYK_SetHsmIp must run first: it stores the HSM addresses, socket count and port
 * in static ZAYKJceGlobal fields, builds the pool and opens one session per HSM. Calls that build
 * requests here follow one path: pick an HSM with ZAYK_SelectHsm, build a request with
 * SocketPackageEncode.HSMRequest and ReqAsn1Encode, exchange it with ZAYK_SendAndReceive, decode
 * with encDerToStruct_little, check errCode and read byte1Data or byte2Data. The streaming
 * symmetric calls keep key, IV and unprocessed bytes in a caller-owned ZAYKSYMHANDLE, so Init, any
 * number of Updata calls and Final must run in that order on one handle. SM3 hashing is done
 * locally through DIGSM3 with no HSM request.
 */
package com.rentetia.api;

import com.rentetia.api.debug.ZAYKLog;
import com.rentetia.api.exception.ZAYKException;
import com.rentetia.api.provider.ZAYKJceGlobal;
import com.rentetia.api.share.DIGSM3;
import com.rentetia.api.share.DataTypeChange;
import com.rentetia.api.share.ZAYKCryptoApi;
import com.rentetia.api.socket.ZAYKSocketService;
import com.rentetia.api.socketMessage.SocketPackageDecode;
import com.rentetia.api.socketMessage.SocketPackageEncode;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.security.MessageDigest;
import java.util.Map;

/**
 * hsm的声明接口方法
 */
public class ZAYKHSMAPI {
    
        /**
	 * 初始化过程 openSession
	 * 
	 * @param ip hsm ip, comma separated
        * @param nSocketNum openSession 连接数
	 */
    @SuppressWarnings("unchecked")
    public static boolean ZAYK_SetHsmIp(String ip,int nSocketNum) throws Exception
        {                                  
            // The null and count checks below run before any ZAYKJceGlobal field is assigned, so a
            // rejected ip or nSocketNum leaves the earlier configuration's address list untouched.
            ZAYKLog.JCE_LOG("===================>> ZAYK_SetHsmIp() => begain",0);
            
            //Check IP&nSocketNum Err
            if(ip==null){
                ZAYKLog.JCE_LOG("------------>> ZAYK_SetHsmIp() => ip==null Err",0);
                throw new ZAYKException("ZAYK_SetHsmIp ----->ip==null Err!");
            }
            
            // nSocketNum must lie within 1..99; for example 0 or 100 is rejected here.
            if(nSocketNum>99||nSocketNum<1){
                ZAYKLog.JCE_LOG("------------>> ZAYK_SetHsmIp() => hsmCount Err hsmCount="+nSocketNum,0);
                throw new ZAYKException("ZAYK_SetHsmIp ----->hsmCount Err!hsmCount="+nSocketNum);
            }
            
            // The ip string is split on commas with no trimming, and each piece must pass
            // DataTypeChange.isIp; a failing piece throws with the whole ip string in the message.
            ZAYKJceGlobal.serverIP = ip.split(",");
            for (int i = 0; i < ZAYKJceGlobal.serverIP.length; i++) {
                if (!DataTypeChange.isIp(ZAYKJceGlobal.serverIP[i])) {
                    ZAYKLog.JCE_LOG("------------>> ZAYK_SetHsmIp() => IP Err ip="+ip,0);
                    throw new ZAYKException("ZAYK_SetHsmIp ----->ZAYK_SetHsmIp() => IP Err ip="+ip);
                }
            }
            
            ZAYKJceGlobal.HSMNUM =  ZAYKJceGlobal.serverIP.length;
            ZAYKJceGlobal.SOCKETNUM = nSocketNum;
            // The port is fixed at 13556 for every HSM, and ZAYK_Init is called only after these
            // globals are assigned, so it sees the new address list, socket count and port.
            ZAYKJceGlobal.port = 13556;
            
            // init pool 连接池
            ZAYKSocketService.ZAYK_Init();
            
            //OpenSession
            for(int hsmIdx=0;hsmIdx<ZAYKJceGlobal.HSMNUM;hsmIdx++){          
                // The slot is cleared before each open so an earlier configuration's handle is not
                // kept for this index; the first HSM whose session fails to open aborts the whole
                // call, and sessions already opened for lower indices stay as they are.
                ZAYKJceGlobal.sessionHandle[hsmIdx]=null;
                boolean ret =ZAYKSocketService.ZAYK_OpenSession(hsmIdx);
                if(!ret){
                   ZAYKLog.JCE_LOG("------------>> ZAYK_SetHsmIp() => ZAYK_OpenSession Err",0);
                   throw new ZAYKException("ZAYK_SetHsmIp ----->ZAYK_OpenSession Err!");                 
                }
            }
            
            ZAYKLog.JCE_LOG("===================>> ZAYK_SetHsmIp() => end",0);
            // The method never returns false; each failure path throws ZAYKException.
            return true;
        }

    
    /*******************Asymmetric algorithm (SM2) interface********************************************/
        
	/**      
	 * @return SM2 key pair: x(32) | y(32) | d(32)
	 */          
	public static byte[] ZAYK_GenerateKeyPair()throws Exception
	{
            // Generates a new key pair on the selected HSM and repacks it as 96 raw bytes; each
            // checked failure throws rather than returning null.
            Map mapData = null;
            byte[] SM2KeyPair = new byte[96];
            
            ZAYKLog.JCE_LOG("===================>> ZAYK_GenerateKeyPair() => begain",0);

            // Lock Hsm Socket
            int hsmIdex = ZAYKSocketService.ZAYK_SelectHsm();
            // A negative index from ZAYK_SelectHsm means no HSM could be picked; this is checked
            // before any request is built.
            if(hsmIdex<0){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_GenerateKeyPair ZAYK_SelectHsm=> Error! rv="+hsmIdex,0);
                throw new ZAYKException("ZAYK_GenerateKeyPair ----->ZAYK_SelectHsm Err!");
            }
            
            //Build Hsm Encode Data
            byte[] seq = SocketPackageEncode.HSMRequest(hsmIdex,0x13,SocketPackageEncode.ReqAsn1Encode(hsmIdex,ZAYKJceGlobal.SGD_SM2_1,ZAYKJceGlobal.SM2KeyLen));
            // The request carries the algorithm id and SM2KeyLen from ZAYKJceGlobal under request
            // code 0x13; the reply comes back as raw bytes decoded below.
            byte[] resq = ZAYKSocketService.ZAYK_SendAndReceive(hsmIdex,seq);

            //Get Hsm Decode Data
            mapData= SocketPackageDecode.encDerToStruct_little(resq);
            // The decoded map is read by the keys "errCode" (a decimal string parsed with
            // Integer.parseInt), "byte1Data" and "byte2Data"; a null map means the reply could not
            // be decoded.
            if(mapData==null){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_GenerateKeyPair() => Error! Get mapData==null",1);
                throw new ZAYKException("ZAYK_GenerateKeyPair ----->mapData==null Err!");
            }

            //Get ret
            int errCode = Integer.parseInt((String) mapData.get("errCode"));
            // A nonzero code from the HSM is passed through in the exception message as rv.
            if(errCode!=0){
                ZAYKLog.JCE_LOG("------------------->> generateKeyPair() => Error! Get ErrCode="+errCode,1);
                throw new ZAYKException("ZAYK_GenerateKeyPair ----->ret Err! rv="+errCode);
            }

             // get ret data
            byte[] pubSM2 = (byte[]) mapData.get("byte1Data");
            // byte1Data holds the encoded public key and byte2Data the encoded private key; each
            // is decoded separately below.
            if(pubSM2==null){
                ZAYKLog.JCE_LOG("------------------->> generateKeyPair() => Error!  Get pubSM2 ERR",1);
                throw new ZAYKException("ZAYK_GenerateKeyPair ----->Get pubSM2 Err!");
            }

            byte[] priSM2 = (byte[]) mapData.get("byte2Data");
            if(priSM2==null){
                ZAYKLog.JCE_LOG("------------------->> generateKeyPair() => Error! Get SM2 priSM2 ERR=",1);
                throw new ZAYKException("ZAYK_GenerateKeyPair ----->Get SM2 priSM2 Err!");
            }

            //SM2 Public Decode
            Map mapPub= SocketPackageDecode.SM2PublicDecode(pubSM2);
            // SM2PublicDecode yields x and y arrays; the copies below take 32 bytes from offset
            // 32, so each decoded coordinate must be at least 64 bytes with the value in its upper
            // half.
            byte[] x = (byte[]) mapPub.get("x");
            if(x==null){
                ZAYKLog.JCE_LOG("------------------->> generateKeyPair() => Error! Get pubSM2 x ERR",1);
                throw new ZAYKException("ZAYK_GenerateKeyPair ----->Get pubSM2 x Err!");
            }
            
            byte[] y = (byte[]) mapPub.get("y");
            if(y==null){
                ZAYKLog.JCE_LOG("------------------->> generateKeyPair() => Error! Get pubSM2 y ERR=",1);
                throw new ZAYKException("ZAYK_GenerateKeyPair ----->Get pubSM2 y Err!");
            }

            //SM2 Private Decode
            Map mapPri= SocketPackageDecode.SM2PrivateDecode(priSM2);
            // The private scalar d is laid out the same way, 32 bytes starting at offset 32.
            byte[] d = (byte[]) mapPri.get("d");
            if(d==null){
                ZAYKLog.JCE_LOG("------------------->> generateKeyPair() => Error! Get priSM2 d ERR",1);
                throw new ZAYKException("ZAYK_GenerateKeyPair ----->Get priSM2 d Err!");
            }

            // Output layout is x in bytes 0..31, y in 32..63 and d in 64..95, the layout
            // ZAYK_SM2Sign reads when keyIndex is 0.
            System.arraycopy(x,32, SM2KeyPair, 0, 32);
            System.arraycopy(y,32, SM2KeyPair, 32, 32);
            System.arraycopy(d,32, SM2KeyPair, 64, 32);

            ZAYKLog.JCE_LOG("===================>> ZAYK_GenerateKeyPair() => end",0);
           return SM2KeyPair;
	}


        /**
        * Exports the SM2 public key stored at keyIndex on the hsm.
        * @return x(32) | y(32), or null on error
        */          
       private static byte[] ZAYK_GetSM2Pub(int keyIndex)throws Exception
        {
            // Each checked failure here returns null instead of throwing, so ZAYK_SM2Sign,
            // ZAYK_SM2Verify and ZAYK_SM2Encrypt check for null and raise their own exception;
            // exceptions from the socket layer still propagate.
            Map mapData = null;
            byte[] xy = new byte[64];

            ZAYKLog.JCE_LOG("===================>> ZAYK_GetPub() => begain",0);

            // Lock Hsm Socket
            int hsmIdex = ZAYKSocketService.ZAYK_SelectHsm();
            // Failure to choose an HSM returns null here, which the callers turn into a
            // ZAYK_GetSM2Pub error.
            if(hsmIdex<0){
                ZAYKLog.JCE_LOG("------------------->> engineVerify ZAYK_SelectHsm=> Error! rv="+hsmIdex,0);
                return null; 
            }

            //Build Hsm Encode Data
            byte[] seq = SocketPackageEncode.HSMRequest(hsmIdex,0x11,SocketPackageEncode.ReqAsn1Encode(hsmIdex,keyIndex));
           // Request code 0x11 carries only keyIndex; the reply's byte1Data is the encoded public
           // key, decoded the same way as in ZAYK_GenerateKeyPair.
           byte[]resq = ZAYKSocketService.ZAYK_SendAndReceive(hsmIdex,seq);

            //Get Hsm Decode Data
            mapData= SocketPackageDecode.encDerToStruct_little(resq);
            if(mapData==null){
                ZAYKLog.JCE_LOG("------------------->> ExportSignPublicKey() => Error! Get mapData==null",1);
                return null;
            }

            //Get ret
            int errCode = Integer.parseInt((String) mapData.get("errCode"));
            if(errCode!=0){
                ZAYKLog.JCE_LOG("------------------->> ExportSignPublicKey() => Error! Get ErrCode="+errCode,1);
                return null;
            }

             // get ret data
            byte[] pubSM2 = (byte[]) mapData.get("byte1Data");
            if(pubSM2==null){
                ZAYKLog.JCE_LOG("------------------->> ExportSignPublicKey() => Error!  Get pubSM2 ERR",1);
                return null;
            }

            //SM2 Public Decode
            Map mapPub= SocketPackageDecode.SM2PublicDecode(pubSM2);

            byte[] x = (byte[]) mapPub.get("x");
            if(x==null){
                ZAYKLog.JCE_LOG("------------------->> ExportSignPublicKey() => Error! Get pubSM2 x ERR",1);
                return null;
            }
            
            byte[] y = (byte[]) mapPub.get("y");
            if(y==null){
                ZAYKLog.JCE_LOG("------------------->> ExportSignPublicKey() => Error! Get pubSM2 y ERR=",1);
                return null;
            }

            // The result is x in bytes 0..31 and y in 32..63, the same shape as the SM2Pub
            // argument of ZAYK_SM2Verify and ZAYK_SM2Encrypt.
            System.arraycopy(x,32, xy, 0, 32);
            System.arraycopy(y,32, xy, 32, 32);

            ZAYKLog.JCE_LOG("===================>> ZAYK_GetPub() => end",0);
           return xy;
       }
	/**      
	 * @param SM2KeyPair:96byte (x|y|d), used when keyIndex==0
	 */          
	@SuppressWarnings("unchecked")
    public static byte[] ZAYK_SM2Sign(int keyIndex,byte[] SM2KeyPair, byte[] plainData) throws Exception{
            // x, y and d are 64-byte buffers whose lower 32 bytes are never written and whose
            // upper 32 bytes receive the key values; DIGSM3 and SM2PrivateEncode receive them in
            // that form.
            byte[] outData = null;
            byte[] x=new byte[64];
            byte[] y=new byte[64];
            byte[] d=new byte[64];
            byte[] xy=new byte[64];
            
            Map mapData = null;
            byte[] signData = null;
            ZAYKLog.JCE_LOG("===================>> ZAYK_SM2Sign() => begain",0);

            // plainData is checked first; SM2KeyPair is only required and length-checked when
            // keyIndex is 0, so for a stored key it may be null.
            if (plainData == null) {
                ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Sign() => Error! plainData==null",1);
                throw new ZAYKException("ZAYK_SM2Sign ----->Get keyIndex==0&&SM2KeyPair==null xp Err!");
            }
            
            if(keyIndex==0&&SM2KeyPair==null){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Sign() => Error! keyIndex==0&&SM2KeyPair==null",1);
                throw new ZAYKException("ZAYK_SM2Sign ----->Get keyIndex==0&&SM2KeyPair==null Err!");
            }

            // The null test above ensures SM2KeyPair is non-null whenever its length is read here,
            // because the left operand short-circuits for nonzero keyIndex; for keyIndex 0 it must
            // be exactly 96 bytes and the message must hold at least one byte.
            if(((keyIndex==0)&&(SM2KeyPair.length!=96))||(plainData.length<1)){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Sign() => Error!(keyIndex==0&&SM2KeyPair.length!=96)||plainData.length<1 ERR",1);
                throw new ZAYKException("ZAYK_SM2Sign ----->(keyIndex==0&&SM2KeyPair.length!=96)||plainData.length<1 Err!");
            }
            
            //Get SM2 Pub
            if(keyIndex!=0){
                // The public key is needed even for a stored key, because the digest below is
                // built from x and y; any nonzero index, including negative ones or 1000 and
                // above, reaches this export before the range check further down.
                xy=ZAYK_GetSM2Pub(keyIndex);
                if(xy==null){
                    ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Sign() => Error!ZAYK_GetSM2Pub ERR",1);
                    throw new ZAYKException("ZAYK_SM2Sign ----->ZAYK_GetSM2Pub Err!");
                }
                System.arraycopy(xy,0, x, 32, 32);//xp
                System.arraycopy(xy,32, y, 32, 32);//yp
            }else{
                // With a caller-supplied pair, x, y and d are read from offsets 0, 32 and 64 of
                // the 96-byte array.
                System.arraycopy(SM2KeyPair,0, x, 32, 32);//xp
                System.arraycopy(SM2KeyPair,32, y, 32, 32);//yp
                System.arraycopy(SM2KeyPair,64, d, 32, 32);//d
            }
            
            //SM3 Hash
            DIGSM3 digSM3 = new DIGSM3(x, y);
            // The digest object is constructed with the padded coordinates, and only the resulting
            // digest, not plainData itself, goes to the HSM in either branch.
            digSM3.engineUpdate(plainData,0,plainData.length);
            byte[] mdData=digSM3.engineDigest();

            //Create Pri Struct
            if(keyIndex==0){
            // For keyIndex 0 the private scalar is wrapped into a DER structure and sent together
            // with the digest under request code 0x23, so the key travels in the request.
            DERSequence sm2PriKey=SocketPackageEncode.SM2PrivateEncode(ZAYKJceGlobal.SM2KeyLen,d);
            // Lock Hsm Socket
            int hsmIdex = ZAYKSocketService.ZAYK_SelectHsm();
            if(hsmIdex<0){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Sign ZAYK_SelectHsm=> Error! rv="+hsmIdex,0);
                throw new ZAYKException("ZAYK_SM2Sign ----->ZAYK_SelectHsm=> Error! rv="+hsmIdex);
            }
            
             //Create Hsm Encode Data
             byte[] seq = SocketPackageEncode.HSMRequest(hsmIdex,0x23,SocketPackageEncode.ReqAsn1Encode(hsmIdex,ZAYKJceGlobal.SGD_SM2_1,sm2PriKey,mdData));
            // The reply is decoded and checked the same way in both index branches; only the
            // request differs.
            byte[] resq = ZAYKSocketService.ZAYK_SendAndReceive(hsmIdex,seq);
            
            mapData= SocketPackageDecode.encDerToStruct_little(resq);//sw
            if(mapData==null){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Sign() => Error! Get mapData==null",1);
                throw new ZAYKException("ZAYK_SM2Sign ----->Error! Get mapData==null");
            }

            //check ret
            int errCode = Integer.parseInt((String) mapData.get("errCode"));
            if(errCode!=0){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Sign() => Error! Get ErrCode="+errCode,1);
                throw new ZAYKException("ZAYK_SM2Sign ----->Error! Get Get ErrCode="+errCode);
            }

            // byte1Data holds the HSM's signature, which SM2SignDecode_Ex converts into the
            // returned form.
            signData = (byte[]) mapData.get("byte1Data");//out put
            if(signData==null){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Sign() => Error!  Get pubSM2 ERR",1);
                throw new ZAYKException("ZAYK_SM2Sign ----->Error! Get pubSM2 ERR");
            }
            outData=SocketPackageEncode.SM2SignDecode_Ex(signData);
            }else if(keyIndex>0&&keyIndex<1000){
                // Lock Hsm Socket
                int hsmIdex = ZAYKSocketService.ZAYK_SelectHsm();
                // Stored keys are addressed by index 1..999; the request under code 0x25 carries
                // only the index and the digest, so no private key is sent.
                if(hsmIdex<0){
                    ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Sign ZAYK_SelectHsm=> Error! rv="+hsmIdex,0);
                    throw new ZAYKException("ZAYK_SM2Sign ----->Error! ZAYK_SelectHsm=> Error! rv="+hsmIdex);
                }
                
                //Create Hsm Encode Data
                byte[] seq = SocketPackageEncode.HSMRequest(hsmIdex,0x25,SocketPackageEncode.ReqAsn1Encode(hsmIdex,keyIndex,mdData));
                byte[] resq = ZAYKSocketService.ZAYK_SendAndReceive(hsmIdex,seq);
    
                mapData= SocketPackageDecode.encDerToStruct_little(resq);//sw
                if(mapData==null){
                    ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Sign() => Error! Get mapData==null",1);
                    throw new ZAYKException("ZAYK_SM2Sign ----->Error! Get mapData==null");
                }
    
                //check ret
                int errCode = Integer.parseInt((String) mapData.get("errCode"));
                if(errCode!=0){
                    ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Sign() => Error! Get ErrCode="+errCode,1);
                    throw new ZAYKException("ZAYK_SM2Sign ----->Error! Get ErrCode="+errCode);
                }

                signData = (byte[]) mapData.get("byte1Data");//out put
                if(signData==null){
                    ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Sign() => Error!  Get pubSM2 ERR",1);
                    throw new ZAYKException("ZAYK_SM2Sign ----->Error! Get pubSM2 ERR");
                }
                outData=SocketPackageEncode.SM2SignDecode_Ex(signData);

            }else{
                // Indices below 0 or at 1000 and above end here, after the public-key export and
                // hashing have already run.
                ZAYKLog.JCE_LOG("--------------->> ZAYK_SM2Sign() =>ERR keyIndex  ="+keyIndex,0);
                throw new ZAYKException("ZAYK_SM2Sign -----Error! keyIndex="+keyIndex);
            }

            // signData is non-null on both successful branches, so its length can be logged.
            ZAYKLog.JCE_LOG("===================>> ZAYK_SM2Sign() => end signData="+signData.length,0);
	        return outData;
	}
    
	 /**      
	 * @param SM2Pub:64byte (x|y), used when keyIndex==0
	 * @param signData:64byte (r|s)
	 */          
	@SuppressWarnings("unchecked")
    public static boolean ZAYK_SM2Verify(int keyIndex,byte[] SM2Pub, byte[] plainData,byte[] signData) throws Exception{
            // Success is reported only by returning true; a rejected signature arrives as a
            // nonzero errCode and therefore as a ZAYKException, never as false.
            byte[] x=new byte[64];
            byte[] y=new byte[64];
            byte[] xy=new byte[64];
            Map mapData = null;
            ZAYKLog.JCE_LOG("===================>> ZAYK_SM2Verify() => begain",0);

            if (plainData == null||signData==null) {
                ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Verify() => Error! plainData==null||signData==null",1);
                throw new ZAYKException("ZAYK_SM2Verify ----->plainData==null||signData==null");
            }
             
            if(keyIndex==0&&SM2Pub==null){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Verify() => Error! keyIndex==0&&SM2Pub==null",1);
                throw new ZAYKException("ZAYK_SM2Verify ----->Get keyIndex==0&&SM2Pub==null Err!");
            }
            
            // With a null SM2Pub already excluded for keyIndex 0, this requires a 64-byte public
            // key in that case, a non-empty message and a 64-byte r|s signature in every case.
            if(((keyIndex==0)&&(SM2Pub.length!=64))||(plainData.length<1)||(signData.length!=64)){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Verify() => Error!(keyIndex==0&&SM2KeyPair.length!=96)||plainData.length<1 ERR",1);
                throw new ZAYKException("ZAYK_SM2Verify ----->(keyIndex==0&&SM2KeyPair.length!=96)||plainData.length<1 Err!");
            }
            
            //Get SM2 Pub
            if(keyIndex!=0){
                // For a stored key the public key is exported and then sent back explicitly, so
                // both branches verify against an explicit public key structure rather than an
                // index.
                xy=ZAYK_GetSM2Pub(keyIndex);
                if(xy==null){
                    ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Verify() => Error!ZAYK_GetSM2Pub ERR",1);
                    throw new ZAYKException("ZAYK_SM2Verify ----->ZAYK_GetSM2Pub Err!");
                }
                System.arraycopy(xy,0, x, 32, 32);//xp
                System.arraycopy(xy,32, y, 32, 32);//yp
            }else{
                System.arraycopy(SM2Pub,0, x, 32, 32);//xp
                System.arraycopy(SM2Pub,32, y, 32, 32);//yp
            }
            
            //SM3 Hash
            DIGSM3 digSM3 = new DIGSM3(x, y);
            // The digest is computed exactly as in ZAYK_SM2Sign, from the padded x and y and the
            // full message, so a signature made there with the matching key covers the same
            // digest.
            digSM3.engineUpdate(plainData,0,plainData.length);
            byte[] mdData=digSM3.engineDigest();
    
            // Create Pub Struct
            DERSequence sm2PubKey=SocketPackageEncode.SM2PublicEncode(ZAYKJceGlobal.SM2KeyLen,x,y);
            
            //Create Sign Struct
            byte[] signature = SocketPackageEncode.SM2SignDecode(signData);
            // SM2SignDecode turns the 64-byte r|s input into an encoded signature, which is parsed
            // into an ASN1Sequence for the request.
            ASN1Sequence sm2Struct = SocketPackageEncode.byteArrayToASN1Sequence(signature) ;
    
            // Lock Hsm Socket
            int hsmIdex = ZAYKSocketService.ZAYK_SelectHsm();
            if(hsmIdex<0){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Verify ZAYK_SelectHsm=> Error! rv="+hsmIdex,0);
                throw new ZAYKException("ZAYK_SM2Verify ----->ZAYK_SelectHsm=> Error! rv="+hsmIdex);
            }
    
            //Create Hsm Encode Data
            byte[] seq = SocketPackageEncode.HSMRequest(hsmIdex,0x24,SocketPackageEncode.ReqAsn1Encode(hsmIdex,ZAYKJceGlobal.SGD_SM2_1,sm2PubKey,mdData,sm2Struct));
            // Request code 0x24 carries the algorithm id, public key structure, digest and
            // signature; no payload is read from the reply, only errCode decides the outcome.
            byte[] resq = ZAYKSocketService.ZAYK_SendAndReceive(hsmIdex,seq);
    
            mapData= SocketPackageDecode.encDerToStruct_little(resq);//sw
            if(mapData==null){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Verify() => Error! Get mapData==null",1);
                throw new ZAYKException("ZAYK_SM2Verify ----->Error! Get mapData==null");
            }
            
            //check ret
            int errCode = Integer.parseInt((String) mapData.get("errCode"));
            if(errCode!=0){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Verify() => Error! Get ErrCode="+errCode,1);
                throw new ZAYKException("ZAYK_SM2Verify ----->rror! Get ErrCode="+errCode);
            }
            
            ZAYKLog.JCE_LOG("===================>> ZAYK_SM2Verify() => end",0);
	        return true;
	}

	/** 
	 * 
	 * @param SM2Pub:64byte (x|y), used when keyIndex==0
	 */          
        @SuppressWarnings("unchecked")
	public static byte[] ZAYK_SM2Encrypt(int keyIndex,byte[] SM2Pub, byte[] plainData)throws Exception
	{
            // Encryption always sends a public key in the request: the caller's x|y for keyIndex
            // 0, otherwise the key exported from that index, with no 1..999 range check in this
            // method.
            Map mapData = null;
            ZAYKLog.JCE_LOG("===================>> ZAYK_SM2Encrypt() => begain",0);
            byte[] x=new byte[64];
            byte[] y=new byte[64];
            byte[] xy=new byte[64];
            ZAYKLog.JCE_LOG("===================>> ZAYK_SM2Encrypt() => begain",0);

            if(plainData==null){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Encrypt() => Error! plainData==null",1);
                throw new ZAYKException("ZAYK_SM2Encrypt ----->plainData==null Err!");
            }
            
            if(keyIndex==0&&SM2Pub==null){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Encrypt() => Error! keyIndex==0&&SM2Pub==null",1);
                throw new ZAYKException("ZAYK_SM2Encrypt ----->Get keyIndex==0&&SM2Pub==null Err!");
            }
            
            // For keyIndex 0, SM2Pub must be exactly 64 bytes; plainData must hold at least one
            // byte in every case.
            if(((keyIndex==0)&&(SM2Pub.length!=64))||(plainData.length<1)){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Encrypt() => (keyIndex==0&&SM2KeyPair.length!=96)||plainData.length<1 ERR",1);
                throw new ZAYKException("ZAYK_SM2Encrypt ----->(keyIndex==0&&SM2KeyPair.length!=96)||plainData.length<1 ERR");
            }
            
            //Get SM2 Pub
            if(keyIndex!=0){
                xy=ZAYK_GetSM2Pub(keyIndex);
                if(xy==null){
                    ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Encrypt() => ZAYK_GetSM2Pub ERR",1);
                    throw new ZAYKException("ZAYK_SM2Encrypt ----->ZAYK_GetSM2Pub ERR!");
                }
                System.arraycopy(xy,0, x, 32, 32);//xp
                System.arraycopy(xy,32, y, 32, 32);//yp
            }else{
                System.arraycopy(SM2Pub,0, x, 32, 32);//xp
                System.arraycopy(SM2Pub,32, y, 32, 32);//yp
            }
            
            // No digest is computed here; plainData itself is sent with the public key structure
            // under request code 0x27 and algorithm id SGD_SM2_3.
            DERSequence sm2PubKey=SocketPackageEncode.SM2PublicEncode(ZAYKJceGlobal.SM2KeyLen,x,y);
            
            // Lock Hsm Socket
            int hsmIdex = ZAYKSocketService.ZAYK_SelectHsm();
            if(hsmIdex<0){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Encrypt ZAYK_SelectHsm=> Error! rv="+hsmIdex,0);
                throw new ZAYKException("ZAYK_SM2Encrypt ----->ZAYK_SelectHsm=> Error! rv="+hsmIdex);
            }
            
            //Create Hsm Encode Data
            byte[] seq = SocketPackageEncode.HSMRequest(hsmIdex,0x27,SocketPackageEncode.ReqAsn1Encode(hsmIdex,ZAYKJceGlobal.SGD_SM2_3,sm2PubKey,plainData));
            byte[] resq = ZAYKSocketService.ZAYK_SendAndReceive(hsmIdex,seq);
            
            mapData= SocketPackageDecode.encDerToStruct_little(resq);//sw
            if(mapData==null){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Encrypt() => Error! Get mapData==null",1);
                throw new ZAYKException("ZAYK_SM2Encrypt ----->ZAYK_SelectHsm=> Error! rv="+hsmIdex);
            }
            
            //check ret
            int errCode = Integer.parseInt((String) mapData.get("errCode"));
            if(errCode!=0){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Encrypt() => Error! Get ErrCode="+errCode,1);
                throw new ZAYKException("ZAYK_SM2Encrypt ----->Get ErrCode="+errCode);
            }
            
            // byte1Data is the HSM's encoded ciphertext; SM2CipherDecode converts it into the
            // returned form, and a null result from it is treated as failure.
            byte[] cipherData = (byte[]) mapData.get("byte1Data");
            if(cipherData==null){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Encrypt() =>Get cipherData ERR",1);
                throw new ZAYKException("ZAYK_SM2Encrypt ----->Get cipherData ERR");
            }
            
            byte[] enc = SocketPackageEncode.SM2CipherDecode(cipherData);
            if(enc==null){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Encrypt() =>SM2CipherDecode Error!",1);
                throw new ZAYKException("ZAYK_SM2Encrypt ----->SM2CipherDecode Error!");
            }
            
            ZAYKLog.JCE_LOG("===================>> ZAYK_SM2Encrypt() => end",0);
	    return enc;
	 }
    
	 /**      
	 *  
	 * @param SM2Pri:32byte, used when keyIndex==0
	 * @param encData: at least 97 bytes
	 */          
        @SuppressWarnings("unchecked")
	public static byte[] ZAYK_SM2Decrypt(int keyIndex,byte[] SM2Pri, byte[] encData)throws Exception
	{
            // d is a 64-byte buffer that receives the caller's 32-byte private scalar at offset
            // 32, the same layout ZAYK_SM2Sign uses.
            byte[] d=new byte[64];
            byte[] outData = null;
            Map mapData = null;

            ZAYKLog.JCE_LOG("===================>> ZAYK_SM2Decrypt() => begain",0);
            if(encData==null){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Decrypt() => Error! encData==null",1);
                throw new ZAYKException("ZAYK_SM2Decrypt ----->plainData==null Err!");
            }
            
            if(keyIndex==0&&SM2Pri==null){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Decrypt() => Error! keyIndex==0&&SM2Pri==null",1);
                throw new ZAYKException("ZAYK_SM2Decrypt ----->Get keyIndex==0&&SM2Pri==null Err!");
            }
            
            // For keyIndex 0 the private key must be exactly 32 bytes, and encData must be at
            // least 97 bytes in either branch; for example 96 bytes is rejected before any HSM
            // call.
            if(((keyIndex==0)&&(SM2Pri.length!=32))||(encData.length<97)){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Decrypt() => Error!(keyIndex==0&&SM2Pri.length!=32)||encData.length<97 ERR",1);
                throw new ZAYKException("ZAYK_SM2Decrypt ----->(keyIndex==0&&SM2Pri.length!=32)||encData.length<97 Err!");
            }

            //Create Pri Struct
            if(keyIndex==0){
                System.arraycopy(SM2Pri,0, d, 32, 32);
                // The ciphertext is converted into an ASN1Sequence by SM2CipherEncode before an
                // HSM is selected; request code 0x28 then carries the private key structure and
                // that sequence.
                ASN1Sequence sm2Cipher=SocketPackageEncode.SM2CipherEncode(encData);
                DERSequence sm2PriKey=SocketPackageEncode.SM2PrivateEncode(ZAYKJceGlobal.SM2KeyLen,d);
                // Lock Hsm Socket
                int hsmIdex = ZAYKSocketService.ZAYK_SelectHsm();
                if(hsmIdex<0){
                    ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Decrypt ZAYK_SelectHsm=> Error! rv="+hsmIdex,0);
                    throw new ZAYKException("ZAYK_SM2Decrypt ----->ZAYK_SelectHsm=> Error! rv="+hsmIdex);
                }
                byte[] seq = SocketPackageEncode.HSMRequest(hsmIdex,0x28,SocketPackageEncode.ReqAsn1Encode(hsmIdex,ZAYKJceGlobal.SGD_SM2_3,sm2PriKey,sm2Cipher));
                byte[] resq = ZAYKSocketService.ZAYK_SendAndReceive(hsmIdex,seq);
                
                mapData= SocketPackageDecode.encDerToStruct_little(resq);//sw
                if(mapData==null){
                    ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Decrypt() => Error! Get mapData==null",1);
                    throw new ZAYKException("ZAYK_SM2Decrypt ----->Error! Get mapData==null");
                }            
                
                //check ret
                int errCode = Integer.parseInt((String) mapData.get("errCode"));
                if(errCode!=0){
                    ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Decrypt() => Error! Get ErrCode="+errCode,1);
                    throw new ZAYKException("ZAYK_SM2Decrypt ----->Error! Get ErrCode="+errCode);
                }
                
                // byte1Data is returned as the plaintext without further decoding.
                outData = (byte[]) mapData.get("byte1Data");
                if(outData==null){
                    ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Decrypt() => Error!  Get plainData ERR",1);
                    throw new ZAYKException("ZAYK_SM2Decrypt ----->Error! Get plainData ERR");
                }
            }else if(keyIndex>0&&keyIndex<1000){
                
                // Stored keys 1..999 use request code 0x2A with the index, algorithm id and
                // converted ciphertext; no private key is sent in this branch.
                ZAYKLog.JCE_LOG("=====================>> ZAYK_SM2Decrypt() =>EngineDoFinal  Private Dec keyNum="+keyIndex,0);

                ASN1Sequence sm2Cipher=SocketPackageEncode.SM2CipherEncode(encData);
                
                // Lock Hsm Socket
                int hsmIdex = ZAYKSocketService.ZAYK_SelectHsm();
                if(hsmIdex<0){
                    ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Decrypt ZAYK_SelectHsm=> Error! rv="+hsmIdex,0);
                    throw new ZAYKException("ZAYK_SM2Decrypt -----ZAYK_SelectHsm=> Error! rv="+hsmIdex);
                }
                
                //Create Hsm Encode Data
                byte[] seq = SocketPackageEncode.HSMRequest(hsmIdex,0x2A,SocketPackageEncode.ReqAsn1Encode(hsmIdex,keyIndex,ZAYKJceGlobal.SGD_SM2_1,sm2Cipher));
                byte[] resq = ZAYKSocketService.ZAYK_SendAndReceive(hsmIdex,seq);
                
                mapData= SocketPackageDecode.encDerToStruct_little(resq);//sw
                if(mapData==null){
                    ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Decrypt() => Error! Get mapData==null",1);
                    throw new ZAYKException("ZAYK_SM2Decrypt -----Error! Get mapData==null");
                }
                
                //check ret
                int errCode = Integer.parseInt((String) mapData.get("errCode"));
                if(errCode!=0){
                    ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Decrypt() => Error! Get ErrCode="+errCode,1);
                    throw new ZAYKException("ZAYK_SM2Decrypt -----Error! Get ErrCode="+errCode);
                }
                
                outData = (byte[]) mapData.get("byte1Data");
                if(outData==null){
                    ZAYKLog.JCE_LOG("------------------->> ZAYK_SM2Decrypt() => Error!  Get pubSM2 ERR",1);
                    throw new ZAYKException("ZAYK_SM2Decrypt -----Error! Get pubSM2 ERR");
                }
            }else{ 
                // Any other index fails only here, after the length checks; this method makes no
                // public-key export.
                ZAYKLog.JCE_LOG("--------------->> ZAYK_SM2Decrypt() =>ERR keyIndex  ="+keyIndex,0);
                throw new ZAYKException("ZAYK_SM2Decrypt -----Error! keyIndex="+keyIndex);
            }
            
            ZAYKLog.JCE_LOG("===================>> ZAYK_SM2Decrypt() => end",0);
	    return outData;
	 }
    
    
    /*******************Symmetric & MAC ********************************************/
        
    @SuppressWarnings("unchecked")
    public static byte[] ZAYK_HMAC(int keyIndex,byte[] keyData, int alg,byte[] plainData)
            throws Exception {
        // keyIndex 0 means the key comes from keyData; otherwise keyData is not required. alg is
        // forwarded untouched in the request.
        byte[] outData = null;
        byte[] seq = null;
        Map mapData = null;

        ZAYKLog.JCE_LOG("===================>> ZAYK_HMAC() => begain", 0);

        if (plainData == null) {
            ZAYKLog.JCE_LOG(
                    "------------------->> ZAYK_HMAC() => Error! handle==null", 1);
            throw new ZAYKException("ZAYK_HMAC ----->handle==null Err!");
        }

        if (keyIndex == 0 && keyData == null) {
            ZAYKLog.JCE_LOG(
                    "------------------->> ZAYK_HMAC() => Error! keyIndex==0&&keyData==null",
                    1);
            throw new ZAYKException(
                    "ZAYK_HMAC ----->keyIndex==0&&keyData==null Err!");
        }

        // A nonzero keyIndex with null keyData gets a new 8-byte array so ReqAsn1Encode always
        // receives a key field.
        if(keyData==null){
            keyData = new byte[8];
        }
        
        // Every exception inside this block, including the ZAYKExceptions thrown here, is
        // rewrapped below into a new ZAYKException carrying only the message text.
        try {
            // Lock Hsm Socket
            int hsmIdex = ZAYKSocketService.ZAYK_SelectHsm();
            if (hsmIdex < 0) {
                ZAYKLog.JCE_LOG(
                        "------------->> ZAYK_HMAC ZAYK_SelectHsm=> Error! rv="
                                + hsmIdex, 0);
                throw new ZAYKException(
                        "ZAYK_HMAC -----Error!ZAYK_SelectHsm=> Error! rv="
                                + hsmIdex);
            }
            
            seq = SocketPackageEncode.HSMRequest(hsmIdex,0x61,SocketPackageEncode.ReqAsn1Encode(hsmIdex,keyIndex,alg,keyData,plainData));
            // Request code 0x61 carries keyIndex, alg, keyData and plainData in that order.
            byte[] resq = ZAYKSocketService.ZAYK_SendAndReceive(hsmIdex,seq);
            
            mapData= SocketPackageDecode.encDerToStruct_little(resq);//sw
            if(mapData==null){
                ZAYKLog.JCE_LOG("------------->> ZAYK_HMAC() => Error! Get mapData==null",1);
                throw new ZAYKException("ZAYK_HMAC -----Error!  Get mapData==null");
            }
            
            //check ret
            int errCode = Integer.parseInt((String) mapData.get("errCode"));
            if(errCode!=0){
                ZAYKLog.JCE_LOG("------------->> ZAYK_HMAC() => Error! Get ErrCode="+errCode,1);
                throw new ZAYKException("ZAYK_HMAC -----Error! Get ErrCode="+errCode);
            }

            // byte1Data is returned without a null check, so a reply lacking it yields null;
            // ZAYK_HMACVerify turns that null into an exception.
            outData = (byte[]) mapData.get("byte1Data");
        } catch (Exception e) {
            ZAYKLog.JCE_LOG(
                    "------------->> ZAYK_HMAC() => Error! Exp=" + e.getMessage(),
                    1);
            throw new ZAYKException("ZAYK_HMAC -----Error! Exp=" + e.getMessage());
        }

        ZAYKLog.JCE_LOG("===================>> ZAYK_HMAC() => end", 0);
        return outData;
    }
        
    
    
    /**
     * Recomputes the MAC on the HSM through ZAYK_HMAC and compares it with hMacData; a mismatch
     * throws, so the method returns true or throws, never false.
     */
    @SuppressWarnings("unchecked")
    public static boolean ZAYK_HMACVerify(int keyIndex,byte[] keyData, int alg,byte[] plainData,byte[] hMacData)
            throws Exception {


        ZAYKLog.JCE_LOG("===================>> ZAYK_HMACVerify() => begain", 0);

        if ((plainData==null)||(hMacData==null)) {
            ZAYKLog.JCE_LOG(
                    "------------------->> ZAYK_HMACVerify() => Error! plainData==null||hMacData==null",
                    1);
            throw new ZAYKException(
                    "ZAYK_HMACVerify ----->plainData==null||hMacData==null Err!");
        }

        if (keyIndex == 0 && keyData == null){
            ZAYKLog.JCE_LOG(
                    "------------------->> ZAYK_HMACVerify() => Error! keyIndex==0&&keyData==null",
                    1);
            throw new ZAYKException(
                    "ZAYK_HMACVerify ----->keyIndex==0&&keyData==null Err!");
        }
        
        // The same null-key handling as in ZAYK_HMAC is applied before the call.
        if(keyData==null){
            keyData = new byte[8];
        }

        // compute hmac on hsm
        byte[] hmac = ZAYK_HMAC(keyIndex, keyData, alg, plainData);
        if(hmac==null){
            ZAYKLog.JCE_LOG("------------------->> ZAYK_HMACVerify() => Error! ZAYK_HMAC ret null",1);
            throw new ZAYKException("ZAYK_HMACVerify ----->ZAYK_HMAC ret null Err!");
        }
        
        // MessageDigest.isEqual compares the whole arrays, so a MAC of a different length, such as
        // a 16-byte value against a 32-byte result, never matches.
        if (!MessageDigest.isEqual(hmac, hMacData)) {
            ZAYKLog.JCE_LOG("------------------->> ZAYK_HMACVerify() => CMP ERR",1);
            throw new ZAYKException("ZAYK_HMACVerify ----->CMP ERR!");
        }
        
        ZAYKLog.JCE_LOG("===================>> ZAYK_HMACVerify() => end", 0);
        return true;
    }

    
    
    	 /**      
	 * SM3
	 */          
	@SuppressWarnings("unchecked")
    public static byte[] ZAYK_SM3(byte[] plainData) throws Exception {
                    
             // Hashing runs locally through DIGSM3 with no HSM selection, and the digest object is
             // created without key coordinates, unlike the SM2 paths. Empty input is rejected
             // rather than hashed.
             ZAYKLog.JCE_LOG("===================>> ZAYK_SM3() => begain",0);
            
             if(plainData==null){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_SM3() => Error! plainData==null",1);
                throw new ZAYKException("ZAYK_SM3 ----->plainData==null!");
             }

             if(plainData.length<1){
                 ZAYKLog.JCE_LOG("------------------->> ZAYK_SM3() => Error!  plainData.length="+plainData.length,1); 
                 throw new ZAYKException("ZAYK_SM3 ----->plainData.length="+plainData.length);
             }
            
            //EC SM3 Hash
            DIGSM3 digSM3 = new DIGSM3();
            digSM3.engineUpdate(plainData,0,plainData.length);
            byte[] mdData=digSM3.engineDigest();

            ZAYKLog.JCE_LOG("===================>> ZAYK_SM3() => end",0);
           
            return mdData;
    }
        
	/**
	 * Only records state in the handle; no HSM request is made until ZAYK_EncUpdata or
	 * ZAYK_EncFinal. keyIndex 0 requires key bytes, and the five listed CBC algorithm ids require
	 * an iv.
	 */
	@SuppressWarnings("unchecked")
    public static boolean ZAYK_EncInit(int keyIndex,byte[] key, byte[]iv,int alg,ZAYKSYMHANDLE handle)throws Exception
	{

            ZAYKLog.JCE_LOG("===================>> ZAYK_EncInit() => begain",0);
            
            if(handle==null){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_EncInit() => Error! handle==null",1);
                throw new ZAYKException("ZAYK_EncInit ----->handle==null Err!");
            }
            
            if(keyIndex==0&&key==null){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_EncInit() => Error! keyIndex==0&&key==null",1);
                throw new ZAYKException("ZAYK_EncInit ----->keyIndex==0&&key==null Err!");
            }
            
            // tmpDataLen is reset so bytes left over from an earlier stream on the same handle are
            // not prepended to the new one.
            handle.keyIndex = keyIndex;
            handle.tmpDataLen = 0;
            handle.alg = alg;

            // For algorithm ids outside this list a null iv is accepted.
            if(alg==ZAYKJceGlobal.SGD_SMS4_CBC||alg==ZAYKJceGlobal.SGD_SM1_CBC||alg==ZAYKJceGlobal.SGD_3DES_CBC||alg==ZAYKJceGlobal.SGD_DES_CBC||alg==ZAYKJceGlobal.SGD_AES_CBC){
                if(iv==null){
                    ZAYKLog.JCE_LOG("------------------->> ZAYK_EncInit() => Error! alg==CBC  iv==null",1);
                    throw new ZAYKException("ZAYK_EncInit ----->alg==CBC  iv==null Err!");
                }
            }
            
            // The key and iv are copied into the handle's own arrays, so later changes to the
            // caller's arrays do not affect the stream; handle.key and handle.iv must be large
            // enough to hold them.
            if(key!=null){
                handle.keyLen = key.length;
                System.arraycopy(key, 0, handle.key, 0, key.length);                    
            }
            
            if(iv!=null){
                handle.ivLen = iv.length;
                System.arraycopy(iv, 0, handle.iv, 0, iv.length);
            }
            
            ZAYKLog.JCE_LOG("===================>> ZAYK_EncInit() => end",0);
            return true;
	}
    
	/**
	 * Buffers input in the handle and encrypts only whole 1024-byte chunks, one SymEnc call per
	 * chunk, carrying the chaining value returned for each chunk into the next; it returns null
	 * while fewer than 1024 bytes are pending. Example: 300 bytes held plus 2000 new gives 2300,
	 * so two chunks yield 2048 bytes of output and 252 bytes are kept for the next call.
	 */
	@SuppressWarnings("unchecked")
    public static  byte[] ZAYK_EncUpdata(ZAYKSYMHANDLE handle,byte[] inputData)throws Exception
	{
            int plainTmpLen = 0;                  
            Map map = null;
            int dataLen = 1024;
            byte[] key = null;
            byte[] iv = null;

            ZAYKLog.JCE_LOG("===================>> ZAYK_EncUpdata() => begain",0);

            if(inputData==null||handle==null){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_EncUpdata() => Error! SM2KeyPair==null||plainData==null",1);
                throw new ZAYKException("ZAYK_EncUpdata ----->inputData==null||handle==null");
            }
            
            if(inputData.length<1){            
                ZAYKLog.JCE_LOG("------------------->> ZAYK_EncUpdata() => Error!  inputData.length="+inputData.length,1);
                throw new ZAYKException("ZAYK_EncUpdata ----->inputData.length="+inputData.length);
            }

            // keyIndex 0 with keyLen 0 means the handle was never initialised or was cleared by a
            // Final call.
            if(handle.keyIndex==0&&handle.keyLen==0){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_EncUpdata() => Error!handle.keyIndex==0&&handle.keyLen==0 ERR",1);
                throw new ZAYKException("ZAYK_EncUpdata ----->handle.keyIndex==0&&handle.keyLen==0 Err!");
            }
         
            //add
            byte[] plainTmp= new byte[handle.tmpDataLen+inputData.length];     
            // plainTmp is the held bytes followed by the new input.
            System.arraycopy(handle.tmpData, 0, plainTmp, 0, handle.tmpDataLen);
            System.arraycopy(inputData, 0, plainTmp, handle.tmpDataLen, inputData.length);
            plainTmpLen = handle.tmpDataLen+inputData.length;
            
            //check dataLenth
            if(plainTmpLen<dataLen){ 
                // Below one chunk nothing is sent and the whole pending data is stored back, so
                // handle.tmpData must hold at least 1023 bytes.
                handle.tmpDataLen = plainTmpLen;
                System.arraycopy(plainTmp, 0, handle.tmpData, 0, plainTmpLen);
                ZAYKLog.JCE_LOG("===================>> ZAYK_EncUpdata() => end return null",0);
                return null;
            }
            // Working copies of key and iv are made at their recorded lengths; iv is updated in
            // step with handle.iv inside the loop.
            key = new byte[handle.keyLen];
            System.arraycopy(handle.key, 0, key, 0, handle.keyLen);
            iv = new byte[handle.ivLen];
            System.arraycopy(handle.iv, 0, iv, 0, handle.ivLen);
            
            //handle
            byte[] tmpInput = new byte[dataLen];
            // retData has the pending length rounded down to a multiple of 1024, e.g. 2300 gives
            // 2048.
            byte[] retData = new byte[plainTmpLen-plainTmpLen%dataLen];
            for(int i=0;i<plainTmpLen/dataLen;i++){
                System.arraycopy(plainTmp,i*dataLen, tmpInput, 0, dataLen);
                map = ZAYKCryptoApi.SymEnc(handle.keyIndex,key,iv,handle.alg,tmpInput);
                if(map==null){
                    ZAYKLog.JCE_LOG("------------------->> ZAYK_EncUpdata() =>ZAYKCryptoApi.SymEnc Error!",1);
                    throw new ZAYKException("ZAYK_EncUpdata ----->ZAYKCryptoApi.SymEnc Err!");
                }
                
                // byte2Data is the chunk's ciphertext, copied to its slot at i*1024.
                byte[] tmp = (byte[]) map.get("byte2Data");
                System.arraycopy(tmp, 0, retData, i*dataLen, tmp.length);
                
                // byte1Data is the chaining value returned for the chunk; writing it to both
                // handle.iv and the local iv lets the next chunk in this loop and the next call
                // continue from it.
                tmp = (byte[]) map.get("byte1Data");
                System.arraycopy(tmp, 0, handle.iv, 0, tmp.length);
                System.arraycopy(tmp, 0, iv, 0, tmp.length);
            }
            // The tail left after whole chunks, plainTmpLen % 1024 bytes, is saved at the start of
            // tmpData for the next Updata or Final.
            if((plainTmpLen%dataLen)==0){
                handle.tmpDataLen = 0;
            }else{
                handle.tmpDataLen = plainTmpLen%dataLen;
                System.arraycopy(plainTmp, plainTmp.length-handle.tmpDataLen, handle.tmpData, 0, handle.tmpDataLen);
            }
            
            ZAYKLog.JCE_LOG("===================>> ZAYK_EncUpdata() => end",0);
            return retData;
       }
	    
	/**
	 * Encrypts everything still pending plus optional inputData in a single SymEnc call after
	 * padding to 16-byte blocks, then clears the handle. inputData may be null, and the pending
	 * data may be empty.
	 */
	@SuppressWarnings("unchecked")
	public static  byte[] ZAYK_EncFinal(ZAYKSYMHANDLE handle,byte[] inputData)throws Exception
	{
            byte[] key = null;
            Map map = null;
            byte[] iv = null;
            byte[] plainTmp=null;
            byte[] tmp;
            
            ZAYKLog.JCE_LOG("===================>> ZAYK_EncFinal() => begain",0);
            
            if(handle==null){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_EncFinal() => Error! handle==null",1);
                throw new ZAYKException("ZAYK_EncFinal ----->handle==null!");
            }
            
            if(handle.keyIndex==0&&handle.keyLen==0){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_EncFinal() => Error!handle.keyIndex==0&&handle.keyLen==0 ERR",1);
                throw new ZAYKException("ZAYK_EncFinal ----->handle.keyIndex==0&&handle.keyLen==0 Err!");
            }
             
            if(inputData==null){
                plainTmp = new byte[handle.tmpDataLen];
                System.arraycopy(handle.tmpData, 0, plainTmp, 0, handle.tmpDataLen);
            }else{
                plainTmp = new byte[handle.tmpDataLen+inputData.length];
                System.arraycopy(handle.tmpData, 0, plainTmp, 0, handle.tmpDataLen);
                System.arraycopy(inputData, 0, plainTmp, handle.tmpDataLen, inputData.length);
            }

            key = new byte[handle.keyLen];
            System.arraycopy(handle.key, 0, key, 0, handle.keyLen);

            iv = new byte[handle.ivLen];
            System.arraycopy(handle.iv, 0, iv, 0, handle.ivLen);
            
            //padding to 16-byte blocks
            byte[] plainPad =DataTypeChange.pad(plainTmp,16);
           
            // The padded data goes to SymEnc in one call whatever its length, using the last
            // chaining value stored by ZAYK_EncUpdata as iv.
            map = ZAYKCryptoApi.SymEnc(handle.keyIndex,key,iv,handle.alg,plainPad);
            if(map==null){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_EncFinal() =>ZAYKCryptoApi.SymEnc Error!",1);
                throw new ZAYKException("ZAYK_EncFinal ----->ZAYKCryptoApi.SymEnc Err!");
            }
            tmp = (byte[]) map.get("byte2Data");

            // Zeroing keyIndex and keyLen makes any further Updata or Final on this handle fail
            // its initialisation check until a new Init.
            handle.alg = 0;
            handle.tmpDataLen = 0;
            handle.ivLen = 0;
            handle.keyLen=0;
            handle.keyIndex=0;
            
            ZAYKLog.JCE_LOG("===================>> ZAYK_EncFinal() => end",0);
            return tmp;
	}
        
	/**
	 * Mirrors ZAYK_EncInit: records key index, key, iv and alg in the handle without contacting an
	 * HSM.
	 */
	@SuppressWarnings("unchecked")
    public static boolean ZAYK_DecInit(int keyIndex,byte[] key, byte[]iv,int alg,ZAYKSYMHANDLE handle)throws Exception
	{
            
            ZAYKLog.JCE_LOG("===================>> ZAYK_DecInit() => begain",0);

            if(handle==null){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_DecInit() => Error! handle==null",1);
                throw new ZAYKException("ZAYK_DecInit ----->handle==null Err!");
            }
            
            if(keyIndex==0&&key==null){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_DecInit() => Error! keyIndex==0&&key==null",1);
                throw new ZAYKException("ZAYK_DecInit ----->keyIndex==0&&key==null Err!");
            }
            
            handle.keyIndex = keyIndex;
            handle.tmpDataLen = 0;
            handle.alg = alg;

            // The same CBC iv rule as in ZAYK_EncInit applies.
            if(alg==ZAYKJceGlobal.SGD_SMS4_CBC||alg==ZAYKJceGlobal.SGD_SM1_CBC||alg==ZAYKJceGlobal.SGD_3DES_CBC||alg==ZAYKJceGlobal.SGD_DES_CBC||alg==ZAYKJceGlobal.SGD_AES_CBC){
                if(iv==null){
                    ZAYKLog.JCE_LOG("------------------->> ZAYK_DecInit() => Error! alg==CBC  iv==null",1);
                    throw new ZAYKException("ZAYK_DecInit ----->alg==CBC  iv==null Err!");
                }
            }
            
            if(key!=null){
                handle.keyLen = key.length;
                System.arraycopy(key, 0, handle.key, 0, key.length);                    
            }
            
            if(iv!=null){
                handle.ivLen = iv.length;
                System.arraycopy(iv, 0, handle.iv, 0, iv.length);
            }
            
            ZAYKLog.JCE_LOG("===================>> ZAYK_DecInit() => end",0);
            return true;
	}
    
	/**
	 * Decrypts in 2048-byte chunks but always holds back at least one full chunk, so the padded
	 * last block is still pending when ZAYK_DecFinal runs and can be unpadded there. Nothing is
	 * processed until at least 4096 bytes are pending.
	 */
	@SuppressWarnings("unchecked")
    public static  byte[] ZAYK_DecUpdata(ZAYKSYMHANDLE handle,byte[] inputData)throws Exception
	{
            int i=0;
            int plainTmpLen = 0;                  
            Map map = null;
            int dataLen = 2048;
            byte[] key = null;
            byte[] iv = null;

            ZAYKLog.JCE_LOG("===================>> ZAYK_EncUpdata() => begain",0);

            if(inputData==null||handle==null){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_DecUpdata() => Error! inputData==null||handle==null",1);
                throw new ZAYKException("ZAYK_DecUpdata ----->inputData==null||handle==null");
            }
            
            if(inputData.length<1){            
                ZAYKLog.JCE_LOG("------------------->> ZAYK_DecUpdata() => Error! inputData.length="+inputData.length,1);
                throw new ZAYKException("ZAYK_DecUpdata ----->inputData.length="+inputData.length);
            }

            if(handle.keyIndex==0&&handle.keyLen==0){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_DecUpdata() => Error!handle.keyIndex==0&&handle.keyLen==0 ERR",1);
                throw new ZAYKException("ZAYK_DecUpdata ----->handle.keyIndex==0&&handle.keyLen==0 Err!");
            }

            //add handle data
            byte[] plainTmp= new byte[handle.tmpDataLen+inputData.length];     
            System.arraycopy(handle.tmpData, 0, plainTmp, 0, handle.tmpDataLen);
            System.arraycopy(inputData, 0, plainTmp, handle.tmpDataLen, inputData.length);
            // plainTmp holds the held bytes followed by the new input, as in ZAYK_EncUpdata.
            plainTmpLen = handle.tmpDataLen+inputData.length;
            
            //check dataLenth
            if((plainTmpLen/dataLen)<2){
                // Fewer than two chunks, under 4096 bytes, are kept whole, so handle.tmpData must
                // hold up to 4095 bytes.
                handle.tmpDataLen = plainTmpLen;
                System.arraycopy(plainTmp, 0, handle.tmpData, 0, plainTmpLen);
                ZAYKLog.JCE_LOG("===================>> ZAYK_EncUpdata() => end return null",0);
                return null;
            }
            // Key and iv copies are taken at their recorded lengths, as in ZAYK_EncUpdata.
            key = new byte[handle.keyLen];
            System.arraycopy(handle.key, 0, key, 0, handle.keyLen);
            iv = new byte[handle.ivLen];
            System.arraycopy(handle.iv, 0, iv, 0, handle.ivLen);
            
           //handle
            byte[] tmpInput = new byte[dataLen];
            byte[] retData =null;
            // With n = plainTmpLen/2048, at least 2 at this point, n-1 chunks are decrypted.
            // Example: 1000 held plus 5000 new gives 6000, n = 2, one 2048-byte chunk is decrypted
            // and 3952 bytes stay pending.
            if(plainTmpLen/dataLen-1>0){
                retData = new byte[(plainTmpLen/dataLen-1)*dataLen];
            }
                    
            for(i=0;i<plainTmpLen/dataLen-1;i++){
                System.arraycopy(plainTmp,i*dataLen, tmpInput, 0, dataLen);
                map = ZAYKCryptoApi.SymDec(handle.keyIndex,key,iv,handle.alg,tmpInput);
                if(map==null){
                    ZAYKLog.JCE_LOG("------------------->> ZAYK_DecUpdata() =>ZAYKCryptoApi.SymEnc Error!",1);
                    throw new ZAYKException("ZAYK_DecUpdata ----->ZAYKCryptoApi.SymEnc Err!");
                }
                
                byte[] tmp = (byte[]) map.get("byte2Data");
                System.arraycopy(tmp, 0, retData, i*dataLen, tmp.length);
                
                // The returned chaining value is carried into the next chunk and the next call, as
                // in ZAYK_EncUpdata.
                tmp = (byte[]) map.get("byte1Data");
                System.arraycopy(tmp, 0, handle.iv, 0, tmp.length);
                System.arraycopy(tmp, 0, iv, 0, tmp.length);
            }
            
            //not hsm padding：pkcs7 padding、resv the last dataLenth byte
            handle.tmpDataLen = plainTmpLen-i*dataLen;     
            // After the loop i equals n-1, so the kept tail is between 2048 and 4095 bytes and is
            // moved to the start of tmpData.
            System.arraycopy(plainTmp, plainTmp.length-handle.tmpDataLen, handle.tmpData, 0, handle.tmpDataLen);
            
            ZAYKLog.JCE_LOG("===================>> ZAYK_DecUpdata() => end",0);
            return retData;
       }
	    
	/**
	 * Decrypts all pending bytes plus optional inputData in one SymDec call, clears the handle,
	 * then strips the 16-byte-block padding with DataTypeChange.unpad.
	 */
	@SuppressWarnings("unchecked")
	public static  byte[] ZAYK_DecFinal(ZAYKSYMHANDLE handle,byte[] inputData)throws Exception
	{
            byte[] key = null;
            Map map = null;
            byte[] iv = null;
            byte[] plainTmp=null;
            
            ZAYKLog.JCE_LOG("===================>> ZAYK_DecFinal() => begain",0);
            
            if(handle==null){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_DecFinal() => Error! handle==null",1);
                throw new ZAYKException("ZAYK_DecFinal ----->handle==null");
            }
            
             if(handle.keyIndex==0&&handle.keyLen==0){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_DecFinal() => Error!handle.keyIndex==0&&handle.keyLen==0 ERR",1);
                throw new ZAYKException("ZAYK_DecFinal ----->handle.keyIndex==0&&handle.keyLen==0 Err!");
            }

             if(inputData==null){
                plainTmp = new byte[handle.tmpDataLen];
                System.arraycopy(handle.tmpData, 0, plainTmp, 0, handle.tmpDataLen);
            }else{
                plainTmp = new byte[handle.tmpDataLen+inputData.length];
                System.arraycopy(handle.tmpData, 0, plainTmp, 0, handle.tmpDataLen);
                System.arraycopy(inputData, 0, plainTmp, handle.tmpDataLen, inputData.length);
            }

            key = new byte[handle.keyLen];
            System.arraycopy(handle.key, 0, key, 0, handle.keyLen);

            iv = new byte[handle.ivLen];
            System.arraycopy(handle.iv, 0, iv, 0, handle.ivLen);
            
            // Decryption uses the key and the latest chaining value stored by ZAYK_DecUpdata, with
            // the whole remainder in a single call.
            map = ZAYKCryptoApi.SymDec(handle.keyIndex,key,iv,handle.alg,plainTmp);
            if(map==null){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_DecFinal() =>ZAYKCryptoApi.SymEnc Error!",1);
                throw new ZAYKException("ZAYK_DecFinal ----->ZAYKCryptoApi.SymEnc Err!");
            }
            byte[] tmp = (byte[]) map.get("byte2Data");
            
            // The handle is cleared before unpad runs, so the stream on this handle is finished
            // after this call whatever unpad returns.
            handle.alg = 0;
            handle.tmpDataLen = 0;
            handle.ivLen = 0;
            handle.keyLen=0;
            handle.keyIndex=0;
            
            //cut
            byte[] plainNoPad= DataTypeChange.unpad(tmp, 16);
            
            ZAYKLog.JCE_LOG("===================>> ZAYK_DecFinal() => end",0);
            return plainNoPad;
	}

    
	/** 
	 * Encrypts the stream with SMS4 ECB into encData.dat and returns a stream over that file.
	 */          
	@SuppressWarnings("unchecked")
	public static  InputStream ZAYK_EncFile(int keyIndex,byte[] key,InputStream inputFile)throws Exception
	{
            // Encrypts the whole stream with SGD_SMS4_ECB and no iv, piece by piece, into
            // encData.dat in the working directory, replacing any earlier file of that name; the
            // caller owns the returned FileInputStream and should close it.
            byte[] getData = null;
            Map map = null;
            InputStream outputFile = null;
            
            ZAYKLog.JCE_LOG("===================>> ZAYK_EncFile() => begain",0);
            if(inputFile==null){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_EncFile() =>inputFile == null||outFile == null",1);
                throw new ZAYKException("ZAYK_EncFile ----->inputFile == null||outFile == null");
            }
            
            // The output file is opened before the input length check, so a rejected input still
            // leaves an empty encData.dat behind.
            File outf1 = new File("encData.dat");
            OutputStream outFile = new FileOutputStream(outf1);  
            
            byte []buff = new byte[16*1024];//Buffer 16K 
            int size = 0;
            try{
                // available() reports the bytes readable without blocking, and the call stops here
                // if it reports fewer than 1.
                int fileLen = inputFile.available();
                if(fileLen<1){
                    ZAYKLog.JCE_LOG("------------------->> ZAYK_EncFile() =>inputFile len="+fileLen,1);
                    throw new ZAYKException("ZAYK_EncFile ----->inputFile len="+fileLen);
                }
                
                // readNBytes fills the buffer, so only the last read comes short (empty at a 16K border)
                while ((size = inputFile.readNBytes(buff, 0, buff.length)) >= 0) {
                    // readNBytes returns 0 at end of stream, so the loop always leaves through
                    // this branch. Example: 40000 bytes are read as 16384, 16384, 7232 and only
                    // the 7232-byte piece is padded; 32768 bytes are read as 16384, 16384, 0, so
                    // an empty piece is padded and encrypted.
                    if(size < buff.length){
                        byte[] adPadData = new byte[size];
                        System.arraycopy(buff, 0, adPadData, 0, size);
                        byte[] paddingData = DataTypeChange.pad(adPadData,16);
                        map = ZAYKCryptoApi.SymEnc(keyIndex, key, null, ZAYKJceGlobal.SGD_SMS4_ECB, paddingData);
                        if(map==null){
                            ZAYKLog.JCE_LOG("------------------->> ZAYK_EncFile() =>ZAYKCryptoApi.SymEnc return null",1);
                            throw new ZAYKException("ZAYK_EncFile ----->ZAYKCryptoApi.SymEnc return null");
                        }
                        
                        getData = (byte[]) map.get("byte2Data");
                        // The output is closed here before break, so the file is complete when it
                        // is reopened below.
                        outFile.write(getData);
                        outFile.close();
                        break;
                    }
                    
                    //write file
                    map = ZAYKCryptoApi.SymEnc(keyIndex, key, null, ZAYKJceGlobal.SGD_SMS4_ECB, buff);
                    // A full 16K piece is a multiple of 16 bytes, so it is encrypted without
                    // padding; only the final piece carries padding.
                    getData = (byte[]) map.get("byte2Data");
                    outFile.write(getData);
                }
            }catch(Exception e){
                // Any failure closes the output and is rethrown as ZAYKException with the original
                // message.
                outFile.close();
                ZAYKLog.JCE_LOG("------------------->> ZAYK_EncFile() =>ZAYKCryptoApi.SymEnc Exp="+e.getMessage(),1);
                throw new ZAYKException("ZAYK_EncFile ----->ZAYKCryptoApi.SymEnc Exp="+e.getMessage());
            }

            // The file is reopened for reading; its bytes are the ciphertext of each piece in
            // order.
            File outf2 = new File("encData.dat");
            outputFile = new FileInputStream(outf2); 
            
             ZAYKLog.JCE_LOG("===================>> ZAYK_EncFile() => end",0);
            return outputFile;
	}
	
	 /** 
	 * Decrypts the stream with SMS4 ECB into plainData.dat and returns a stream over that file.
	 */          
	@SuppressWarnings("unchecked")
	public static  InputStream ZAYK_DecFile(int keyIndex,byte[] key,InputStream inputFile)throws Exception
	{
            // Decrypts the stream with SGD_SMS4_ECB and no iv into plainData.dat in the working
            // directory and returns a stream over it for the caller to close. Since readNBytes
            // fills each read, every piece except the last is 16384 bytes, and unpad is applied
            // only to the final piece.
            byte[] getData = null;
            Map map = null;
            byte []buff = new byte[16*1024];//Buffer 16K 
            int size = 0;
            byte[] decInput=null;
            InputStream outputFile = null;
       
            ZAYKLog.JCE_LOG("===================>> ZAYK_DecFile() => begain",0);
            if(inputFile==null){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_DecFile() =>inputFile == null||outFile == null",1);
                throw new ZAYKException("ZAYK_DecFile ----->inputFile == null||outFile == null");
            }
            
            File outf1 = new File("plainData.dat");
            OutputStream outFile = new FileOutputStream(outf1);
            // This check sits outside any try, so it closes the output itself before throwing.
            int fileLen = inputFile.available();
            if(fileLen<1){
                outFile.close();
                ZAYKLog.JCE_LOG("------------------->> ZAYK_DecFile() =>inputFile len="+fileLen,1);
                throw new ZAYKException("ZAYK_DecFile ----->inputFile len="+fileLen);
            }

            // readNBytes keeps each piece whole blocks; one byte read ahead tells the last piece
            PushbackInputStream pushbackInput = new PushbackInputStream(inputFile);
            // readNBytes returns 0 at end of stream, which ends the loop; each earlier read fills
            // the buffer unless the stream ends first.
            while ((size = pushbackInput.readNBytes(buff, 0, buff.length)) > 0) {
                decInput = new byte[size];
                System.arraycopy(buff, 0, decInput, 0, size);
              
                //to decryp
                map = ZAYKCryptoApi.SymDec(keyIndex, key, null, ZAYKJceGlobal.SGD_SMS4_ECB, decInput);
                if(map==null){
                    outFile.close();
                    ZAYKLog.JCE_LOG("------------------->> ZAYK_DecFile() =>ZAYKCryptoApi.SymEnc return null",1);
                    throw new ZAYKException("ZAYK_DecFile ----->ZAYKCryptoApi.SymEnc return null");
                }
                getData = (byte[]) map.get("byte2Data");

                // One byte is read ahead to tell whether this piece is the last; if not, it is
                // pushed back so the next readNBytes starts with it. Example: 32784 bytes give
                // pieces of 16384, 16384 and 16, and only the 16-byte piece is unpadded; with
                // exactly 32768 bytes the look-ahead after the second piece returns -1, so that
                // piece is unpadded.
                int next = pushbackInput.read();
                if(next == -1){
                    byte[] tmp= DataTypeChange.unpad(getData, 16);       
                    // A null from unpad closes the output and aborts the call.
                    if(tmp==null){
                        outFile.close();
                        ZAYKLog.JCE_LOG("------------------->> ZAYK_DecFile() =>unpad == null",1);
                        throw new ZAYKException("ZAYK_DecFile ----->unpad == null!");
                    }
                    outFile.write(tmp);
                }else{
                    pushbackInput.unread(next);
                    outFile.write(getData);
                }
            }

            // The output is closed once the loop finishes, so reopening below sees every written
            // byte.
            outFile.close();               

            File outf2 = new File("plainData.dat");
            outputFile = new FileInputStream(outf2); 
            
             ZAYKLog.JCE_LOG("===================>> ZAYK_DecFile() => end",0);
            return outputFile;
	}
	
        
        /** 
	 * Hashes the stream with SM3 into SM3Data.dat and returns a stream over that file.
	 */          
	@SuppressWarnings("unchecked")
	public static  InputStream ZAYK_SM3File(InputStream inputFile)throws Exception
	{
            // Hashes the whole stream locally with DIGSM3 in 2K reads and writes only the final
            // digest to SM3Data.dat in the working directory; the returned stream holds that
            // digest and should be closed by the caller.
            InputStream outputFile = null;
       
            ZAYKLog.JCE_LOG("===================>> ZAYK_SM3File() => begain",0);
            if(inputFile==null){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_SM3File() =>inputFile == null||outFile == null",1);
                throw new ZAYKException("ZAYK_SM3File ----->inputFile == null||outFile == null");
            }
            
            File outf1 = new File("SM3Data.dat");
            OutputStream outFile = new FileOutputStream(outf1);
            DIGSM3 digSM3 = new DIGSM3();
            byte []buff = new byte[2*1024];//Buffer 2K 
            int size = 0;

            try{
                int fileLen = inputFile.available();
                if(fileLen<1){
                    ZAYKLog.JCE_LOG("------------------->> ZAYK_SM3File() =>inputFile len="+fileLen,1);
                    throw new ZAYKException("ZAYK_SM3File ----->inputFile len="+fileLen);
                }
                
                // readNBytes fills the buffer, so only the last read comes short (empty at a 2K border)
                while ((size = inputFile.readNBytes(buff, 0, buff.length)) >= 0) {
                    // readNBytes returns 0 at end of stream, so the last, possibly empty, piece is
                    // fed in here and the digest is taken once. Example: 5000 bytes are read as
                    // 2048, 2048, 904; 4096 bytes as 2048, 2048, 0.
                    if(size < buff.length){
                        byte[] adPadData = new byte[size];
                        System.arraycopy(buff, 0, adPadData, 0, size);
                        digSM3.engineUpdate(adPadData,0,adPadData.length);
                        byte[] mdData=digSM3.engineDigest();
                        
                        outFile.write(mdData);
                        outFile.close();
                        break;
                    }
                    
                    //hash only the bytes actually read
                    digSM3.engineUpdate(buff,0,size);
                }
            }catch(Exception e){
                // Failures close the output and are rethrown as ZAYKException with the original
                // message.
                outFile.close();
                ZAYKLog.JCE_LOG("------------------->> ZAYK_SM3File() =>ZAYKCryptoApi.ZAYK_SM3File Exp="+e.getMessage(),1);
                throw new ZAYKException("ZAYK_SM3File ----->ZAYKCryptoApi.ZAYK_SM3File Exp="+e.getMessage());
            }

            // The file is reopened only after the digest has been written and the output closed.
            File outf2 = new File("SM3Data.dat");
            outputFile = new FileInputStream(outf2); 
            
             ZAYKLog.JCE_LOG("===================>> ZAYK_SM3File() => end",0);
            return outputFile;
	}
    
        
    /**
     * 获取HSM随机数, randomLen 1..4096, 出错返回null
     */
    @SuppressWarnings("unchecked")
    public static byte[] ZAYK_Random(int randomLen){
        // Checked failures return null rather than throwing; exceptions from the socket layer are
        // rethrown as an unchecked RuntimeException carrying only the message, so callers need not
        // declare Exception.
        byte[]randData=null;
        ZAYKLog.JCE_LOG("=====================>> RealRND() =>getRandomBytes ",1);
        
        try {
        	//获得连接
	        int hsmIdex = ZAYKSocketService.ZAYK_SelectHsm();
	        if(hsmIdex<0){
	            ZAYKLog.JCE_LOG("------------------->> ZAYK_Random() =>hsmIdex="+hsmIdex,1);
	            return null;
	        }
	        
	        //check len
	        if((randomLen<1)||(randomLen>4096)){
	            // The length range 1..4096 is tested after an HSM index has been chosen; for
	            // example 0 or 5000 returns null without sending a request.
	            ZAYKLog.JCE_LOG("------------------->> ZAYK_Random() =>randomLen="+randomLen,1);
	            return null;
	        }
        
            // Request code 0x07 carries only the requested length; byte1Data in the reply is
            // returned as the random bytes.
            byte[] seq = SocketPackageEncode.HSMRequest(hsmIdex,0x07,SocketPackageEncode.ReqAsn1Encode(hsmIdex,randomLen));                                                    
            byte[]resq = ZAYKSocketService.ZAYK_SendAndReceive(hsmIdex,seq);
           
            Map mapData = SocketPackageDecode.encDerToStruct_little(resq);
            if(mapData==null){
                ZAYKLog.JCE_LOG("------------------->> ZAYK_Random() =>encDerToStruct_little=null",1);
        	return null;
            }
            
            int errCode = Integer.parseInt((String) mapData.get("errCode"));
            if(errCode!=0){
                ZAYKLog.JCE_LOG("----->> TrueRandom() => Error! Get ErrCode="+errCode,0);
                return null;
            }
            
            randData = (byte[]) mapData.get("byte1Data");
            if(randData==null){
                    ZAYKLog.JCE_LOG("----->> TrueRandom() => Error!  Get randData ERR",0);
                return null;
            }
            ZAYKLog.JCE_LOG("=====================>> TrueRandom() =>end ",1);
            return randData; 
             
        }catch (Exception e) {           
            throw new RuntimeException(e.getMessage());
        }
    }
 
}
