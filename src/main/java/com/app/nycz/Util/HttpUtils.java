/*
 * Blocking HTTP helpers built on HttpURLConnection. sendGet puts the URL-encoded params in the
 * query string, and sendPost sends the same encoding as a form body. Both pass the connection to
 * read, which drains the body as UTF-8 and then disconnects. open and read are package-private, so
 * FileImageUpload shares the same timeouts and body handling.
 */
package com.app.nycz.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The response body is returned as a String in every case: an error status gives its body, and a
 * request that fails gives the exception text, which the caller's JSON parsing then reports.
 */
public class HttpUtils {

	public static String sendGet(String url, Map<String, String> params) {
		try {
			String query = encode(params);
			// An empty map gives an empty query, so no bare "?" is added; {a=1, b=x y} gives
			// url?a=1&b=x+y.
			HttpURLConnection conn = open(query.length() == 0 ? url : url + "?" + query);
			return read(conn);
		} catch (IOException e) {
			return e.toString();
		}
	}

	public static String sendPost(String url, Map<String, String> params) {
		try {
			HttpURLConnection conn = open(url);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(encode(params).getBytes("UTF-8"));
			out.close();
			return read(conn);
		} catch (IOException e) {
			return e.toString();
		}
	}

	private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	/**
	 * Both timeouts are 10 s, and an expiry surfaces as an IOException.
	 */
	static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		return conn;
	}

	static String read(HttpURLConnection conn) throws IOException {
		// At status 400 and above the error stream is read, so the server's error body still comes
		// back. getErrorStream can be null, and the loop's null check then yields an empty string.
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; in != null && (n = in.read(buf)) != -1;)
			body.write(buf, 0, n);
		conn.disconnect();
		return body.toString("UTF-8");
	}
}
