/*
 * URL-decodes the DEURL argument and writes the result to the body field named by RESULTE, or to
 * URL when RESULTE is missing or empty.
 */
package com.brinofen.prt.atc;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessageContext;

public class URLDecoder {

	public int execute(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {
		String deurl = HiArgUtils.getStringNotNull(argsMap, "DEURL");
		String resulte = argsMap.get("RESULTE");
		if (resulte == null || "".equals(resulte))
			resulte = "URL";
		// The one-argument decode uses the platform default charset and turns '+' into a space.
		// For example, a%20b+c becomes "a b c".
		String url = java.net.URLDecoder.decode(deurl);
		HiETF etf = ctx.getCurrentMsg().getETFBody();
		etf.setChildValue(resulte, url);
		return 0;
	}
}
