/*
 * Parses a base64 credential into a flag byte, an int expire value and an encrypted payload, then
 * decrypts that payload with a supplied ISSICrypto into a SignInInfo, SignInInfoV2 or
 * SignInInfoV4. Bit value 8 of the flag selects the format: set for V2 and V4, clear for V1. The
 * V2 and V4 paths check that the last 20 decrypted bytes equal the SHA-1 hash of the bytes before
 * them before parsing.
 */
package com.brinofen.prt.fx.ssi.auth;

import java.io.IOException;

public class Credential {
    private byte flag;
    private byte[] encryptedBuffer;
    private int expire;

    /**
     * Instances are built by fromBase64String, which fills the fields directly.
     */
    private Credential() {
    }

    public byte getFlag() {
        return this.flag;
    }

    public void setFlag(final byte _flag) {
        this.flag = _flag;
    }

    public int getExpire() {
        return this.expire;
    }

    public void setExpire(final int _expire) {
        this.expire = _expire;
    }

    public String toBase64String() throws Exception {
        throw new Exception("Not implement!");
    }

    /**
     * Layout is byte 0 flag, bytes 1 to 4 expire, then the encrypted part, then one or two
     * trailing bytes that are not kept. For 40 bytes with expire low nibble 0, encryptedSize is 40
     * - 5 - 1 = 34, copied from index 5.
     */
    public static Credential fromBase64String(final String s) throws IOException {
        final byte[] data = Util.base64Decode(s);
        final Credential c = new Credential();
        c.setFlag(data[0]);
        c.expire = Util.getIntDotNet(data, 1);
        // the low nibble of expire decides whether 1 or 2 trailing bytes follow the encrypted part
        final int rot = c.expire & 15;
        final int len = (rot == 0) ? 1 : 2;
        final int encryptedSize = data.length - 5 - len;
        c.encryptedBuffer = new byte[encryptedSize];
        System.arraycopy(data, 5, c.encryptedBuffer, 0, encryptedSize);
        return c;
    }

    public static Credential encryptFromSignInInfoV2(final byte flag, final ISSICrypto crypto, final SignInInfoV2 v2)
            throws Exception {
        throw new Exception("Not implement!");
    }

    public SignInInfoV4 decryptSignInInfoV4(final ISSICrypto crypto) throws Exception {
        if ((this.flag & 8) != 0x8) {
            throw new Exception("Credential Version Incompatible");
        }
        final byte[] plainBuffer = crypto.Decrypt(this.encryptedBuffer);
        // The hash covers everything except the trailing 20 bytes, which hold the expected digest;
        // any mismatching byte rejects the buffer.
        final byte[] shaBuffer = Util.computeSHA1Hash(plainBuffer, 0, plainBuffer.length - 20);
        if (shaBuffer == null) {
            throw new Exception("Has Sum Invalid");
        }
        if (shaBuffer.length != 20) {
            throw new Exception("SHA1 Hased buffer invalid");
        }
        for (int i = 0; i < 20; ++i) {
            if (shaBuffer[i] != plainBuffer[plainBuffer.length - 20 + i]) {
                throw new Exception("Has Sum Invalid");
            }
        }
        // The whole decrypted buffer, hash included, is passed on and parsed from offset 0.
        return SignInInfoV4.FromBinary(plainBuffer);
    }

    public SignInInfoV2 decryptSignInInfoV2(final ISSICrypto crypto) throws Exception {
        if ((this.flag & 8) != 0x8) {
            throw new Exception("Credential Version Incompatible");
        }
        final byte[] plainBuffer = crypto.Decrypt(this.encryptedBuffer);
        if (plainBuffer.length < 20) {
            throw new Exception("Has sum invalid!");
        }
        final byte[] shaBuffer = Util.computeSHA1Hash(plainBuffer, 0, plainBuffer.length - 20);
        if (shaBuffer == null) {
            throw new Exception("Has Sum Invalid");
        }
        if (shaBuffer.length != 20) {
            throw new Exception("SHA1 Hased buffer invalid");
        }
        for (int i = 0; i < 20; ++i) {
            if (shaBuffer[i] != plainBuffer[plainBuffer.length - 20 + i]) {
                throw new Exception("Has Sum Invalid");
            }
        }
        final SignInInfoV2 v2 = SignInInfoV2.FromBinary(plainBuffer);
        return v2;
    }

    public static Credential encryptFromSignInInfoV1(final byte flag, final ISSICrypto crypto, final SignInInfo v1)
            throws Exception {
        throw new Exception("Not implement!");
    }

    public SignInInfo decryptSignInInfoV1(final ISSICrypto crypto) throws Exception {
        // V1 credentials need bit value 8 clear and carry no hash, so the decrypted bytes go
        // straight to the parser.
        if ((this.flag & 8) != 0x0) {
            throw new Exception("Credential Version Incompatible");
        }
        final byte[] plainBuffer = crypto.Decrypt(this.encryptedBuffer);
        return SignInInfo.FromBinary(plainBuffer);
    }
}
