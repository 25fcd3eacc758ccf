// Stand-in for the brinofen platform's context: one root context a process, and the context of the
// transaction that runs on the current thread.
package com.brinofen.message;

import java.util.HashMap;
import java.util.Map;

public class HiContext {
	private static final HiContext root = new HiContext();
	private static final ThreadLocal<HiContext> current = new ThreadLocal<HiContext>();
	private final Map<String, Object> properties = new HashMap<String, Object>();

	public static HiContext getRootContext() {
		return root;
	}

	public static HiContext getCurrentContext() {
		return current.get();
	}

	/** Makes ctx the context of the transaction running on this thread, as the engine does. */
	public static void setCurrentContext(HiContext ctx) {
		current.set(ctx);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}
}
