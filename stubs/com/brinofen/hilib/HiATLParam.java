// Stand-in for the brinofen platform's component arguments: names to String values.
package com.brinofen.hilib;

import java.util.HashMap;
import java.util.Map;

public class HiATLParam {
	private final Map<String, String> values = new HashMap<String, String>();

	public String get(String name) {
		return values.get(name);
	}

	public void put(String name, String value) {
		values.put(name, value);
	}
}
