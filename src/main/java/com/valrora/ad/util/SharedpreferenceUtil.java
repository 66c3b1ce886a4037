/*
 * Keeps one string under the key "url" in a private preferences file named by the caller. commit
 * writes synchronously, and getUrl returns empty text when nothing has been saved.
 */
package com.valrora.ad.util;

import android.content.Context;
import android.content.SharedPreferences;

// 保存游戏下载地址
public class SharedpreferenceUtil {
	private final SharedPreferences sp;

	public SharedpreferenceUtil(Context context, String name) {
		sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public void setUrl(String url) {
		sp.edit().putString("url", url).commit();
	}

	public String getUrl() {
		return sp.getString("url", "");
	}
}
