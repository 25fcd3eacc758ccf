// Stand-in for the brinofen platform's message body: named fields with String values, in the order set.
package com.brinofen.message;

import java.util.LinkedHashMap;
import java.util.Map;

public class HiETF {
	private final Map<String, String> fields = new LinkedHashMap<String, String>();

	public void setChildValue(String name, String value) {
		fields.put(name, value);
	}

	public String getChildValue(String name) {
		return fields.get(name);
	}

	public boolean isExist(String name) {
		return fields.containsKey(name);
	}

	public String toString() {
		return fields.toString();
	}
}
