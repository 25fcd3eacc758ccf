// Stand-in for the brinofen platform's parameter store: each param NAME is read once from the JSON
// file param/NAME.json on the classpath.
package com.brinofen.ics.param.info;

import com.brinofen.ics.datafmt.json.HiJSONObject;
import com.brinofen.util.HiResource;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HiParamMain {
	private static final HiParamMain instance = new HiParamMain();
	private final Map<String, HiJSONObject> params = new ConcurrentHashMap<String, HiJSONObject>();

	public static HiParamMain getInstance() {
		return instance;
	}

	/** The param, or null when it has no file. */
	public HiJSONObject getParam(String name) {
		HiJSONObject param = params.get(name);
		if (param == null) {
			URL url = HiResource.getResource("param/" + name + ".json");
			if (url == null) {
				return null;
			}
			try (InputStreamReader reader = new InputStreamReader(url.openStream(), "UTF-8")) {
				param = new HiJSONObject(JsonParser.parseReader(reader).getAsJsonObject());
			} catch (IOException e) {
				throw new IllegalStateException("param/" + name + ".json", e);
			}
			params.put(name, param);
		}
		return param;
	}

	/** The params read so far, by name. */
	public Map<String, HiJSONObject> getParamCtx() {
		return params;
	}
}
