/*
 * Decodes DER-encoded reply packets and key blobs into Maps with string keys. The two dispatchers
 * read an outer SEQUENCE of version, type, a context-tagged body and a GeneralizedTime, and check
 * that the tag number equals the type. They then either report the error code carried by an
 * INTEGER body, or hand the inner SEQUENCE to one of the DerTo* helpers chosen by type. Each
 * helper reads a leading INTEGER error code, returns only that code when it is nonzero, and
 * otherwise adds one or two payloads under "intData", "byte1Data" or "byte2Data". The key decoders
 * parse a bits INTEGER followed by OCTET STRING components. All methods are static and share no
 * state, and most failures are logged through ZAYKLog and returned as null.
 */
package com.rentetia.api.socketMessage;

import com.rentetia.api.debug.ZAYKLog;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Has only static methods and no fields, so it is used without instances.
 */
public final class SocketPackageDecode {
	/**
	 * Expects inputData to hold one DER SEQUENCE { INTEGER version, INTEGER type, [type] body,
	 * GeneralizedTime }. The version must be present, but its value does not affect decoding.
	 * Returns null on null input, a missing element, a type/tag mismatch, an unsupported type or
	 * any exception. An INTEGER body gives a Map with only "errCode"; otherwise the result is
	 * whatever the helper for that type returns.
	 */
	public static Map encDerToStruct_little(byte[] inputData) {
		ASN1Sequence seq = null;
		ASN1Primitive derObj;
		Enumeration e = null;
		int type = 0;
		int retErrCode = 0;
		Object obj = null;
		Map mapData = null;
		ASN1GeneralizedTime geneTime = null;
		ASN1Integer ver = null;

		if (inputData == null)
		{
			ZAYKLog.JCE_LOG("------------->JCE encDerToStruct_little inputData==null ERR", 0);
			return null;
		}

		ASN1InputStream aIn = new ASN1InputStream(inputData);

		try {
			derObj = aIn.readObject();
			// A top-level object that is not a SEQUENCE throws ClassCastException here, and the
			// outer catch turns it into null; the same holds for every cast below.
			seq = (ASN1Sequence) derObj;
			e = seq.getObjects();

			if (e.hasMoreElements()) {
				ver = (ASN1Integer) e.nextElement();
				ver.getValue().intValue();
			} else {
				ZAYKLog.JCE_LOG("------------->JCE encDerToStruct Get Vesion ERR", 0);
				return null;
			}
			if (e.hasMoreElements()) {
				ASN1Integer typeAsn1 = (ASN1Integer) e.nextElement();
				// Elements are consumed strictly in order, so a packet with the type and version
				// swapped still casts but compares the wrong number against the tag.
				type = typeAsn1.getValue().intValue();
			} else {
				ZAYKLog.JCE_LOG("------------->JCE encDerToStruct Get Type ERR", 0);
				return null;
			}
			if (e.hasMoreElements()) {
				// Kept as Object because it is cast to DERTaggedObject only after the time has
				// been read; a body that is not a tagged object fails at that later cast.
				obj = e.nextElement();
			} else {
				ZAYKLog.JCE_LOG("------------->JCE encDerToStruct Get Seq ERR", 0);
				return null;
			}
			if (e.hasMoreElements()) {
				// The time is read before the body is inspected, so a missing time rejects the
				// packet even for error replies; only types 2 and 4 pass it on, through
				// DerToHandle.
				geneTime = (ASN1GeneralizedTime) e.nextElement();
			} else {
				ZAYKLog.JCE_LOG("------------->JCE encDerToStruct Get SessionTime ERR", 0);
				return null;
			}

			ASN1Primitive tag = ((DERTaggedObject) obj).getObject();

			int tagNo = ((DERTaggedObject) obj).getTagNo();
			// The body's context tag number must repeat the type: type 7 with body [7] passes,
			// while type 7 with body [8] is logged and yields null.
			if (type != tagNo) {
				ZAYKLog.JCE_LOG("------------->JCE encDerToStruct Get type!=tagNo ERR type=" + type + " tagNo=" + tagNo,
						0);
				return null;
			}
			// An INTEGER in place of the body SEQUENCE is an error reply: body [5] INTEGER 3 gives
			// {errCode="3"} with no data keys, and the switch is never reached.
			if (tag instanceof ASN1Integer) {
				ASN1Integer asn1ErrCode = (ASN1Integer) tag;
				retErrCode = asn1ErrCode.getValue().intValue();
				Map sessionMap = new HashMap();
				sessionMap.put("errCode", "" + retErrCode);
				return sessionMap;
			} else {
				// Any other body must be a SEQUENCE; seq is reused for it, so the helpers see only
				// the inner elements and not the envelope.
				seq = (ASN1Sequence) tag;
			}
			// Types map to helpers by payload shape: DerToHandle for an error code plus an
			// INTEGER, DerToByteArray1/2 for one or two OCTET STRINGs, and DerToDERSequence1/2 for
			// one or two nested SEQUENCEs kept as DER bytes. Types absent from every case, such as
			// 55 to 63, fall to default and are rejected.
			switch (type) {
			// response types whose body carries nothing to decode
			case 0:
			case 1:
			case 3:
			case 5:
			case 6:
			case 8:
			case 9:
			case 11:
			case 13:
			case 14:
			case 15:
			case 16:
			case 18:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 30:
			case 33:
			case 34:
			case 36:
			case 38:
			case 41:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
				// mapData stays null for these types, and that null is what the method returns.
				break;
			case 2:
				// Types 2 and 4 use the overload that also stores the session time under
				// "intData1"; type 29 uses the one without it.
				mapData = DerToHandle(seq, geneTime);
				break;
			case 4:
				mapData = DerToHandle(seq, geneTime);
				break;
			case 7:
				mapData = DerToByteArray1(seq);
				break;
			case 10:
				mapData = DerToDERSequence1(seq);
				break;
			case 12:
				mapData = DerToDERSequence2(seq);
				break;
			case 17:
				mapData = DerToDERSequence1(seq);
				break;
			case 19:
				mapData = DerToDERSequence2(seq);
				break;
			case 29:
				mapData = DerToHandle(seq);
				break;
			case 31:
				mapData = DerToByteArray1(seq);
				break;
			case 32:
				mapData = DerToByteArray1(seq);
				break;
			case 35:
				mapData = DerToDERSequence1(seq);
				break;
			case 37:
				mapData = DerToDERSequence1(seq);
				break;
			case 39:
				mapData = DerToDERSequence1(seq);
				break;
			case 40:
				mapData = DerToByteArray1(seq);
				break;
			case 42:
				mapData = DerToByteArray1(seq);
				break;
			case 43:
				mapData = DerToByteArray2(seq);
				break;
			case 44:
				mapData = DerToByteArray2(seq);
				break;
			case 54:
				mapData = DerToByteArray1(seq);
				break;
			case 64:
				mapData = DerToByteArray2(seq);
				break;
			case 65:
				mapData = DerToByteArray2(seq);
				break;
			case 81:
				mapData = DerToByteArray1(seq);
				break;
			case 82:
				mapData = DerToByteArray1(seq);
				break;
			case 97:
				mapData = DerToByteArray1(seq);
				break;
			default:
				ZAYKLog.JCE_LOG("------------->JCE encDerToStruct Not Support  type=" + type, 0);
				return null;
			}
		} catch (Exception exp) {
			ZAYKLog.JCE_LOG("------------->JCE encDerToStruct Exp=" + exp.getMessage(), 0);
			return null;
		}
		return mapData;
	}
	
