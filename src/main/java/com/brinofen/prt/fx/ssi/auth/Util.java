package com.brinofen.prt.fx.ssi.auth;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Date;

/**
 * Reads the values of the sign-in credential as .NET writes them: little-endian numbers and
 * DateTime ticks.
 */
public class Util {
	/** .NET ticks (100 ns since 0001-01-01 UTC) at 1970-01-01 UTC. */
	private static final long TICKS_AT_EPOCH = 621355968000000000L;

	private Util() {
	}

	public static byte[] base64Decode(String s) throws IOException {
		try {
			return Base64.getDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid Base64: " + e.getMessage(), e);
		}
	}

	public static short getShortDotNet(byte[] b, int offset) {
		return (short) ((b[offset] & 0xff) | (b[offset + 1] & 0xff) << 8);
	}

	public static int getIntDotNet(byte[] b, int offset) {
		return (getShortDotNet(b, offset) & 0xffff) | getShortDotNet(b, offset + 2) << 16;
	}

	public static long getLongDotNet(byte[] b, int offset) {
		return (getIntDotNet(b, offset) & 0xffffffffL) | (long) getIntDotNet(b, offset + 4) << 32;
	}

	public static int oneByte2Int(byte b) {
		return b & 0xff;
	}

	public static int oneByte2Int(byte[] b, int offset) {
		return oneByte2Int(b[offset]);
	}

	public static Date dotNetTicks2JavaDate(long ticks) {
		return new Date((ticks - TICKS_AT_EPOCH) / 10000);
	}

	/** The SHA-1 of length bytes from offset; null when SHA-1 is not available. */
	public static byte[] computeSHA1Hash(byte[] b, int offset, int length) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(b, offset, length);
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
}
