/*
 * Reads a binary sign-in record into a SignInInfoV4, taking each field in a fixed order and
 * advancing the offset by that field's width. The user name and user limit follow as
 * length-prefixed byte blocks, and each length is checked against the bytes left before it is
 * copied.
 */
package com.brinofen.prt.fx.ssi.auth;

public class SignInInfoV4Serializer {

	public static byte[] Serialize(SignInInfoV4 value) throws Exception {
		throw new Exception("Not implement!");
	}

	public static SignInInfoV4 DeSerialize(byte[] bytes) throws Exception {
		return DeSerialize(bytes, 0);
	}

	public static SignInInfoV4 DeSerialize(byte[] bytes, int offset) throws Exception {
		if (bytes == null) {
			throw new Exception("bytes should not be null");
		}
		// The fixed fields before the name-length byte take 4+8+8+1+4+2+4+8+4 = 43 bytes, so 44
		// also covers that length byte; the variable blocks are checked on their own further down.
		if (offset < 0 || bytes.length - offset < 44) {
			throw new Exception("bytes is too short");
		}

		SignInInfoV4 result = new SignInInfoV4();
		result.setNonce(Util.getIntDotNet(bytes, offset));
		offset += 4;

		result.setCreateTime(Util.dotNetTicks2JavaDate(Util.getLongDotNet(bytes, offset)));
		offset += 8;
		result.setExpireTime(Util.dotNetTicks2JavaDate(Util.getLongDotNet(bytes, offset)));
		offset += 8;
		result.setUserTypeV2(Util.oneByte2Int(bytes[offset]));
		offset += 1;
		result.setSid(Util.getIntDotNet(bytes, offset));
		offset += 4;
		result.setLogicalPoolId(Util.getShortDotNet(bytes, offset));
		offset += 2;
		result.setUserStatusV2(Util.getIntDotNet(bytes, offset));
		offset += 4;
		result.setUserIp(Util.getLongDotNet(bytes, offset));
		offset += 8;
		result.setUserID(Util.getIntDotNet(bytes, offset));
		offset += 4;

		int length = Util.oneByte2Int(bytes, offset);
		offset += 1;

		// The high bit of the length byte flags a mobile user and the remaining bits give the name
		// length, so a value of 133 (0x85) yields a mobile user with a 5-byte name.
		boolean IsMobileUser = (length & 0x80) == 0x80;

		if (IsMobileUser) {
			length -= 128;
			result.setMobileUser(IsMobileUser);
		}

		if (length > bytes.length - offset) {
			throw new Exception("invalid user name length");
		}
		byte[] names = new byte[length];
		for (int i = 0; i < length; i++) {
			names[i] = bytes[offset];
			offset += 1;
		}

		// The no-argument String constructor decodes with the platform default charset, so the
		// text depends on the JVM setting.
		result.setUserName(new String(names));

		if (bytes.length - offset < 2) {
			throw new Exception("bytes is too short");
		}
		// The limit block has a 2-byte length prefix; a negative short is rejected here before it
		// can reach the array allocation.
		short len = Util.getShortDotNet(bytes, offset);
		offset += 2;
		if (len < 0 || len > bytes.length - offset) {
			throw new Exception("invalid user limit length");
		}
		byte[] limits = new byte[len];
		for (int i = 0; i < len; i++) {
			limits[i] = bytes[offset];
			offset += 1;
		}
		result.setUserLimit(new String(limits));
		return result;
	}

}