	/**
	 * Parses the same outer envelope with the same checks as encDerToStruct_little, but uses its
	 * own type numbering. Only types 2 to 6 are accepted, and a number can select a different
	 * helper: type 2 here returns an encoded tagged object instead of a handle.
	 */
	public static Map encDerToStruct_little_SM9(byte[] inputData) {
		ASN1Sequence seq = null;
		ASN1Primitive derObj;
		Enumeration e = null;
		int type = 0;
		int retErrCode = 0;
		Object obj = null;
		Map mapData = null;
		ASN1GeneralizedTime geneTime = null;
		ASN1Integer ver = null;

		if (inputData == null)
		{
			ZAYKLog.JCE_LOG("------------->JCE encDerToStruct_little_SM9 inputData==null ERR", 0);
			return null;
		}
		
		ASN1InputStream aIn = new ASN1InputStream(inputData);

		try {
			derObj = aIn.readObject();
			seq = (ASN1Sequence) derObj;
			e = seq.getObjects();

			if (e.hasMoreElements()) {
				ver = (ASN1Integer) e.nextElement();
				ver.getValue().intValue();
			} else {
				ZAYKLog.JCE_LOG("------------->JCE encDerToStruct_little_SM9 Get Vesion ERR", 0);
				return null;
			}
			if (e.hasMoreElements()) {
				ASN1Integer typeAsn1 = (ASN1Integer) e.nextElement();
				type = typeAsn1.getValue().intValue();
			} else {
				ZAYKLog.JCE_LOG("------------->JCE encDerToStruct_little_SM9 Get Type ERR", 0);
				return null;
			}
			if (e.hasMoreElements()) {
				obj = e.nextElement();
			} else {
				ZAYKLog.JCE_LOG("------------->JCE encDerToStruct Get Seq ERR", 0);
				return null;
			}
			if (e.hasMoreElements()) {
				geneTime = (ASN1GeneralizedTime) e.nextElement();
			} else {
				ZAYKLog.JCE_LOG("------------->JCE encDerToStruct_little_SM9 Get SessionTime ERR", 0);
				return null;
			}
			ASN1Primitive tag = ((DERTaggedObject) obj).getObject();

			int tagNo = ((DERTaggedObject) obj).getTagNo();
			if (type != tagNo) {
				ZAYKLog.JCE_LOG("------------->JCE encDerToStruct_little_SM9 Get type!=tagNo ERR type=" + type + " tagNo=" + tagNo,0);
				return null;
			}
			if (tag instanceof ASN1Integer) {
				ASN1Integer asn1ErrCode = (ASN1Integer) tag;
				retErrCode = asn1ErrCode.getValue().intValue();
				Map sessionMap = new HashMap();
				sessionMap.put("errCode", "" + retErrCode);
				return sessionMap;
			} else {
				seq = (ASN1Sequence) tag;
			}
			switch (type) {
			// Type 2 carries a tagged object as its second inner element rather than a SEQUENCE,
			// so it needs the Tag variant, whose cast would fail on a SEQUENCE.
			case 0x02:
				mapData = DerToDERSequence1Tag(seq);
				break;
			case 0x03:
				mapData = DerToDERSequence1(seq);
				break;
			// Type 4 decodes nothing, so a reply of this type returns null here as well.
			case 0x04:
				break;
			case 0x05:
				mapData = DerToDERSequence1(seq);
				break;
			case 0x06:
				mapData = DerToByteArray1(seq);
				break;
			default:
				ZAYKLog.JCE_LOG("------------->JCE encDerToStruct_little_SM9 Not Support  type=" + type, 0);
				return null;
			}
		} catch (Exception exp) {
			ZAYKLog.JCE_LOG("------------->JCE encDerToStruct_little_SM9 Exp=" + exp.getMessage(), 0);
			return null;
		}
		return mapData;
	}

