// Stand-in for the brinofen platform's JSON object: names to Strings or nested HiJSONObjects, in file order.
package com.brinofen.ics.datafmt.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class HiJSONObject {
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public HiJSONObject(JsonObject json) {
		for (Map.Entry<String, JsonElement> e : json.entrySet()) {
			JsonElement v = e.getValue();
			values.put(e.getKey(), v.isJsonObject() ? new HiJSONObject(v.getAsJsonObject())
					: v.isJsonNull() ? null : v.getAsString());
		}
	}

	public Object get(String name) {
		return values.get(name);
	}

	/** The value as a String; null when it is missing or not a String. */
	public String getString(String name) {
		Object v = values.get(name);
		return v instanceof String ? (String) v : null;
	}

	public int size() {
		return values.size();
	}

	public Set<String> keySet() {
		return values.keySet();
	}

	public String toString() {
		return values.toString();
	}
}
