/*
 * Integer user-type codes, each a distinct bit; SignInInfoV2 starts at None, SignInInfoV4 at
 * PCClient.
 */
package com.brinofen.prt.fx.ssi.auth;

public class SSIUserTypeV2 {
    public static final int None = 0x0;
    public static final int WebBrowser = 0x1;
    public static final int PCClient = 0x2;
    public static final int WapClient = 0x4;

    private SSIUserTypeV2() {

    }
}
