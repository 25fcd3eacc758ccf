// Stand-in for the brinofen platform's transaction context: the current message and the database.
package com.brinofen.message;

import com.brinofen.database.HiDataBaseUtil;
import com.brinofen.exception.HiException;

public class HiMessageContext extends HiContext {
	private final HiMessage msg = new HiMessage();

	public HiMessage getCurrentMsg() {
		return msg;
	}

	/** A new util on a fresh connection each call; the caller closes it. */
	public HiDataBaseUtil getDataBaseUtil() throws HiException {
		return new HiDataBaseUtil();
	}
}
