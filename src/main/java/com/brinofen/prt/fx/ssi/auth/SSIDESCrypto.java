/*
 * Implements ISSICrypto with DES in CBC mode and PKCS5 padding, using the 8-byte IV field and the
 * key from the constructor or setKey, with a new Cipher per call.
 */
package com.brinofen.prt.fx.ssi.auth;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SSIDESCrypto implements ISSICrypto {
	private byte[] _iV = { -29, 105, 0x05, 40, -94, -98, -113, -100 };
	private byte[] _key = null;

	public SSIDESCrypto(final byte[] key) {
		if (key == null)
			throw new NullPointerException("key must not be null!");
		this._key = key;
	}

	@Override
	public byte[] Decrypt(final byte[] encryptedBytes) {
		return compute(Cipher.DECRYPT_MODE, encryptedBytes);
	}

	@Override
	public byte[] Encrypt(final byte[] plainBytes) {
		return this.compute(Cipher.ENCRYPT_MODE, plainBytes);
	}

	/**
	 * DES needs an 8-byte key; a wrong key or any other failure prints the stack trace and returns
	 * null rather than throwing.
	 */
	private byte[] compute(final int mode, final byte[] rawBytes) {
		try {
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeySpec keySpec = new SecretKeySpec(this._key, "DES");
			IvParameterSpec ivSpec = new IvParameterSpec(_iV);
			cipher.init(mode, keySpec, ivSpec);
			return cipher.doFinal(rawBytes);
		} catch (Exception ex) {
           ex.printStackTrace();
           return null;
		}
	}

	@Override
	public void setKey(final byte[] value) {
		// A null key is ignored, keeping the previous one.
		if (value != null) {
			this._key = value;
		}
	}
}
