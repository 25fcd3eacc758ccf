// Stand-in for the brinofen platform's resource lookup: a path on the classpath.
package com.brinofen.util;

import java.net.URL;

public class HiResource {
	public static URL getResource(String path) {
		return Thread.currentThread().getContextClassLoader().getResource(path);
	}
}
