/*
 * Servlet filter that puts the configured web path, the WEBLAYOUT and WEBMODULE parameter maps and
 * the whole parameter context into request attributes for later pages. It then always continues
 * the chain.
 */
package com.brinofen.prt.servlet;

import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.ics.datafmt.json.HiJSONObject;
import com.brinofen.ics.param.info.HiParamMain;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class LayOutFilter implements Filter {
	protected FilterConfig config;
	private String webpath = null;

	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		request.setAttribute("_OUT_WEB_PATH",this.webpath);
		HiJSONObject layoutmap = HiParamMain.getInstance().getParam("WEBLAYOUT");
		HiJSONObject modulemap = HiParamMain.getInstance().getParam("WEBMODULE");
		// Missing or empty maps are only logged; the attributes are still set, possibly to null,
		// and the request goes on.
		if (layoutmap==null || modulemap==null || layoutmap.size()==0 || modulemap.size()==0){
			Logger _log = HiLog.getErrorLogger("LAYOUT.log");
			_log.error("参数为空!layoutmap="+layoutmap+";modulemap="+modulemap);
		}
		request.setAttribute("_LAYOUTMAP", layoutmap);
		request.setAttribute("_MODULEMAP", modulemap);
		request.setAttribute("PARAM", HiParamMain.getInstance().getParamCtx());
		filterChain.doFilter(servletRequest, servletResponse);
	}

	public void destroy() {

	}

	public void init(FilterConfig filterConfig) throws ServletException {
		// Read once when the filter starts. If the webpath init parameter is absent, _OUT_WEB_PATH
		// is null on every request.
		this.webpath = filterConfig.getInitParameter("webpath");
	}

}