	/**
	 * Reads SEQUENCE { INTEGER errCode, INTEGER value }. A nonzero code returns {errCode} alone
	 * without needing the second element, while code 0 requires it or null is returned. On success
	 * "intData" holds the ASN1Integer object itself, not a string, and "intData1" holds the
	 * session time from the envelope.
	 */
	public static Map DerToHandle(ASN1Sequence asn1Seq, ASN1GeneralizedTime geneTime) {
		Enumeration tagSeq;
		ASN1Integer openSession = null;
		int retErrCode = 0;

		Map mapData = new HashMap();

		try {
			tagSeq = asn1Seq.getObjects();
			if (tagSeq.hasMoreElements() == false) {
				ZAYKLog.JCE_LOG("------------->JCE DerToHandle Get ErrCode ERR", 0);
				return null;
			} else {
				// openSession first holds the error code and is then reused for the value.
				openSession = (ASN1Integer) tagSeq.nextElement();
			}

			retErrCode = openSession.getValue().intValue();
			// For example, INTEGER 10 yields {errCode="10"}; the code is stored as a decimal
			// String in every helper, so callers compare it against "0".
			if (retErrCode != 0) {
				ZAYKLog.JCE_LOG("------------->JCE DerToHandle ERR errCode=" + retErrCode, 0);
				mapData.put("errCode", "" + retErrCode);
				return mapData;
			}
			if (tagSeq.hasMoreElements()) {
				openSession = (ASN1Integer) tagSeq.nextElement();
			} else {
				ZAYKLog.JCE_LOG("------------->JCE DerToHandle Get openSession ERR", 0);
				return null;
			}
			mapData.put("errCode", "" + retErrCode);
			mapData.put("intData", openSession);
			mapData.put("intData1", geneTime);

		} catch (Exception e) {
			ZAYKLog.JCE_LOG("------------->JCE DerToHandle EXP=" + e.getMessage(), 0);
			return null;
		}

		return mapData;
	}

