/*
 * Builds credential bodies byte by byte in little-endian order with .NET tick timestamps, then
 * reads them back through the V1, V2 and V4 serializers and through Credential with AES or DES.
 * Each field and each error message is checked. credential wraps an encrypted body behind the flag
 * byte and expire int that fromBase64String reads first. withSha1 appends the SHA-1 of a body,
 * which V4 decryption checks. assertFails compares only the exception message.
 */
package com.brinofen.prt.fx.ssi.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

/** The credential bodies as .NET writes them, read back through the serializers and Credential. */
public class SignInInfoTest {
	static final long CREATE = 1797465600000L; // 2026-12-17 00:00:00 UTC
	/**
	 * The expiry is 1 800 000 ms, that is 30 minutes, after creation.
	 */
	static final long EXPIRE = CREATE + 1800000;
	static final byte[] AES_KEY = new byte[32];

	static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * This inverts Util.dotNetTicks2JavaDate: 10 000 ticks per millisecond plus the ticks at the
	 * Unix epoch. For example, millis 0 gives 621355968000000000, and 1 ms gives 10 000 more.
	 */
	static long ticks(long millis) {
		return millis * 10000 + 621355968000000000L;
	}

	/**
	 * The body is 4+8+8+1+8+4+2+4+8+4 = 51 bytes. The type 0xFE reads back as 254, which shows the
	 * type byte is read unsigned.
	 */
	static byte[] v2Body() {
		return le(51).putInt(7).putLong(ticks(CREATE)).putLong(ticks(EXPIRE)).put((byte) 0xFE)
				.putLong(13800000000L).putInt(-5).putShort((short) 300).putInt(2).putLong(0x7f000001L).putInt(99).array();
	}

	/** A V4 body up to the name: nonce, times, type, sid, pool, status, ip, id. */
	static ByteBuffer v4Head(int size) {
		// The fields take 4+8+8+1+4+2+4+8+4 = 43 bytes. size must leave room for the name length,
		// the name, the limit length and the limit that callers add.
		return le(size).putInt(7).putLong(ticks(CREATE)).putLong(ticks(EXPIRE)).put((byte) 2).putInt(3)
				.putShort((short) 4).putInt(5).putLong(6).putInt(8);
	}

	static byte[] withSha1(byte[] body) throws Exception {
		// The 20-byte digest goes right after the body.
		byte[] out = Arrays.copyOf(body, body.length + 20);
		System.arraycopy(MessageDigest.getInstance("SHA-1").digest(body), 0, out, body.length, 20);
		return out;
	}

	/** flag, expire 16 (so one trailing byte), the encrypted body, the trailing byte. */
	static String credential(int flag, ISSICrypto crypto, byte[] plain) {
		byte[] encrypted = crypto.Encrypt(plain);
		// The buffer holds 1 + 4 + the encrypted bytes + 1, and its last byte stays zero.
		return Base64.getEncoder().encodeToString(le(6 + encrypted.length).put((byte) flag).putInt(16).put(encrypted).array());
	}

