/*
 * Drives atc components and expr functions through Engine.call, each with a fresh
 * HiMessageContext. Results are read from the return value or from the ETF body of the current
 * message. The tests check return codes, the fields written, that a failing call writes nothing,
 * and that concurrent transactions do not see each other's data.
 */
package com.brinofen.prt.atc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessageContext;
import com.brinofen.util.HiResource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

import standin.Engine;

/** The atc components and expr functions, called as the engine stand-in calls them. */
public class ComponentsTest {
	private HiETF etf;

	/**
	 * A new context per call means no field from an earlier call survives; etf is overwritten, so
	 * later assertions read only this call's output.
	 */
	private Object call(String... args) throws Exception {
		HiMessageContext ctx = new HiMessageContext();
		etf = ctx.getCurrentMsg().getETFBody();
		return Engine.call(args, ctx);
	}

	@Test
	public void compareDateAddsSeconds() throws Exception {
		// DATE plus TIME seconds is compared with DATE_2. For example, 10:00:00 plus 30 s equals
		// 10:00:30 and writes 0 to R, while plus 31 s passes it and writes 1. A DATE written with
		// dashes returns -1 and leaves R unset.
		assertEquals(0, call("atc.CompareDate", "DATE=2026/12/17 10:00:00", "DATE_2=2026/12/17 10:00:30", "TIME=30", "RESULTE=R"));
		assertEquals("0", etf.getChildValue("R"));
		assertEquals(0, call("atc.CompareDate", "DATE=2026/12/17 10:00:00", "DATE_2=2026/12/17 10:00:30", "TIME=31", "RESULTE=R"));
		assertEquals("1", etf.getChildValue("R"));
		assertEquals(-1, call("atc.CompareDate", "DATE=2026-12-17 10:00:00", "DATE_2=2026/12/17 10:00:30", "TIME=30", "RESULTE=R"));
		assertEquals(false, etf.isExist("R"));
	}

	@Test
	public void compareDateInConcurrentTransactions() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<String>> results = new ArrayList<Future<String>>();
		// Runs 2000 transactions on 4 threads, each with its own date. DATE_2 repeats DATE under
		// the other key, and TIME is 0, so every transaction must write 0. Any other answer means
		// one transaction read another's date.
		for (int i = 0; i < 2000; i++) {
			String date = String.format("DATE=20%02d/12/17 10:%02d:00", i % 100, i % 60);
			results.add(pool.submit(() -> {
				HiMessageContext ctx = new HiMessageContext();
				Engine.call(new String[] { "atc.CompareDate", date, "DATE_2" + date.substring(4), "TIME=0", "RESULTE=R" }, ctx);
				return ctx.getCurrentMsg().getETFBody().getChildValue("R");
			}));
		}
		pool.shutdown();
		for (Future<String> result : results) {
			assertEquals("0", result.get());
		}
	}

	@Test
	public void groupLengthStopsAtFirstGap() throws Exception {
		// G_1 and G_2 exist but G_3 does not, so the count stops at 2 even though G_4 is set.
		call("atc.GroupLength", "GRPNAME=G", "COUNT=N", "ETF.G_1=a", "ETF.G_2=b", "ETF.G_4=d");
		assertEquals("2", etf.getChildValue("N"));
	}

	@Test
	public void urlEncodeAndDecode() throws Exception {
		// This is form encoding, where a space becomes + and & becomes %26. URLEncoder writes
		// DEURL. URLDecoder reads DEURL and writes to the field named by RESULTE.
		call("atc.URLEncoder", "URL=a b&c");
		assertEquals("a+b%26c", etf.getChildValue("DEURL"));
		call("atc.URLDecoder", "DEURL=a+b%26c", "RESULTE=X");
		assertEquals("a b&c", etf.getChildValue("X"));
		try {
			// With DEURL missing, the HiException arrives wrapped in an InvocationTargetException,
			// so the test checks the cause.
			call("atc.URLDecoder", "RESULTE=X");
			fail("DEURL is required");
		} catch (java.lang.reflect.InvocationTargetException e) {
			assertEquals(HiException.class, e.getCause().getClass());
		}
	}

	@Test
	public void isValidString() throws Exception {
		// The return codes are 1 for a string containing a dot, 0 for plain letters and -1 for a
		// single space.
		assertEquals(1, call("atc.HiStringUtil", "IsValidString", "CHK_STR=a.b"));
		assertEquals(0, call("atc.HiStringUtil", "IsValidString", "CHK_STR=abc"));
		assertEquals(-1, call("atc.HiStringUtil", "IsValidString", "CHK_STR= "));
	}

	@Test
	public void urlReWriterGivesOuterUrl() throws Exception {
		// A known inner path becomes an absolute https page with goto form-encoded, so /a?b=1
		// becomes %2Fa%3Fb%3D1. Another known path becomes a relative page. An unmapped path keeps
		// its path and other parameters and only has goto encoded, with its space turned into +.
		call("atc.URLReWriter", "RSP_PAG=/OPRTPSEC/100500.dos?goto=/a?b=1");
		assertEquals("https://www.portal.example/portal/secure.htm?goto=%2Fa%3Fb%3D1", etf.getChildValue("RSP_PAG"));
		call("atc.URLReWriter", "RSP_PAG=/OPRTPACT/100200.dos");
		assertEquals("/account.htm", etf.getChildValue("RSP_PAG"));
		call("atc.URLReWriter", "RSP_PAG=/unknown.dos?x=1&goto=/a b");
		assertEquals("/unknown.dos?x=1&goto=%2Fa+b", etf.getChildValue("RSP_PAG"));
	}

	@Test
	public void pubParaReadAndReload() throws Exception {
		assertEquals("10086", call("expr.HiPrtExpr", "GETPUBPARA", "SERVICE_TEL"));
		assertEquals("none", call("expr.HiPrtExpr", "GETPUBPARA", "NOPE", "none"));
		assertEquals("5", call("expr.HiPrtExpr", "GETPUBPARA", "MAX_TRY", "100137", "none"));
		try {
			call("expr.HiPrtExpr", "GETPUBPARA");
			fail("GETPUBPARA needs a name");
		} catch (java.lang.reflect.InvocationTargetException e) {
			assertEquals(HiException.class, e.getCause().getClass());
		}
		// The parameter file is edited in place, so finally writes the original bytes back even
		// when an assertion fails.
		File file = new File(HiResource.getResource("etc/PRA_PUB.XML").toURI());
		byte[] original = Files.readAllBytes(file.toPath());
		try {
			Files.write(file.toPath(), new String(original, "UTF-8").replace("10086", "10010").getBytes("UTF-8"));
			// RELOADPUBPARA returns "1" and picks up the edited value. Later, ReLoadProperties
			// returns 0 and picks up the restored file, so both reload paths reread it.
			assertEquals("1", call("expr.HiPrtExpr", "RELOADPUBPARA"));
			assertEquals("10010", call("expr.HiPrtExpr", "GETPUBPARA", "SERVICE_TEL"));
			Files.write(file.toPath(), original);
			assertEquals(0, call("atc.ReLoadProperties"));
			assertEquals("10086", call("expr.HiPrtExpr", "GETPUBPARA", "SERVICE_TEL"));
		} finally {
			Files.write(file.toPath(), original);
		}
	}
}