	/**
	 * Same steps as the two-argument form, but without the time entry, so callers get only
	 * "errCode" and "intData".
	 */
	public static Map DerToHandle(ASN1Sequence asn1Seq) {
		Enumeration tagSeq;
		ASN1Integer openSession = null;
		int retErrCode = 0;

		Map mapData = new HashMap();

		try {
			tagSeq = asn1Seq.getObjects();
			if (tagSeq.hasMoreElements() == false) {
				ZAYKLog.JCE_LOG("------------->JCE DerToHandle Get ErrCode ERR", 0);
				return null;
			} else {
				openSession = (ASN1Integer) tagSeq.nextElement();
			}

			retErrCode = openSession.getValue().intValue();
			if (retErrCode != 0) {
				ZAYKLog.JCE_LOG("------------->JCE DerToHandle ERR errCode=" + retErrCode, 0);
				mapData.put("errCode", "" + retErrCode);
				return mapData;
			}
			if (tagSeq.hasMoreElements()) {
				openSession = (ASN1Integer) tagSeq.nextElement();
			} else {
				ZAYKLog.JCE_LOG("------------->JCE DerToHandle Get openSession ERR", 0);
				return null;
			}
			mapData.put("errCode", "" + retErrCode);
			mapData.put("intData", openSession);

		} catch (Exception e) {
			ZAYKLog.JCE_LOG("------------->JCE DerToHandle EXP=" + e.getMessage(), 0);
			return null;
		}

		return mapData;
	}

	/**
	 * Same layout as DerToHandle, but the value is converted with intValue and stored as a decimal
	 * String: INTEGER 42 becomes intData="42". intValue keeps only the low 32 bits, so larger
	 * values wrap.
	 */
	public static Map DerToInt(ASN1Sequence asn1Seq) {
		Enumeration tagSeq;
		int handle = 0;
		int retErrCode = 0;

		Map mapData = new HashMap();

		try {
			tagSeq = asn1Seq.getObjects();
			if (tagSeq.hasMoreElements() == false) {
				ZAYKLog.JCE_LOG("------------->JCE DerToInt Get ErrCode ERR", 0);
				return null;
			} else {
				ASN1Integer asn1_int = (ASN1Integer) tagSeq.nextElement();
				retErrCode = asn1_int.getValue().intValue();
				if (retErrCode != 0) {
					ZAYKLog.JCE_LOG("------------->JCE DerToInt ERR errCode=" + retErrCode, 0);
					mapData.put("errCode", "" + retErrCode);
					return mapData;
				}
			}
			if (tagSeq.hasMoreElements()) {
				ASN1Integer asn1_int = (ASN1Integer) tagSeq.nextElement();
				handle = asn1_int.getValue().intValue();
			} else {
				ZAYKLog.JCE_LOG("------------->JCE DerToInt Get openSession ERR", 0);
				return null;
			}
			mapData.put("errCode", "" + retErrCode);
			mapData.put("intData", "" + handle);

		} catch (Exception e) {
			ZAYKLog.JCE_LOG("------------->JCE DerToInt EXP=" + e.getMessage(), 0);
			return null;
		}

		return mapData;
	}

	/**
	 * Reads SEQUENCE { INTEGER errCode, tagged object }. getEncoded returns the full DER of the
	 * tagged object, tag and length bytes included, so "byte1Data" is a blob that can be parsed
	 * again rather than just its contents.
	 */
	public static Map DerToDERSequence1Tag(ASN1Sequence asn1Seq) {
		Enumeration tagSeq;
		int retErrCode = 0;
		byte[] cipherData = null;

		Map mapData = new HashMap();

		try {
			tagSeq = asn1Seq.getObjects();
			if (tagSeq.hasMoreElements() == false) {
				ZAYKLog.JCE_LOG("------------->JCE DerToByte1Array Get ErrCode ERR", 0);
				return null;
			} else {
				ASN1Integer asn1_int = (ASN1Integer) tagSeq.nextElement();
				retErrCode = asn1_int.getValue().intValue();
				if (retErrCode != 0) {
					ZAYKLog.JCE_LOG("------------->JCE DerToByte1Array ERR errCode=" + retErrCode, 0);
					mapData.put("errCode", "" + retErrCode);
					return mapData;
				}
			}
			if (tagSeq.hasMoreElements()) {
				DERTaggedObject asn1_dersequnece = (DERTaggedObject) tagSeq
						.nextElement();
				cipherData = asn1_dersequnece.getEncoded();
			} else {
				ZAYKLog.JCE_LOG("------------->JCE DerToByte1Array Get pubSM2 ERR", 0);
				return null;
			}
			mapData.put("errCode", "" + retErrCode);
			mapData.put("byte1Data", cipherData);

		} catch (Exception e) {
			ZAYKLog.JCE_LOG("------------->JCE DerToByte1Array EXP=" + e.getMessage(), 0);
			return null;
		}

		return mapData;
	}

