/*
 * Decodes a Base64 credential from argument C and picks an AES key slot from its flag byte. It
 * then decrypts the sign-in payload and writes the user name and a shifted expire time into the
 * message body. Keys come from the shared CipherManager. If the first decryption fails, the
 * manager is reloaded and the same slot is tried once more, so a key changed since the last load
 * is still used.
 */
package com.brinofen.prt.atc;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessageContext;
import com.brinofen.prt.fx.ssi.auth.Credential;
import com.brinofen.prt.fx.ssi.auth.SSIAESCrypto;
import com.brinofen.prt.fx.ssi.auth.SignInInfoV4;
import com.brinofen.prt.fx.ssi.auth.Util;
import com.brinofen.prt.service.CipherManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class DescryptSignInfoV4 {
    /**
     * Maps flag values to key slots. Flags 0, 12, 8 and 28 use slot 0, the next value of each
     * group uses slot 1, and the one after uses slot 2. For example, flag 13 gives slot 1. Any
     * other flag makes execute return -1.
     */
    private static HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
    static {
        map.put(0, 0);
        map.put(1, 1);
        map.put(2, 2);
        map.put(12, 0);
        map.put(13, 1);
        map.put(14, 2);
        map.put(8, 0);
        map.put(9, 1);
        map.put(10, 2);
        map.put(28, 0);
        map.put(29, 1);
        map.put(30, 2);
    }

    static ThreadLocal<DateFormat> format = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"));

    /**
     * Returns -1 when the Base64 cannot be read as a credential, when its flag has no key index, or
     * when decryption fails twice. On success it writes MBL_NO and CREAT_TIME.
     */
    public int execute(HiATLParam argsMap, HiMessageContext ctx) throws HiException {
        String cvalue = HiArgUtils.getStringNotNull(argsMap, "C");
        // URL form decoding turns '+' into a space, so spaces are turned back into '+' before
        // Base64 decoding.
        cvalue = cvalue.trim().replaceAll(" ", "+");
        Credential c = null;
        try {
            c = Credential.fromBase64String(cvalue);
        } catch (Exception e1) {
            Logger _log = HiLog.getErrorLogger("SSO.log");
            _log.error("fromBase64String错误", e1);
            return -1;
        }
        // The single flag byte is read as an int, which then keys the slot map.
        int flag = Util.oneByte2Int(c.getFlag());
        Integer index = map.get(flag);
        if (index == null) {
            HiLog.getErrorLogger("SSO.log").error("flag错误: " + flag);
            return -1;
        }
        CipherManager manager = CipherManager.getInstance();
        SSIAESCrypto crypto = manager.getKey(index);
        try {
            SignInInfoV4 v4 = c.decryptSignInInfoV4(crypto);
            out(ctx, v4);
        } catch (Exception e) {//解密失败，尝试强制刷新密钥后在解密一次
            // Forces a fresh key load before the one retry. A second failure is logged and gives
            // -1.
            manager.reload();
            crypto = manager.getKey(index);
            try {
                SignInInfoV4 v4 = c.decryptSignInInfoV4(crypto);
                out(ctx, v4);
            }catch (Exception ee){
                Logger _log = HiLog.getErrorLogger("SSO.log");
                _log.error("解密错误", ee);
                return -1;
            }
        }

        return 0;
    }

    private void out(HiMessageContext ctx, SignInInfoV4 v4) {
        HiETF etf = ctx.getCurrentMsg().getETFBody();
        etf.setChildValue("MBL_NO", v4.getUserName());

        Calendar cal = Calendar.getInstance();
        cal.setTime(v4.getExpireTime());
        // CREAT_TIME is the expire time plus eight hours. For example, 2020/01/01 02:00:00 is
        // written as 2020/01/01 10:00:00.
        cal.add(Calendar.HOUR, 8);

        etf.setChildValue("CREAT_TIME", format.get().format(cal.getTime()));

    }
}
