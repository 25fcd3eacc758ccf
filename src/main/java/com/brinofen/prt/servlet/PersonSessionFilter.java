/*
 * Guards session-protected pages. A request whose session has no USR_INF entry is sent to the
 * login URL; a request that has one is tied to the client IP first seen in that session. It reads
 * request attributes that WebConfigFilter sets for a matched configuration (_OUT_URI, _OUT_DOMAIN,
 * _OUT_IS_HTTPS, _OUT_IS_AJAX, _OUT_QueryString), so that filter must run earlier on the same
 * request. The Boolean attributes are unboxed directly and throw NullPointerException if absent.
 * sendRedirect chooses between an HTTP redirect and a JSON reply for Ajax pages, and ipcheck
 * decides by the configured level whether a changed IP ends the session.
 */
package com.brinofen.prt.servlet;

import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.prt.utils.WebUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class PersonSessionFilter implements Filter {
	private static Logger log = HiLog.getLogger("PSESSION.trc");
	/**
	 * Login page taken from the redirectURL init parameter. It has no default, and sendRedirect
	 * uses it without the context path.
	 */
	private String redirectURL;
	/**
	 * IP check level: "0" turns the check off, "1" compares all but the last dot-separated part,
	 * and any other value requires an exact match.
	 */
	private String level = "1";

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		if (log.isDebugEnabled()) {
			log.debug("init the pesion session FILTER ");
		}
		redirectURL = filterConfig.getInitParameter("redirectURL");
		if (filterConfig.getInitParameter("IP_CHECK_LEVEL") != null) {
			level = filterConfig.getInitParameter("IP_CHECK_LEVEL");
		}

	}

	/*
	 * 门禁过滤器，检查seesion中是否有用户信息
	 */
	@Override
	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {

		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		// getSession() creates a session when none exists, so a new visitor reaches the USR_INF
		// check with an empty session.
		HttpSession session = request.getSession();
		if (session.getAttribute("USR_INF") == null) {
			StringBuffer outUrl = new StringBuffer();
			String method = request.getMethod();
			if(log.isDebugEnabled()){
				log.debug("method is "+method);
			}
			String domain = (String) request.getAttribute("_OUT_DOMAIN");
			String context = (String) request.getAttribute("_OUT_CONTEXT");
			boolean isHTTPS = (Boolean) request.getAttribute("_OUT_IS_HTTPS");
			// A blank domain, or the text "null", counts as no domain, which leaves outUrl
			// relative to the server.
			if (domain != null) {
				domain = domain.trim();
				if ("".equals(domain)
						|| "null".equalsIgnoreCase(domain)) {
					domain = null;
				}
			}
			if (domain != null) {
				if (isHTTPS) {
					outUrl.append("https://");
				} else {
					outUrl.append("http://");
				}
				outUrl.append(domain);
			}
			outUrl.append((String) request.getAttribute("_OUT_URI"));
			// POST requests get no goto target, so after login the user is not sent back to the
			// posted URL.
			if ("POST".equalsIgnoreCase(method)) {
				if (log.isInfoEnabled())
					log.info("USR_INF is null,and method is post,输入的URL="
							+ outUrl.toString() + ";rediretc url ="
							+ request.getContextPath()+redirectURL);
				sendRedirect(request, response, null);
				return;
			}
			String sb = (String) request.getAttribute("_OUT_QueryString");
			if (sb != null) {
				outUrl.append("?").append(sb);
			}
			if (log.isInfoEnabled())
				log.info("USR_INF is null,输入的URL=" + outUrl
						+ ";rediretc url =" + request.getContextPath()+redirectURL + "?goto="
						+ outUrl);
			sendRedirect(request, response, outUrl.toString());
			return;

		} else {
			if (log.isInfoEnabled()) {
				String outUrl = (String) request.getAttribute("_OUT_URI");
				log.info("通过session检查,outUrl" + outUrl + ";内部URL"
						+ request.getRequestURI().trim());
			}

			// The first IP seen for a logged-in session is stored there, and later requests are
			// compared against it.
			String ip = (String) session.getAttribute("_first_ip");
			if (ip == null || "".equals(ip)) {
				ip = WebUtil.getClinetIp(request);
				session.setAttribute("_first_ip", ip);
			} else {
				String currentip = WebUtil.getClinetIp(request);
				// ipcheck returns true on a mismatch. This branch then logs both IPs and the
				// account to FISH.trc, drops USR_INF and invalidates the session before
				// redirecting to login.
				if (ipcheck(ip, currentip)) {
					HashMap userinf = (HashMap) session
							.getAttribute("USR_INF");
					
					Logger loger=HiLog.getLogger("FISH.trc");
					loger.error("被钓鱼IP["+currentip+"];"+"钓鱼IP["+ip+"],钓鱼者的帐号["+userinf.get("AC")+"]");
					
					session.removeAttribute("USR_INF");
					session.invalidate();
					response.sendRedirect(redirectURL);
					return;
				} // else 通过验证
			}

			filterChain.doFilter(servletRequest, servletResponse);

		}

	}

	private void sendRedirect(HttpServletRequest request,
			HttpServletResponse response, String gotoPath) throws IOException {
		// Ajax callers get a GBK JSON body carrying the login URL in RSP_AJA_URL instead of a
		// redirect.
		boolean is_Ajax = (Boolean) request.getAttribute("_OUT_IS_AJAX");
		if (!is_Ajax) {
			if (gotoPath == null) {
				response.sendRedirect(redirectURL);
			} else {
				// The one-argument URLEncoder.encode uses the platform default charset.
				gotoPath = URLEncoder.encode(gotoPath);
				response.sendRedirect(redirectURL + "?goto=" + gotoPath);
			}
		} else {
			response.setCharacterEncoding("GBK");
			response.getWriter()
					.write("{\"RSP_AJA_ERR\":\"true\",\"RSP_AJA_MSG\":\"1\",\"RSP_AJA_URL\":\""
							+ redirectURL + "\"}");
		}

	}

	@Override
	public void destroy() {
	}

	private boolean ipcheck(String ip1, String ip2) {
		if ("0".equals(level)){//不进行判断.
			return false;
		}
		else if (ip1 == null || ip2 == null){//初始为空.
			return true;
		}
		else if ("1".equals(level)) {
			int sublenth1=ip1.lastIndexOf(".");
			String subip1=sublenth1 < 0 ? ip1 : ip1.substring(0, sublenth1);
			int sublenth2=ip2.lastIndexOf(".");
			String subip2=sublenth2 < 0 ? ip2 : ip2.substring(0, sublenth2);
			return !subip1.equals(subip2);
		} 
		else {
			return !ip1.equals(ip2);
		}
		
	}
	
	/**
	 * Prints the result of the level-"1" example, which is false.
	 */
	public static void main(String[] arg){
		PersonSessionFilter f= new PersonSessionFilter();
		System.out.println(f.ipcheck("120.193.121.138","120.193.121.134"));
	}
	
}