	/**
	 * Like the Tag variant, but the second element must be a SEQUENCE; its complete DER encoding,
	 * header included, goes into "byte1Data". Elements after the second are ignored.
	 */
	public static Map DerToDERSequence1(ASN1Sequence asn1Seq) {
		Enumeration tagSeq;
		int retErrCode = 0;
		byte[] cipherData = null;

		Map mapData = new HashMap();

		try {
			tagSeq = asn1Seq.getObjects();
			if (tagSeq.hasMoreElements() == false) {
				ZAYKLog.JCE_LOG("------------->JCE DerToByte1Array Get ErrCode ERR", 0);
				return null;
			} else {
				ASN1Integer asn1_int = (ASN1Integer) tagSeq.nextElement();
				retErrCode = asn1_int.getValue().intValue();
				if (retErrCode != 0) {
					ZAYKLog.JCE_LOG("------------->JCE DerToByte1Array ERR errCode=" + retErrCode, 0);
					mapData.put("errCode", "" + retErrCode);
					return mapData;
				}
			}
			if (tagSeq.hasMoreElements()) {
				ASN1Sequence asn1_dersequnece = (ASN1Sequence) tagSeq
						.nextElement();
				cipherData = asn1_dersequnece.getEncoded();
			} else {
				ZAYKLog.JCE_LOG("------------->JCE DerToByte1Array Get pubSM2 ERR", 0);
				return null;
			}
			mapData.put("errCode", "" + retErrCode);
			mapData.put("byte1Data", cipherData);

		} catch (Exception e) {
			ZAYKLog.JCE_LOG("------------->JCE DerToByte1Array EXP=" + e.getMessage(), 0);
			return null;
		}

		return mapData;
	}

	/**
	 * Reads the error code and then two SEQUENCEs, each stored as full DER bytes. When the code is
	 * 0 both must be present, otherwise null is returned and no partial map escapes.
	 */
	public static Map DerToDERSequence2(ASN1Sequence asn1Seq) {
		Enumeration tagSeq;
		int retErrCode = 0;
		byte[] byteData1 = null;
		byte[] byteData2 = null;

		Map mapData = new HashMap();

		try {
			tagSeq = asn1Seq.getObjects();
			if (tagSeq.hasMoreElements() == false) {
				ZAYKLog.JCE_LOG("------------->JCE DerToByte2Array Get ErrCode ERR", 0);
				return null;
			} else {
				ASN1Integer asn1_int = (ASN1Integer) tagSeq.nextElement();
				retErrCode = asn1_int.getValue().intValue();
				if (retErrCode != 0) {
					ZAYKLog.JCE_LOG("------------->JCE DerToByte2Array ERR errCode=" + retErrCode, 0);
					mapData.put("errCode", "" + retErrCode);
					return mapData;
				}
			}
			if (tagSeq.hasMoreElements()) {
				ASN1Sequence asn1_dersequnece1 = (ASN1Sequence) tagSeq
						.nextElement();
				byteData1 = asn1_dersequnece1.getEncoded();
			} else {
				ZAYKLog.JCE_LOG("------------->JCE DerToByte2Array Get pubSM2 ERR", 0);
				return null;
			}

			if (tagSeq.hasMoreElements()) {
				ASN1Sequence asn1_dersequnece2 = (ASN1Sequence) tagSeq
						.nextElement();
				byteData2 = asn1_dersequnece2.getEncoded();
			} else {
				ZAYKLog.JCE_LOG("------------->JCE DerToByte2Array Get priSM2 ERR", 0);
				return null;
			}
			mapData.put("errCode", "" + retErrCode);
			mapData.put("byte1Data", byteData1);
			mapData.put("byte2Data", byteData2);

		} catch (Exception e) {
			ZAYKLog.JCE_LOG("------------->JCE DerToByte2Array EXP=" + e.getMessage(), 0);
			return null;
		}

		return mapData;
	}

