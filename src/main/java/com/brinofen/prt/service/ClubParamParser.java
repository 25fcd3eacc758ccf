/*
 * Checks an incoming request's raw query string and its required parameters. It then forwards
 * either to a failure page with an ETF error map or to the given rewrite URL, with the parameters
 * copied into request attributes. TARGET_URL is cut from the raw query instead of being read
 * through getParameter, so characters and parameters embedded in it survive. Its value runs from
 * its own key to the start of whichever known key follows it.
 */
package com.brinofen.prt.service;

import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class ClubParamParser  {

    private static Logger log = HiLog.getErrorLogger("CLUBINPUT");
          
    public static void parseParam(String reWriterURL, 
    		String query, 
    		HttpServletRequest request, 
    		HttpServletResponse response)
            throws IOException, ServletException {

    	//如果QUERYSTRING没有参数，则直接转到失败页面
    	if (query == null || query.length() < 1) {

        	// The failure page reads MSG_CD, RSP_MSG and RSP_PAG from this map. CLB00001 marks an
        	// empty query and CLB00002 a blank required parameter.
        	HashMap ETF = new HashMap();
            request.setAttribute("ETF",ETF);
            ETF.put("MSG_CD", "CLB00001");
            ETF.put("RSP_MSG", "请求参数错误");
            ETF.put("RSP_PAG", "/pmodule/clb/tg/common/jsp/failure.jsp");
            request.getRequestDispatcher("/pmodule/clb/tg/common/jsp/failure.jsp").forward(request, response);
            return;
        }

    	//如果TARGET_URL、SERVICE等为空，也直接转到失败页面
    	if (StringUtils.isBlank(request.getParameter("SERVICE")) 
    			|| StringUtils.isBlank(request.getParameter("TARGET_URL")) 
    			|| StringUtils.isBlank(request.getParameter("PARTNER")) 
    			|| StringUtils.isBlank(request.getParameter("SIGN_TYPE")) 
    			|| StringUtils.isBlank(request.getParameter("SIGN_DATA")) ) {

        	HashMap ETF = new HashMap();
            request.setAttribute("ETF",ETF);
            ETF.put("MSG_CD", "CLB00002");
            ETF.put("RSP_MSG", "请求参数错误");
            ETF.put("RSP_PAG", "/pmodule/clb/tg/common/jsp/failure.jsp");
            request.getRequestDispatcher("/pmodule/clb/tg/common/jsp/failure.jsp").forward(request, response);
            return;
        }
       
        //获取TARGET_URL，包含特殊字符和参数的URL，取其到下一个参数之前的原始内容
        LinkedList list = new LinkedList();
    	
        try {
        	//TARGET_URL
        	int startTaget = query.indexOf("TARGET_URL");
        	list.add(startTaget);
        	//PARTNER
        	list.add(query.indexOf("PARTNER"));
        	//SERVICE
        	list.add(query.indexOf("SERVICE"));
        	//SIGN_TYPE
        	list.add(query.indexOf("SIGN_TYPE"));
        	//SIGN_DATA
        	list.add(query.indexOf("SIGN_DATA"));
        	//CMPAY_NK
        	int indexofNk = query.indexOf("CMPAY_NK");
        	if (indexofNk == -1){
        		indexofNk = query.length();
        	}
        	list.add(indexofNk);

        	//先对list排序,从小到大
        	Collections.sort(list);
        	
            //返回参数
            int pointer = list.indexOf(startTaget);
            int end = (Integer)list.get(pointer+1);
            // Skips "TARGET_URL=" (11 characters) and stops one character before the next key to
            // drop its '&', unless the value runs to the end of the query. For
            // "TARGET_URL=a?b=1&SERVICE=x", end is 17 and the result is "a?b=1".
            String TARGET_URL = query.substring(startTaget+11, end == query.length() ? end : end - 1);
            
            request.setAttribute("_COMMON_LOGIN_TARGET_URL",TARGET_URL);
            
        } catch (Exception e) {
        	//记录日志
        	log.error("parse input param error: query = [" + query + "]");
		}
        
        // These values come through getParameter and are therefore decoded, unlike TARGET_URL
        // above.
        request.setAttribute("SERVICE",request.getParameter("SERVICE"));
        request.setAttribute("PARTNER",request.getParameter("PARTNER"));
        request.setAttribute("SIGN_TYPE",request.getParameter("SIGN_TYPE"));
        request.setAttribute("SIGN_DATA",request.getParameter("SIGN_DATA"));
        request.setAttribute("CMPAY_NK",request.getParameter("CMPAY_NK"));
       
        request.getRequestDispatcher(reWriterURL).forward(request, response);
    }

    
}
