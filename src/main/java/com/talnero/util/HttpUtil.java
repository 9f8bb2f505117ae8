/*
 * Sends form POSTs, plain GETs and file downloads, each on a new thread, and reports the result
 * through a callback that runs on that worker thread rather than the caller's. Every URL first
 * goes through resolve. The talnero.server property is read once when this class loads, so it must
 * be set before anything touches HttpUtil. open applies the shared timeouts, complete turns a
 * response into one callback, and readBody drains a stream as UTF-8 text.
 */
package com.talnero.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP请求工具: 每个请求在工作线程中执行, 服务器返回200时回调0x99000和内容, 否则回调0x99111和错误信息
 */
public class HttpUtil {
	public static final int HTTP_OK = 0x99000;
	public static final int HTTP_ERROR = 0x99111;

	/**
	 * 系统属性talnero.server(如http://127.0.0.1:8731)设置时, 以它替换https://<name>.example的协议和主机
	 */
	private static final String SERVER = System.getProperty("talnero.server");

	public static String resolve(String url) {
		if (SERVER != null && SERVER.length() > 0 && url != null) {
			// The pattern is anchored at the start and replaces only the scheme plus a host ending
			// in the suffix, keeping path and query. A URL with any other host comes back
			// unchanged.
			return url.replaceFirst("^https?://[^/]+\\.example", SERVER);
		}
		return url;
	}

	public static HttpURLConnection open(String url) throws java.io.IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(resolve(url)).openConnection();
		// The connect limit is 15 s and the read limit is 30 s; a stall past either throws, and
		// the request methods report that as HTTP_ERROR.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		return conn;
	}

	public static void requestURL(final String url, final HashMap<String, String> params, final IHttpCallback cb) {
		new Thread() {
			@Override
			public void run() {
				try {
					StringBuilder sb = new StringBuilder();
					// A null params map throws here and ends as an HTTP_ERROR callback; HashMap
					// iteration order decides the order of the fields.
					for (Map.Entry<String, String> e : params.entrySet()) {
						if (sb.length() > 0)
							sb.append('&');
						// Key and value are both percent-encoded as UTF-8, and a null value is
						// sent as an empty field, so {a=null} becomes a=.
						sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
								.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
					}
					HttpURLConnection conn = open(url);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream os = conn.getOutputStream();
					os.write(sb.toString().getBytes("UTF-8"));
					os.close();
					// complete runs inside this try, so an exception thrown while reading the
					// response, or by the callback itself, reaches the catch and is passed to the
					// same callback as HTTP_ERROR.
					complete(conn, cb);
				} catch (Exception ex) {
					cb.onHttpComplete(HTTP_ERROR, String.valueOf(ex));
				}
			}
		}.start();
	}

	public static void requestURL(final String url, final IHttpCallback cb) {
		new Thread() {
			@Override
			public void run() {
				try {
					// No request method is set, so the connection sends a GET.
					complete(open(url), cb);
				} catch (Exception ex) {
					cb.onHttpComplete(HTTP_ERROR, String.valueOf(ex));
				}
			}
		}.start();
	}

	private static void complete(HttpURLConnection conn, IHttpCallback cb) throws Exception {
		int code = conn.getResponseCode();
		// Only status 200 counts as success; any other code, 201 included, is reported as
		// HTTP_ERROR with text such as "404 Not Found".
		if (code == 200) {
			cb.onHttpComplete(HTTP_OK, readBody(conn.getInputStream()));
		} else {
			cb.onHttpComplete(HTTP_ERROR, code + " " + conn.getResponseMessage());
		}
		conn.disconnect();
	}

	public static String readBody(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		// read returns -1 at end of stream, which ends the loop.
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		in.close();
		// The bytes are decoded as UTF-8 whatever charset the server declares.
		return bos.toString("UTF-8");
	}

	/**
	 * 下载文件到savePath, 进度以百分比回调
	 */
	public static void downloadFile(final String url, final String savePath, final IDownloadCallback cb) {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = open(url);
					// A non-200 status reports an error before any file is created.
					if (conn.getResponseCode() != 200) {
						cb.onDownloadError();
						return;
					}
					// This is -1 when the server sends no length, and then no progress is
					// reported.
					int total = conn.getContentLength();
					File f = new File(savePath);
					// A savePath with no parent directory makes getParentFile null; the exception
					// goes to the catch and is reported as a download error.
					f.getParentFile().mkdirs();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(f);
					byte[] buf = new byte[8192];
					int n, done = 0;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
						done += n;
						// Progress is the percent of the declared length with integer division, so
						// 16384 of 65536 bytes gives 25.
						if (total > 0)
							cb.onDownloadProgress(done * 100 / total);
					}
					out.close();
					in.close();
					cb.onDownloadComplete();
				} catch (Exception ex) {
					ex.printStackTrace();
					cb.onDownloadError();
				}
			}
		}.start();
	}
}