	/**
	 * Unlike the DERSequence helpers, getOctets yields only the OCTET STRING contents without tag
	 * and length: 04 03 AA BB CC gives the three bytes AA BB CC under "byte1Data".
	 */
	public static Map DerToByteArray1(ASN1Sequence asn1Seq) {
		Enumeration tagSeq;
		int retErrCode = 0;
		byte[] byteData1 = null;

		Map mapData = new HashMap();

		try {
			tagSeq = asn1Seq.getObjects();
			if (tagSeq.hasMoreElements() == false) {
				ZAYKLog.JCE_LOG("------------->JCE DerToByteArray1 Get ErrCode ERR", 0);
				return null;
			} else {
				ASN1Integer asn1_int = (ASN1Integer) tagSeq.nextElement();
				retErrCode = asn1_int.getValue().intValue();
				if (retErrCode != 0) {
					ZAYKLog.JCE_LOG("------------->JCE DerToByteArray1 ERR errCode=" + retErrCode, 0);
					mapData.put("errCode", "" + retErrCode);
					return mapData;
				}
			}
			if (tagSeq.hasMoreElements()) {
				DEROctetString asn1_octData = (DEROctetString) tagSeq
						.nextElement();
				byteData1 = asn1_octData.getOctets();
			} else {
				ZAYKLog.JCE_LOG("------------->JCE DerToByteArray1 Get OCT Data ERR", 0);
				return null;
			}
			mapData.put("errCode", "" + retErrCode);
			mapData.put("byte1Data", byteData1);
		} catch (Exception e) {
			ZAYKLog.JCE_LOG("------------->JCE DerToByteArray1 EXP=" + e.getMessage(), 0);
			return null;
		}
		return mapData;
	}

	/**
	 * After a zero error code, two OCTET STRINGs are read and their raw contents stored under
	 * "byte1Data" and "byte2Data", in that order.
	 */
	public static Map DerToByteArray2(ASN1Sequence asn1Seq) {
		Enumeration tagSeq;
		int retErrCode = 0;
		byte[] byteData1 = null;
		byte[] byteData2 = null;

		Map mapData = new HashMap();

		try {
			tagSeq = asn1Seq.getObjects();
			if (tagSeq.hasMoreElements() == false) {
				ZAYKLog.JCE_LOG("------------->JCE DerToByteArray1 Get ErrCode ERR", 0);
				return null;
			} else {
				ASN1Integer asn1_int = (ASN1Integer) tagSeq.nextElement();
				retErrCode = asn1_int.getValue().intValue();
				if (retErrCode != 0) {
					ZAYKLog.JCE_LOG("------------->JCE DerToByteArray1 ERR errCode=" + retErrCode, 0);
					mapData.put("errCode", "" + retErrCode);
					return mapData;
				}
			}
			if (tagSeq.hasMoreElements()) {
				DEROctetString asn1_octData = (DEROctetString) tagSeq
						.nextElement();
				byteData1 = asn1_octData.getOctets();
			} else {
				ZAYKLog.JCE_LOG("------------->JCE DerToByteArray1 Get OCT Data ERR", 0);
				return null;
			}
			if (tagSeq.hasMoreElements()) {
				DEROctetString asn1_octData = (DEROctetString) tagSeq
						.nextElement();
				byteData2 = asn1_octData.getOctets();
			} else {
				ZAYKLog.JCE_LOG("------------->JCE DerToByteArray1 Get OCT Data ERR", 0);
				return null;
			}
			mapData.put("errCode", "" + retErrCode);
			mapData.put("byte1Data", byteData1);
			mapData.put("byte2Data", byteData2);
		} catch (Exception e) {
			ZAYKLog.JCE_LOG("------------->JCE DerToByteArray1 EXP=" + e.getMessage(), 0);
			return null;
		}
		return mapData;
	}

	/**
	 * Parses SEQUENCE { INTEGER bits, OCTET STRING x, OCTET STRING y } into "bits" and the raw
	 * contents "x" and "y". Unlike the reply helpers, this layout has no error-code field.
	 */
	public static Map SM2PublicDecode(byte[] inputData) {
		int bits = 0;
		byte[] x = null;
		byte[] y = null;
		Map mapData = new HashMap();
		ASN1Sequence seq = null;
		ASN1Primitive derObj;
		Enumeration e = null;
		if (inputData == null)
		{
			ZAYKLog.JCE_LOG("------------->JCE SM2PublicDecode inputData==null ERR", 0);
			return null;
		}
		ASN1InputStream aIn = new ASN1InputStream(inputData);
		// Only IOException is caught, and only around the read. A top level that is not a
		// SEQUENCE, or a wrong element type below, reaches the caller as ClassCastException
		// instead of null.
		try {
			derObj = aIn.readObject();
			seq = (ASN1Sequence) derObj;
			e = seq.getObjects();
		} catch (IOException ee) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.SM2PublicEncode() => Error!Exception:" + ee.getMessage(), 1);
			ee.printStackTrace();
			return null;
		}

