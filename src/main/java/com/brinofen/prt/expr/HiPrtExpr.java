/*
 * Expression functions that read or reload public parameters through HiBUSXmlParam.
 */
package com.brinofen.prt.expr;

import com.brinofen.exception.HiException;
import com.brinofen.prt.utils.HiBUSXmlParam;

public class HiPrtExpr {
    /**
     * Two or three arguments pick the matching getProperty overload, and one or more than three
     * use only the first; none raises error 215110.
     */
    public static String GETPUBPARA(Object statContext, String[] elm) throws HiException {
        if (elm.length < 1) {
            throw new HiException("215110", "GETPUBPARA");
        }
        if (elm.length == 2) {
            return HiBUSXmlParam.getProperty(elm[0], elm[1]);
        } else if (elm.length == 3) {
            return HiBUSXmlParam.getProperty(elm[0], elm[1], elm[2]);
        }
        return HiBUSXmlParam.getProperty(elm[0]);
    }
    public static String RELOADPUBPARA(Object statContext) throws HiException {
        HiBUSXmlParam.reload();
        return "1";
    }
}
