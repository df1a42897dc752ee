package com.torvivex.client.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The network state and plain HTTP calls to the app's server. The HTTP calls block: run them off
 * the main thread.
 */
public class NetHelper {
	/**
	 * In milliseconds, applied both to connecting and to each read.
	 */
	private static final int TIMEOUT = 10000;

	/** Whether a network is connected (no I/O, so it may run on the main thread). */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getString(String url) throws IOException {
		// The response bytes are decoded as UTF-8 whatever charset the server declares.
		return new String(request(url, null), "UTF-8");
	}

	/** The JSON object at url, or null (logged) when it cannot be had. */
	public static JSONObject getJson(String url) {
		try {
			// Any failure gives null, including a status other than 200 and a body that is not a
			// JSON object.
			return new JSONObject(getString(url));
		} catch (Exception e) {
			LogUtil.e("NetHelper", url + ": " + e);
			return null;
		}
	}

	public static String post(String url, String body) throws IOException {
		// body must not be null.
		return new String(request(url, body.getBytes("UTF-8")), "UTF-8");
	}

	public static void download(String url, File file) throws IOException {
		// The whole response is held in memory before the file is opened, so a failed request
		// creates no file.
		byte[] data = request(url, null);
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	private static byte[] request(String url, byte[] body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		try {
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			// Any status but 200 fails, including other 2xx codes such as 204.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(url + ": HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				data.write(buf, 0, n);
			}
			in.close();
			return data.toByteArray();
		} finally {
			// Runs on success and on failure alike.
			conn.disconnect();
		}
	}
}
