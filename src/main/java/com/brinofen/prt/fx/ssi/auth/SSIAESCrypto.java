/*
 * Implements ISSICrypto with AES in CBC mode and PKCS5 padding, using the IV field and the key
 * given at construction or by setKey. Each call builds a new Cipher, so instances keep no cipher
 * state between calls.
 */
package com.brinofen.prt.fx.ssi.auth;

import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SSIAESCrypto implements ISSICrypto {
	private byte[] _iV = { 85, 60, 12, 116, 99, -67, -83, 19, -118, -73, -24,
			-8, 82, -24, -56, -14 };

	// placeholder key; replaced by the constructor argument
	private byte[] _key = new byte[32];

	public SSIAESCrypto(final byte[] key) {
		if (key == null)
			throw new NullPointerException("key must not be null!");
		this._key = key;
	}

	@Override
	public byte[] Decrypt(final byte[] encryptedBytes) {
		return this.compute(Cipher.DECRYPT_MODE, encryptedBytes);
	}

	@Override
	public byte[] Encrypt(final byte[] plainBytes) {
		return this.compute(Cipher.ENCRYPT_MODE, plainBytes);
	}

	/**
	 * Any failure, such as a key that is not 16, 24 or 32 bytes or bad padding on decrypt, is
	 * logged to the SSO.log error logger and returns null instead of throwing.
	 */
	private byte[] compute(final int mode, final byte[] rawBytes) {
		try {
			final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			final SecretKeySpec keySpec = new SecretKeySpec(this._key, "AES");
			final IvParameterSpec ivSpec = new IvParameterSpec(this._iV);
			cipher.init(mode, keySpec, ivSpec);
			return cipher.doFinal(rawBytes);
		} catch (Exception ex) {
			Logger log = HiLog.getErrorLogger("SSO.log");
			log.error("解密错误", ex);
			return null;
		}
	}

	@Override
	public void setKey(final byte[] value) {
		if (value != null) {
			this._key = value;
		}
	}
}
