/*
 * Maps external URLs to internal ones using the WEBCONFIG parameter set, whose keys are internal
 * URLs and whose values carry OUT_URL plus flags. doFilter strips the context path and finds a
 * configuration whose OUT_URL matches. It then applies that entry's referer and method checks,
 * publishes its settings as request attributes for later filters such as PersonSessionFilter, and
 * forwards to the internal URL. Unless that URL is a JSP, it is first prefixed with /P or /M and
 * /CHECKED or /UNCHECKED. The _IS_REWRITE attribute marks a request as handled, so any later pass
 * of the same request through this filter gets an error script instead of a second rewrite.
 * isTrueExplicitly interprets every flag.
 */
package com.brinofen.prt.servlet;

import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.ics.datafmt.json.HiJSONObject;
import com.brinofen.ics.param.info.HiParamMain;
import com.brinofen.prt.service.ClubParamParser;
import com.brinofen.prt.utils.WebUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 负责根据WEBCONFIG配置进行路径重写
 */
public class WebConfigFilter implements Filter {
	protected FilterConfig config;
	private String redirectURL;
	/**
	 * Redirect target for a METHOD mismatch; it has no default, so it is null when the init
	 * parameter is absent.
	 */
	private String methodErrorDirectURL;
	private String refererRedirectURL;
	private Logger log = HiLog.getLogger("WEBCONFIG.trc");

