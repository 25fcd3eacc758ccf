/*
 * Holds the fields decoded from a V4 credential payload; Credential.decryptSignInInfoV4 passes the
 * whole hash-checked decrypted buffer to FromBinary, which hands it to
 * SignInInfoV4Serializer.DeSerialize. Compared with SignInInfoV2 it keeps nonce, the two dates,
 * user type, sid, pool id, status, IP and user ID, drops mobile, and adds isMobileUser, userLimit
 * and userName.
 */
package com.brinofen.prt.fx.ssi.auth;

import java.util.Date;

public class SignInInfoV4 {


   private int nonce;
    /**
     * Read through isMobileUser() and written through setMobileUser, following the JavaBean
     * boolean naming.
     */
    private boolean isMobileUser;
    /**
     * userLimit and userName are plain strings with no default, so they read as null until set.
     */
    private String userLimit;
    private Date createTime;
    private Date expireTime;
    /**
     * Starts as SSIUserTypeV2.PCClient (2), unlike SignInInfoV2, which starts at None.
     */
    private int userTypeV2 = SSIUserTypeV2.PCClient;
    private String userName;
    private int sid;
    private int logicalPoolId;
    private int userStatusV2;
    private long userIp;
    private long userID;

    public int getNonce() {
        return this.nonce;
    }

    public void setNonce(final int nonce) {
        this.nonce = nonce;
    }

    public boolean isMobileUser() {
        return this.isMobileUser;
    }

    public void setMobileUser(final boolean isMobileUser) {
        this.isMobileUser = isMobileUser;
    }

    public String getUserLimit() {
        return this.userLimit;
    }

    public void setUserLimit(final String userLimit) {
        this.userLimit = userLimit;
    }

    public Date getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(final Date createTime) {
        this.createTime = createTime;
    }

    public Date getExpireTime() {
        return this.expireTime;
    }

    public void setExpireTime(final Date expireTime) {
        this.expireTime = expireTime;
    }

    public int getUserTypeV2() {
        return this.userTypeV2;
    }

    public void setUserTypeV2(final int userTypeV2) {
        this.userTypeV2 = userTypeV2;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }


    public int getSid() {
        return this.sid;
    }

    public void setSid(final int sid) {
        this.sid = sid;
    }

    public int getLogicalPoolId() {
        return this.logicalPoolId;
    }

    public void setLogicalPoolId(final int logicalPoolId) {
        this.logicalPoolId = logicalPoolId;
    }

    public int getUserStatusV2() {
        return this.userStatusV2;
    }

    public void setUserStatusV2(final int userStatusV2) {
        this.userStatusV2 = userStatusV2;
    }

    public long getUserIp() {
        return this.userIp;
    }

    public void setUserIp(final long userIp) {
        this.userIp = userIp;
    }

    public long getUserID() {
        return this.userID;
    }

    /**
     * Takes a full long, unlike the int setter on SignInInfoV2.
     */
    public void setUserID(final long userID) {
        this.userID = userID;
    }

    public byte[] ToBinary() throws Exception {
        return SignInInfoV4Serializer.Serialize(this);
    }

    /**
     * Parses from offset 0, the form Credential uses; the two-argument overload starts at any
     * offset.
     */
    public static SignInInfoV4 FromBinary(final byte[] buffer) throws Exception {
        return FromBinary(buffer, 0);
    }

    public static SignInInfoV4 FromBinary(final byte[] buffer, final int offset) throws Exception {
        return SignInInfoV4Serializer.DeSerialize(buffer, offset);
    }
}
