/*
 * Servlet filter that stops any request with a parameter value containing '<', '>', a single quote
 * or a double quote. A stopped request gets a redirect to the configured URL or, when it is
 * flagged as AJAX, a JSON error body; all other requests continue down the chain. isScript runs
 * the same test with '&' added, while doFilter calls only isScriptNotAnd.
 */
package com.brinofen.prt.servlet;

import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * 字符过滤
 * 
 */
public class CharaterFilter implements Filter {
    
    private Logger log = HiLog.getLogger("WEBINPUT.trc");    
    
    protected FilterConfig filterConfig = null;
    
    private String redirectURL;

    /**
     * 初始化函数,读入初始化参数
     * 
     * @param filterConfig
     * @throws ServletException
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
        // The redirect target for rejected non-AJAX requests; it is read once when the filter
        // starts.
        redirectURL = filterConfig.getInitParameter("redirectURL");
        
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest servletRequest,
            ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
       

        // Checks every value of every parameter; the first match ends both the scan and the
        // request.
        Enumeration en = request.getParameterNames();

        while (en.hasMoreElements()) {
            String name = (String)en.nextElement();
            String[] values = request.getParameterValues(name);

            for (int i = 0; i < values.length; i++) {
                if (isScriptNotAnd(values[i])) {
                    
                    if (log.isInfoEnabled()) {
                        log.info("发现goto特殊字符:[goto]:["+values[i]+"]");
                    }
                
                    sendRedirect(request,response);
                    // Returning here means later filters and the servlet never run for this
                    // request.
                    return;
                }
            }
        }
        filterChain.doFilter(servletRequest, servletResponse);
    }

    private void sendRedirect(HttpServletRequest request,HttpServletResponse response) throws IOException{
        // Earlier code is expected to have set _OUT_IS_AJAX as a Boolean; it chooses between a
        // browser redirect and a JSON reply.
        boolean is_Ajax = (Boolean) request.getAttribute("_OUT_IS_AJAX");
        if (log.isInfoEnabled()) {
            log.info("is_Ajax"+is_Ajax);
        }
        if(!is_Ajax)
            response.sendRedirect(redirectURL);
        else 
            response.getWriter().write("{\"RSP_AJA_ERR\":\"true\",\"RSP_AJA_MSG\":\"2\"}");

    }
    
    
    public boolean isScript(String content) {
        if (content == null || content.length() <= 0) {
            return false;
        }
        if ( content.indexOf("&")>=0 || content.indexOf("<")>=0 
                || content.indexOf(">")>=0 || content.indexOf("'")>=0 ||content.indexOf("\"")>=0) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns false for null or empty text. Unlike isScript, it lets '&' through.
     */
    public boolean isScriptNotAnd(String content){
        if (content == null || content.length() <= 0) {
            return false;
        }
        if (content.indexOf("<") >= 0 || content.indexOf(">") >= 0
                || content.indexOf("'") >= 0 || content.indexOf("\"") >= 0) {
            return true;
        }
        return false;
    }

}