	/**
	 * fail throws an AssertionError, which is not an Exception, so a call that does not throw
	 * still fails the test instead of being caught here.
	 */
	static void assertFails(String message, Callable call) {
		try {
			call.run();
			fail("no exception");
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	/**
	 * A local interface so that lambdas may throw checked exceptions.
	 */
	interface Callable {
		void run() throws Exception;
	}

	@Test
	public void v2BodyReadFieldByField() throws Exception {
		SignInInfoV2 v2 = SignInInfoV2Serializer.DeSerialize(v2Body());
		assertEquals(7, v2.getNonce());
		assertEquals(CREATE, v2.getCreateTime().getTime());
		assertEquals(EXPIRE, v2.getExpireTime().getTime());
		assertEquals(254, v2.getUserTypeV2());
		assertEquals(13800000000L, v2.getMobile());
		assertEquals(-5, v2.getSid());
		assertEquals(300, v2.getLogicalPoolId());
		assertEquals(2, v2.getUserStatusV2());
		assertEquals(0x7f000001L, v2.getUserIp());
		assertEquals(99, v2.getUserID());
		// 50 bytes, one short of the 51 the V2 layout needs, is rejected.
		assertFails("Invalid serialized SignInfoV2 bytes", () -> SignInInfoV2Serializer.DeSerialize(new byte[50]));
	}

	@Test
	public void v1BodyReadFieldByField() throws Exception {
		String[] texts = { "WebUser", "sip:1@example", "example", "10.0.0.1", "13800000000", "sid", "ok" };
		// The header is a total length of 200, then nine short lengths: five text lengths, 8 and 8
		// for the two tick times, 3 for sid and 2 for status. That makes 2 + 9 × 2 = 20 bytes. The
		// texts, times, sid and status use 67 more bytes, and the rest of the 200 stays zero.
		ByteBuffer b = le(200);
		b.putShort((short) 200);
		for (int i = 0; i < 5; i++) {
			b.putShort((short) texts[i].length());
		}
		b.putShort((short) 8).putShort((short) 8).putShort((short) 3).putShort((short) 2);
		for (int i = 0; i < 5; i++) {
			b.put(texts[i].getBytes("UTF-8"));
		}
		b.putLong(ticks(CREATE)).putLong(ticks(EXPIRE)).put("sid".getBytes()).put("ok".getBytes());
		SignInInfo v1 = SignInInfoSerializer.DeSerialize(b.array());
		assertEquals("WebUser", v1.getUserType());
		assertEquals("sip:1@example", v1.getUserUri());
		assertEquals("example", v1.getDomain());
		assertEquals("10.0.0.1", v1.getUserIp());
		assertEquals("13800000000", v1.getUserMobileNo());
		assertEquals(CREATE, v1.getSignInTime().getTime());
		assertEquals(EXPIRE, v1.getSignInTimeout().getTime());
		assertEquals("sid", v1.getUserSid());
		assertEquals("ok", v1.getUserStatus());
		// 100 bytes still hold all 87 written bytes, so the rejection comes from the declared
		// length of 200 not being met.
		assertFails("Invalid serialized SignInfo bytes", () -> SignInInfoSerializer.DeSerialize(Arrays.copyOf(b.array(), 100)));
	}

	@Test
	public void v4BodyReadFieldByField() throws Exception {
		// After the 43-byte head comes the name-length byte 0x83. Its high bit sets isMobileUser
		// and its low bits give the length 3. Then come "bob", a short limit length of 2 and "AB".
		byte[] body = v4Head(43 + 1 + 3 + 2 + 2).put((byte) (0x80 | 3)).put("bob".getBytes()).putShort((short) 2)
				.put("AB".getBytes()).array();
		SignInInfoV4 v4 = SignInInfoV4Serializer.DeSerialize(body);
		assertEquals(7, v4.getNonce());
		assertEquals(CREATE, v4.getCreateTime().getTime());
		assertEquals(EXPIRE, v4.getExpireTime().getTime());
		assertEquals(2, v4.getUserTypeV2());
		assertEquals(3, v4.getSid());
		assertEquals(4, v4.getLogicalPoolId());
		assertEquals(5, v4.getUserStatusV2());
		assertEquals(6, v4.getUserIp());
		assertEquals(8, v4.getUserID());
		assertTrue(v4.isMobileUser());
		assertEquals("bob", v4.getUserName());
		assertEquals("AB", v4.getUserLimit());
	}

	@Test
	public void v4BodyErrors() throws Exception {
		// 43 bytes end just before the name-length byte.
		assertFails("bytes is too short", () -> SignInInfoV4Serializer.DeSerialize(new byte[43]));
		// The name length is 5, but only 2 bytes follow.
		byte[] longName = v4Head(46).put((byte) 5).put("ab".getBytes()).array();
		assertFails("invalid user name length", () -> SignInInfoV4Serializer.DeSerialize(longName));
		// The name fits, but the two-byte limit length is missing.
		byte[] noLimit = v4Head(45).put((byte) 1).put("a".getBytes()).array();
		assertFails("bytes is too short", () -> SignInInfoV4Serializer.DeSerialize(noLimit));
		// The limit length is 2, but only one byte follows.
		byte[] longLimit = v4Head(48).put((byte) 1).put("a".getBytes()).putShort((short) 2).put((byte) 'x').array();
		assertFails("invalid user limit length", () -> SignInInfoV4Serializer.DeSerialize(longLimit));
	}

	@Test
	public void credentialDecryptsV2WithAesAndV1WithDes() throws Exception {
		// fromBase64String reads flag 8 and expire 16 from the header, and V2 decryption with the
		// AES key returns the mobile number.
		SSIAESCrypto aes = new SSIAESCrypto(AES_KEY);
		Credential c = Credential.fromBase64String(credential(8, aes, withSha1(v2Body())));
		assertEquals(8, c.getFlag());
		assertEquals(16, c.getExpire());
		assertEquals(13800000000L, c.decryptSignInInfoV2(aes).getMobile());

		SSIDESCrypto des = new SSIDESCrypto(new byte[8]);
		// The 38-byte V1 body declares length 38 and a user-type length of 2. The type is
		// therefore the two bytes at offset 20, right after the 20-byte length header.
		byte[] v1 = le(38).putShort((short) 38).putShort((short) 2).array();
		v1[20] = 'W';
		v1[21] = 'U';
		assertEquals("WU", Credential.fromBase64String(credential(0, des, v1)).decryptSignInInfoV1(des).getUserType());
		// The same body under flag 8 is refused by decryptSignInInfoV1, so the flag decides which
		// decrypt method accepts a credential.
		assertFails("Credential Version Incompatible",
				() -> Credential.fromBase64String(credential(8, des, v1)).decryptSignInInfoV1(des));
	}

	@Test
	public void credentialV4VersionAndChecksum() throws Exception {
		SSIAESCrypto aes = new SSIAESCrypto(AES_KEY);
		// A name length of 0 and a limit length of 0 give an empty user name. The SHA-1 is
		// appended as V4 requires.
		byte[] body = withSha1(v4Head(43 + 1 + 2).put((byte) 0).putShort((short) 0).array());
		assertEquals("", Credential.fromBase64String(credential(9, aes, body)).decryptSignInInfoV4(aes).getUserName());
		// Flag 1 is refused for V4, while flag 9 is accepted.
		assertFails("Credential Version Incompatible",
				() -> Credential.fromBase64String(credential(1, aes, body)).decryptSignInInfoV4(aes));
		// Changing one body byte after the hash was taken makes the checksum check fail.
		body[0]++;
		assertFails("Has Sum Invalid", () -> Credential.fromBase64String(credential(9, aes, body)).decryptSignInInfoV4(aes));
	}
}
