/*
 * Holds the sign-in fields decoded from a V1 credential; FromBinary hands the bytes to
 * SignInInfoSerializer.DeSerialize, which fills the fields through the setters. String fields
 * start empty, the user type starts as SSIUserType.None and both dates start null.
 */
package com.brinofen.prt.fx.ssi.auth;

import java.util.Date;

public class SignInInfo {

	private static final String emptyString = "";
	/**
	 * Null, so the two date fields read back as null until set.
	 */
	private static final Date minDateValue = null;
	private String userUri = SignInInfo.emptyString;
	/**
	 * Defaults to an SSIUserType string, but the deserializer stores whatever text the buffer
	 * carries.
	 */
	private String userType = SSIUserType.None;
	private String domain = SignInInfo.emptyString;
	private Date signInTime = SignInInfo.minDateValue;
	private Date signInTimeout = SignInInfo.minDateValue;
	private String userIp = SignInInfo.emptyString;
	private String userMobileNo = SignInInfo.emptyString;
	private String userStatus = SignInInfo.emptyString;
	/**
	 * Filled from the string whose length sits in header slot 8; userStatus uses slot 9.
	 */
	private String userSid = SignInInfo.emptyString;

	public String getUserUri() {
		return this.userUri;
	}

	public void setUserUri(final String userUri) {
		this.userUri = userUri;
	}

	public String getUserType() {
		return this.userType;
	}

	public void setUserType(final String userType) {
		this.userType = userType;
	}

	public String getDomain() {
		return this.domain;
	}

	public void setDomain(final String domain) {
		this.domain = domain;
	}

	public Date getSignInTime() {
		return this.signInTime;
	}

	public void setSignInTime(final Date signInTime) {
		this.signInTime = signInTime;
	}

	public Date getSignInTimeout() {
		return this.signInTimeout;
	}

	public void setSignInTimeout(final Date signInTimeout) {
		this.signInTimeout = signInTimeout;
	}

	public String getUserIp() {
		return this.userIp;
	}

	public void setUserIp(final String userIp) {
		this.userIp = userIp;
	}

	public String getUserMobileNo() {
		return this.userMobileNo;
	}

	public void setUserMobileNo(final String userMobileNo) {
		this.userMobileNo = userMobileNo;
	}

	public String getUserStatus() {
		return this.userStatus;
	}

	public void setUserStatus(final String userStatus) {
		this.userStatus = userStatus;
	}

	public String getUserSid() {
		return this.userSid;
	}

	/**
	 * Stores userSid; note the lower-case s in the setter name when calling it.
	 */
	public void setUsersid(final String usersid) {
		this.userSid = usersid;
	}

	public byte[] ToBinary() throws Exception {
		return SignInInfoSerializer.Serialize(this);
	}

	/**
	 * Reads from offset 0 of the buffer, the form Credential.decryptSignInInfoV1 uses.
	 */
	public static SignInInfo FromBinary(byte[] plainBuffer) throws Exception {
		return FromBinary(plainBuffer, 0);
	}

	public static SignInInfo FromBinary(final byte[] plainBuffer, final int offset) throws Exception {
		return SignInInfoSerializer.DeSerialize(plainBuffer, offset);
	}
}
