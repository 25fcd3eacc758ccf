// Stand-in for the brinofen platform's logging (hilog4j): hands each named log on to java.util.logging.
package com.brinofen.hilog4j;

public class HiLog {
	public static Logger getLogger(String name) {
		return new Logger(java.util.logging.Logger.getLogger(name));
	}

	public static Logger getErrorLogger(String name) {
		return getLogger(name);
	}
}
