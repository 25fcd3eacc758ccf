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
		String href1 = null;
		String href2 = null;
		StringBuffer outStr = new StringBuffer();

		if (url.indexOf("?") > 0) {
			href1 = url.substring(url.indexOf("?"));
			href2 = url.substring(0, url.indexOf("?"));
		} else {
			href2 = url;
		}

		String newUrl = null;
		String domain = null;
		String context = null;
		boolean isHTTPS = true;
		HiJSONObject allUrls = (HiJSONObject) HiParamMain.getInstance()
				.getParam("WEBCONFIG");
		if (allUrls != null && allUrls.size() > 0) {
			href2 = href2.trim();
			if (allUrls.get(href2) != null) {
				HiJSONObject obj = (HiJSONObject) allUrls.get(href2);
				newUrl = obj.getString("OUT_URL");
				domain = obj.getString("DOMAIN");
				if (domain != null) {
					domain = domain.trim();
					if ("".equals(domain) || "null".equalsIgnoreCase(domain)) {
						domain = null;
					}
				}
				isHTTPS = isTrueExplicitly(obj.getString("IS_HTTPS"));
				context = obj.getString("CONTEXT");
				if ("/".equals(context) || "null".equalsIgnoreCase(context)
						|| context == null) {
					context = "";
				}
			}
		}

		if (newUrl != null) {
			if (href1 != null) {
				if (href1.indexOf("goto=") > 0) {
					String value = "";
					String temp = href1;
					int count = href1.length();
					int length = href1.indexOf("goto=");
					length = length + 5;

					if (length <= count) {
						value = href1.substring(length);
						temp = href1.substring(0, length);
						value = URLEncoder.encode(value);
					}

					href1 = temp + value;
				}
				newUrl += href1;
			}
			outStr.append(newUrl);

		} else {

			if (href1 != null) {
				if (href1.indexOf("goto=") > 0) {
					String value = "";
					String temp = href1;
					int count = href1.length();
					int length = href1.indexOf("goto=");
					length = length + 5;
					if (length <= count) {
						value = href1.substring(length);
						temp = href1.substring(0, length);
						value = URLEncoder.encode(value);
					}
					href1 = temp + value;
				}
				outStr.append(href2).append(href1);
			} else {
				outStr.append(href2);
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
