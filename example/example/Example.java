/*
 * Runs the library end to end against an HSM on 127.0.0.1. It signs and verifies a message with a
 * newly generated SM2 key pair, then passes 5000 bytes through SMS4 CBC stream encryption and back
 * and prints what it got. One ZAYKSYMHANDLE carries the stream state from each Init through Updata
 * to Final.
 */
package example;

import com.rentetia.api.ZAYKHSMAPI;
import com.rentetia.api.ZAYKSYMHANDLE;
import com.rentetia.api.provider.ZAYKJceGlobal;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;

/**
 * Connects to the HSM on this machine, signs and verifies with a new SM2 key pair, then encrypts
 * and decrypts a few kilobytes with SMS4 CBC as a stream.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        ZAYKHSMAPI.ZAYK_SetHsmIp("127.0.0.1", 2);

        // The tests read this array as x in bytes 0..31, y in 32..63 and the private d in 64..95,
        // so its first 64 bytes are the public key.
        byte[] keyPair = ZAYKHSMAPI.ZAYK_GenerateKeyPair();
        byte[] message = "hello, HSM".getBytes();
        byte[] signature = ZAYKHSMAPI.ZAYK_SM2Sign(0, keyPair, message);
        boolean verified = ZAYKHSMAPI.ZAYK_SM2Verify(0, Arrays.copyOf(keyPair, 64), message, signature);

        byte[] key = ZAYKHSMAPI.ZAYK_Random(16);
        byte[] iv = ZAYKHSMAPI.ZAYK_Random(16);
        byte[] data = new byte[5000];
        Arrays.fill(data, (byte) 'a');
        ZAYKSYMHANDLE handle = new ZAYKSYMHANDLE();
        ByteArrayOutputStream cipher = new ByteArrayOutputStream();
        ZAYKHSMAPI.ZAYK_EncInit(0, key, iv, ZAYKJceGlobal.SGD_SMS4_CBC, handle);
        // ZAYK_EncUpdata can return null when it emits nothing yet, hence the empty-array
        // substitute.
        byte[] out = ZAYKHSMAPI.ZAYK_EncUpdata(handle, data);
        cipher.write(out == null ? new byte[0] : out);
        // Final with null adds no data; with PKCS#7 padding, 5000 bytes (5000 % 16 = 8) become
        // 5008 of cipher.
        cipher.write(ZAYKHSMAPI.ZAYK_EncFinal(handle, null));

        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        ZAYKHSMAPI.ZAYK_DecInit(0, key, iv, ZAYKJceGlobal.SGD_SMS4_CBC, handle);
        out = ZAYKHSMAPI.ZAYK_DecUpdata(handle, cipher.toByteArray());
        plain.write(out == null ? new byte[0] : out);
        plain.write(ZAYKHSMAPI.ZAYK_DecFinal(handle, null));

        System.out.println("SM2 public key: " + Hex.toHexString(Arrays.copyOf(keyPair, 64)));
        System.out.println("signature:      " + Hex.toHexString(signature));
        System.out.println("verified:       " + verified);
        System.out.println("SMS4 CBC:       " + data.length + " bytes -> " + cipher.size() + " bytes -> "
                + plain.size() + " bytes, same as the data: " + Arrays.equals(data, plain.toByteArray()));
    }
}
