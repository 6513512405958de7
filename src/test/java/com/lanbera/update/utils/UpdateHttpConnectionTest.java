/*
 * Drives UpdateHttpConnection against a local HttpServer. The server echoes the method and body,
 * records the X-Online-Host header and the path, and answers 404 only for /missing. A stub
 * telephony content provider plays the preferred APN and returns apnProxy with the server's port,
 * so a WAP APN sends requests back to the same server acting as proxy. Each case calls
 * connectThrough to set the active network, APN and proxy, and that method reruns
 * InitHttpConnection only after those are in place.
 */
package com.lanbera.update.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.Collections;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateHttpConnectionTest {

	private static final String UPDATE_URL = "http://game-update.example:8006/update/version/version.txt";

	/** Plays both the update server and the APN's proxy; answers with what it was sent. */
	private HttpServer server;
	private String base;
	/**
	 * Written on the server's thread and read on the test thread, hence volatile.
	 */
	private volatile String onlineHost;
	private volatile String path;
	private Context context;
	private String apnProxy;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port; base records the chosen one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			onlineHost = exchange.getRequestHeaders().getFirst("X-Online-Host");
			path = exchange.getRequestURI().getPath();
			byte[] body = (exchange.getRequestMethod() + ":" + new String(exchange.getRequestBody().readAllBytes())).getBytes();
			// The body is for example "GET:" for a plain GET or "POST:a=1" for a form post, and
			// its length becomes the Content-Length.
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		context = RuntimeEnvironment.getApplication();
		// The query ignores its arguments, so any lookup of the telephony authority sees this
		// single row.
		ShadowContentResolver.registerProviderInternal("telephony", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor apn = new MatrixCursor(new String[] { "proxy", "port" });
				apn.addRow(new Object[] { apnProxy, String.valueOf(server.getAddress().getPort()) });
				return apn;
			}
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String selection, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		});
		// Each test starts on a direct Wi-Fi connection; tests that need another network call
		// connectThrough again.
		connectThrough(ConnectivityManager.TYPE_WIFI, null, null);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Makes the active network the given type and APN, with the given proxy, and initialises. */
	private void connectThrough(int type, String apn, String proxy) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true);
		// the type name that a device gives, which Robolectric leaves out
		ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		shadowOf(info).setExtraInfo(apn);
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
		// The provider's query reads this field when it runs, so it must be set before
		// InitHttpConnection looks up the APN.
		apnProxy = proxy;
		UpdateHttpConnection.InitHttpConnection(context);
	}

	private String get(String url) throws IOException {
		// Reset here so that a direct request, which sends no header, leaves null instead of a
		// value from the previous request.
		onlineHost = null;
		HttpURLConnection conn = UpdateHttpConnection.openURLConnection(url);
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes());
		}
	}

	@Test
	public void wapApnsGoThroughThePreferredApnsProxy() throws IOException {
		// UPDATE_URL's host is never contacted; the request reaches the local server only through
		// the APN proxy, which sees the original host and port in X-Online-Host and the original
		// path.
		for (String apn : new String[] { "cmwap", "uniwap", "wap", "3gwap", "#777" }) {
			connectThrough(ConnectivityManager.TYPE_MOBILE, apn, "127.0.0.1");
			assertEquals(apn, "GET:", get(UPDATE_URL));
			assertEquals(apn, "game-update.example:8006", onlineHost);
			assertEquals("/update/version/version.txt", path);
		}
	}

	@Test
	public void wifiAndNetApnsConnectDirectly() throws IOException {
		// "#777" is also in the WAP list: there, with a proxy set, it went through the proxy;
		// here, with an empty proxy, it connects directly.
		for (String apn : new String[] { "cmnet", "uninet", "net", "3gnet", "#777" }) {
			connectThrough(ConnectivityManager.TYPE_MOBILE, apn, "");
			assertEquals(apn, "GET:", get(base + "/direct"));
			assertNull(apn, onlineHost);
		}
		// On Wi-Fi, a WAP APN name and a proxy are both ignored and the connection is direct.
		connectThrough(ConnectivityManager.TYPE_WIFI, "cmwap", "127.0.0.1");
		get(base + "/direct");
		assertNull(onlineHost);
	}

	@Test
	public void requestHelpersTalkToTheServer() throws IOException {
		UpdateHttpConnection http = new UpdateHttpConnection();
		// openConnect, Send and Recv make up one POST exchange; the bytes sent come back after
		// "POST:".
		assertTrue(http.openConnect(base + "/send"));
		assertTrue(http.Send("hello".getBytes()));
		assertEquals("POST:hello", new String(http.Recv()));

		InputStream posted = http.HttpPost(base + "/form", Collections.singletonList(new BasicNameValuePair("a", "1")));
		assertEquals("POST:a=1", new String(posted.readAllBytes()));
		// A 404 answer yields null instead of a stream, and a null parameter list is accepted.
		assertNull(http.HttpPost(base + "/missing", null));

		// The size is the length of the response body: "GET:" is 4 bytes. An empty URL gives -1.
		assertEquals("GET:".length(), UpdateHttpConnection.getFileSize(base + "/size"));
		assertEquals(-1, UpdateHttpConnection.getFileSize(""));
	}
}
