/*
 * Runs the key-polling component on its own thread against a local HTTPS key service and lets it
 * finish one fetch. It stops the poller with an interrupt while it sleeps, then reads the stored
 * rows from an in-memory H2 table. Credentials issued by the same service are then decrypted
 * through Engine.call, covering key rotation, malformed input and many threads at once. The
 * database URL is a system property, so the expire-time test points it at another in-memory
 * database and restores it afterwards.
 */
package com.brinofen.prt.atc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.brinofen.database.HiDataBaseUtil;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessageContext;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Engine;
import standin.KeyService;

/**
 * FeXinGetSecKey fetches the keys from the key service stand-in into H2, and DescryptSignInfoV4
 * decrypts credentials issued under them, both run as the engine stand-in runs them.
 */
public class KeysTest {
	private KeyService service;

	@BeforeClass
	public static void database() {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, and
		// NON_KEYWORDS lets KEY be used as a column name. INIT runs the classpath script when a
		// connection opens.
		System.setProperty("prt.db.url", "jdbc:h2:mem:keys;DB_CLOSE_DELAY=-1;NON_KEYWORDS=KEY;"
				+ "INIT=RUNSCRIPT FROM 'classpath:sql/PTSTFEIXINKEY.sql'");
	}

	@After
	public void stop() {
		// service stays null in a test that never calls fetchKeys, such as the expire-time test.
		if (service != null) {
			service.stop();
		}
	}

