/*
 * Counts the consecutive fields GRPNAME_1, GRPNAME_2, and so on, in the message body, and writes
 * the count into the field named by COUNT.
 */
package com.brinofen.prt.atc;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessageContext;

public class GroupLength {
    private static Logger log = HiLog.getLogger("ATC.trc");

    public int execute(HiATLParam argsMap, HiMessageContext ctx)
            throws HiException {
        String groupname = HiArgUtils.getStringNotNull(argsMap, "GRPNAME");
        String num_nm = HiArgUtils.getStringNotNull(argsMap, "COUNT");

        HiETF etf = ctx.getCurrentMsg().getETFBody();
        int i = 1;

        // Stops at the first gap. For example, with A_1, A_2 and A_4 present the count is 2, and
        // with A_1 absent it is 0.
        while (etf.isExist(groupname + "_" + i)) {
            i += 1;
        }
        if (log.isDebugEnabled()) {
            log.debug(groupname + "数组长度为" + (i - 1));
        }
        etf.setChildValue(num_nm, String.valueOf(i - 1));

        return 0;
    }
}
