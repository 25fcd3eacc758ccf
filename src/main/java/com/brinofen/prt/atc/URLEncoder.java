/*
 * URL-encodes the URL argument and writes the result to the field named by RESULTE, or to DEURL by
 * default. This is the reverse of URLDecoder.
 */
package com.brinofen.prt.atc;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessageContext;

public class URLEncoder {

    public int execute(HiATLParam argsMap, HiMessageContext ctx)
            throws HiException {
        String url = HiArgUtils.getStringNotNull(argsMap, "URL");
        String resulte = argsMap.get("RESULTE");
        if (resulte == null || "".equals(resulte))
            resulte = "DEURL";
        // Form encoding with the platform default charset: spaces become '+' and reserved
        // characters become %XX. For example, "a b&c" becomes a+b%26c.
        String deurl = java.net.URLEncoder.encode(url);
        HiETF etf = ctx.getCurrentMsg().getETFBody();
        etf.setChildValue(resulte, deurl);

        return 0;
    }

}
