/*
 * Helpers for servlet requests: one finds the client address through proxy headers, and the other
 * checks that the Referer host matches the request's server name, logging any mismatch.
 */
package com.brinofen.prt.utils;

import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**   
 * <p>Description: WebContent 帮助类</p>
 */
public class WebUtil {
	/**
	 * 取客户端IP
	 */
	public static String getClinetIp(HttpServletRequest request){
		// Headers are tried in a fixed order, ending with the socket address. A header is skipped
		// when it is null, empty or unknown, and the value found is returned as sent, so a
		// comma-separated chain stays whole.
		String clientIp = request.getHeader("x-forwarded-for"); 
		if(clientIp == null || clientIp.length() == 0 || "unknown".equalsIgnoreCase(clientIp)) { 
			clientIp = request.getHeader("Proxy-Client-IP"); 
		} 
		if(clientIp == null || clientIp.length() == 0 || "unknown".equalsIgnoreCase(clientIp)) { 
			clientIp = request.getHeader("WL-Proxy-Client-IP"); 
		} 
		if(clientIp == null || clientIp.length() == 0 || "unknown".equalsIgnoreCase(clientIp)) { 
			clientIp = request.getRemoteAddr(); 
		} 
		return clientIp;
	}
	
	public static boolean CheckRequestReferer(HttpServletRequest request,HttpServletResponse response){
		/**
		 * 检测引用页面
		 * 判定依据：
		 *   1、获得请求头 Referer（包括请求协议、请求服务器名、请求目录文件、查询串如：http://203.0.113.8:8080/frame_loadarea.jsf?id=ff）
		 *   2、Referer为空返回true；否则取其主机名与请求服务器名比较，不相符合返回false,否则true
		 */
		String Referer = "";
		boolean referer_sign = true;
		Enumeration headerValues = request.getHeaders("Referer");
		// With several Referer headers only the last counts; with none, Referer stays empty and
		// the check passes.
		while (headerValues.hasMoreElements()) {
			Referer = (String) headerValues.nextElement();
		}
		if(Referer == null || Referer.length() < 1){
			referer_sign = true;
		}else{
			String servername_str = request.getServerName();
			if(servername_str == null || servername_str.length() <= 0){
				referer_sign = false;
				Logger _log = HiLog.getErrorLogger("REFERER.log");
 				_log.error("URL[" + request.getRequestURI().trim() + "]检测REFERER失败[REFERER:"+Referer +"],[ServerName:空]");
			}else{
				// Only http and https prefixes are skipped; any other text is parsed from its
				// start.
				int index = 0;
				if(Referer.indexOf("https://") == 0){
					index = 8;
				}else if(Referer.indexOf("http://") == 0){
					index = 7;
				}
				// If the rest is shorter than the server name, the hosts cannot match, so the
				// check fails without logging.
				if(Referer.length() - index < servername_str.length()){
					referer_sign = false;
				}else{
					String referer_str = Referer.substring(index);
					int pos = referer_str.indexOf("/");
					referer_str = pos < 0 ? referer_str : referer_str.substring(0,pos);
					if(referer_str.contains(":")){
						pos = referer_str.indexOf(":");
						referer_str = referer_str.substring(0,pos);
					}
					if(servername_str.equalsIgnoreCase(referer_str)){
						referer_sign = true;
					}else{
						referer_sign =false;
						Logger _log = HiLog.getErrorLogger("REFERER.log");
		 				_log.error("URL[" + request.getRequestURI().trim() + "]检测REFERER失败[REFERER:"+Referer +"],[ServerName:"+referer_str+"]");
					}
				}
			}

		}
		return referer_sign;
	}
}
