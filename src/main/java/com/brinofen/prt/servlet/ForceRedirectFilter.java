/*
 * Servlet filter that forces a redirect while the session's CURTASK map holds a FORCE_URL. Every
 * request goes there unless its inner URL equals that URL's path or appears in the configured
 * exempt list. The target is built from the path's WEBCONFIG entry (optional domain, HTTPS flag,
 * context and replacement OUT_URL), and the force URL's query is appended with any goto= value
 * URL-encoded. Requests with no task, no force URL, or a task that is not a Map continue down the
 * chain unchanged. init must run first to fill the exempt list.
 */
package com.brinofen.prt.servlet;

import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.ics.datafmt.json.HiJSONObject;
import com.brinofen.ics.param.info.HiParamMain;
import com.brinofen.web.taglib.html.URLRewriterTag;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 跳转到force_url指定URL
 * 
 * 
 */
public class ForceRedirectFilter implements Filter {

    /**
     * Inner URLs from the comma-separated unForceURL init parameter. They match exactly and with
     * case, whereas the comparison with the force path ignores case.
     */
    private List unForceURL ;
    

    public void destroy() {
    }
    private Logger log = HiLog.getLogger("FORCE.trc");

    public void doFilter(ServletRequest servletRequest,
            ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse)servletResponse;
        
        HttpSession session = request.getSession();
        
        Object curTask = session.getAttribute("CURTASK");
        
        String url = null;
        
        if (curTask == null) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }
                    
        if (curTask instanceof Map) {
            
            HashMap map = (HashMap)curTask;
             url=(String)map.get("FORCE_URL");
            
            if (url == null || "".equals(url.trim())) {
                filterChain.doFilter(servletRequest, servletResponse);
                return;
            }
            
            // Earlier code is expected to have set _INNER_URL on the request; it is compared with
            // the force path without its query.
            String innerURL = (String)request.getAttribute("_INNER_URL");
            String query = null;
            String path = null;
            StringBuffer outStr = new StringBuffer();
            
            // Splits at the first '?' and keeps the '?' at the front of query, so "/a/b.do?x=1"
            // gives path "/a/b.do" and query "?x=1". A '?' at position 0 is not treated as a split
            // point.
            if (url.indexOf("?") > 0) {
                query = url.substring(url.indexOf("?"));
                path = url.substring(0,url.indexOf("?"));
            }
            else {
                path = url;
            }

            if (log.isInfoEnabled()) {
                log.info("INPUT inner url = " + innerURL);
                log.info("FORCE_URL = " + url);
                log.info("FORCE_URL escape query = " +path);
            }

            // The forced path itself and the exempt pages are served normally and are not
            // redirected.
            if (innerURL.equalsIgnoreCase(path) || unForceURL.contains(innerURL)) {
                filterChain.doFilter(servletRequest, servletResponse); 
                return;
            }
            else {
                
                String newUrl = null;
                String domain = null;
                String context = null;
                boolean isHTTPS = true;
                // WEBCONFIG maps a trimmed path to its outward settings. When there is no entry,
                // domain, context and newUrl stay null and isHTTPS stays true.
                HiJSONObject allUrls = HiParamMain.getInstance().getParam("WEBCONFIG");

                if (allUrls != null && allUrls.size() > 0) {
                    path = path.trim();
                    if (allUrls.get(path) != null) {
                        HiJSONObject curURL = (HiJSONObject) allUrls.get(path);
                        
                        newUrl = curURL.getString("OUT_URL");
                        domain = curURL.getString("DOMAIN");
                        isHTTPS = URLRewriterTag.isTrueExplicitly(curURL.getString("IS_HTTPS"));
                        context = curURL.getString("CONTEXT");
                    }
                }
                
                if (domain != null) {
                    domain = domain.trim();
                    // A blank domain or the literal text "null" counts as no domain, which makes
                    // the redirect relative.
                    if ("".equals(domain) || "null".equalsIgnoreCase(domain)) {
                        domain = null;
                    }
                }
                
                if ("/".equals(context) || "null".equalsIgnoreCase(context) || context == null) {
                    context = "";
                }

                // Without a domain the target starts with the context alone, relative to the
                // current host.
                if (domain == null) {
                    outStr.append(context.trim());
                }
                else {
                    outStr.append(domain.trim()).append(context.trim());
                    // The scheme is added at the front only when a domain is present, after the
                    // domain and context are already in place.
                    if (isHTTPS) {
                        outStr.insert(0,"https://");
                    }
                    else {
                        outStr.insert(0,"http://");
                    }
                }
                                
                if (newUrl != null) {
                    if (query != null) {
                        // Only the text after the first "goto=" is encoded, so "?goto=/a?b=1"
                        // becomes "?goto=%2Fa%3Fb%3D1" and the nested URL stays a single
                        // parameter. The one-argument encode uses the platform default charset.
                        if (query.indexOf("goto=") > 0) {
                            String value = "";
                            String temp = query;
                            int count = query.length();
                            int length = query.indexOf("goto=");
                            length = length + "goto=".length();
                            if(length<=count){
                                value = query.substring(length);
                                temp = query.substring(0,length);
                                value = URLEncoder.encode(value);
                            }
                            query = temp + value;
                        }
                        // The replacement OUT_URL keeps the force URL's query and takes the place
                        // of its path.
                        newUrl += query;
                    }
                    
                    outStr.append(newUrl);
                    
                } else {
                    // With no OUT_URL the force path is used as the target, with the same goto=
                    // encoding.
                    if (query != null) {
                        if (query.indexOf("goto=") > 0) {
                            String value = "";
                            String temp = query;
                            int count = query.length();
                            int length = query.indexOf("goto=");
                            length = length + "goto=".length();
                            if(length<=count){
                                value = query.substring(length);
                                temp = query.substring(0,length);
                                value = URLEncoder.encode(value);
                            }
                            query = temp + value;
                        }
                        path += query;
                    }

                    outStr.append(path);
                }

                if (log.isInfoEnabled()) {
                    log.info("redirect  url = " + outStr.toString());
                }

                // The redirect ends the request, and the chain is not called.
                response.sendRedirect(outStr.toString());
                return;
            }
        }

        // Reached only when CURTASK exists but is not a Map.
        filterChain.doFilter(servletRequest, servletResponse);
    }

    public void init(FilterConfig filterConfig) throws ServletException {
        // The unForceURL init parameter has to be present. Its comma-separated segments are stored
        // untrimmed, so "a, b" stores " b".
        unForceURL =new ArrayList();
        
        String urlStr = filterConfig.getInitParameter("unForceURL");
        String[] urlList = urlStr.split(",");
        if(urlList != null){
            for(int i=0;i<urlList.length;i++){
                unForceURL.add(urlList[i]);
            }
        }
    }
    
    

}