	@Override
	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		// The previous value is read before the marker is set, so only the first pass sees null.
		Object isRewirte = request.getAttribute("_IS_REWRITE");
		request.setAttribute("_IS_REWRITE", true);
		if (isRewirte == null) {
			String inputUri = request.getRequestURI().trim();
			request.setAttribute("_OUT_URI", inputUri);
			/**
			 * 去除content_path 得到配置
			 */
			String path = request.getContextPath();
			int contextPathCount = path.length();
			StringBuffer reWriteUrl = null;
			String noContextPath = inputUri;
			// A root deployment has an empty context path and keeps the URI as it is; otherwise
			// /prt/a/b.do under context /prt becomes /a/b.do.
			if (contextPathCount > 1) {
				noContextPath = inputUri.substring(contextPathCount);
			}
			String param = request.getQueryString();
			if (param != null) {
				request.setAttribute("_OUT_QueryString", param);
			}
			HiJSONObject allconfigs = HiParamMain.getInstance().getParam(
					"WEBCONFIG");
			if (allconfigs != null && allconfigs.size() > 0) {
				// The loop stops at the first entry whose OUT_URL equals the stripped path,
				// ignoring case. Among duplicates, the winner follows the key set's iteration
				// order.
				Iterator iter = allconfigs.keySet().iterator();
				while (iter.hasNext()) {
					String URL = (String) iter.next();
					HiJSONObject config = (HiJSONObject) allconfigs.get(URL);
					Object OUTUrl = config.get("OUT_URL");
					// 找到与外部URL匹配的第一条配置
					if (OUTUrl != null
							&& ((String) OUTUrl)
									.equalsIgnoreCase(noContextPath)) {
						boolean check_referer = this.isTrueExplicitly(config
								.getString("CHECK_REFERER"));
						if(check_referer){
							// A failed referer check redirects to refererRedirectURL before any
							// attribute is set.
							boolean resulte = WebUtil.CheckRequestReferer(request, response);
							if(!resulte){
								response.sendRedirect(refererRedirectURL);
								return;
							}
						}
						reWriteUrl = new StringBuffer(URL);
						request.setAttribute("_INNER_URL", URL);
						boolean isJSP = URL.indexOf(".jsp") != -1;
						boolean isHTTPS = this.isTrueExplicitly(config
								.getString("IS_HTTPS"));
						request.setAttribute("_OUT_IS_HTTPS", isHTTPS);
						request.setAttribute("_OUT_DOMAIN",
								config.getString("DOMAIN"));
						request.setAttribute("_OUT_CONTEXT",
								config.getString("CONTEXT"));
						boolean isAjax = this.isTrueExplicitly(config
								.getString("IS_AJAX"));
						request.setAttribute("_OUT_IS_AJAX", isAjax);// 在session中也需用到
						request.setAttribute("_MENUID", config.getString("MENUID"));
						String method = config.getString("METHOD");
						// Inner URLs containing .jsp are forwarded straight away with an ETF map
						// naming the page. They skip the METHOD check and the /P or /M prefix.
						if (isJSP) {
							/**
							 * 如果是jsp直接转发
							 */
							if (log.isInfoEnabled())
								log.info("(内部URL直接是jsp，而且此时SESSION过滤器没有拦截 此时的jsp="
										+ URL);
							{
								HashMap ETF = new HashMap();
								request.setAttribute("ETF", ETF);
								ETF.put("RSP_PAG", URL);
							}
							request.getRequestDispatcher(URL).forward(request,
									response);
							return;
						} else if (!(method == null || "".equals(method) || "ALL"
								.equalsIgnoreCase(method))) {// 定义了方法
							String requestmethod = request.getMethod();
							if (!method.equalsIgnoreCase(requestmethod)) {
								Logger _log = HiLog
										.getErrorLogger("WEBCONFIG.log");
								_log.error("URL[" + inputUri + "]的method配置["
										+ method + "]与请求method["
										+ requestmethod + "]不匹配");
								response.sendRedirect(methodErrorDirectURL);
								return;
							}

						}
						boolean checkSession = this.isTrueExplicitly(config
								.getString("CHK_SESSION"));
						boolean isPerson = this.isTrueExplicitly(config
								.getString("IS_PERSON"));
						// Each insert goes at position 0, so the prefix added last ends up first.
						// Example: inner URL /X/a.do with IS_PERSON and CHK_SESSION true becomes
						// /P/CHECKED/X/a.do; with both false it becomes /M/UNCHECKED/X/a.do.
						if (isPerson) {
							if (checkSession)
								reWriteUrl = reWriteUrl.insert(0, "/CHECKED");
							else {
								reWriteUrl = reWriteUrl.insert(0, "/UNCHECKED");
							}
							reWriteUrl = reWriteUrl.insert(0, "/P");
						} else {
							if (checkSession)
								reWriteUrl = reWriteUrl.insert(0, "/CHECKED");
							else {
								reWriteUrl = reWriteUrl.insert(0, "/UNCHECKED");
							}
							reWriteUrl = reWriteUrl.insert(0, "/M");

						}
						break;
					}

				}
			}

			if (reWriteUrl != null) {
				// A non-null rewrite URL always starts with an inserted prefix, so a match here
				// has an index above zero. Such requests go to ClubParamParser with the raw query
				// string instead of being forwarded.
				if(reWriteUrl.indexOf("/OCLBOPI1/OPI4081001.dow")>0){
					ClubParamParser.parseParam(reWriteUrl.toString(),param,request,response);
					return;
				}
				if (param != null) {
					reWriteUrl = reWriteUrl.append("?").append(param);
				}
				if (log.isInfoEnabled())
					log.info("外部URL[" + inputUri + "] to 内部URL[" + reWriteUrl
							+ "]");
				request.getRequestDispatcher(reWriteUrl.toString()).forward(
						request, response);
				return;
			}
			// An unmatched request for a path that already starts with /P/ or /M/ gets a 404
			// rather than being forwarded.
			if (isRewrittenPath(request)) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			if (log.isInfoEnabled())
				log.info("目前是测试用到的" + noContextPath);
			{
				HashMap ETF = new HashMap();
				request.setAttribute("ETF", ETF);
				ETF.put("RSP_PAG", noContextPath);
			}
			// Any other unmatched path is forwarded unchanged within the context, with its query
			// string and an ETF map naming the page.
			request.getRequestDispatcher(
					noContextPath + (param != null ? "?" + param : "")).forward(request,
					response);
			return;
		} else {
			// Reached on any later pass of a request already marked, such as a forward that
			// re-enters this filter. The request is answered with an alert script instead of being
			// rewritten again.
			Logger _log = HiLog.getErrorLogger("WEBCONFIG.log");
			_log.error("进入到filter死循环");
			response.setCharacterEncoding("GBK");
			response
					.getWriter()
					.write("<script>alert('对不起,系统错误,请稍候再试!')</script>");
		}

	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		this.config = filterConfig;
		this.redirectURL = filterConfig.getInitParameter("redirectURL");
		this.methodErrorDirectURL = filterConfig
				.getInitParameter("methodErrorDirectURL");
		this.refererRedirectURL = filterConfig
				.getInitParameter("refererRedirectURL");
	}

	/**
	 * Joins the servlet path and path info, either of which may be null, to test for the /P/ or
	 * /M/ prefixes that the rewrite adds.
	 */
	private static boolean isRewrittenPath(HttpServletRequest request) {
		String servletPath = request.getServletPath();
		String pathInfo = request.getPathInfo();
		String path = (servletPath != null ? servletPath : "")
				+ (pathInfo != null ? pathInfo : "");
		return path.startsWith("/P/") || path.startsWith("/M/");
	}

	/**
	 * True only for "true" or "yes" in any case, or exactly "1"; null, "true " with a trailing
	 * space, or "Y" all give false.
	 */
	public static final boolean isTrueExplicitly(String value) {
		if (value != null
				&& (value.equalsIgnoreCase("true") || value.equals("1") || value
						.equalsIgnoreCase("yes"))) {
			return true;
		}
		return false;
	}

	@Override
	public void destroy() {
	}
}
