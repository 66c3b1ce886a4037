/*
 * Blocking HttpURLConnection GET helpers that all end in the private stream download. That method
 * copies the body only on HTTP 200 and throws IOException otherwise. getForJSON buffers the body
 * as UTF-8 text and turns a failure into an empty result. The file and bitmap variants write under
 * getRootPath, which creates the SDK directory on external storage when it is absent. Both
 * statistics methods fire a GET and discard the response.
 */
package com.valrora.ad.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadUtil {

	// GET请求json，失败时返回空字符串
	public static String getForJSON(String url) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			download(url, body);
			return body.toString("UTF-8");
		} catch (IOException e) {
			Log.d("TAG", "getForJSON failed: " + e);
			return "";
		}
	}

	// 下载图片并保存到SDK目录，失败时返回null
	public Bitmap getForBitmapAndSave(String url, Context context) {
		// The file is named after the URL's last path segment, so a URL ending in /img/7.png is
		// cached as 7.png.
		File file = new File(getRootPath(context), url.substring(url.lastIndexOf('/') + 1));
		try {
			download(url, file);
			return BitmapFactory.decodeFile(file.getPath());
		} catch (IOException e) {
			Log.d("TAG", "getForBitmapAndSave failed: " + e);
			return null;
		}
	}

	// 展示统计
	public void adShowStatistics(String url) {
		getForJSON(url);
	}

	// 点击统计
	public void adClickStatistics(String url) {
		getForJSON(url);
	}

	// SDK在sd卡上的目录
	public static String getRootPath(Context context) {
		File root = new File(Environment.getExternalStorageDirectory(), "valrora");
		root.mkdirs();
		return root.getPath();
	}

	public static void download(String url, File file) throws IOException {
		// The file is created before the request is made, so it exists even when the request then
		// fails.
		OutputStream out = new FileOutputStream(file);
		try {
			download(url, out);
		} finally {
			out.close();
		}
	}

	private static void download(String url, OutputStream out) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any status other than 200, including other 2xx codes, becomes an IOException that
			// carries the status and the URL.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			InputStream in = conn.getInputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
		} finally {
			conn.disconnect();
		}
	}
}
