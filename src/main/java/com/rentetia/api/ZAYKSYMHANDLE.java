package com.rentetia.api;

/**
 * State of one stream encryption or decryption, from ZAYK_EncInit/ZAYK_DecInit to
 * ZAYK_EncFinal/ZAYK_DecFinal.
 */
public class ZAYKSYMHANDLE {

    public int keyIndex;
    public int keyLen;
    public int ivLen;
    public int alg;
    public int tmpDataLen;

    public byte[] key = new byte[32];
    /**
     * One 16-byte block, the IV size of SMS4 and AES CBC.
     */
    public byte[] iv = new byte[16];
    // data not yet sent to the hsm: ZAYK_DecUpdata keeps up to 4095 bytes
    public byte[] tmpData = new byte[4096];
}
