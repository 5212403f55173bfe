/*
 * Sends binary POST requests and HEAD availability probes over HttpURLConnection. request writes
 * the body with a fixed length, reads the whole response into memory, and turns any non-2xx status
 * into an IOException that carries the error body. Its read timeout comes from getTimeout, which
 * parses the url's query string. readAll drains and closes a stream, and any IOException in
 * request disconnects before it is rethrown.
 */
package com.caldanor.hsf.service.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.caldanor.hsf.service.common.Constants;

/**
 * http 调用工具（java.net.HttpURLConnection）
 */
public class HttpClientUtil {

	private static final Log logger = LogFactory.getLog(HttpClientUtil.class);

	private HttpClientUtil() {
	}

	/**
	 * POST 字节数组到 url，返回响应体。
	 * 读超时取 url 的 timeout 参数（毫秒），没有时为 Constants.DEFAULT_TIMEOUT。
	 * @param url 服务地址
	 * @param body 请求体
	 * @return 响应体
	 * @throws IOException 连接出错或响应码不是 2xx
	 */
	public static byte[] request(String url, byte[] body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout((int) Constants.DEFAULT_CONNECTION_TIMEOUT);
			conn.setReadTimeout((int) getTimeout(url));
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			// Fixed-length mode streams the body and sets Content-Length to body.length; writing
			// any other number of bytes fails.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			try {
				os.write(body);
				os.flush();
			} finally {
				os.close();
			}

			int code = conn.getResponseCode();
			// Codes such as 304 or 404 count as failure here. The error stream can be null, and
			// then the message carries only the code.
			if (code < 200 || code >= 300) {
				String error = null;
				InputStream es = conn.getErrorStream();
				if (es != null) {
					error = new String(readAll(es), "utf-8");
				}
				throw new IOException("http请求失败,(url: " + url + "),响应码: " + code
						+ (error == null ? "" : "," + error));
			}
			// 读完并关闭响应流后连接可复用（keep-alive），出错时才断开
			return readAll(conn.getInputStream());
		} catch (IOException e) {
			// Disconnecting on failure keeps a half-used connection from being reused.
			conn.disconnect();
			throw e;
		}
	}

	/**
	 * url 所在的 http 服务能否连上并应答（HEAD 请求，响应码小于 400）
	 * @param url 服务地址
	 * @return 是否可用
	 */
	public static boolean isAvailable(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout((int) Constants.DEFAULT_CONNECTION_TIMEOUT);
			conn.setReadTimeout((int) Constants.DEFAULT_CONNECTION_TIMEOUT);
			conn.setRequestMethod("HEAD");
			conn.setUseCaches(false);
			int code = conn.getResponseCode();
			// getResponseCode returns -1 when no valid status line arrives, and the code > 0 test
			// rejects that case.
			if (code > 0 && code < 400) {
				// Closing the empty HEAD response stream lets the connection be reused instead of
				// dropped.
				conn.getInputStream().close();
				return true;
			}
			conn.disconnect();
			return false;
		} catch (IOException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("http服务不可用,(url: " + url + "): " + e.getMessage());
			}
			if (conn != null) {
				conn.disconnect();
			}
			return false;
		}
	}

	private static byte[] readAll(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			return bos.toByteArray();
		} finally {
			is.close();
		}
	}

	// url 中 timeout 参数（毫秒），没有或不是数字时用缺省值
	private static long getTimeout(String url) {
		// For a query of a=1&k=3000, where k is TIMEOUT_KEY, the loop finds the pair k=3000 and
		// returns 3000.
		int q = url.indexOf('?');
		if (q >= 0) {
			String[] pairs = url.substring(q + 1).split("&");
			for (String pair : pairs) {
				if (pair.startsWith(Constants.TIMEOUT_KEY + "=")) {
					String value = pair.substring(Constants.TIMEOUT_KEY.length() + 1);
					// Zero, negative, non-numeric or out-of-int-range values are skipped and the
					// scan continues, so a later valid pair can still win; if none is found the
					// default applies.
					if (StringUtils.isInteger(value) && Integer.parseInt(value) > 0) {
						return Integer.parseInt(value);
					}
				}
			}
		}
		return Constants.DEFAULT_TIMEOUT;
	}
}
