/*
 * Runs a polling loop that fetches a key set over HTTP, or over HTTPS with a client certificate,
 * stores each key as a row of PTSTFEIXINKEY, and sleeps until the set's expire time. execute hands
 * control to run, which loops until the thread is interrupted during a sleep, so the caller blocks
 * for the life of the loop. Each pass reads the stored version from the KEY_FLAG=0 row and appends
 * it to the query URL. It then flattens the XML reply with praseXML and inserts or updates one row
 * per key element. Other errors are logged and the pass is retried after one minute.
 */
package com.brinofen.prt.atc;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.database.HiDataBaseUtil;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessageContext;
import com.brinofen.prt.ssl.AuthSSLProtocolSocketFactory;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class FeXinGetSecKey {
    public static String HTTPMETHOD_GET = "Get";
    public static String HTTPMETHOD_POST = "Post";
    /**
     * Argument names are looked up upper-cased, so CACert is read as CACERT, HttpUrl as HTTPURL,
     * and so on.
     */
    public static String PARAMS_CACERT = "CACert";
    //getSecKey地址
    public static String PARAMS_HTTPURL = "HttpUrl";
    //getConfirm地址
    public static String PARAMS_CONFIRMURL = "confirmUrl";
    public static String PARAMS_HTTPMETHOD = "HttpMethod";
    public static int RETURNCODE_SUCCESS_0 = 0;
    public static int RETURNCODE_FAILURE_N1 = -1;
    public static String PARAMS_DOMAIN = "domain";
    public static String PARAMS_MINUTE = "minute";
    public static String PARAMS_VERSION = "version";
    /**
     * Attribute names read from the reply's root element. The FEIXIN_CHILD_* names are read from
     * each key child.
     */
    public static String FEIXIN_DOMAIN = "domain";
    public static String FEIXIN_VERSION = "version";
    public static String FEIXIN_EXPIRE_TIME = "expire-time";
    public static String FEIXIN_FLAG = "flag";
    public static String FEIXIN_CTYPE = "ctype";
    public static String FEIXIN_CHILD_FLAG = "flag";
    public static String FEIXIN_CHILD_BASE64 = "base64";
    public static String FEIXIN_TIME = "expire_time";
    public static final String sqlstr = "SELECT * FROM PTSTFEIXINKEY WHERE KEY_FLAG=0";
    static Logger log = HiLog.getLogger("ATC.trc");
    /**
     * Used both to parse reply expire times and to stamp UPDATE_TIME.
     */
    static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private void run(HiATLParam args, HiMessageContext ctx) throws HiException {

        List array = null;
        long sleepTime = 0;
        // Set on each pass. With no KEY_FLAG=0 row, every key is inserted. Otherwise each key
        // updates the row whose KEY_FLAG matches its flag.
        boolean isInsert = false;                //false 为更新 true 为插入

        String caCert = HiArgUtils.getStringNotNull(args, PARAMS_CACERT
                .toUpperCase());

        String urlPrefix = HiArgUtils.getStringNotNull(args, //getSecKey
                PARAMS_HTTPURL.toUpperCase());

        // Only passes CONFIRMURL through getStringNotNull; the value is discarded.
        HiArgUtils.getStringNotNull(
                args, PARAMS_CONFIRMURL.toUpperCase());

        String domain = HiArgUtils.getStringNotNull(args,//domain
                PARAMS_DOMAIN.toUpperCase());

        String version = HiArgUtils.getStringNotNull(args,//version
                PARAMS_VERSION.toUpperCase());

        String minute = HiArgUtils.getStringNotNull(args,
                PARAMS_MINUTE.toUpperCase());

        // Starting sleep in milliseconds; for example, MINUTE 5 gives 300000. A later pass that
        // sets no new value keeps the previous pass's sleep.
        sleepTime = Long.parseLong(minute) * 60 * 1000;
        // The prefix ends in "version=", and each pass appends the stored version. The VERSION
        // argument is therefore overwritten before it is used.
        urlPrefix = urlPrefix + "?" + PARAMS_DOMAIN + "=" + domain + "&" + PARAMS_VERSION + "=";

        //	版本从数据库获取
        while (true) {

            // Taken fresh on each pass and closed at the end of the pass or in either catch block.
            HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();

            try {
                HttpClient httpClient = new HttpClient();

                array = dbUtil
                        .execQuery("SELECT * FROM PTSTFEIXINKEY WHERE KEY_FLAG=0");
                if (array.size() > 0) {
                    version = String.valueOf(((Map) array.get(0)).get("VERSION"));
                    isInsert = false;        //为更新
                } else {
                    // With no stored row, version 0 is sent and the returned keys are inserted
                    // rather than updated.
                    version = "0";
                    isInsert = true;            //为插入
                }

                String httpUrl = urlPrefix + version;
                GetMethod getMethod = new GetMethod(httpUrl);
                // Only https URLs get the custom socket factory and headers. Plain http uses the
                // client's defaults.
                if (httpUrl.toLowerCase().startsWith("https")) {
                    getMethod.setRequestHeader("Content-Type",
                            "application/x-www-form-urlencoded;charset=gbk");

                    List headers = new ArrayList();
                    headers.add(new Header(
                            "User-Agent",
                            "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1)"));

                    httpClient.getHostConfiguration().getParams().setParameter("http.default-headers", headers);

                    URL url = new URL(httpUrl);
                    String host = url.getHost();
                    int port = url.getPort();
                    // URL.getPort returns -1 when the URL names no port, so 443 is used then.
                    if (port <= 0) {
                        port = 443;
                    }

                    // The caCert path is passed as a file: URL in both URL positions, with null
                    // for the other two arguments.
                    Protocol authhttps = new Protocol("https",new AuthSSLProtocolSocketFactory(new URL("file:" + caCert), null, new URL("file:" + caCert), null),port);
                    // registerProtocol is a JVM-wide registry, so later https requests through
                    // commons-httpclient in this process also use this factory.
                    Protocol.registerProtocol("https", authhttps);

                    System.setProperty("apache.commons.httpclient.cookiespec", "compatibility");
                    httpClient.getHostConfiguration().setHost(host, port, authhttps);

                }
                int statusCode = httpClient.executeMethod(getMethod);
                if (statusCode == 200) {
                    // The body is flattened into keyed strings. See praseXML for the key names.
                    HashMap<String, String> mretmap = praseXML(getMethod
                            .getResponseBodyAsString());

                    Calendar now = Calendar.getInstance();
                    // Second-precision current time. It is written as UPDATE_TIME and parsed back
                    // below to compute the sleep.
                    String nowTime = sdf.format(now.getTime()).trim();

                    String sqlstr = "";
                    // 入库
                    for (int i = 0; mretmap.containsKey("FEIXIN_CHILD_FLAG" + i); i++) {

                        if (isInsert) {                //为插入

                            sqlstr = "Insert into PTSTFEIXINKEY (KEY_FLAG,DOMAIN,VERSION,EXPIRE_TIME,KEY,CTYPE,KEY_DASE64,UPDATE_TIME) values(?,?,?,?,?,?,?,?)";

                            // Binds in column order. KEY gets the root element's flag, KEY_DASE64
                            // gets the child's base64, and EXPIRE_TIME is the already-shifted
                            // time.
                            dbUtil.execUpdateBind(
                                    sqlstr,
                                    new String[]{mretmap.get("FEIXIN_CHILD_FLAG"
                                            + i), mretmap.get("FEIXIN_DOMAIN"),
                                            mretmap.get("FEIXIN_VERSION"),
                                            mretmap.get("FEIXIN_EXPIRE_TIME"),
                                            mretmap.get("FEIXIN_FLAG"),
                                            mretmap.get("FEIXIN_CTYPE"),
                                            mretmap.get("FEIXIN_CHILD_BASE64" + i),
                                            nowTime});
                            // Commits each row on its own, so rows written before a later failure
                            // stay stored.
                            dbUtil.commit();        //提交
                        } else {        //为更新

                            sqlstr = "UPDATE PTSTFEIXINKEY SET DOMAIN=?,VERSION=?,EXPIRE_TIME=?,KEY=?,CTYPE=?,KEY_DASE64=?,UPDATE_TIME=? WHERE KEY_FLAG=?";

                            // The child flag is bound last because it fills the WHERE KEY_FLAG
                            // placeholder.
                            dbUtil.execUpdateBind(
                                    sqlstr,
                                    new String[]{
                                            mretmap.get("FEIXIN_DOMAIN"),
                                            mretmap.get("FEIXIN_VERSION"),
                                            mretmap.get("FEIXIN_EXPIRE_TIME"),
                                            mretmap.get("FEIXIN_FLAG"),
                                            mretmap.get("FEIXIN_CTYPE"),
                                            mretmap.get("FEIXIN_CHILD_BASE64" + i),
                                            nowTime,
                                            mretmap.get("FEIXIN_CHILD_FLAG" + i)
                                    }
                            );

                            if (log.isInfoEnabled()) {
                                log.info("更新数据库第" + i
                                        + "个SQL:[" + sqlstr + "]"
                                        + ",[" + mretmap.get("FEIXIN_CHILD_FLAG" + i) + "]"
                                );
                            }
                            dbUtil.commit();        //提交
                        }

                        // Only the first key sets the sleep: its shifted expire time minus now,
                        // e.g. 18:35:31 minus 18:05:31 gives 1,800,000 ms. An expire time already
                        // past or now (as one that does not parse is) falls back to MINUTE.
                        if (i == 0) {
                            Calendar c1 = Calendar.getInstance();
                            Calendar c2 = Calendar.getInstance();
                            c1.setTime(sdf.parse(mretmap.get("FEIXIN_EXPIRE_TIME")));
                            c2.setTime(sdf.parse(nowTime));
                            sleepTime = c1.getTimeInMillis() - c2.getTimeInMillis();
                            if (sleepTime <= 0) {
                                sleepTime = Long.parseLong(minute) * 60 * 1000;
                            }
                        }
                    }

                } else {
                    // A non-200 status stores nothing, and the pass still sleeps for the current
                    // sleepTime.
                    Logger _log = HiLog.getErrorLogger("FEIXIN.log");
                    _log.error("飞信密钥获取时，通信失败，返回的" + statusCode);
                }
                // Releases the HTTP connection and closes the database before the long sleep, so
                // neither is held while idle.
                getMethod.releaseConnection();
                dbUtil.close();

                if (log.isInfoEnabled()) {
                    log.info("飞信取密钥线程开始休眠" + sleepTime + "毫秒");
                }
                Thread.sleep(sleepTime);

            } catch (InterruptedException e) {
                dbUtil.close();
                Logger _log = HiLog.getErrorLogger("FEIXIN.log");
                _log.error("线程退出了", e);
                return;
            } catch (Exception ex) {
                dbUtil.close();
                Logger _log = HiLog.getErrorLogger("FEIXIN.log");
                _log.error("飞信密钥获取失败:", ex);

                try {
                    Thread.sleep(60 * 1000);
                } catch (InterruptedException e) {
                    _log.error("线程睡眠时发生异常:", e);
                    return;
                }

            }
        }
    }

    public int execute(HiATLParam args, HiMessageContext ctx) throws HiException {
        run(args, ctx);
        return 0;
    }

    /**
     * Flattens the reply into a map. Root attributes go under FEIXIN_DOMAIN, FEIXIN_VERSION,
     * FEIXIN_EXPIRE_TIME, FEIXIN_FLAG and FEIXIN_CTYPE. Each key child's attributes go under
     * FEIXIN_CHILD_FLAGn and FEIXIN_CHILD_BASE64n, with n counting from 0 in document order.
     */
    public HashMap<String, String> praseXML(String xml)
            throws DocumentException, UnsupportedEncodingException {
        SAXReader saxReader = new SAXReader();
        // 不解析外部实体和外部DTD
        try {
            // Turns off external entities and external DTD loading, so the parser reads only the
            // supplied text.
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new DocumentException(e.getMessage(), e);
        }

        Document document = saxReader.read(new ByteArrayInputStream(xml
                .getBytes()));
        HashMap retMap = new HashMap();

        Element root = document.getRootElement();

        String domain = root.attributeValue(FEIXIN_DOMAIN);
        retMap.put("FEIXIN_DOMAIN", domain);

        String version = root.attributeValue(FEIXIN_VERSION);
        retMap.put("FEIXIN_VERSION", version);

        String expire_time = root.attributeValue(FEIXIN_EXPIRE_TIME);
        FEIXIN_TIME = expire_time;

        Calendar cal = Calendar.getInstance();
        try {
            // Adds eight hours. For example, "2010-11-2 10:35:31" is stored as "2010-11-02
            // 18:35:31". If parsing fails, the stack trace is printed and the current time is
            // stored instead.
            cal.setTime(sdf.parse(expire_time));
            cal.add(Calendar.HOUR, 8);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        retMap.put("FEIXIN_EXPIRE_TIME", sdf.format(cal.getTime()));

        String flag = root.attributeValue(FEIXIN_FLAG);
        retMap.put("FEIXIN_FLAG", flag);

        String ctype = root.attributeValue(FEIXIN_CTYPE);
        retMap.put("FEIXIN_CTYPE", ctype);
        String keyflag;
        String base64;
        int j = 0;
        // j advances with the iterator, so the indices stay consecutive and match the loop in run.
        for (Iterator i = root.elementIterator("key"); i.hasNext(); j++) {

            Element element = (Element) i.next();
            keyflag = element.attributeValue(FEIXIN_CHILD_FLAG);
            base64 = element.attributeValue(FEIXIN_CHILD_BASE64);

            retMap.put("FEIXIN_CHILD_FLAG" + j, keyflag);

            retMap.put("FEIXIN_CHILD_BASE64" + j, base64);
        }

        return retMap;
    }

    /**
     * Parses a sample three-key reply and prints the first key's flag, which is "0".
     */
    public static void main(String[] args) {
        FeXinGetSecKey key = new FeXinGetSecKey();
        try {
            HashMap map = key
                    .praseXML("<keys domain=\"keys.example\" version=\"7455\" expire-time=\"2010-11-2 10:35:31\" flag=\"2\" ctype=\"4\"><key flag=\"0\" base64=\"KEY0_BASE64_PLACEHOLDER\" /><key flag=\"1\" base64=\"KEY1_BASE64_PLACEHOLDER\" /><key flag=\"2\" base64=\"KEY2_BASE64_PLACEHOLDER\" /></keys>");
            System.out.println(map.get("FEIXIN_CHILD_FLAG0"));
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
