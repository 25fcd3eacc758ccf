/*
 * Checks CHK_STR against a fixed set of ASCII and full-width punctuation. It returns 1 when the
 * string contains any character from the set, 0 when it contains none, and -1 when the input is
 * blank.
 */
package com.brinofen.prt.atc;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessageContext;

import org.apache.commons.lang.StringUtils;

public class HiStringUtil {
    private static Logger log = HiLog.getLogger("ATC.trc");

    /**
     * Each character is a forbidden symbol on its own. The escapes put the backslash and the
     * double quote into the set.
     */
    private static String sillegalString = "/-*'&^%!@#$“”|~?+:;\\\\=<>.,{}[]_\\\"～！＠＃￥％＾＆×（）……＋｛｝｜：”《》？·－＝〔〕、；’，。、";

    public int IsValidString(HiATLParam args, HiMessageContext ctx)
            throws HiException {
        int iRet = -1;
        int illegalSymbolPosition;


        String scheckString = HiArgUtils.getStringNotNull(args,
                "CHK_STR");

        // Blank means null, empty or whitespace only. Such input is logged and rejected with -1.
        if (StringUtils.isBlank(scheckString)) {
        	Logger _log = HiLog.getLogger("SYS.log");	
        	_log.error("字符检查输入的参数为空");
            return -1;
        }

        int illegalSymbolNumber = sillegalString.length();

        illegalSymbolPosition = 0;
        //判断是否含有非法字符
        if (log.isInfoEnabled())
            log.info("sillegalString's length " + illegalSymbolNumber);
        // Walks the symbol set, not the input, and stops at the first symbol found anywhere. For
        // example, "ab_c" gives 1 once '_' is reached.
        for (int i = 0; i < illegalSymbolNumber; i++) {
            String str = sillegalString.substring(i, i + 1);
            illegalSymbolPosition = scheckString.indexOf(str);
            if (log.isInfoEnabled())
                log.info("illegalSymbolPosition's value "
                        + illegalSymbolPosition);
            if (illegalSymbolPosition >= 0) {
                if (log.isInfoEnabled())
                    log.info("illegalSymbolPosition's value >0 the i value= "
                            + i);
                iRet = 1;
                break;
            }
        }
        // The position is still negative only when no symbol matched, so the result 0 is set only
        // then.
        if (illegalSymbolPosition < 0)
            iRet = 0;
        return iRet;
    }
}
