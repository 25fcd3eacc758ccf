/*
 * Loads AES keys from a database table, ordered by key flag, into a shared list so that callers
 * can select a key by its position. getInstance builds a new manager and reloads it on first use,
 * and again on any later call after a failed query has set needReload. getKey reads the current
 * list and returns null for an index past its end.
 */
package com.brinofen.prt.service;

import com.brinofen.database.HiDataBaseUtil;
import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessageContext;
import com.brinofen.prt.fx.ssi.auth.SSIAESCrypto;
import com.brinofen.prt.fx.ssi.auth.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 密钥管理器
 */
public class CipherManager {

	private Logger _log = HiLog.getLogger("SSO.trc");
	private static CipherManager instance = null;

	/**
	 * Each reload publishes a freshly built list by assigning this field, and volatile makes the
	 * new reference visible to other threads.
	 */
	private static volatile List<SSIAESCrypto> list = new ArrayList<SSIAESCrypto>();

	/**
	 * Set again when the query fails, so the next getInstance call builds a new manager and
	 * retries the load.
	 */
	private static boolean needReload = true;

	public static synchronized CipherManager getInstance() {
		if (instance == null || needReload) {
			instance = new CipherManager();
			instance.reload();
			needReload = false;
		}
		return instance;
	}

	/**
	 * 通过不同的Flag来获取不同的Key
	 * 
	 * @param index 密钥序号
	 * @return SSIAESCrypto
	 */
	public SSIAESCrypto getKey(int index) {
		// Reading the field once keeps the size check and the get on the same list, even if a
		// reload assigns a new one in between.
		List<SSIAESCrypto> keys = list;
		if (index < keys.size()) {
			return keys.get(index);
		} else {
			// 写日志
			HiLog.getErrorLogger("SSO.log");
			_log.error("SSO GET KEY HAS IndexOutOfBoundsExecption, INDEX IS " + index);
		}
		return null;
	}

	/**
	 * Returns one map per row, keyed by column name. After a query error it returns the empty
	 * list, which createKey rejects, so the previous keys stay in use.
	 */
	private List<HashMap> rearchDB() {
		List<HashMap> array = new ArrayList<HashMap>();
		HiDataBaseUtil dbUtil = null;
		try {
			// 从数据库读取 密钥
			String sqlstr = "select KEY_DASE64 from PTSTFEIXINKEY order by key_flag";
			HiMessageContext ctx = (HiMessageContext) HiContext.getCurrentContext();
			dbUtil = ctx.getDataBaseUtil();
			array = dbUtil.execQuery(sqlstr);
		} catch (HiException e) {
			needReload = true;
			// 写日志
			HiLog.getErrorLogger("SSO.log");
			_log.error("SSO GET KEY HAVE a SQL ERROR  ", e);
			return array;
		} finally {
			if (dbUtil != null) {
				dbUtil.close();
			}
		}
		return array;
	}

	private void createKey(List<HashMap> array) {

		if (array == null || array.size() < 1) {
			_log.error("SSO KEY SIZE IS NULL!");
			return;
		}
		// 生成密钥
		List<SSIAESCrypto> keys = new ArrayList<SSIAESCrypto>();
		int len = array.size();
		try {
			for (int i = 0; i < len; i++) {
				String value = (String) array.get(i).get("KEY_DASE64");
				if (_log.isInfoEnabled())
					_log.info("input key loaded, index " + i);
				byte key[] = Util.base64Decode(value);
				SSIAESCrypto crypto = new SSIAESCrypto(key);
				if (_log.isInfoEnabled())
					_log.info("crypto value is " + crypto.toString());
				keys.add(crypto);
			}
		} catch (IOException e) {
			// 写日志
			HiLog.getErrorLogger("SSO.log");
			_log.error("SSO KEY Has IOException", e);
			return;
		} finally {
			// This also runs after an IOException, so keys decoded before the failing row are
			// still published.
			list = keys;
		}
	}

	public void reload() {
		List<HashMap> array = rearchDB();
		createKey(array);
	}
}
