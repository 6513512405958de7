/*
 * Sorts the active network into a connection type from its type name and APN extra info, and for
 * WAP-style APNs sends HTTP requests through the proxy host and port read from the preferred APN.
 * InitHttpConnection must run first, and again after every network switch, because it fills the
 * static proxy flag, IP and port that getFileSize, connect and openConnect read. Each instance
 * holds one HttpURLConnection in m_Connect: openConnect or connect creates it, Send writes a body,
 * Recv reads the reply and Close drops it. HttpPost instead uses the per-instance Apache
 * HttpClient.
 */
package com.lanbera.update.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.lanbera.update.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * WAP连接,有些APN接入时必须通过代理访问
 * <p>
 * 请求地址改写为 http://代理地址:端口 + 原路径，
 * <p>
 * 原始主机通过 X-Online-Host 请求头传递
 */

public class UpdateHttpConnection {
	/**
	 * 网络连接类型
	 */
	protected static final int MPROXYTYPE_DEFAULT = 0;
	/**
	 * Type codes returned by GetMProxyType; InitHttpConnection turns the proxy on only for CMWAP,
	 * UNIWAP, WAP, CTWAP and 3GWap.
	 */
	protected static final int MPROXYTYPE_WIFI = 1;
	protected static final int MPROXYTYPE_CMWAP = 2;
	protected static final int MPROXYTYPE_CMNET = 3;
	protected static final int MPROXYTYPE_UNIWAP = 4;
	protected static final int MPROXYTYPE_UNINET = 5;
	protected static final int MPROXYTYPE_WAP = 6;
	protected static final int MPROXYTYPE_NET = 7;
	protected static final int MPROXYTYPE_CTWAP = 8;
	protected static final int MPROXYTYPE_CTNET = 9;
	protected static final int MPROXYTYPE_3GWap = 10;
	protected static final int MPROXYTYPE_3GNet = 11;

	/**
	 * Returns DEFAULT when there is no active network, when the APN matches no prefix, or when any
	 * step throws; otherwise it matches the start of the lowercased extra info against known APN
	 * prefixes.
	 */
	protected static int GetMProxyType(Context context) {
		try {
			ConnectivityManager connectManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo network = connectManager.getActiveNetworkInfo();
			if (network == null) {
				return MPROXYTYPE_DEFAULT;
			}

			String netTypeName = network.getTypeName();
			System.out.println("GetMProxyType: " + netTypeName);
			// Wifi is decided from the type name before the extra info is read, so a wifi network
			// never consults the APN.
			if (netTypeName.toUpperCase().equals("WIFI")) {
				return MPROXYTYPE_WIFI;
			}

			String proxyname = network.getExtraInfo().toLowerCase();
			if (proxyname.startsWith("cmwap")) {
				return MPROXYTYPE_CMWAP;
			} else if ((proxyname.startsWith("cmnet"))
					|| (proxyname.startsWith("epc.tmobile.com"))) {
				return MPROXYTYPE_CMNET;
			} else if (proxyname.startsWith("uniwap")) {
				return MPROXYTYPE_UNIWAP;
			} else if (proxyname.startsWith("uninet")) {
				return MPROXYTYPE_UNINET;
			} else if (proxyname.startsWith("wap")) {
				return MPROXYTYPE_WAP;
			} else if (proxyname.startsWith("net")) {
				return MPROXYTYPE_NET;
			} else if (proxyname.startsWith("3gwap")) {
				return MPROXYTYPE_3GWap;
			} else if (proxyname.startsWith("3gnet")) {
				return MPROXYTYPE_3GNet;
			} else if (proxyname.startsWith("#777")) {
				// For a "#777" APN the type is decided from the preferred APN row: a non-empty
				// proxy column gives CTWAP, and an empty or null proxy or no row at all gives
				// CTNET.
				Cursor c = context.getContentResolver().query(
						PREFERRED_APN_URI, null, null, null, null);
				c.moveToFirst();
				if (c.isAfterLast()) {
					c.close();
					return MPROXYTYPE_CTNET;
				}
				String strProxy = c.getString(c.getColumnIndex("proxy"));
				c.close();
				if (strProxy != null && strProxy.length() > 0) {
					return MPROXYTYPE_CTWAP;
				} else {
					return MPROXYTYPE_CTNET;
				}
			}
		} catch (Exception err) {
			Log.e("GetMProxyType", "GetMProxyType", err);
		}

		return MPROXYTYPE_DEFAULT;
	}

