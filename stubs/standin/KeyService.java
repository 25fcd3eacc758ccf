// Stand-in for the key service that FeXinGetSecKey polls, and for the sign-in service that issues
// credentials under those keys: an HTTPS server on loopback with three 256-bit AES keys made at start.
//   GET /keys?domain=D&version=V      the key set as XML: domain, version, expire-time (UTC, MINUTES ahead),
//                                     flag, ctype and key elements with flag 0, 1, 2 and base64
//   GET /credential?user=U&flag=F     a credential C for user U under key F & 3 (flag 8, 9, 10: key 0, 1, 2)
// Arguments: PORT KEYSTORE STOREPASS [MINUTES]; stubs/keys.sh makes the keystore and the client's CACERT.
package standin;

import com.brinofen.prt.fx.ssi.auth.SSIAESCrypto;
import com.brinofen.prt.fx.ssi.auth.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class KeyService {
	private static final long TICKS_AT_EPOCH = 621355968000000000L;
	private final SecureRandom random = new SecureRandom();
	private final byte[][] keys = new byte[3][32];
	private final int minutes;
	private final HttpsServer server;

	public KeyService(int port, String keystore, String storepass, int minutes) throws Exception {
		for (byte[] key : keys) {
			random.nextBytes(key);
		}
		this.minutes = minutes;
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, storepass.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, storepass.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/keys", ex -> answer(ex, keySet(query(ex).get("domain"))));
		server.createContext("/credential", ex -> {
			Map<String, String> q = query(ex);
			answer(ex, issue(q.get("user"), Integer.parseInt(q.get("flag"))));
		});
		server.start();
	}

	public static void main(String[] args) throws Exception {
		new KeyService(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 ? Integer.parseInt(args[3]) : 30);
		System.out.println("key service on https://localhost:" + args[0] + "/keys and /credential");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private String keySet(String domain) {
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder xml = new StringBuilder("<keys domain=\"").append(domain).append("\" version=\"1\" expire-time=\"")
				.append(utc.format(new Date(System.currentTimeMillis() + minutes * 60000L)))
				.append("\" flag=\"2\" ctype=\"4\">");
		for (int i = 0; i < keys.length; i++) {
			xml.append("<key flag=\"").append(i).append("\" base64=\"")
					.append(Base64.getEncoder().encodeToString(keys[i])).append("\"/>");
		}
		return xml.append("</keys>").toString();
	}

	/** A credential: flag, expire, the AES-encrypted SignInInfoV4 body and its SHA-1, trailing bytes. */
	public String issue(String user, int flag) {
		long now = System.currentTimeMillis();
		byte[] name = user.getBytes();
		ByteBuffer body = ByteBuffer.allocate(43 + 1 + name.length + 2 + 20).order(ByteOrder.LITTLE_ENDIAN);
		body.putInt(random.nextInt()).putLong(now * 10000 + TICKS_AT_EPOCH)
				.putLong((now + minutes * 60000L) * 10000 + TICKS_AT_EPOCH).put((byte) 2).putInt(1).putShort((short) 1)
				.putInt(0).putLong(0x7f000001L).putInt(1).put((byte) name.length).put(name).putShort((short) 0);
		body.put(Util.computeSHA1Hash(body.array(), 0, body.position()));
		byte[] encrypted = new SSIAESCrypto(keys[flag & 3]).Encrypt(body.array());
		int expire = (int) (now / 1000);
		int trailing = (expire & 15) == 0 ? 1 : 2;
		ByteBuffer c = ByteBuffer.allocate(5 + encrypted.length + trailing).order(ByteOrder.LITTLE_ENDIAN);
		c.put((byte) flag).putInt(expire).put(encrypted);
		return Base64.getEncoder().encodeToString(c.array());
	}

	private static Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return q;
	}

	private static void answer(HttpExchange ex, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
