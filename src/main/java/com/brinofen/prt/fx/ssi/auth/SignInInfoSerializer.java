/*
 * Rebuilds a SignInInfo from a byte buffer laid out as a header of ten two-byte lengths followed
 * by the fields, reading strings as UTF-8. The offset variable walks the buffer and each read
 * advances it by the size just consumed, so the order of reads below fixes the layout.
 */
package com.brinofen.prt.fx.ssi.auth;

public class SignInInfoSerializer {

	private SignInInfoSerializer() {
	}

	private static final int _itemCount = 10;

	public static byte[] Serialize(final SignInInfo info) throws Exception {
		throw new Exception("Not implement!");
	}

	private static final String chartSetName = "UTF-8";

	public static SignInInfo DeSerialize(final byte[] bytes) throws Exception {
		return DeSerialize(bytes, 0);
	}

	public static SignInInfo DeSerialize(final byte[] bytes, int offset) throws Exception {
		if (bytes == null) {
			throw new NullPointerException("Invalid serialized SignInfo bytes");
		}
		// Header slot 0 is checked against the whole buffer length. Slots 1 to 5 and 8 to 9 give
		// string lengths, while slots 6 and 7 are read but unused because the dates take 8 bytes
		// each.
		final int[] lengthArray = new int[_itemCount];
		for (int i = 0; i < lengthArray.length; ++i) {
			lengthArray[i] = Util.getShortDotNet(bytes, offset);
			offset += 2;
		}
		if (bytes.length < lengthArray[0]) {
			throw new Exception("Invalid serialized SignInfo bytes");
		}
		int lengthIndex = 1;
		final SignInInfo info = new SignInInfo();
		// Strings begin 20 bytes after the starting offset, past the header; a length that runs
		// past the buffer end makes the String constructor throw IndexOutOfBoundsException.
		info.setUserType(new String(bytes, offset, lengthArray[lengthIndex], chartSetName));
		offset += lengthArray[lengthIndex];
		++lengthIndex;
		info.setUserUri(new String(bytes, offset, lengthArray[lengthIndex], chartSetName));
		offset += lengthArray[lengthIndex];
		++lengthIndex;
		info.setDomain(new String(bytes, offset, lengthArray[lengthIndex], chartSetName));
		offset += lengthArray[lengthIndex];
		++lengthIndex;
		info.setUserIp(new String(bytes, offset, lengthArray[lengthIndex], chartSetName));
		offset += lengthArray[lengthIndex];
		++lengthIndex;
		info.setUserMobileNo(new String(bytes, offset, lengthArray[lengthIndex], chartSetName));
		offset += lengthArray[lengthIndex];
		++lengthIndex;
		info.setSignInTime(Util.dotNetTicks2JavaDate(Util.getLongDotNet(bytes, offset)));
		offset += 8;
		++lengthIndex;
		info.setSignInTimeout(Util.dotNetTicks2JavaDate(Util.getLongDotNet(bytes, offset)));
		offset += 8;
		++lengthIndex;
		info.setUsersid(new String(bytes, offset, lengthArray[lengthIndex], chartSetName));
		offset += lengthArray[lengthIndex];
		++lengthIndex;
		info.setUserStatus(new String(bytes, offset, lengthArray[lengthIndex], chartSetName));

		return info;
	}
}
