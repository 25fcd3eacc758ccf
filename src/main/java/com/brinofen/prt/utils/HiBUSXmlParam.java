/*
 * Reads a parameter XML file when the class loads and flattens it into a map kept on the root
 * HiContext, where the getProperty overloads look values up. load copies the named children of the
 * Public element, and of each Transaction element with a non-blank code, into the map under keys
 * of the form group_name. It then stores the map back on the context. The lookups return a default
 * when the map or the entry is absent.
 */
package com.brinofen.prt.utils;

import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.util.HiResource;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * <p>Title: 读取公共配置文件 PRA_PUB.XML 参数信息类</p>
 */
public class HiBUSXmlParam {
	public static final String XML_APP_PARA_NAME_SPACE = "__XPN";
	
	private static String XMLPARAMFILE = "etc/PRA_PUB.XML";
	
	private static final String PUBLIC_NODE = "Public";
	private static final String GROUP_NODE = "Transaction";
	private static final String GROUP_CODE = "code";
	private static final String PARAM_NM = "name";
	private static final String PARAM_VAL = "value";
	
	static {
		load();
	}

	public static void load() {
		try {
			URL urlFilePath = HiResource.getResource(XMLPARAMFILE);
			// If the file is not on the resource path, load returns and leaves any map already in
			// the context untouched.
			if (urlFilePath == null)
				return;
			SAXReader saxReader = new SAXReader();
			// 禁止解析外部实体
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = saxReader.read(urlFilePath);
			Element rootNode = document.getRootElement();

			// An existing map is reused, so reload adds and overwrites entries but never removes
			// keys that were dropped from the file.
			Map _map = (Map) HiContext.getRootContext().getProperty(XML_APP_PARA_NAME_SPACE);
			if ( _map == null ) {
				_map = new HashMap();
			}
			Element publicNode = rootNode.element(PUBLIC_NODE);
			
			if( publicNode != null ){
				putNodeToMap(_map, PUBLIC_NODE, publicNode);
			}
			
			for (Iterator it = rootNode.elementIterator(GROUP_NODE); it.hasNext();) {
				Element groupNode = (Element) it.next();
				String code = groupNode.attributeValue(GROUP_CODE);
				if ( StringUtils.isNotBlank(code) ) {
					putNodeToMap( _map, code, groupNode );
				}				
			}
			HiContext.getRootContext().setProperty(XML_APP_PARA_NAME_SPACE, _map);
		} catch (DocumentException e) {
			Logger log = HiLog.getErrorLogger("SYS.log");
			log.error("load 公共配置文件 has Exception.", e);
		} catch (SAXException e) {
			Logger log = HiLog.getErrorLogger("SYS.log");
			log.error("load 公共配置文件 has Exception.", e);
		}
	}
	
	/**
	 * Keys join the prefix and the name attribute with an underscore, so Public plus timeout gives
	 * Public_timeout. Children with a blank name are skipped. A missing value attribute stores
	 * null, which the defaulting lookups treat as absent.
	 */
	private static void putNodeToMap(Map map, String preName, Element groupNode){
		for (Iterator it = groupNode.elementIterator(); it.hasNext();) {
			Element paramNode = (Element) it.next();
			String paramName = paramNode.attributeValue(PARAM_NM);
			if (StringUtils.isBlank(paramName)){
				continue;
			}
			map.put(preName + "_" + paramName, paramNode.attributeValue(PARAM_VAL));
		}
	}
	
	public static void reload(){
		load();
	}
	
	public static String getProperty(String name) { 
		Map _map = (Map) HiContext.getRootContext().getProperty( XML_APP_PARA_NAME_SPACE );
		if( _map == null ){
			// This overload returns an empty string when nothing is loaded, but null when only the
			// entry is missing.
			return "";
		}
		return (String) _map.get(PUBLIC_NODE + "_" + name);
	}
	
	public static String getProperty(String name, String defaultVal){
		Map _map = (Map) HiContext.getRootContext().getProperty( XML_APP_PARA_NAME_SPACE );
		if( _map == null ){
			return defaultVal;
		}
		String val = (String) _map.get(PUBLIC_NODE + "_" + name);
		if( val == null){
			return defaultVal;
		}
		return val;
	}
	
	public static String getProperty(String name, String code, String defaultVal){
		Map _map = (Map) HiContext.getRootContext().getProperty( XML_APP_PARA_NAME_SPACE );
		if( _map == null ){
			return defaultVal;
		}
		// code selects a Transaction group; passing Public reads the same entries as the
		// two-argument form.
		String val = (String) _map.get(code + "_" + name);
		if( val == null){
			return defaultVal;
		}
		return val;
	}
}
