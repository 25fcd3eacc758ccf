// Stand-in for the brinofen platform's URL rewriting tag: only the flag test the filters call.
package com.brinofen.web.taglib.html;

public class URLRewriterTag {
	public static final boolean isTrueExplicitly(String value) {
		return value != null && (value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes"));
	}
}
