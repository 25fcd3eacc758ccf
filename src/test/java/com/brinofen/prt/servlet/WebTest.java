/*
 * Starts Jetty on a free port with the webapp under src/main/webapp and JSP support through
 * Jasper. Requests go out through commons-httpclient without following redirects, so each check
 * sees the filters' own 302 or the page the transaction servlet renders. JUnit makes a new
 * instance per test, so each test has one HttpClient whose cookies carry the session between its
 * requests. Rendered pages begin with "inner URL:" and list request data, so assertions read which
 * inner path and check state a request reached.
 */
package com.brinofen.prt.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The filters as web.xml joins them, in Jetty on src/main/webapp, with the transaction servlet stand-in. */
public class WebTest {
	private static Server server;
	private static String base;
	private final HttpClient client = new HttpClient();

	@BeforeClass
	public static void start() throws Exception {
		server = new Server(0);
		// a small response buffer, so that a page commits the response as a large page does
		server.getConnectors()[0].getConnectionFactory(HttpConnectionFactory.class).getHttpConfiguration()
				.setOutputBufferSize(512);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// Jasper is registered through the container-initializer attribute and started by
		// ServletContainerInitializersStarter, so JSPs compile under embedded Jetty.
		webapp.setAttribute("org.eclipse.jetty.containerInitializers",
				Arrays.asList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		webapp.addBean(new ServletContainerInitializersStarter(webapp), true);
		server.setHandler(webapp);
		server.start();
		// The port is read after start, because port 0 is bound only then.
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private HttpMethod send(HttpMethod method, String... headers) throws Exception {
		method.setFollowRedirects(false);
		// headers alternate name and value, so an odd count runs past the end of the array.
		for (int i = 0; i < headers.length; i += 2) {
			method.setRequestHeader(headers[i], headers[i + 1]);
		}
		client.executeMethod(method);
		return method;
	}

	private HttpMethod get(String path, String... headers) throws Exception {
		return send(new GetMethod(base + path), headers);
	}

	private String body(String path, String... headers) throws Exception {
		HttpMethod m = get(path, headers);
		assertEquals(200, m.getStatusCode());
		return m.getResponseBodyAsString();
	}

	private String location(HttpMethod m) {
		assertEquals(302, m.getStatusCode());
		// base is stripped so that redirects to this server compare as paths, while absolute URLs
		// to other hosts stay whole.
		return m.getResponseHeader("Location").getValue().replace(base, "");
	}

	private String location(String path, String... headers) throws Exception {
		return location(get(path, headers));
	}

	@Test
	public void outerUrlReachesInnerUrlWithLayout() throws Exception {
		// An outer URL is served at a P/UNCHECKED inner path with the layout map, the module map
		// and the outer URI. Requesting the inner path directly gives 404.
		String page = body("/OPRTPLGN/100137.dos?AC=1");
		assertTrue(page, page.startsWith("inner URL: /P/UNCHECKED/OPRTPLGN/100137.dos\nquery: AC=1\n"));
		assertTrue(page, page.contains("_LAYOUTMAP={DEFAULT=/layout/default.jsp}\n_MODULEMAP={PRT=portal}\n"));
		assertTrue(page, page.contains("_OUT_URI=/OPRTPLGN/100137.dos\n_OUT_WEB_PATH=/\n"));
		assertTrue(page, page.contains("\nPARAM={"));
		assertEquals("404 Not Found\n", body("/404.htm"));
		assertEquals(404, get("/P/UNCHECKED/OPRTPLGN/100137.dos").getStatusCode());
	}

	@Test
	public void methodAndRefererChecks() throws Exception {
		// A GET of query.htm is refused with ERR=METHOD, while a POST reaches an M/UNCHECKED path.
		assertEquals("/404.htm?ERR=METHOD", location("/query.htm"));
		HttpMethod post = send(new PostMethod(base + "/query.htm"));
		assertTrue(post.getResponseBodyAsString().startsWith("inner URL: /M/UNCHECKED/OPRTPQRY/100300.dos\n"));
		// A Referer from another host is refused. One from this server, with or without a path,
		// passes.
		assertEquals("/404.htm?ERR=REFERER", location("/OPRTPPYN/100165.dos", "Referer", "http://evil.example/x"));
		assertTrue(body("/OPRTPPYN/100165.dos", "Referer", base + "/x").startsWith("inner URL: /P/UNCHECKED/"));
		assertTrue(body("/OPRTPPYN/100165.dos", "Referer", base).startsWith("inner URL: /P/UNCHECKED/"));
	}

	@Test
	public void personGate() throws Exception {
		// Without a session, a GET goes to the sign-in page with goto form-encoded, and secure.htm
		// gets an absolute https goto. A POST gets no goto, and ajax.htm answers with JSON instead
		// of a redirect.
		assertEquals("/OPRTPLGN/100137.dos?goto=%2Faccount.htm", location("/account.htm"));
		assertEquals("/OPRTPLGN/100137.dos?goto=https%3A%2F%2Fwww.portal.example%2Fsecure.htm%3Fx%3D1",
				location("/secure.htm?x=1"));
		assertEquals("/OPRTPLGN/100137.dos", location(send(new PostMethod(base + "/account.htm"))));
		assertEquals("{\"RSP_AJA_ERR\":\"true\",\"RSP_AJA_MSG\":\"1\",\"RSP_AJA_URL\":\"/OPRTPLGN/100137.dos\"}",
				body("/ajax.htm"));
		// Signing in with AC sets up the session, after which account.htm reaches a CHECKED path.
		body("/OPRTPLGN/100137.dos?AC=13800000000");
		assertTrue(body("/account.htm").startsWith("inner URL: /P/CHECKED/OPRTPACT/100200.dos\n"));
		assertTrue(body("/account.htm", "x-forwarded-for", "127.0.0.9").startsWith("inner URL: /P/CHECKED/"));
		assertEquals("/OPRTPLGN/100137.dos", location("/account.htm", "x-forwarded-for", "10.9.9.9"));
		assertEquals("/OPRTPLGN/100137.dos?goto=%2Faccount.htm", location("/account.htm"));
		// After signing in again, an IPv6 forwarded address passes on two requests in a row.
		body("/OPRTPLGN/100137.dos?AC=13800000000");
		assertTrue(body("/account.htm", "x-forwarded-for", "2001:db8::1").startsWith("inner URL: /P/CHECKED/"));
		assertTrue(body("/account.htm", "x-forwarded-for", "2001:db8::1").startsWith("inner URL: /P/CHECKED/"));
	}

	@Test
	public void forcedTaskRedirectsOtherPages() throws Exception {
		// FORCE_URL at sign-in makes other pages redirect to the forced outer page, carrying its
		// goto encoded. The forced page itself and the sign-in page still render.
		body("/OPRTPLGN/100137.dos?AC=1&FORCE_URL=/OPRTPACT/100200.dos?goto=/a%3Fb");
		assertEquals("/account.htm?goto=%2Fa%3Fb", location("/OPRTPPYN/100165.dos"));
		assertTrue(body("/account.htm").startsWith("inner URL: /P/CHECKED/OPRTPACT/100200.dos\n"));
		assertTrue(body("/OPRTPLGN/100137.dos").startsWith("inner URL: /P/UNCHECKED/OPRTPLGN/100137.dos\n"));
	}

	@Test
	public void scriptCharactersRedirect() throws Exception {
		// %3C in a parameter redirects with ERR=CHAR. On ajax.htm, %27 gives JSON error 2 instead.
		// An encoded & is allowed.
		assertEquals("/404.htm?ERR=CHAR", location("/OPRTPLGN/100137.dos?a=%3Cb"));
		assertEquals("{\"RSP_AJA_ERR\":\"true\",\"RSP_AJA_MSG\":\"2\"}", body("/ajax.htm?a=%27"));
		assertTrue(body("/OPRTPLGN/100137.dos?a=b%26c").startsWith("inner URL:"));
	}

	@Test
	public void visitorCookieSetOnce() throws Exception {
		// The first visit sets XQ to a number, possibly negative, on the configured domain as
		// Secure. A request that already carries XQ gets no new XQ cookie.
		Header cookie = get("/OPRTPLGN/100137.dos").getResponseHeader("Set-Cookie");
		assertTrue(cookie.getValue(), cookie.getValue().matches(".*XQ=-?\\d+; ?Domain=portal.example; ?Secure"));
		cookie = get("/OPRTPLGN/100137.dos", "Cookie", "XQ=1").getResponseHeader("Set-Cookie");
		assertTrue(cookie == null || !cookie.getValue().contains("XQ="));
	}

	@Test
	public void legacyPathsRedirectToHttps() throws Exception {
		// Legacy .do paths redirect to fixed https URLs. portalUser keeps only from, and an
		// encoded & stays inside from. payment maps mobile to payMobile. .shtm and .shtml become
		// .jsp, and any other .do path gets the 404 page.
		assertEquals("https://localhost:8443/OPRTPLGN/100137.dos?method=filter&from=a",
				location("/user/portalUser.do?from=a&x=1"));
		assertEquals("https://localhost:8443/OPRTPLGN/100137.dos?method=filter&from=a%26sysid%3D9",
				location("/user/portalUser.do?from=a%26sysid%3D9"));
		assertEquals("https://localhost:8443/OPRTPPYN/100165.dos?method=filter&payMobile=1&amount=2",
				location("/portal/payment.do?mobile=1&amount=2"));
		assertEquals("https://localhost:8443/x.jsp", location("/x.shtm"));
		assertEquals("https://localhost:8443/x.jsp", location("/x.shtml"));
		assertEquals("404 Not Found\n", body("/other.do"));
	}

	@Test
	public void clubEntry() throws Exception {
		// A request with no fields gives CLB00001, and SERVICE alone gives CLB00002. With all four
		// fields, the request reaches an M/UNCHECKED path and TARGET_URL is copied to
		// _COMMON_LOGIN_TARGET_URL.
		assertEquals("MSG_CD=CLB00001\nRSP_MSG=请求参数错误\n", body("/OCLBOPI1/OPI4081001.dow"));
		assertEquals("MSG_CD=CLB00002\nRSP_MSG=请求参数错误\n", body("/OCLBOPI1/OPI4081001.dow?SERVICE=s"));
		String fields = "SERVICE=s&PARTNER=p&SIGN_TYPE=MD5&SIGN_DATA=d";
		String page = body("/OCLBOPI1/OPI4081001.dow?" + fields + "&TARGET_URL=http://a.example/x?b=12");
		assertTrue(page, page.startsWith("inner URL: /M/UNCHECKED/OCLBOPI1/OPI4081001.dow\n"));
		assertTrue(page, page.contains("\nSERVICE=s\n"));
		assertTrue(page, page.contains("\n_COMMON_LOGIN_TARGET_URL=http://a.example/x?b=12\n"));
		// When TARGET_URL comes first, its unencoded &c=2 stays part of it instead of becoming a
		// separate parameter, so the value is read from the raw query.
		page = body("/OCLBOPI1/OPI4081001.dow?TARGET_URL=http://a.example/x?b=1&c=2&" + fields);
		assertTrue(page, page.contains("_COMMON_LOGIN_TARGET_URL=http://a.example/x?b=1&c=2\n"));
	}
}
