/*
 * Rewrites the response page address held in the argument RSP_PAG and writes the result back to
 * RSP_PAG in the current message body. execute splits the address at its first '?' and looks up
 * the trimmed path in the WEBCONFIG parameter object. When an entry exists, it may swap the path
 * for the entry's OUT_URL and prefix a scheme, DOMAIN and CONTEXT. Any value after the first
 * "goto=" in the query is URL-encoded along the way, and isTrueExplicitly picks the scheme from
 * IS_HTTPS.
 */
package com.brinofen.prt.atc;

import java.net.URLEncoder;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.ics.datafmt.json.HiJSONObject;
import com.brinofen.ics.param.info.HiParamMain;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessageContext;

public class URLReWriter {

	public URLReWriter() {
	}

	public int execute(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {
		String url = HiArgUtils.getStringNotNull(argsMap, "RSP_PAG");
		String query = null;
		String path = null;
		StringBuffer outStr = new StringBuffer();

		// A '?' at index 0 fails the > 0 test, so such an address is kept whole as the path;
		// otherwise query keeps its leading '?'.
		if (url.indexOf("?") > 0) {
			query = url.substring(url.indexOf("?"));
			path = url.substring(0, url.indexOf("?"));
		} else {
			path = url;
		}

		String newUrl = null;
		String domain = null;
		String context = null;
		boolean isHTTPS = true;
		HiJSONObject allUrls = HiParamMain.getInstance().getParam("WEBCONFIG");
		if (allUrls != null && allUrls.size() > 0) {
			path = path.trim();
			if (allUrls.get(path) != null) {
				HiJSONObject obj = (HiJSONObject) allUrls.get(path);
				newUrl = obj.getString("OUT_URL");
				domain = obj.getString("DOMAIN");
				if (domain != null) {
					domain = domain.trim();
					if ("".equals(domain) || "null".equalsIgnoreCase(domain)) {
						domain = null;
					}
				}
				// Only reached when an entry exists, so a missing or unrecognised IS_HTTPS gives
				// http even though isHTTPS starts true.
				isHTTPS = isTrueExplicitly(obj.getString("IS_HTTPS"));
				context = obj.getString("CONTEXT");
				// After this block context is never null, which the trim below relies on whenever
				// domain is set.
				if ("/".equals(context) || "null".equalsIgnoreCase(context)
						|| context == null) {
					context = "";
				}
			}
		}

		// An entry without OUT_URL keeps the original path but still gets the domain prefix below.
		if (newUrl != null) {
			if (query != null) {
				// Everything after the first "goto=" is encoded with the platform default charset,
				// e.g. "?a=1&goto=/x?y=2" becomes "?a=1&goto=%2Fx%3Fy%3D2".
				if (query.indexOf("goto=") > 0) {
					String value = "";
					String temp = query;
					int count = query.length();
					int length = query.indexOf("goto=");
					length = length + 5;

					if (length <= count) {
						value = query.substring(length);
						temp = query.substring(0, length);
						value = URLEncoder.encode(value);
					}

					query = temp + value;
				}
				newUrl += query;
			}
			outStr.append(newUrl);

		} else {

			if (query != null) {
				if (query.indexOf("goto=") > 0) {
					String value = "";
					String temp = query;
					int count = query.length();
					int length = query.indexOf("goto=");
					length = length + 5;
					if (length <= count) {
						value = query.substring(length);
						temp = query.substring(0, length);
						value = URLEncoder.encode(value);
					}
					query = temp + value;
				}
				outStr.append(path).append(query);
			} else {
				outStr.append(path);
			}

		}

		if (domain != null) {
			outStr.insert(0, context.trim());
			outStr.insert(0, domain);
			if (isHTTPS) {
				outStr.insert(0, "https://");
			} else {
				outStr.insert(0, "http://");
			}
		}
		set(ctx, outStr.toString());
		return 0;
	}

	private static void set(HiMessageContext ctx, String rsp_page) {
		HiETF etf = ctx.getCurrentMsg().getETFBody();
		etf.setChildValue("RSP_PAG", rsp_page);
	}

	public static final boolean isTrueExplicitly(String value) {
		return value != null
				&& (value.equalsIgnoreCase("true") || value.equals("1") || value
						.equalsIgnoreCase("yes"));
	}

}
