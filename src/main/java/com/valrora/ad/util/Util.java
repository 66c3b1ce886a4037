/*
 * Static device queries read through the Context's system services: the state and type of the
 * active network, the Wi-Fi MAC address, screen metrics and the app's label.
 */
package com.valrora.ad.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;

public class Util {

	// 网络是否可用
	public static boolean isNetworking(Context context) {
		NetworkInfo info = activeNetwork(context);
		// A null active network counts as offline, as does one that exists but is not connected.
		return info != null && info.isConnected();
	}

	// 当前网络是否为wifi
	public static boolean isWifi(Context context) {
		NetworkInfo info = activeNetwork(context);
		// Only the active network's type is compared; whether it is connected is not checked here.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static String getMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}

	// 屏幕宽、高、密度
	public static float[] getWidthAndHeight(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The order is width in pixels, height in pixels, then density, with the pixel counts
		// widened to float.
		return new float[] { dm.widthPixels, dm.heightPixels, dm.density };
	}

	public static String getApplicationName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	@SuppressWarnings("deprecation")
	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}
}
