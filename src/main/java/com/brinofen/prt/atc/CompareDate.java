/*
 * Adds TIME seconds to the DATE timestamp, compares the result with DATE_2 and writes the result
 * into the body field named by RESULTE. Both dates must match yyyy/MM/dd HH:mm:ss. Any failure
 * while reading arguments, parsing or writing is logged and returns -1.
 */
package com.brinofen.prt.atc;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessageContext;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 将DATE加上TIME秒后与DATE_2比较，比较结果(compareTo)写入RESULTE
 */
public class CompareDate {
    /**
     * One formatter per thread, because a SimpleDateFormat keeps parse state and cannot be shared
     * by concurrent calls.
     */
    static ThreadLocal<DateFormat> format = ThreadLocal.withInitial(() -> new SimpleDateFormat(
            "yyyy/MM/dd HH:mm:ss"));

    public int execute(HiATLParam argsMap, HiMessageContext ctx)
            throws HiException {
        try {
            String strdate = HiArgUtils.getStringNotNull(argsMap, "DATE");
            String strdatecompared = HiArgUtils.getStringNotNull(argsMap, "DATE_2");
            // TIME may be negative to move DATE back. A non-integer value throws
            // NumberFormatException, which ends in -1.
            int time = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "TIME"));
            String resulteName = HiArgUtils.getStringNotNull(argsMap, "RESULTE");
            Date date = format.get().parse(strdate);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            Date dateCompared = format.get().parse(strdatecompared);
            Calendar calendarCompared = Calendar.getInstance();
            calendarCompared.setTime(dateCompared);

            calendar.add(Calendar.SECOND, time);

            HiETF etf = ctx.getCurrentMsg().getETFBody();
            // The sign gives the order. For example, DATE 2020/01/01 10:00:00 with TIME 60,
            // against DATE_2 2020/01/01 10:00:30, writes a positive value (1).
            etf.setChildValue(resulteName, String.valueOf(calendar.compareTo(calendarCompared)));
        } catch (Exception e) {
        	Logger _log = HiLog.getErrorLogger("SYS.log");	
        	_log.error("比较日期报错"+ e.getMessage());
            return -1;
        }
        return 0;
    }
}