	// Proxy Config
	private static final int m_CONNECTION_TIME_OUT = 10000;
	/**
	 * These three statics are shared by every instance and are written only by InitHttpConnection.
	 */
	private static boolean m_UseProxy = false; // WAP上网时判断使用PROXY时的标志
	private static String m_ProxyIP = null; // Proxy IP
	private static String m_ProxyPort = null; // Proxy Port
	/**
	 * Preferred APN in the telephony provider; its "proxy" and "port" columns supply the proxy
	 * address.
	 */
	private static Uri PREFERRED_APN_URI = Uri
			.parse("content://telephony/carriers/preferapn");

	protected static boolean UseProxy() {
		return m_UseProxy;
	}

	protected static String GetProxyIP() {
		return m_ProxyIP;
	}

	protected static String GetProxyPort() {
		return m_ProxyPort;
	}

	/**
	 * 初始化连接，当切换连接时，必须重新调用该方法
	 * 
	 * @param context
	 */
	public static void InitHttpConnection(Context context) {
		// 检测网络环境,如果切换网络时，必然调用该方法
		int nMProxyType = GetMProxyType(context);
		// Any other type, including wifi and DEFAULT, connects directly and leaves the previous
		// proxy IP and port untouched.
		if (nMProxyType == MPROXYTYPE_CMWAP
				|| nMProxyType == MPROXYTYPE_UNIWAP
				|| nMProxyType == MPROXYTYPE_WAP
				|| nMProxyType == MPROXYTYPE_CTWAP
				|| nMProxyType == MPROXYTYPE_3GWap) {
			System.out.println("InitHttpConnection: wap connnect and use proxy");
			m_UseProxy = true;
		} else {
			System.out.println("InitHttpConnection: net connnect");
			m_UseProxy = false;
		}
		if (m_UseProxy) {
			// Only the first row of the preferred APN is used; when there is no row, IP and port
			// are set to null.
			Cursor c = context.getContentResolver().query(PREFERRED_APN_URI,
					null, null, null, null);
			c.moveToFirst();
			if (c.isAfterLast()) {
				// 没有获得代理- 可能会引起错误
				m_ProxyIP = null;
				m_ProxyPort = null;
				System.out
						.println("InitHttpConnection: wap connnect and proxy is null");
			} else {
				m_ProxyIP = c.getString(c.getColumnIndex("proxy"));
				m_ProxyPort = c.getString(c.getColumnIndex("port"));
				System.out.println("InitHttpConnection: wap connnect and proxy: "
						+ m_ProxyIP + ":" + m_ProxyPort);
			}
			c.close();
		}
	}

	// ----------------------成员变量-----------------------

	private HttpClient m_HttpClient = null;
	private String m_SerURL = ""; // 服务器URL
	private URL m_URL = null;
	private HttpURLConnection m_Connect = null;

	/**
	 * Each instance gets its own DefaultHttpClient, which only HttpPost uses.
	 */
	public UpdateHttpConnection() {
		super();
		m_HttpClient = new DefaultHttpClient();
	}

