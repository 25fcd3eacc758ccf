/*
 * Redirects two fixed request URIs, and any URI with a .shtm or .shtml suffix, to an https address
 * on the same server name and the configured SSL port. Every other request is forwarded to a
 * fallback page. For the two fixed URIs, doFilter builds the target from a fixed path plus
 * selected request parameters. Each parameter is URL-encoded as UTF-8 and added only when present
 * and non-empty. init must run first, because it sets the port and the fallback path that doFilter
 * reads. No branch passes the request down the chain: each one ends in a redirect or a forward.
 */
package com.brinofen.prt.servlet;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 负责将用户访问路径为http的页面直接跳转到https 
 */
public class PathRedirectFilter implements Filter {
	/**
	 * Kept from init; doFilter does not read it.
	 */
	protected FilterConfig filterConfig;
	/**
	 * 存储SSL端口号.
	 */
	private String SSLPort;
	/**
	 * 如果指定了redirectURL路径需要默认匹配的jsp文件.
	 */
	protected String _redirectURL = null;

	@Override
	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		// Created on each call because the branches below append to this buffer in place.
		StringBuffer https = new StringBuffer("https://");
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		StringBuffer serverName = new StringBuffer(request.getServerName());
		String strdo = request.getRequestURI();
		// Compared case-insensitively against the full request URI, which includes any context
		// path, so it matches only when that whole path equals the literal.
		if ("/user/portalUser.do".equalsIgnoreCase(strdo)) {
			StringBuffer sb = https.append(serverName).append(":")
					.append(SSLPort)
					.append("/OPRTPLGN/100137.dos?method=filter");
			String from = request.getParameter("from");
			if (from != null && from.length() > 0)
				sb.append("&from=").append(URLEncoder.encode(from, "UTF-8"));
			String sysid = request.getParameter("sysid");
			if (sysid != null && sysid.length() > 0)
				sb.append("&sysid=").append(URLEncoder.encode(sysid, "UTF-8"));
			String mchid = request.getParameter("mchid");
			if (mchid != null && mchid.length() > 0)
				sb.append("&mchid=").append(URLEncoder.encode(mchid, "UTF-8"));
			String src = request.getParameter("src");
			if (src != null && src.length() > 0)
				sb.append("&src=").append(URLEncoder.encode(src, "UTF-8"));
			String historyData = request.getParameter("historyData");
			if (historyData != null && historyData.length() > 0)
				sb.append("&historyData=").append(URLEncoder.encode(historyData, "UTF-8"));
			response.sendRedirect(sb.toString());
			return;
		}
		if ("/portal/payment.do".equalsIgnoreCase(strdo)) {
			StringBuffer sb = https.append(serverName).append(":")
					.append(SSLPort)
					.append("/OPRTPPYN/100165.dos?method=filter");
			// The mobile parameter is renamed payMobile here, and amountother becomes amountOther
			// in the target query.
			String payMobile = request.getParameter("mobile");
			if (payMobile != null && payMobile.length() > 0)
				sb.append("&payMobile=").append(URLEncoder.encode(payMobile, "UTF-8"));
			String amount = request.getParameter("amount");
			if (amount != null && amount.length() > 0)
				sb.append("&amount=").append(URLEncoder.encode(amount, "UTF-8"));
			String amountOther = request.getParameter("amountother");
			if (amountOther != null && amountOther.length() > 0)
				sb.append("&amountOther=").append(URLEncoder.encode(amountOther, "UTF-8"));
			String sysid = request.getParameter("sysid");
			if (sysid != null && sysid.length() > 0)
				sb.append("&sysid=").append(URLEncoder.encode(sysid, "UTF-8"));
			String mchid = request.getParameter("mchid");
			if (mchid != null && mchid.length() > 0)
				sb.append("&mchid=").append(URLEncoder.encode(mchid, "UTF-8"));
			String src = request.getParameter("src");
			if (src != null && src.length() > 0)
				sb.append("&src=").append(URLEncoder.encode(src, "UTF-8"));
			response.sendRedirect(sb.toString());
			return;
		}

		// shtml 扩展名转换jsp.
		if (strdo != null && strdo.indexOf(".shtm") != -1) {
			String newStrin = strdo.replaceAll("\\.shtml?", ".jsp");
			StringBuffer sb = https.append(serverName).append(":")
					.append(SSLPort).append(newStrin);
			response.sendRedirect(sb.toString());
			return;
		}
		// Anything else goes to _redirectURL, which init defaults to /common/404.jsp. This is a
		// server-side forward, so the browser's address does not change.
		request.getRequestDispatcher(_redirectURL).forward(request, response);
		return;
	}

	@Override
	public void destroy() {
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

		this.filterConfig = filterConfig;
		// Only a missing SSLPort init parameter falls back to "443"; an empty value is kept as it
		// is.
		SSLPort = filterConfig.getInitParameter("SSLPort");
		if (SSLPort == null)
			SSLPort = "443";
		_redirectURL = filterConfig.getInitParameter("redirectURL");
		if (_redirectURL == null) {
			_redirectURL = "/common/404.jsp";
		}
	}

}
