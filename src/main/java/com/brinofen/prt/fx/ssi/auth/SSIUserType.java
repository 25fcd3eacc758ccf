/*
 * String constants for user types; SignInInfo defaults to None, and the private constructor blocks
 * instances.
 */
package com.brinofen.prt.fx.ssi.auth;

public class SSIUserType {
	public static final String None = "None";
	public static final String WebUser = "WebUser";
	public static final String AppUser = "AppUser";
	public static final String WapUser = "WapUser";

	private SSIUserType() {

	}
}
