/*
 * Builds and parses the DER structures exchanged with the hardware security module over the
 * socket, using Bouncy Castle ASN.1 types. Key, signature and ciphertext helpers convert between
 * raw fixed-width byte layouts and SEQUENCEs of INTEGER and OCTET STRING fields. The ReqAsn1Encode
 * overloads build request bodies that start with the session handle stored in
 * ZAYKJceGlobal.sessionHandle for a device index, and the HSMRequest variants wrap a body in an
 * outer envelope of version, type, implicitly tagged body and a GeneralizedTime. Per-device state
 * lives in ZAYKJceGlobal arrays, and the index-based methods read whatever those arrays hold at
 * call time. Most methods log, print the stack trace and return null rather than throw.
 */
package com.rentetia.api.socketMessage;

import com.sun.org.apache.xml.internal.security.utils.Base64;
import com.rentetia.api.debug.ZAYKLog;
import com.rentetia.api.provider.ZAYKJceGlobal;
import com.rentetia.api.socket.ZAYKSocketService;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.util.Strings;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;

/**
 * Only static members are used apart from SM2SignEncode, which is the one method that needs an
 * instance.
 */
public final class SocketPackageEncode {

	static {
		// Runs once, when the class is first loaded, so the first use of any encoder sets
		// ZAYKSocketService.forInit to 1 as a side effect.
		ZAYKSocketService.forInit = 1;
	}

	public static ASN1Integer OpenSessionHandle(int hsmIndex) {
		// Returns the stored handle object itself, so every request built for this device shares
		// that instance. An index outside the array throws ArrayIndexOutOfBoundsException; the
		// ReqAsn1Encode callers catch it and return null.
		return ZAYKJceGlobal.sessionHandle[hsmIndex];
	}

