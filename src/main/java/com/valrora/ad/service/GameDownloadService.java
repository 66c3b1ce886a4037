/*
 * Runs on the IntentService worker thread. It reads the game URL saved in the "valrora"
 * preferences and names the file after the text that follows the last "gamename=". It then
 * downloads the URL into the SDK's external storage directory, logging any I/O failure instead of
 * rethrowing it.
 */
package com.valrora.ad.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.valrora.ad.util.DownloadUtil;
import com.valrora.ad.util.SharedpreferenceUtil;

import java.io.File;
import java.io.IOException;

// 下载保存的游戏地址，存为 <gamename>.apk
public class GameDownloadService extends IntentService {

	public GameDownloadService() {
		super("GameDownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = new SharedpreferenceUtil(this, "valrora").getUrl();
		// The +9 skips the nine characters of "gamename=", so a URL ending in "&gamename=dota" is
		// saved as "dota.apk".
		String gameName = url.substring(url.lastIndexOf("gamename=") + 9) + ".apk";
		try {
			DownloadUtil.download(url, new File(DownloadUtil.getRootPath(this), gameName));
		} catch (IOException e) {
			Log.e("TAG", "game download failed: " + e);
		}
	}
}