	/**
	 * 获取远程文件大小，失败时返回 -1
	 * 
	 * @param url
	 * @return 文件长度
	 */
	protected static int getFileSize(String url) {
		// Stays -1 for a null or empty URL and when opening the connection or reading the header
		// throws.
		int nFileLength = -1;
		if (url == null || url.length() <= 0) {
			return nFileLength;
		}
		HttpURLConnection urlcon = null;
		try {
			if (UseProxy()) {
				int nIndex1 = "http://".length();
				String proxy = GetProxyIP();
				String port = GetProxyPort();
				int nIndex2 = url.indexOf('/', nIndex1);
				String host = "";
				String file = "";
				if (nIndex2 < 0) {
					host = url.substring(nIndex1);
				} else {
					host = url.substring(nIndex1, nIndex2);
					file = url.substring(nIndex2);
				}
				urlcon = (HttpURLConnection) new URL("http://" + proxy + ":"
						+ port + file).openConnection();
				urlcon.setRequestProperty("X-Online-Host", host);
			} else {
				urlcon = (HttpURLConnection) new URL(url).openConnection();
			}
			// Reading the content length sends the request; it is -1 when the response has no
			// length header.
			nFileLength = urlcon.getContentLength();
		} catch (Exception err) {
			Log.e("getFileSize", "\u947e\u5cf0\u5f47\u93c2\u56e6\u6b22size error \u93c4\ue21a\u60c1\u5a0c\u2103\u6e41\u9422\u866b\u69d1INTERNET\u93c9\u51ae\u6aba", err); //$NON-NLS-1$
		} finally {
			if (urlcon != null) {
				try {
					// Disconnecting in finally releases the connection after both success and
					// failure.
					urlcon.disconnect();
				} catch (Exception err) {
					Log.e("Send", "getFileSize\u93c2\ue15e\u7d11\u6769\u70b4\u5e34\u6fb6\u8fab\u89e6", err); //$NON-NLS-1$
				}
			}
		}
		return nFileLength;
	}

	/**
	 * 创建网络url链接
	 * @param url
	 * @return
	 */
	public static HttpURLConnection openURLConnection(String url) throws IOException {
		// Building the URL first lets a malformed address throw to the caller before any connect
		// attempt.
		URL url_con = new URL(url);
		HttpURLConnection conn;
		try {
			// connect catches its own errors and returns null, so the null check below is what
			// actually falls back to a direct connection that ignores the proxy settings.
			conn = new UpdateHttpConnection().connect(url);
		} catch (Exception e) {
			conn = (HttpURLConnection) url_con.openConnection();			
		}
		if (conn == null) {
			conn = (HttpURLConnection) url_con.openConnection();
		}
		// Only the connect timeout comes from Config; no read timeout is set here.
		conn.setConnectTimeout(Config.CONNECT_TIME);
		return conn;
	}
	
	/**
	 * Always returns true; after it Send and Recv need a fresh openConnect or connect.
	 */
	protected boolean Close() {
		if (m_Connect != null)
			m_Connect.disconnect();

		m_SerURL = "";
		m_URL = null;
		m_Connect = null;

		return true;
	}

