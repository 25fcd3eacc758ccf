/*
 * Calls HiBUSXmlParam.reload and returns 0 once it completes, so callers can refresh those
 * parameters on demand.
 */
package com.brinofen.prt.atc;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessageContext;
import com.brinofen.prt.utils.HiBUSXmlParam;

public class ReLoadProperties {
    public int execute(HiATLParam argsMap, HiMessageContext ctx)
            throws HiException {
        HiBUSXmlParam.reload();
        return 0;

    }
}
