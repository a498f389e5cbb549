/*
 * Performs a blocking HTTP GET and returns the body as a string, or "error" for a non-200 status
 * or any exception.
 */
package com.tormerex.shop.net.conn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * @说明 HttpURLConnection 请求，在调用者的线程中执行，失败时返回 "error"
 */
public class NetConn {

	/**
	 * GET 请求
	 *
	 * @param url
	 * @return 响应内容，非 200 或异常时为 "error"
	 */
	public static String get(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Connecting and reading each have a ten-second limit. Calling from the main thread
			// throws NetworkOnMainThreadException, which the catch turns into "error".
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() != 200) {
				return "error";
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			is.close();
			// The bytes are decoded as UTF-8 whatever charset the response declares.
			return bos.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "error";
		} finally {
			// finally runs on every return path, including the early non-200 return.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
