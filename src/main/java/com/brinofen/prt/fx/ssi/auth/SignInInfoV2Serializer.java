/*
 * Decodes a fixed 51-byte record into a SignInInfoV2, reading ten fields in order and advancing
 * offset by each field's width.
 */
package com.brinofen.prt.fx.ssi.auth;

public class SignInInfoV2Serializer {

    private SignInInfoV2Serializer() {
    }

    /**
     * Sum of the field widths read below: 4+8+8+1+8+4+2+4+8+4 = 51.
     */
    private static final int bytesLength = 51;

    public static byte[] Serialize(final SignInInfoV2 info) throws Exception {
        throw new Exception("Not implement!");
    }

    public static SignInInfoV2 DeSerialize(final byte[] bytes) throws Exception {
        return DeSerialize(bytes, 0);
    }

    public static SignInInfoV2 DeSerialize(final byte[] bytes, int offset) throws Exception {
        if (bytes == null) {
            throw new Exception("bytes should not be null");
        }
        // Counts every byte after offset, so a buffer with trailing bytes, such as the 20-byte
        // hash Credential leaves in place, passes and those bytes are ignored.
        if (bytes.length - offset < bytesLength) {
            throw new Exception("Invalid serialized SignInfoV2 bytes");
        }
        final SignInInfoV2 info = new SignInInfoV2();
        info.setNonce(Util.getIntDotNet(bytes, offset));
        offset += 4;
        info.setCreateTime(Util.dotNetTicks2JavaDate(Util.getLongDotNet(bytes, offset)));
        offset += 8;
        info.setExpireTime(Util.dotNetTicks2JavaDate(Util.getLongDotNet(bytes, offset)));
        offset += 8;
        // Relative to the start, userType sits at byte 20, mobile at 21, sid at 29, logicalPoolId
        // at 33, status at 35, userIp at 39 and userID at 47.
        info.setUserTypeV2(Util.oneByte2Int(bytes[offset]));
        offset += 1;
        info.setMobile(Util.getLongDotNet(bytes, offset));
        offset += 8;
        info.setSid(Util.getIntDotNet(bytes, offset));
        offset += 4;
        info.setLogicalPoolId(Util.getShortDotNet(bytes, offset));
        offset += 2;
        info.setUserStatusV2(Util.getIntDotNet(bytes, offset));
        offset += 4;
        info.setUserIp(Util.getLongDotNet(bytes, offset));
        offset += 8;
        info.setUserID(Util.getIntDotNet(bytes, offset));

        return info;
    }
}
