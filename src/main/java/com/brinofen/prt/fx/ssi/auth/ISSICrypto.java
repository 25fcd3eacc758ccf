/*
 * Symmetric cipher contract with a settable key, used by Credential to decrypt credential
 * payloads.
 */
package com.brinofen.prt.fx.ssi.auth;

public interface ISSICrypto {
	public abstract byte[] Decrypt(byte encryptedBytes[]);

	public abstract byte[] Encrypt(byte plainBytes[]);

	public abstract void setKey(byte value[]);
}
