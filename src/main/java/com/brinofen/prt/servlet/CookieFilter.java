/*
 * Servlet filter that makes sure each browser carries a cookie with the configured name. When the
 * request has no such cookie, the filter creates a value, stores it in the session under _COOKIE
 * and sends it as a secure session cookie for the configured domain. Every request then continues
 * down the chain.
 */
package com.brinofen.prt.servlet;

import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 检查cookie=XQ等信息
 * 
 * 
 */
public class CookieFilter implements Filter {
    private Logger log = HiLog.getLogger("COOKIE.trc");

    protected FilterConfig filterConfig;

    /**
     * init replaces these defaults with the name and domain init parameters; a missing parameter
     * leaves null here.
     */
    private String name = "XQ";

    private String domain = "portal.example";

    private Random random=new SecureRandom();

    public CookieFilter() {
        filterConfig = null;
    }

    /**
     * 初始化filter，主要是初始化cookie名字和域
     * 
     * @param filterconfig
     * @exception ServletException
     */
    public void init(FilterConfig filterconfig) throws ServletException {
        this.filterConfig = filterconfig;
        name = filterConfig.getInitParameter("name");
        domain = filterConfig.getInitParameter("domain");
    }

    public void destroy() {

    }

    /**
     * 做cookie的检查，检查cookie的存在性，如果不存在，创建cookie
     * 
     * @param servletrequest
     * @param servletresponse
     * @param filterchain
     * @exception IOException, ServletException
     */
    public void doFilter(ServletRequest servletRequest,
            ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        
        Cookie[] cookies = request.getCookies();

        boolean isSet = false;

        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                Cookie sCookie = cookies[i];
                String sname = sCookie.getName();

                // The name comparison ignores case. Only the cookie's presence is checked; its
                // value is not compared with the one stored in the session.
                if (sname.equalsIgnoreCase(name)){
                    isSet = true;
                }
            }
        }
        
        if (!isSet) {
            String agent = request.getHeader("User-Agent");

            // The value is the hash of the User-Agent text followed by a random number in [0,
            // 10000), written as a decimal int such as "-123456". A missing header contributes the
            // text "null".
            String rand=String.valueOf(random.nextDouble()*10000);
                        
            String value = String.valueOf((agent+rand).hashCode());

            // Keeps the issued value in the session, keyed by the cookie name.
            HashMap secertMap = new HashMap();
            
            secertMap.put(name, value);
            
            request.getSession().setAttribute("_COOKIE", secertMap);

            // The value holds only digits and perhaps a minus sign, so UTF-8 URL encoding leaves
            // it unchanged.
            Cookie cookie = new Cookie(name, URLEncoder.encode(value,"UTF-8"));
            
            cookie.setDomain(domain);
            cookie.setSecure(true);
            // A max age of -1 makes this a browser-session cookie, and secure limits it to HTTPS.
            cookie.setMaxAge(-1);
            
            response.addCookie(cookie);
        }
        
        filterChain.doFilter(servletRequest, servletResponse);
    }

}