		if (e.hasMoreElements()) {
			ASN1Integer asn1_int = (ASN1Integer) e.nextElement();
			bits = asn1_int.getValue().intValue();
		} else {
			ZAYKLog.JCE_LOG("------------->JCE SM2PublicDecode Get bits ERR", 0);
			return null;
		}
		if (e.hasMoreElements()) {
			DEROctetString asn1_x = (DEROctetString) e.nextElement();
			x = asn1_x.getOctets();
		} else {
			ZAYKLog.JCE_LOG("------------->JCE SM2PublicDecode Get x ERR", 0);
			return null;
		}
		if (e.hasMoreElements()) {
			DEROctetString asn1_y = (DEROctetString) e.nextElement();
			y = asn1_y.getOctets();
		} else {
			ZAYKLog.JCE_LOG("------------->JCE SM2PublicDecode Get y ERR", 0);
			return null;
		}
		// bits is autoboxed, so callers read it back as an Integer, not as a String like errCode.
		mapData.put("bits", bits);
		mapData.put("x", x);
		mapData.put("y", y);
		return mapData;

	}

	/**
	 * Same pattern for SEQUENCE { INTEGER bits, OCTET STRING d }, with the same IOException-only
	 * handling, so cast failures propagate to the caller.
	 */
	public static Map SM2PrivateDecode(byte[] inputData) {
		int bits = 0;
		byte[] d = null;
		Map mapData = new HashMap();
		ASN1Sequence seq = null;
		ASN1Primitive derObj;
		Enumeration e = null;
		if (inputData == null)
		{
			ZAYKLog.JCE_LOG("------------->JCE SM2PrivateDecode inputData==null ERR", 0);
			return null;
		}
		ASN1InputStream aIn = new ASN1InputStream(inputData);
		try {
			derObj = aIn.readObject();
			seq = (ASN1Sequence) derObj;
			e = seq.getObjects();
		} catch (IOException ee) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.SM2PublicEncode() => Error!Exception:" + ee.getMessage(), 1);
			ee.printStackTrace();
			return null;
		}

		if (e.hasMoreElements()) {
			ASN1Integer asn1_int = (ASN1Integer) e.nextElement();
			bits = asn1_int.getValue().intValue();
		} else {
			ZAYKLog.JCE_LOG("------------->JCE SM2PrivateDecode Get bits ERR", 0);
			return null;
		}
		if (e.hasMoreElements()) {
			DEROctetString asn1_d = (DEROctetString) e.nextElement();
			d = asn1_d.getOctets();
		} else {
			ZAYKLog.JCE_LOG("------------->JCE SM2PrivateDecode Get d ERR", 0);
			return null;
		}
		mapData.put("bits", bits);
		mapData.put("d", d);
		return mapData;
	}

	/**
	 * Parses SEQUENCE { INTEGER bits, OCTET STRING, OCTET STRING } and stores the first OCTET
	 * STRING's contents under "m" and the second's under "e". Failure handling matches
	 * SM2PublicDecode.
	 */
	public static Map RSAPublicDecode(byte[] inputData) {
		int bits = 0;
		byte[] mData = null;
		byte[] eData = null;
		Map mapData = new HashMap();
		ASN1Sequence seq = null;
		ASN1Primitive derObj;
		Enumeration e = null;
		if (inputData == null)
		{
			ZAYKLog.JCE_LOG("------------->JCE RSAPublicDecode inputData==null ERR", 0);
			return null;
		}
		ASN1InputStream aIn = new ASN1InputStream(inputData);
		try {
			derObj = aIn.readObject();
			seq = (ASN1Sequence) derObj;
			e = seq.getObjects();
		} catch (IOException ee) {
			ZAYKLog.JCE_LOG("----->> RSAPublicDecode() => Error!Exception:" + ee.getMessage(), 1);
			ee.printStackTrace();
			return null;
		}

		if (e.hasMoreElements()) {
			ASN1Integer asn1_int = (ASN1Integer) e.nextElement();
			bits = asn1_int.getValue().intValue();
		} else {
			ZAYKLog.JCE_LOG("------------->JCE RSAPublicDecode Get bits ERR", 0);
			return null;
		}
		if (e.hasMoreElements()) {
			DEROctetString asn1_x = (DEROctetString) e.nextElement();
			mData = asn1_x.getOctets();
		} else {
			ZAYKLog.JCE_LOG("------------->JCE RSAPublicDecode Get x ERR", 0);
			return null;
		}
		if (e.hasMoreElements()) {
			DEROctetString asn1_y = (DEROctetString) e.nextElement();
			eData = asn1_y.getOctets();
		} else {
			ZAYKLog.JCE_LOG("------------->JCE RSAPublicDecode Get y ERR", 0);
			return null;
		}
		mapData.put("bits", bits);
		mapData.put("m", mData);
		mapData.put("e", eData);
		return mapData;

	}

	/**
	 * Reads bits followed by eight OCTET STRINGs in fixed order and stores them under m, e, d,
	 * prime_0, prime_1, pexp_0, pexp_1 and coef. Unlike the other key decoders, the whole parse
	 * sits in a try that catches Exception, so bad casts return null rather than propagating.
	 */
	public static Map RSAPrivateDecode(byte[] inputData) {
		int bits = 0;
		byte[] mData = null;
		byte[] eData = null;
		byte[] dData = null;
		byte[] prime_0 = null;
		byte[] prime_1 = null;
		byte[] pexp_0 = null;
		byte[] pexp_1 = null;
		byte[] coef = null;
		Map mapData = new HashMap();
		ASN1Sequence seq = null;
		ASN1Primitive derObj;
		Enumeration e = null;
		if (inputData == null)
		{
			ZAYKLog.JCE_LOG("------------->JCE RSAPrivateDecode inputData==null ERR", 0);
			return null;
		}
		ASN1InputStream aIn = new ASN1InputStream(inputData);
		try {
			derObj = aIn.readObject();
			seq = (ASN1Sequence) derObj;
			e = seq.getObjects();

			if (e.hasMoreElements()) {
				ASN1Integer asn1_int = (ASN1Integer) e.nextElement();
				bits = asn1_int.getValue().intValue();
			} else {
				ZAYKLog.JCE_LOG("------------->JCE RSAPrivateDecode Get bits ERR", 0);
				return null;
			}
			if (e.hasMoreElements()) {
				DEROctetString asn1_x = (DEROctetString) e.nextElement();
				mData = asn1_x.getOctets();
			} else {
				ZAYKLog.JCE_LOG("------------->JCE RSAPrivateDecode Get mData ERR", 0);
				return null;
			}
			if (e.hasMoreElements()) {
				DEROctetString asn1_y = (DEROctetString) e.nextElement();
				eData = asn1_y.getOctets();
			} else {
				ZAYKLog.JCE_LOG("------------->JCE RSAPrivateDecode Get eData ERR", 0);
				return null;
			}
			if (e.hasMoreElements()) {
				DEROctetString asn1_y = (DEROctetString) e.nextElement();
				dData = asn1_y.getOctets();
			} else {
				ZAYKLog.JCE_LOG("------------->JCE RSAPrivateDecode Get dData ERR", 0);
				return null;
			}
			if (e.hasMoreElements()) {
				DEROctetString asn1_y = (DEROctetString) e.nextElement();
				prime_0 = asn1_y.getOctets();
			} else {
				ZAYKLog.JCE_LOG("------------->JCE RSAPrivateDecode Get prime_0 ERR", 0);
				return null;
			}
			if (e.hasMoreElements()) {
				DEROctetString asn1_y = (DEROctetString) e.nextElement();
				prime_1 = asn1_y.getOctets();
			} else {
				ZAYKLog.JCE_LOG("------------->JCE RSAPrivateDecode Get prime_1 ERR", 0);
				return null;
			}
			if (e.hasMoreElements()) {
				DEROctetString asn1_y = (DEROctetString) e.nextElement();
				pexp_0 = asn1_y.getOctets();
			} else {
				ZAYKLog.JCE_LOG("------------->JCE RSAPrivateDecode Get pexp_0 ERR", 0);
				return null;
			}
			if (e.hasMoreElements()) {
				DEROctetString asn1_y = (DEROctetString) e.nextElement();
				pexp_1 = asn1_y.getOctets();
			} else {
				ZAYKLog.JCE_LOG("------------->JCE RSAPrivateDecode Get pexp_1 ERR", 0);
				return null;
			}
			if (e.hasMoreElements()) {
				DEROctetString asn1_y = (DEROctetString) e.nextElement();
				coef = asn1_y.getOctets();
			} else {
				ZAYKLog.JCE_LOG("------------->JCE RSAPrivateDecode Get coef ERR", 0);
				return null;
			}
			mapData.put("bits", bits);
			mapData.put("m", mData);
			mapData.put("e", eData);
			mapData.put("d", dData);
			mapData.put("prime_0", prime_0);
			mapData.put("prime_1", prime_1);
			mapData.put("pexp_0", pexp_0);
			mapData.put("pexp_1", pexp_1);
			mapData.put("coef", coef);
			// The map is returned only after all nine elements have been read; a missing one
			// returns null, never a partial map. Trailing elements beyond coef are ignored.
			return mapData;
		} catch (Exception ee) {
			ZAYKLog.JCE_LOG("----->> SocketPackage.RSAPrivateDecode() => Error!Exception:" + ee.getMessage(), 1);
			ee.printStackTrace();
			return null;
		}

	}
}