	/** The polling loop on url, started on a thread of its own. */
	private Thread poll(String url) {
		// Any exception ends only this thread, as an IllegalStateException. The tests see the
		// poller's work through the database and the request count, not through this thread.
		Thread poller = new Thread(() -> {
			try {
				Engine.call(new String[] { "atc.FeXinGetSecKey", "CACERT=target/keys/cacert.jks", "HTTPURL=" + url,
						"CONFIRMURL=https://localhost/confirm", "DOMAIN=portal.example", "VERSION=0", "MINUTE=1" },
						new HiMessageContext());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		poller.start();
		return poller;
	}

	/** One pass of the polling loop against a new key service, ended by an interrupt while it sleeps. */
	private List<HashMap> fetchKeys() throws Exception {
		// Port 0 picks a free port. Each call starts a new service, so a second fetch in the same
		// test receives keys different from the first.
		service = new KeyService(0, "target/keys/server.jks", "changeit", 30);
		Thread poller = poll("https://localhost:" + service.getPort() + "/keys");
		// TIMED_WAITING marks the poller asleep after its first pass. The loop also ends if the
		// thread dies early.
		while (poller.isAlive() && poller.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(20);
		}
		// The interrupt must end the loop. join waits up to 10 s, and the assertion fails if the
		// thread is still alive.
		poller.interrupt();
		poller.join(10000);
		assertEquals(false, poller.isAlive());
		HiDataBaseUtil db = new HiDataBaseUtil();
		try {
			return db.execQuery("SELECT * FROM PTSTFEIXINKEY ORDER BY KEY_FLAG");
		} finally {
			db.close();
		}
	}

	private HiETF decrypt(String c, int expected) throws Exception {
		HiMessageContext ctx = new HiMessageContext();
		assertEquals(expected, Engine.call(new String[] { "atc.DescryptSignInfoV4", "C=" + c }, ctx));
		return ctx.getCurrentMsg().getETFBody();
	}

	@Test
	public void fetchInsertsThenUpdatesAndCredentialsDecrypt() throws Exception {
		List<HashMap> first = fetchKeys();
		assertEquals(3, first.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(String.valueOf(i), first.get(i).get("KEY_FLAG"));
			assertEquals("portal.example", first.get(i).get("DOMAIN"));
			assertEquals("2", first.get(i).get("KEY"));
		}
		// Replacing + with a space mimics a credential passed through a query string. Decryption
		// still returns 0 and writes the mobile number, so spaces are accepted in place of plus
		// signs.
		HiETF etf = decrypt(service.issue("13800000000", 9).replace('+', ' '), 0);
		assertEquals("13800000000", etf.getChildValue("MBL_NO"));
		assertEquals(19, etf.getChildValue("CREAT_TIME").length());
		// This credential is issued under the first keys and kept until after the keys change.
		String oldKeyCredential = service.issue("13800000000", 10);
		service.stop();

		// The second service issues new keys. The table still has three rows, and each holds a new
		// KEY_DASE64, so the fetch replaced the stored keys rather than adding rows.
		List<HashMap> second = fetchKeys();
		assertEquals(3, second.size());
		for (int i = 0; i < 3; i++) {
			assertNotEquals(first.get(i).get("KEY_DASE64"), second.get(i).get("KEY_DASE64"));
		}
		// CipherManager still holds the first keys: the first try fails, the reload finds the new ones.
		assertEquals("13900000000", decrypt(service.issue("13900000000", 8), 0).getChildValue("MBL_NO"));
		// The credential from the first keys no longer decrypts: it returns -1 and writes no
		// MBL_NO.
		assertEquals(false, decrypt(oldKeyCredential, -1).isExist("MBL_NO"));
		// Text that is not Base64 and a short Base64 value both return -1 rather than throwing.
		decrypt("not*base64", -1);
		decrypt("AAAA", -1);
		// A credential issued with 4 instead of 8 returns -1 and writes no mobile number.
		assertEquals(false, decrypt(service.issue("13900000000", 4), -1).isExist("MBL_NO"));
	}

	@Test
	public void concurrentDecryptionsWriteTheirOwnTimes() throws Exception {
		fetchKeys();
		// The two credentials are issued a second apart, so their creation times differ when shown
		// to the second. Each is decrypted once on a single thread to record its expected
		// CREAT_TIME.
		String[] credentials = { service.issue("1", 8), null };
		Thread.sleep(1000);
		credentials[1] = service.issue("2", 8);
		String[] times = { decrypt(credentials[0], 0).getChildValue("CREAT_TIME"),
				decrypt(credentials[1], 0).getChildValue("CREAT_TIME") };
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<String>> results = new ArrayList<Future<String>>();
		// Runs 20000 decryptions that alternate between the two credentials on 4 threads. Each
		// result must equal its own credential's time, so a time parsed for one request must never
		// show up in another.
		for (int i = 0; i < 20000; i++) {
			String c = credentials[i % 2];
			results.add(pool.submit(() -> decrypt(c, 0).getChildValue("CREAT_TIME")));
		}
		pool.shutdown();
		for (int i = 0; i < results.size(); i++) {
			assertEquals(times[i % 2], results.get(i).get());
		}
	}

	@Test
	public void expireTimeThatDoesNotParseWaitsMinute() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		// A plain-HTTP loopback server counts its requests and always answers with an expire-time
		// that is not a date.
		HttpServer keys = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		keys.createContext("/keys", ex -> {
			requests.incrementAndGet();
			byte[] xml = "<keys domain=\"d\" version=\"1\" expire-time=\"soon\"><key flag=\"0\" base64=\"AA==\"/></keys>"
					.getBytes();
			ex.sendResponseHeaders(200, xml.length);
			ex.getResponseBody().write(xml);
			ex.close();
		});
		keys.start();
		String url = System.getProperty("prt.db.url");
		// Uses a separate in-memory database, so these rows do not mix with the rows the other
		// tests check.
		System.setProperty("prt.db.url", url.replace("mem:keys", "mem:expire"));
		Thread poller = poll("http://localhost:" + keys.getAddress().getPort() + "/keys");
		try {
			// Waits up to 10 s (500 × 20 ms) for the first request, then 500 ms more. A total of
			// one request shows that the unparsable expire-time did not trigger an immediate
			// refetch.
			for (int i = 0; i < 500 && requests.get() == 0; i++) {
				Thread.sleep(20);
			}
			Thread.sleep(500);
			assertEquals(1, requests.get());
		} finally {
			poller.interrupt();
			poller.join(10000);
			keys.stop(0);
			System.setProperty("prt.db.url", url);
		}
	}
}