	/***
	 * 提交传输HttpPOST请求
	 * 
	 * @param url
	 * @param params
	 * @return
	 */
	protected InputStream HttpPost(String url, List<NameValuePair> params) {
		// The reply stream is returned only for status 200, and the caller must close it. Any
		// other status or exception yields null.
		InputStream in = null;// 输入流
		//***********************创建Post请求************************************
		HttpPost request = new HttpPost(url);
		try {
			// 设置HTTP POST请求参数
			if (params != null) // post参数
				request.setEntity(new UrlEncodedFormEntity(params));

			HttpResponse httpResponse = m_HttpClient.execute(request);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 得到应答的输入流
				in = httpResponse.getEntity().getContent();
			} else if (httpResponse.getEntity() != null) {
				// 释放连接, 否则下一次请求无法使用它
				httpResponse.getEntity().consumeContent();
			}
		} catch (Exception e) {
			Log.e("Send", "HttpPostFunction error ", e);
		}
		return in;
	}

	/**
	 * 接受返回数据
	 * 
	 * @return
	 */
	protected byte[] Recv() {
		// Reads the whole body into a buffer that starts at 1024 bytes and doubles when full. For
		// example, a 3000-byte body grows it from 1024 to 2048 to 4096, then copies the 3000 bytes
		// into p. An empty body, a timeout or a null m_Connect all give null.
		byte[] p = null;
		try {
			InputStream in = m_Connect.getInputStream();
			if (in != null) {
				byte[] buf = new byte[1024];
				int len;
				int off = 0;
				while (true) {
					// Growing before each read keeps the requested length above zero; a
					// zero-length read returns 0 and the loop would never end.
					if (off >= buf.length) {
						byte[] data = new byte[buf.length * 2];
						System.arraycopy(buf, 0, data, 0, buf.length);
						buf = data;
					}
					len = in.read(buf, off, buf.length - off);
					if (-1 == len) {
						if (off == 0) {
							p = null;
						} else {
							p = new byte[off];
							System.arraycopy(buf, 0, p, 0, off);
						}
						break;
					} else
						off += len;
				}
				// The stream is closed only when the read reaches end of stream; exceptions skip
				// the close.
				in.close();
				System.gc();
			}
		} catch (SocketTimeoutException e) {
			// 超时时不记录日志，返回 null
		} catch (Exception e) {
			Log.e("Recv", "HttpNet Recv " + m_SerURL + " false! ", e);
		}
		return p;
	}

	/**
	 * Send HTTPPOST DATA
	 * 
	 * @return true send ok else send false
	 */
	protected boolean Send(byte[] data) {
		// HttpURLConnection refuses getOutputStream unless doOutput is set. openConnect sets it
		// but connect does not, so Send on a connection from connect fails and returns false.
		try {
			OutputStream out = m_Connect.getOutputStream();
			out.write(data);
			out.flush();
			out.close();
			return true;
		} catch (Exception e) {
			Log.e("Send", "HttpNet Send" + m_SerURL + "false!", e);
		}
		return false;
	}

	/**
	 * 创建http连接
	 * 
	 * @param action
	 * @return 连接对象
	 */
	public HttpURLConnection connect(String action) {
		// Any earlier connection is disconnected before it is replaced. Unlike openConnect, this
		// sets no timeouts or doOutput and does not call connect(), so the request goes out when
		// the caller first reads or writes.
		try {
			if (m_Connect != null) {
				m_Connect.disconnect();
			}
			m_Connect = null;
			if (UseProxy()) {
				int nIndex1 = "http://".length();
				String proxy = GetProxyIP();
				String port = GetProxyPort();
				int nIndex2 = action.indexOf('/', nIndex1);
				String host = "";
				String file = "";
				if (nIndex2 < 0) {
					host = action.substring(nIndex1);
				} else {
					host = action.substring(nIndex1, nIndex2);
					file = action.substring(nIndex2);
				}
				m_Connect = (HttpURLConnection) new URL("http://" + proxy + ":"
						+ port + file).openConnection();
				m_Connect.setRequestProperty("X-Online-Host", host);
			} else {
				m_Connect = (HttpURLConnection) new URL(action).openConnection();
			}
			m_Connect.setDoInput(true);
			m_Connect.setAllowUserInteraction(true);
		} catch (Exception e) {
			Log.e("Send", "connect pice error\u93c4\ue21a\u60c1\u5a0c\u2103\u6e41\u9422\u866b\u69d1INTERNET\u93c9\u51ae\u6aba ", e);
			return null;
		}
		return m_Connect;
	}

	/**
	 * Opend HttpNet Connect
	 * 
	 * @param strURL
	 *            服务器URL地址
	 * @return true open ok else open false
	 */
	protected boolean openConnect(String strURL) {
		// The URL is stored before the try so that errors logged here and in Send and Recv name it
		// even when opening fails.
		this.m_SerURL = strURL;

		try {
			if (m_UseProxy) {
				int nIndex1 = "http://".length();
				int nIndex2 = m_SerURL.indexOf('/', nIndex1);

				String host = "";
				String file = "";

				if (nIndex2 < 0) {
					host = m_SerURL.substring(nIndex1);
				} else {
					host = m_SerURL.substring(nIndex1, nIndex2);
					file = m_SerURL.substring(nIndex2);
				}

				// The same host and path split as in getFileSize, but it reads the static proxy
				// fields directly.
				m_URL = new URL("http://" + m_ProxyIP + ":" + m_ProxyPort
						+ file);
				m_Connect = (HttpURLConnection) m_URL.openConnection();
				m_Connect.setRequestProperty("X-Online-Host", host);
			} else {
				m_URL = new URL(m_SerURL);
				m_Connect = (HttpURLConnection) m_URL.openConnection();
			}
			m_Connect.setConnectTimeout(m_CONNECTION_TIME_OUT);
			m_Connect.setReadTimeout(m_CONNECTION_TIME_OUT);
			m_Connect.setDoInput(true);
			m_Connect.setDoOutput(true);
			// connect() opens the socket now, so an unreachable server shows up here as false
			// rather than later in Send or Recv.
			m_Connect.connect();
			return true;
		} catch (Exception e) {
			Log.e("Connect", "HttpNet connect " + m_SerURL + " false! ", e);
		}
		return false;
	}
}
