/*
 * Holds one process-wide key-value store: a single eagerly created instance wraps a HashMap that
 * every caller shares through getInstance.
 */
package com.brinofen.prt.utils;

import java.util.HashMap;

/**
	单例的键值存取表，用于存放和读取参数
 */
public class ApplicationMap {
	private static ApplicationMap instance = new ApplicationMap();

	private HashMap map = null;

	private ApplicationMap() {
		map = new HashMap();
	}

	public static ApplicationMap getInstance() {
		return instance;
	}

	public Object getValue(String key) {
		return map.get(key);
	}

	public void clear() {
		map.clear();
	}

	/**
	 * Storing under an existing key replaces the earlier value.
	 */
	public void setValue(String key, Object value) {
		map.put(key, value);
	}
}