	/**
	 * Encodes SEQUENCE { INTEGER bits, OCTET STRING m, OCTET STRING e }, keeping the byte arrays
	 * as given rather than as ASN.1 integers, so any padding or sign byte in the input is carried
	 * through unchanged.
	 */
	public static DERSequence RSAPublicEncode(int bits, byte[] m, byte[] e) {
		try {

			ASN1EncodableVector v1 = new ASN1EncodableVector();

			v1.add(new DERInteger(bits));
			v1.add(new DEROctetString(m));
			v1.add(new DEROctetString(e));

			return new DERSequence(v1);

		} catch (Exception ee) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.RSAPublicEncode() => Error!Exception:" + ee.getMessage(), 1);
			ee.printStackTrace();
			return null;
		}
	}

	/**
	 * Same layout as RSAPublicEncode, extended with the private exponent, both primes, both prime
	 * exponents and the coefficient, nine fields in all. A SEQUENCE carries no field names, so the
	 * order of the adds is the wire order.
	 */
	public static DERSequence RSAPrivateEncode(int bits, byte[] m, byte[] e, byte[] d, byte[] prime_0, byte[] prime_1,
			byte[] pexp_0, byte[] pexp_1, byte[] coef) {
		try {

			ASN1EncodableVector v1 = new ASN1EncodableVector();

			v1.add(new DERInteger(bits));
			v1.add(new DEROctetString(m));
			v1.add(new DEROctetString(e));
			v1.add(new DEROctetString(d));
			v1.add(new DEROctetString(prime_0));
			v1.add(new DEROctetString(prime_1));
			v1.add(new DEROctetString(pexp_0));
			v1.add(new DEROctetString(pexp_1));
			v1.add(new DEROctetString(coef));

			return new DERSequence(v1);

		} catch (Exception ee) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.RSAPrivateEncode() => Error!Exception:" + ee.getMessage(), 1);
			ee.printStackTrace();
			return null;
		}
	}

	/**
	 * SEQUENCE { INTEGER bits, OCTET STRING X, OCTET STRING Y }; the coordinates pass through at
	 * whatever width the caller supplies.
	 */
	public static DERSequence SM2PublicEncode(int bits, byte[] X, byte[] Y) {
		try {

			ASN1EncodableVector v1 = new ASN1EncodableVector();

			v1.add(new DERInteger(bits));
			v1.add(new DEROctetString(X));
			v1.add(new DEROctetString(Y));

			return new DERSequence(v1);

		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.SM2PublicEncode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * SEQUENCE { INTEGER bits, OCTET STRING D }, with D passed through at the caller's width.
	 */
	public static DERSequence SM2PrivateEncode(int bits, byte[] D) {
		try {
			ASN1EncodableVector v1 = new ASN1EncodableVector();

			v1.add(new DERInteger(bits));
			v1.add(new DEROctetString(D));

			return new DERSequence(v1);
		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.SM2PrivateEncode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Converts DER SEQUENCE { INTEGER r, INTEGER s } into SEQUENCE { OCTET STRING, OCTET STRING }
	 * holding the minimal two's-complement bytes from BigInteger.toByteArray. Example: an r with
	 * its top bit set gives 33 bytes with a leading 0x00, while an r below 2^247 gives 31 bytes or
	 * fewer, so the octet widths vary.
	 */
	public static byte[] SignToZAYKSign(byte[] input) {
		byte[] signDer = null;
		if (input == null) {
			ZAYKLog.JCE_LOG("------------->JCE SignToZAYKSign inputData==null ERR", 0);
			return null;
		}

		ASN1InputStream aIn = new ASN1InputStream(input);
		ASN1Sequence seq = null;
		try {
			// Only the first DER object is read and trailing bytes are ignored. A non-SEQUENCE
			// object or a non-INTEGER element throws ClassCastException, which the catch below
			// handles.
			ASN1Primitive derObj = aIn.readObject();
			seq = (ASN1Sequence) derObj;
			Enumeration e = seq.getObjects();

			if (!e.hasMoreElements()) {
				ZAYKLog.JCE_LOG("------------->JCE SignToZAYKSign Get Vesion ERR", 0);
				return null;
			}

			// The first element is r and the second is s; any elements after the second are
			// ignored.
			BigInteger x=((ASN1Integer)e.nextElement()).getValue();

			if (e.hasMoreElements()) {
				BigInteger y=((ASN1Integer)e.nextElement()).getValue();
				ASN1EncodableVector v1 = new ASN1EncodableVector();
				v1.add(new DEROctetString(x.toByteArray()));
				v1.add(new DEROctetString(y.toByteArray()));
				signDer = new DERSequence(v1).getEncoded();
				return signDer;
			} else {
				ZAYKLog.JCE_LOG("------------->JCE SignToZAYKSign Get Vesion ERR", 0);
				return null;
			}
			
		} catch (Exception e) {
			ZAYKLog.JCE_LOG("------------->JCE SignToZAYKSign Get Vesion ERR", 0);
			// signDer is assigned only after getEncoded succeeds, so it is still null here and
			// every failure path returns null.
			return signDer;
		}
	}

	/**
	 * Instance method, unlike the rest of the class; for the same inputs it produces the same
	 * bytes as the static SM2SignEncode_Ex.
	 */
	public byte[] SM2SignEncode(byte[] R, byte[] S) {
		try {
			ASN1EncodableVector v1 = new ASN1EncodableVector();

			v1.add(new DEROctetString(R));
			v1.add(new DEROctetString(S));

			return new DERSequence(v1).getEncoded();

		} catch (IOException e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.SM2SignEncode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reverses SM2CipherEncode. It reads SEQUENCE { OCTET x, OCTET y, OCTET m, INTEGER cLen, OCTET
	 * c } and flattens it to x||y||m||c, with 32 bytes each of x, y and m followed by cLen bytes
	 * of c.
	 */
	public static byte[] SM2CipherDecode(byte[] input) {
		byte[] x = null;
		byte[] y = null;
		byte[] m = null;
		byte[] c = null;
		int cLen = 0;

		if (input == null) {
			ZAYKLog.JCE_LOG("------------->JCE sm2Enc inputData==null ERR", 0);
			return null;
		}

		ASN1InputStream aIn = new ASN1InputStream(input);
		ASN1Sequence seq = null;
		try {
			ASN1Primitive derObj = aIn.readObject();
			seq = (ASN1Sequence) derObj;
			Enumeration e = seq.getObjects();

			if (!e.hasMoreElements()) {
				ZAYKLog.JCE_LOG("------------->sm2Enc Get Vesion ERR", 0);
				return null;
			}
			x = ((DEROctetString) e.nextElement()).getOctets();

			if (!e.hasMoreElements()) {
				ZAYKLog.JCE_LOG("------------->sm2Enc Get Vesion ERR", 0);
				return null;
			}
			y = ((DEROctetString) e.nextElement()).getOctets();

			if (!e.hasMoreElements()) {
				ZAYKLog.JCE_LOG("------------->sm2Enc Get Vesion ERR", 0);
				return null;
			}
			m = ((DEROctetString) e.nextElement()).getOctets();

			if (!e.hasMoreElements()) {
				ZAYKLog.JCE_LOG("------------->sm2Enc Get Vesion ERR", 0);
				return null;
			}
			// cLen, not the length of the octet string, decides how much of c is kept, because the
			// encoder may pad c out to 32 bytes.
			cLen = ((ASN1Integer) e.nextElement()).getValue().intValue();

			if (e.hasMoreElements()) {
				c = ((DEROctetString) e.nextElement()).getOctets();

				// Example: cLen 16 gives a 112-byte result. x and y must be at least 64 bytes,
				// since their low 32 bytes are taken from offset 32; m must be at least 32 bytes
				// and c at least cLen. A shorter field throws, and the catch returns null.
				byte[] sm2Enc = new byte[96 + cLen];
				System.arraycopy(x, 32, sm2Enc, 0, 32);
				System.arraycopy(y, 32, sm2Enc, 32, 32);
				System.arraycopy(m, 0, sm2Enc, 64, 32);
				System.arraycopy(c, 0, sm2Enc, 96, cLen);
				return sm2Enc;

			} else {
				ZAYKLog.JCE_LOG("------------->sm2Enc Get Vesion ERR", 0);
				return null;
			}

		} catch (Exception e) {
			// Any exception ends here and yields null, whether from a bad cast, a short array or a
			// malformed stream.
			ZAYKLog.JCE_LOG("------------->sm2Enc Ex" + e.getMessage(), 0);
			return null;
		}

	}

	/**
	 * Expects input laid out as x(32)||y(32)||m(32)||c, so at least 96 bytes. A shorter input
	 * gives a negative clen, and the arraycopy calls throw outside the try, so that exception
	 * reaches the caller instead of a null return.
	 */
	public static DERSequence SM2CipherEncode(byte[] input) {
		// x and y are widened to 64 bytes, with the coordinate in the low half and zeros in front;
		// this is the layout SM2CipherDecode reads back from offset 32.
		byte[] x = new byte[64];
		byte[] y = new byte[64];
		byte[] m = new byte[32];
		byte[] c = new byte[32];

		// Example: a 112-byte input gives clen 16. c keeps its 32-byte buffer, so the encoded
		// OCTET STRING is 32 bytes with 16 trailing zeros, and the INTEGER field tells the decoder
		// how many bytes are real.
		int clen = input.length - 96;
		// ciphertext parts longer than 32 bytes need a larger buffer
		if (clen > c.length) {
			c = new byte[clen];
		}

		System.arraycopy(input, 0, x, 32, 32);
		System.arraycopy(input, 32, y, 32, 32);
		System.arraycopy(input, 64, m, 0, 32);

		System.arraycopy(input, 96, c, 0, clen);

		try {
			ASN1EncodableVector v1 = new ASN1EncodableVector();

			v1.add(new DEROctetString(x));
			v1.add(new DEROctetString(y));
			v1.add(new DEROctetString(m));
			// clen is written before c, matching the field order SM2CipherDecode reads.
			v1.add(new DERInteger(clen));
			v1.add(new DEROctetString(c));

			return new DERSequence(v1);

		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.SM2CipherEncode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Reads only the first DER object and ignores trailing bytes. Anything that is not a SEQUENCE
	 * fails the cast, and the method returns null.
	 */
	public static ASN1Sequence byteArrayToASN1Sequence(byte[] inputData) {
		try {
			ASN1InputStream aIn = new ASN1InputStream(inputData);

			ASN1Primitive derObj = aIn.readObject();
			return (ASN1Sequence) derObj;
		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> byteArrayToASN1Sequence() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Unwraps an implicitly tagged SEQUENCE of {len, a, b[, c, d]} and re-encodes it untagged.
	 * SGD_SM9_1 keeps three fields. SGD_SM9_3 and every other type emit five fields, c and d
	 * included.
	 */
	public static byte[] byteArrayToDERTaggedObject(int type, byte[] inputData) {
		try {
			int len = 0;
			byte[] byteData1 = null;
			byte[] byteData2 = null;
			byte[] byteData3 = null;
			byte[] byteData4 = null;

			ASN1InputStream aIn = new ASN1InputStream(inputData);
			ASN1Primitive derObj = aIn.readObject();
			DERTaggedObject taggedObj = (DERTaggedObject) derObj;
			// getObjectParser with explicit=false reinterprets the tagged content as the body of a
			// SEQUENCE, undoing an implicit tag such as the one HSMRequest places on a body.
			ASN1Encodable inner = taggedObj.getObjectParser(BERTags.SEQUENCE, false);

			derObj = inner.toASN1Primitive();
			ASN1Sequence seq = (ASN1Sequence) derObj;

			Enumeration e = seq.getObjects();

			// Each field is read only if it is present. A shorter sequence leaves len at 0 and the
			// later arrays null, and those values are still passed into the output.
			if (e.hasMoreElements()) {
				len = ((ASN1Integer) e.nextElement()).getValue().intValue();
			}

			if (e.hasMoreElements()) {
				byteData1 = ((DEROctetString) e.nextElement()).getOctets();
			}

			if (e.hasMoreElements()) {
				byteData2 = ((DEROctetString) e.nextElement()).getOctets();
			}

			// For SGD_SM9_1, any elements after the second octet string are left unread and
			// dropped.
			if (type != ZAYKJceGlobal.SGD_SM9_1) {
				if (e.hasMoreElements()) {
					byteData3 = ((DEROctetString) e.nextElement()).getOctets();
				}

				if (e.hasMoreElements()) {
					byteData4 = ((DEROctetString) e.nextElement()).getOctets();
				}
			}

			if (type == ZAYKJceGlobal.SGD_SM9_1) {
				ASN1EncodableVector v = new ASN1EncodableVector();
				v.add(new DERInteger(len));
				v.add(new DEROctetString(byteData1));
				v.add(new DEROctetString(byteData2));
				return new DERSequence(v).getEncoded();
			} else {
				ASN1EncodableVector v = new ASN1EncodableVector();
				v.add(new DERInteger(len));
				v.add(new DEROctetString(byteData1));
				v.add(new DEROctetString(byteData2));
				v.add(new DEROctetString(byteData3));
				v.add(new DEROctetString(byteData4));
				return new DERSequence(v).getEncoded();
			}

		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> byteArrayToASN1Sequence() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Outer envelope: SEQUENCE { INTEGER JCEVERSION, INTEGER type, [type] IMPLICIT obj, time },
	 * with a context tag number equal to the message type. This overload takes the timestamp from
	 * ZAYKJceGlobal.openSessionTime for the device, so it repeats that stored value rather than
	 * using the current time.
	 */
	public static byte[] HSMRequest(int hsmIndex, int type, ASN1Encodable obj) {
		try {
			ASN1EncodableVector v = new ASN1EncodableVector();

			v.add(new DERInteger(ZAYKJceGlobal.JCEVERSION));
			v.add(new DERInteger(type));
			// explicit=false replaces obj's own tag with [type], so a reader must already know
			// obj's structure to decode it, as byteArrayToDERTaggedObject does for a SEQUENCE.
			v.add(new DERTaggedObject(false, type, obj));
			v.add(ZAYKJceGlobal.openSessionTime[hsmIndex]);
			return new DERSequence(v).getEncoded();
		} catch (IOException e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.HSMRequest() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Differs from the other overloads in two ways: it wraps obj in a one-element SEQUENCE before
	 * tagging, and it uses the caller's devTime as the timestamp.
	 */
	public static byte[] HSMRequest(int type, ASN1Encodable obj, ASN1GeneralizedTime devTime) {
		try {

			ASN1EncodableVector v = new ASN1EncodableVector();

			v.add(new DERInteger(ZAYKJceGlobal.JCEVERSION));
			v.add(new DERInteger(type));
			// new DERSequence(obj) makes the tagged body SEQUENCE { obj }, one level deeper than
			// in the other HSMRequest variants.
			v.add(new DERTaggedObject(false, type, new DERSequence(obj)));
			v.add(devTime);

			return new DERSequence(v).getEncoded();

		} catch (IOException e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.HSMRequest() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	// SM9
	public static byte[] HSMRequest_SM9(int hsmIndex, int type, ASN1Encodable obj) {
		// Same layout as HSMRequest(type, obj): the body is tagged directly, and the timestamp is
		// new Date() taken when the call is made.
		try {

			ASN1EncodableVector v = new ASN1EncodableVector();

			v.add(new DERInteger(ZAYKJceGlobal.JCEVERSION));
			v.add(new DERInteger(type));
			v.add(new DERTaggedObject(false, type, obj));
			v.add(new DERGeneralizedTime(new Date()));

			return new DERSequence(v).getEncoded();

		} catch (IOException e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.HSMRequest() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The timestamp is new Date() at call time, unlike the first overload, which reuses the stored
	 * session-open time.
	 */
	public static byte[] HSMRequest(int type, ASN1Encodable obj) {
		try {

			ASN1EncodableVector v = new ASN1EncodableVector();

			v.add(new DERInteger(ZAYKJceGlobal.JCEVERSION));
			v.add(new DERInteger(type));
			v.add(new DERTaggedObject(false, type, obj));
			v.add(new DERGeneralizedTime(new Date()));

			return new DERSequence(v).getEncoded();

		} catch (IOException e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.HSMRequest() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Unlike every ReqAsn1Encode overload, this body has no leading session handle: SEQUENCE {
	 * INTEGER intData1 }.
	 */
	public static DERSequence OpenSession(int intData1) {
		try {
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(new DERInteger(intData1));

			return new DERSequence(v);

		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.ReqAsn1Encode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Every ReqAsn1Encode overload starts the SEQUENCE with the device's session handle and then
	 * appends its arguments in parameter order. Ints become INTEGER, byte arrays become OCTET
	 * STRING and ASN1Encodable arguments are added as given. This one adds a single INTEGER.
	 */
	public static DERSequence ReqAsn1Encode(int hsmIndex, int intData1) {
		try {
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(OpenSessionHandle(hsmIndex));
			v.add(new DERInteger(intData1));

			return new DERSequence(v);

		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.ReqAsn1Encode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Takes a second handle already in ASN1Integer form and adds it unchanged after the session
	 * handle.
	 */
	public static DERSequence ReqAsn1Encode(int hsmIndex, ASN1Integer handle) {
		try {

			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(OpenSessionHandle(hsmIndex));
			v.add(handle);

			return new DERSequence(v);

		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.ReqAsn1Encode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The handle is followed by one OCTET STRING holding byteData1 as given.
	 */
	public static DERSequence ReqAsn1Encode(int hsmIndex, byte[] byteData1) {
		try {

			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(OpenSessionHandle(hsmIndex));
			v.add(new DEROctetString(byteData1));

			return new DERSequence(v);

		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.ReqAsn1Encode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	public static DERSequence ReqAsn1Encode(int hsmIndex, int intData1, int intData2) {
		try {

			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(OpenSessionHandle(hsmIndex));
			v.add(new DERInteger(intData1));
			v.add(new DERInteger(intData2));

			return new DERSequence(v);

		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.ReqAsn1Encode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	public static DERSequence ReqAsn1Encode(int hsmIndex, int intData1, int intData2, byte[] byteData3) {
		try {

			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(OpenSessionHandle(hsmIndex));
			v.add(new DERInteger(intData1));
			v.add(new DERInteger(intData2));
			v.add(new DEROctetString(byteData3));

			return new DERSequence(v);

		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.ReqAsn1Encode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	public static DERSequence ReqAsn1Encode(int hsmIndex, int intData1, int intData2, int intData3) {
		try {

			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(OpenSessionHandle(hsmIndex));
			v.add(new DERInteger(intData1));
			v.add(new DERInteger(intData2));
			v.add(new DERInteger(intData3));

			return new DERSequence(v);
		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.ReqAsn1Encode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * obj is embedded as is, so a SEQUENCE passed here nests inside the request rather than being
	 * flattened into it.
	 */
	public static DERSequence ReqAsn1Encode(int hsmIndex, int intData1, int intData2, ASN1Encodable obj) {
		try {

			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(OpenSessionHandle(hsmIndex));
			v.add(new DERInteger(intData1));
			v.add(new DERInteger(intData2));
			v.add(obj);

			return new DERSequence(v);

		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.ReqAsn1Encode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Both objects follow the INTEGER in argument order, each kept as its own element.
	 */
	public static DERSequence ReqAsn1Encode(int hsmIndex, int intData1, ASN1Encodable obj1, ASN1Encodable obj2) {
		try {

			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(OpenSessionHandle(hsmIndex));
			v.add(new DERInteger(intData1));
			v.add(obj1);
			v.add(obj2);

			return new DERSequence(v);
		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.ReqAsn1Encode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Mixed layout { handle, INTEGER, INTEGER, obj, OCTET STRING }; the argument order is the
	 * field order.
	 */
	public static DERSequence ReqAsn1Encode(int hsmIndex, int intData1, int intData2, ASN1Encodable obj,
			byte[] byteData3) {
		try {

			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(OpenSessionHandle(hsmIndex));
			v.add(new DERInteger(intData1));
			v.add(new DERInteger(intData2));
			v.add(obj);
			v.add(new DEROctetString(byteData3));

			return new DERSequence(v);
		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.ReqAsn1Encode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	public static DERSequence ReqAsn1Encode(int hsmIndex, int intData1, int intData2, int intData3, ASN1Encodable obj) {
		try {

			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(OpenSessionHandle(hsmIndex));
			v.add(new DERInteger(intData1));
			v.add(new DERInteger(intData2));
			v.add(new DERInteger(intData3));
			v.add(obj);

			return new DERSequence(v);
		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.ReqAsn1Encode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	public static DERSequence ReqAsn1Encode(int hsmIndex, int intData1, int intData2, int intData3, byte[] byteData4) {
		try {

			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(OpenSessionHandle(hsmIndex));
			v.add(new DERInteger(intData1));
			v.add(new DERInteger(intData2));
			v.add(new DERInteger(intData3));
			v.add(new DEROctetString(byteData4));

			return new DERSequence(v);
		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.ReqAsn1Encode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The trailing int is encoded last, after both ASN1Encodable arguments, giving six fields
	 * after the handle is counted.
	 */
	public static DERSequence ReqAsn1Encode(int hsmIndex, int intData1, byte[] byteData2, ASN1Encodable obj3,
			ASN1Encodable obj4, int intData5) {
		try {

			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(OpenSessionHandle(hsmIndex));
			v.add(new DERInteger(intData1));
			v.add(new DEROctetString(byteData2));
			v.add(obj3);
			v.add(obj4);
			v.add(new DERInteger(intData5));

			return new DERSequence(v);
		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.ReqAsn1Encode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	public static DERSequence ReqAsn1Encode(int hsmIndex, int intData1, ASN1Encodable obj2, byte[] byteData3,
			ASN1Encodable obj4) {
		try {

			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(OpenSessionHandle(hsmIndex));
			v.add(new DERInteger(intData1));
			v.add(obj2);
			v.add(new DEROctetString(byteData3));
			v.add(obj4);

			return new DERSequence(v);
		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.ReqAsn1Encode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The given handle comes second, followed by an INTEGER and two OCTET STRINGs.
	 */
	public static DERSequence ReqAsn1Encode(int hsmIndex, ASN1Integer handle, int intData2, byte[] byteData3,
			byte[] byteData4) {
		try {

			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(OpenSessionHandle(hsmIndex));
			v.add(handle);
			v.add(new DERInteger(intData2));
			v.add(new DEROctetString(byteData3));
			v.add(new DEROctetString(byteData4));

			return new DERSequence(v);
		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.ReqAsn1Encode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	public static DERSequence ReqAsn1Encode(int hsmIndex, int intData1, int intData2, byte[] byteData3,
			byte[] byteData4) {
		try {

			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(OpenSessionHandle(hsmIndex));
			v.add(new DERInteger(intData1));
			v.add(new DERInteger(intData2));
			v.add(new DEROctetString(byteData3));
			v.add(new DEROctetString(byteData4));

			return new DERSequence(v);
		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.ReqAsn1Encode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	public static DERSequence ReqAsn1Encode(int hsmIndex, int intData1, int intData2, byte[] byteData3, byte[] byteData4,
			byte[] byteData5) {
		try {

			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(OpenSessionHandle(hsmIndex));
			v.add(new DERInteger(intData1));
			v.add(new DERInteger(intData2));
			v.add(new DEROctetString(byteData3));
			v.add(new DEROctetString(byteData4));
			v.add(new DEROctetString(byteData5));

			return new DERSequence(v);
		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.ReqAsn1Encode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * intData5 sits between the octet strings, so INTEGER and OCTET STRING fields interleave
	 * exactly in parameter order.
	 */
	public static DERSequence ReqAsn1Encode(int hsmIndex, int intData1, int intData2, byte[] byteData3, byte[] byteData4,
			int intData5, byte[] byteData6) {
		try {

			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(OpenSessionHandle(hsmIndex));
			v.add(new DERInteger(intData1));
			v.add(new DERInteger(intData2));
			v.add(new DEROctetString(byteData3));
			v.add(new DEROctetString(byteData4));
			v.add(new DERInteger(intData5));
			v.add(new DEROctetString(byteData6));

			return new DERSequence(v);
		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.ReqAsn1Encode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Eight fields: the handle, three INTEGERs, two OCTET STRINGs, then both objects as given.
	 */
	public static DERSequence ReqAsn1Encode(int hsmIndex, int intData1, int intData2, int intData3, byte[] byteData4,
			byte[] byteData5, ASN1Encodable obj6, ASN1Encodable obj7) {
		try {

			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(OpenSessionHandle(hsmIndex));
			v.add(new DERInteger(intData1));
			v.add(new DERInteger(intData2));
			v.add(new DERInteger(intData3));
			v.add(new DEROctetString(byteData4));
			v.add(new DEROctetString(byteData5));
			v.add(obj6);
			v.add(obj7);

			return new DERSequence(v);
		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.ReqAsn1Encode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	public static DERSequence ReqAsn1Encode(int hsmIndex, int intData1, int intData2, int intData3, ASN1Encodable obj4,
			ASN1Encodable obj5) {
		try {

			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(OpenSessionHandle(hsmIndex));
			v.add(new DERInteger(intData1));
			v.add(new DERInteger(intData2));
			v.add(new DERInteger(intData3));
			v.add(obj4);
			v.add(obj5);

			return new DERSequence(v);
		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.ReqAsn1Encode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	public static DERSequence ReqAsn1Encode(int hsmIndex, int intData1, int intData2, int intData3, int intData4) {
		try {

			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(OpenSessionHandle(hsmIndex));
			v.add(new DERInteger(intData1));
			v.add(new DERInteger(intData2));
			v.add(new DERInteger(intData3));
			v.add(new DERInteger(intData4));

			return new DERSequence(v);
		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.ReqAsn1Encode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	public static DERSequence ReqAsn1Encode(int hsmIndex, int intData1, byte[] byteData2) {
		try {

			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(OpenSessionHandle(hsmIndex));
			v.add(new DERInteger(intData1));
			v.add(new DEROctetString(byteData2));

			return new DERSequence(v);
		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.ReqAsn1Encode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	public static DERSequence ReqAsn1Encode(int hsmIndex, int intData1, ASN1Encodable obj2, byte[] byteData3) {
		try {

			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(OpenSessionHandle(hsmIndex));
			v.add(new DERInteger(intData1));
			v.add(obj2);
			v.add(new DEROctetString(byteData3));

			return new DERSequence(v);
		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.ReqAsn1Encode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * obj1 goes directly after the session handle, with no INTEGER between them.
	 */
	public static DERSequence ReqAsn1Encode(int hsmIndex, ASN1Encodable obj1, byte[] byteData2) {
		try {

			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(OpenSessionHandle(hsmIndex));
			v.add(obj1);
			v.add(new DEROctetString(byteData2));

			return new DERSequence(v);
		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.ReqAsn1Encode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	// SM9
	public static DERSequence ReqAsn1Encode_SM9(byte[] byteData1, int intData1, byte[] byteData2) {
		// Each SM9 body starts with a fixed INTEGER 1 in place of the session handle, so none of
		// them reads a device index. Here byteData1 is decoded as UTF-8 and re-encoded as a
		// UTF8String rather than carried as an OCTET STRING.
		try {

			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(new DERInteger(1L));
			v.add(new DERUTF8String(Strings.fromUTF8ByteArray(byteData1)));
			v.add(new DERInteger(intData1));
			v.add(new DEROctetString(byteData2));

			return new DERSequence(v);
		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.ReqAsn1Encode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The UTF-8 text comes after the INTEGER here, the reverse of the order in the first SM9
	 * overload.
	 */
	public static DERSequence ReqAsn1Encode_SM9(int intData1, byte[] byteData2) {
		try {

			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(new DERInteger(1L));
			v.add(new DERInteger(intData1));
			v.add(new DERUTF8String(Strings.fromUTF8ByteArray(byteData2)));

			return new DERSequence(v);
		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.ReqAsn1Encode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The tagged object is embedded unchanged, tag included, between the leading 1 and the octet
	 * string.
	 */
	public static DERSequence ReqAsn1Encode_SM9(DERTaggedObject an1Seq, byte[] byteData1) {
		try {

			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(new DERInteger(1L));
			v.add(an1Seq);
			v.add(new DEROctetString(byteData1));

			return new DERSequence(v);
		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.ReqAsn1Encode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same layout as the tagged overload, with an untagged SEQUENCE in the second position.
	 */
	public static DERSequence ReqAsn1Encode_SM9(ASN1Sequence an1Seq, byte[] byteData1) {
		try {

			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(new DERInteger(1L));
			v.add(an1Seq);
			v.add(new DEROctetString(byteData1));

			return new DERSequence(v);
		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.ReqAsn1Encode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Field order is { 1, UTF8String, OCTET STRING, SEQUENCE }.
	 */
	public static DERSequence ReqAsn1Encode_SM9(byte[] byteData1, byte[] byteData2, ASN1Sequence an1Seq) {
		try {

			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(new DERInteger(1L));
			v.add(new DERUTF8String(Strings.fromUTF8ByteArray(byteData1)));
			v.add(new DEROctetString(byteData2));
			v.add(an1Seq);

			return new DERSequence(v);
		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.ReqAsn1Encode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Five fields: 1, an INTEGER, a UTF8String, then both sequences in argument order.
	 */
	public static DERSequence ReqAsn1Encode_SM9(int intData1, byte[] byteData2, ASN1Sequence an1Seq1,
			ASN1Sequence an1Seq2) {
		try {

			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(new DERInteger(1L));
			v.add(new DERInteger(intData1));
			v.add(new DERUTF8String(Strings.fromUTF8ByteArray(byteData2)));
			v.add(an1Seq1);
			v.add(an1Seq2);

			return new DERSequence(v);
		} catch (Exception e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.ReqAsn1Encode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Turns SEQUENCE { OCTET r, OCTET s } with 64-byte fields into a 64-byte r||s by taking the
	 * low 32 bytes of each. This reverses the layout that SM2SignDecode produces.
	 */
	public static byte[] SM2SignDecode_Ex(byte[] pucSignature) {
		byte[] rs = new byte[64];
		byte[] r = null;
		byte[] s = null;

		try {
			if (pucSignature == null) {
				ZAYKLog.JCE_LOG("------------->JCE SM2SignDecode inputData==null ERR", 0);
				return null;
			}
			ASN1InputStream aIn = new ASN1InputStream(pucSignature);
			ASN1Sequence seq = null;

			ASN1Primitive derObj = aIn.readObject();
			seq = (ASN1Sequence) derObj;
			Enumeration e = seq.getObjects();

			if (!e.hasMoreElements()) {
				ZAYKLog.JCE_LOG("------------->JCE SM2SignDecode Get x ERR", 0);
				return null;
			} else {
				r = ((DEROctetString) e.nextElement()).getOctets();
			}

			if (e.hasMoreElements()) {
				s = ((DEROctetString) e.nextElement()).getOctets();
			} else {
				ZAYKLog.JCE_LOG("------------->JCE SM2SignDecode Get y ERR", 0);
				return null;
			}
			// r and s must each be at least 64 bytes long. A shorter field makes arraycopy throw
			// IndexOutOfBoundsException, which the IOException catch does not handle, so it
			// reaches the caller; a ClassCastException from a non-octet element does the same.
			System.arraycopy(r, 32, rs, 0, 32);
			System.arraycopy(s, 32, rs, 32, 32);

			return rs;
		} catch (IOException e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.SM2SignEncode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Static twin of SM2SignEncode; SM2SignDecode calls it with two 64-byte buffers.
	 */
	public static byte[] SM2SignEncode_Ex(byte[] r, byte[] s) {
		try {
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(new DEROctetString(r));
			v.add(new DEROctetString(s));

			return new DERSequence(v).getEncoded();

		} catch (IOException e) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.SM2SignEncode() => Error!Exception:" + e.getMessage(), 1);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Normalizes a signature into SEQUENCE { OCTET r, OCTET s }, with each value right-aligned in
	 * a zero-filled 64-byte field. An input of exactly 64 bytes is taken as raw r||s; any other
	 * length is parsed as DER SEQUENCE { INTEGER r, INTEGER s }. A null input throws
	 * NullPointerException at the length check.
	 */
	public static byte[] SM2SignDecode(byte[] inputData) {
		byte[] rData = new byte[64];
		byte[] sData = new byte[64];

		if (inputData.length == 64) {
			// Example: raw bytes 0..31 become rData[32..63] and bytes 32..63 become sData[32..63];
			// the upper halves stay zero.
			System.arraycopy(inputData, 0, rData, 32, 32);
			System.arraycopy(inputData, 32, sData, 32, 32);
			return SM2SignEncode_Ex(rData, sData);
		} else {

			byte[] r = null;
			byte[] s = null;
			ASN1InputStream aIn = new ASN1InputStream(inputData);
			ASN1Sequence seq = null;
			try {
				ASN1Primitive derObj = aIn.readObject();
				seq = (ASN1Sequence) derObj;
				Enumeration e1 = seq.getObjects();

				if (!e1.hasMoreElements()) {
					ZAYKLog.JCE_LOG("------------->JCE SM2SignDecode Get x ERR", 0);
					return null;
				} else {
					// toByteArray gives the minimal signed form, so r may be shorter than 32
					// bytes, or 33 bytes with a leading 0x00 sign byte.
					r = ((ASN1Integer) e1.nextElement()).getValue().toByteArray();
				}

				if (e1.hasMoreElements()) {
					s = ((ASN1Integer) e1.nextElement()).getValue().toByteArray();
				} else {
					ZAYKLog.JCE_LOG("------------->JCE SM2SignDecode Get y ERR", 0);
					return null;
				}
				
				// Example: a 31-byte r is copied to rData[33..63], and a 33-byte r drops its first
				// byte so the last 32 land in rData[32..63]. Any byte more than 32 from the end is
				// not copied.
				if (r.length < 32) {
					System.arraycopy(r, 0, rData, 64 - r.length, r.length);
				} else {
					System.arraycopy(r, r.length - 32, rData, 32, 32);
				}

				// s is aligned by the same rule as r, so both fields end at byte 63.
				if (s.length < 32) {
					System.arraycopy(s, 0, sData, 64 - s.length, s.length);
				} else {
					System.arraycopy(s, s.length - 32, sData, 32, 32);
				}

				return SM2SignEncode_Ex(rData, sData);

			} catch (IOException ee) {

				// The failing input is logged as Base64 alongside the exception message. Failures
				// other than IOException, such as a ClassCastException, are not caught here.
				ZAYKLog.JCE_LOG("----->> SM2SignDecode() => Error!inputData:" + new String(Base64.encode(inputData)),
						1);
						
				ZAYKLog.JCE_LOG("----->> SM2SignDecode() => Error!Exception:" + ee.getMessage(), 1);
				ee.printStackTrace();
				return null;

			}
		}
	}
}
