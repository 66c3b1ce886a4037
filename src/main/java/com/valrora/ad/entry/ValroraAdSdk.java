/*
 * Fetches an ad from an HTTP ad server, downloads the ad image and a close-button image, and
 * builds a full-screen RelativeLayout that an activity then displays. A caller calls init with a
 * key, then start or loadAd. These build the layout and queue requests on a single-thread
 * executor. Each result comes back to the handler as a message whose what equals the request type.
 * On Wi-Fi a list of ads is fetched and one is picked; on other networks a single ad is fetched.
 * Either path then loads the ad image, then the close image, and finally calls the Callback. show
 * sends the view count and starts the ad activity, which takes the layout from getContentView.
 */
package com.valrora.ad.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valrora.ad.activity.ValroraAdActivity;
import com.valrora.ad.service.GameDownloadService;
import com.valrora.ad.service.SmallGameDownloadService;
import com.valrora.ad.util.DownloadUtil;
import com.valrora.ad.util.SharedpreferenceUtil;
import com.valrora.ad.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValroraAdSdk {

	/**
	 * The handler uses the Looper of the thread that constructs the singleton. Its cases add
	 * views, so that thread has to be the UI thread.
	 */
	private Handler handler = new Handler() {// 参数下载
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			// The message chain runs 0 then 3 then 4, or 1 then 2 then 4, and each step queues the
			// next request. 404 marks a failed parse or a failed download.
			switch (msg.what) {
			case 0:// 获得最新参数
				// The ad's LINK overwrites the default link stored in start or loadAd before the
				// image is fetched.
				su.setUrl(mapForJson.get("LINK").toString());
				Log.d("TAG", mapForJson.get("LINK").toString());
				getData(mapForJson.get("IMG").toString(), 3);//获取图片
				break;
			case 1:// 获取最新参数列表
				// The choice is kept in the index field because case 2 and its click listener read
				// the ad ID back from listForJson at this position.
				index = getAdIndex(listForJson);
				su.setUrl(listForJson.get(index).get("LINK").toString());
				getData(listForJson.get(index).get("IMG").toString(), 2);
				break;
			case 2:
				// 如果是list列表请求广告，swith case 获取type，调用统计演示接口
				adShowUrl = (isH5 ? "http://h5sdk.api.adserver.example/count/do?type=view" : "http://sdk.api.adserver.example/count/do?type=view")
						+ "&mac=" + macStr + "&from=" + fromStr
						+ "&adsid=" + listForJson.get(index).get("ID").toString();
				ImageView img = new ImageView(context);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT);
				img.setLayoutParams(lp);
				// Only the list path stretches the image with FIT_XY; case 3 keeps the default
				// scale type.
				img.setScaleType(ImageView.ScaleType.FIT_XY);
				img.setImageBitmap(bitmapForAdImage);
				// The ad image is added before the close button from case 4, so the button draws
				// on top of it.
				rl.addView(img);
				img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Click counting and the download service need mounted external storage,
						// but the activity finishes either way.
						boolean sdCardExist = Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
						if (sdCardExist) {
							// 第一步：拼接广告点击统计地址
							adClickUrl = ((isH5 ? "http://h5sdk.api.adserver.example/count/do?type=click" : "http://sdk.api.adserver.example/count/do?type=click")
									+ "&mac="
									+ macStr + "&from=" + fromStr
									+ "&adsid="
									+ listForJson.get(index).get("ID").toString());
							// 第二步：调用统计广告点击接口
							getData(adClickUrl, 7);
							// 第三步：启动下载服务
							Intent serviceIntent = new Intent(activity,
									GameDownloadService.class);
							// activity comes from start or getContentView; the ad cannot be
							// clicked before one of them has set it.
							activity.startService(serviceIntent);
						} 
						activity.finish();	
					}
				});
				//设置广告关闭按钮
				getData(
						"http://sdk.api.adserver.example/static/img/close.png",
						4);
				break;
			case 3://获取图片成功后执行展示图片，调用统计展示接口
				// 如果是one请求广告，swith case 获取type，调用统计演示接口
				adShowUrl = (isH5 ? "http://h5sdk.api.adserver.example/count/do?type=view" : "http://sdk.api.adserver.example/count/do?type=view")
						+ "&mac="
						+ macStr + "&from=" + fromStr
						+ "&adsid=" + mapForJson.get("ID").toString();
				ImageView img1 = new ImageView(context);
				RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				img1.setLayoutParams(lp1);
				img1.setImageBitmap(bitmapForAdImage);
				rl.addView(img1);
				img1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						boolean sdCardExist = Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
						if (sdCardExist) {
							// 第一步：拼接广告点击统计地址
							adClickUrl = ((isH5 ? "http://h5sdk.api.adserver.example/count/do?type=click" : "http://sdk.api.adserver.example/count/do?type=click")
									+ "&mac="
									+ macStr + "&from=" + fromStr
									+ "&adsid="
									+ mapForJson.get("ID").toString());
							// 第二步：调用统计广告点击接口
							getData(adClickUrl, 7);
							// 第三步：启动下载服务
							Intent serviceIntent = new Intent(activity,
									GameDownloadService.class);
							activity.startService(serviceIntent);
						} 
						activity.finish();	
					}
				});
				//设置广告关闭按钮
				getData(
						"http://sdk.api.adserver.example/static/img/close.png",
						4);
				break;

			case 4:// 设置广告关闭按钮
				ImageView imgCancel = new ImageView(context);
				//暂定图片的像素为25x25
				RelativeLayout.LayoutParams cancelLp = new RelativeLayout.LayoutParams((int)(25 * density)
						, (int)(25 * density));
				cancelLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				cancelLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				cancelLp.setMargins(0, 10, 10, 0);
				imgCancel.setLayoutParams(cancelLp);
				if (bitmapForDefaultCancel != null) {
					imgCancel.setImageBitmap(bitmapForDefaultCancel);
				}
				rl.addView(imgCancel);
				imgCancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						System.out.println("isH5="+isH5);
				        // The close button starts SmallGameDownloadService only when the key is
				        // not "h5game".
				        if(!isH5){
						Intent serviceIntent = new Intent(activity,SmallGameDownloadService.class);
						activity.startService(serviceIntent);
				        }
						activity.finish();
					}
				});
				System.out.println("callback="+callback);
				// onSucceed marks the end of the chain: the layout holds the image and the close
				// button and is ready for show().
				if(callback!=null) callback.onSucceed();
				break;
			case 404://http请求失败
				Toast.makeText(context, "网络连接失败...", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		};
	};
	/**
	 * One worker runs the requests one at a time, in submit order. The Thread passed in is used
	 * only as a Runnable.
	 */
	ExecutorService executor = Executors.newFixedThreadPool(1);
	/**
	 * This field and mapForJson are written on the worker thread and read in the handler once the
	 * matching message arrives.
	 */
	List<HashMap<String, String>> listForJson;
	HashMap<String, Object> mapForJson;
	private SharedpreferenceUtil su;
	private Bitmap bitmapForAdImage;
	private String fromStr;
	private String adShowUrl;
	private String adClickUrl;
	private Bitmap bitmapForDefaultCancel;
	private Context context;
	private RelativeLayout rl;
	private String macStr;
	private int index;
	private String screenWidth;
	private String appName;
	private String screenHeight;
	private String isWifi;
	private float density;
	private String key;
	/**
	 * isH5 is true only for the key "h5game", which selects the h5 host for ad and count requests.
	 */
	private boolean isH5;
	private Activity activity;
	private Callback callback;
	private Class gameClass;

	/**
	 * The instance is created on the first getInstance call, and every later call returns it, so
	 * fields carry over between ads.
	 */
	public static ValroraAdSdk instance;
	
	public static ValroraAdSdk getInstance(){
		if(instance==null){
			instance=new ValroraAdSdk();
		}
		return instance;
	}

    /**
     * start does not check isInit, so init must come first: key becomes the from parameter and
     * sets isH5.
     */
    public void start(Activity context,Class gameClass){
		this.activity=context;
		this.gameClass=gameClass;
		this.context=context.getApplicationContext();
    	su = new SharedpreferenceUtil(context, "valrora");
        su.setUrl("http://www.gamestore.example/d?id=4275&package=sh.lilith.dgame.lemonfat&version=3.0.1&gamename=dota");
		getView();

	}

	public void init(String key){
		this.key=key;
		// A null key throws NullPointerException here.
		isH5=key.equals("h5game");
	}

	public boolean isInit(){
		return key!=null;
	}

	/**
	 * Unlike start, loadAd requires init, keeps the callback and does not set activity. The
	 * activity must then supply itself through getContentView.
	 */
	public void loadAd(Context context,Callback callback){
		if(isInit()){
			this.context=context.getApplicationContext();
			this.callback=callback;
			su = new SharedpreferenceUtil(context, "valrora");
			su.setUrl("http://www.gamestore.example/d?id=4275&package=sh.lilith.dgame.lemonfat&version=3.0.1&gamename=dota");
			getView();
		}
	}

	public void show(){
		if(isInit()){
			getData(adShowUrl, 6);
			// NEW_TASK is needed because context is the application context, not an activity.
			context.startActivity(new Intent(context,ValroraAdActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	/**
	 * The ad and close click listeners use the activity stored here to start services and to
	 * finish.
	 */
	public View getContentView(Activity activity){
		this.activity=activity;
		return rl;
	}

	@SuppressWarnings("deprecation")
	private void getView() {
		// Each call builds a new layout, replacing the one returned earlier by getContentView.
		rl = new RelativeLayout(context);
		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		rl.setLayoutParams(rllp);
		downloadAdPic();
	}
	/**
	 * 基础参数初始化，发送请求
	 */
	private void downloadAdPic() {
		// 判断网络是否可用
		if (!(Util.isNetworking(context))) {
			Log.d("TAG", Util.isNetworking(context) + "");
		} else {// 获取mac地址
			macStr = Util.getMacAddress(context);
	 		fromStr = key;
			 // Util.getWidthAndHeight returns width at index 0, height at index 1 and density at
			 // index 2.
			 float[] screenMetrics = Util.getWidthAndHeight(context);
			density=screenMetrics[2];
			screenWidth = (int) screenMetrics[0] + "";
			screenHeight = (int) screenMetrics[1] + "";
			appName = Uri.encode(Util.getApplicationName(context));
			// Wi-Fi queues the list request, type 1. Other networks queue the single-ad request,
			// type 0, with wifi=false.
			if (Util.isWifi(context)) {
				// wifi请求广告参数列表，存入list集合
				isWifi = "true";
				Log.d("TAG", Util.isNetworking(context) + "");
				String adListUrl = (isH5? "http://h5sdk.api.adserver.example/ads/do.ashx?type=getall&format=json":"http://sdk.api.adserver.example/ads/do.ashx?type=getall&format=json") + "&mac="
						+ macStr + "&from=" + fromStr
						+ "&screenwidth=" + screenWidth
						+ "&screenheight=" + screenHeight
						+ "&appname=" + appName;
				Log.d("TAG", adListUrl);
				getData(adListUrl, 1);
			} else {
				// 移动网络请求最新参数，存入map集合
				isWifi = "false";
				String adOneUrl = (isH5?"http://h5sdk.api.adserver.example/ads/do?type=get&format=json":"http://sdk.api.adserver.example/ads/do?type=get&format=json") + "&mac="
						+ macStr + "&from=" + fromStr
						+ "&screenwidth=" + screenWidth
						+ "&screenheight=" + screenHeight
						+ "&appname=" + appName 
						+ "&wifi=" + isWifi;
				getData(adOneUrl, 0);
			}
		}
	}
	/**
	 * http请求数据
	 * @param url 请求地址
	 * @param dataType 请求类型：0单条广告json，1广告列表json，2、3广告图片，4关闭按钮图片，6展示统计，7点击统计
	 */
	private void getData(final String url, final int dataType) {
		executor.submit(new Thread() {
			@Override
			public void run() {
				DownloadUtil du = new DownloadUtil();
				switch (dataType) {
				case 0:
					String adOneResult = DownloadUtil.getForJSON(url);
					parseOneJsonData(adOneResult);
					//防止获取到的数据是一个空jsonobject
					if (mapForJson != null) {
						if (mapForJson.size() > 0) {
							handler.sendEmptyMessage(dataType);
						}
					}  else {
						handler.sendEmptyMessage(404);
					}
					break;

				case 1:
					Log.d("TAG", "Constants.TYPE_LIST_JSON-->1");
					String adListResult = DownloadUtil.getForJSON(url);
					Log.d("TAG",adListResult);
					parseListJsonData(adListResult);
					if (listForJson != null) {
						 Log.d("TAG", "--------------");
						// An empty Infos array gives size 0 and posts no message at all, so
						// nothing is shown and the callback never runs.
						if (listForJson.size() > 0) {
							handler.sendEmptyMessage(dataType);
						}
					}else {
						handler.sendEmptyMessage(404);
					}
					break;

				case 2:
					bitmapForAdImage = du.getForBitmapAndSave(url,context);
					if (bitmapForAdImage != null) {
						handler.sendEmptyMessage(dataType);
					}else {
						handler.sendEmptyMessage(404);
					}
					break;
				case 3:
					bitmapForAdImage = du.getForBitmapAndSave(url,context);
					if (bitmapForAdImage != null) {
						handler.sendEmptyMessage(dataType);
					}else {
						handler.sendEmptyMessage(404);
					}
					break;
				case 4:
					bitmapForDefaultCancel = du.getForBitmapAndSave(url,context);
					if(bitmapForDefaultCancel != null){
						handler.sendEmptyMessage(dataType);
					}else {
						handler.sendEmptyMessage(404);
					}
					break;
				// The count requests, types 6 and 7, post no message back to the handler.
				case 6:
					 du.adShowStatistics(url);
					break;
				case 7:
					 du.adClickStatistics(url);
					break;
				}
			}
		});
	}
	/**
	 * 当获取最新参数列表时，解析json
	 * @param result
	 */
	private void parseListJsonData(String result) {
		try {
			JSONObject json = new JSONObject(result);
			listForJson = new ArrayList<HashMap<String, String>>();
			JSONArray infos = json.getJSONArray("Infos");
			for (int i = 0; i < infos.length(); i++) {
				JSONObject info = infos.getJSONObject(i);
				String id = info.getString("ID");
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ID", id);
				map.put("IMG", info.getString("IMG"));
				map.put("LINK", info.getString("LINK"));
				listForJson.add(map);
			}
		} catch (JSONException e) {
			listForJson = null;
		}
	}

	/**
	 * 解析Json数据
	 */
	private void parseOneJsonData(String result) {
		try {
			JSONObject json = new JSONObject(result);
			mapForJson = new HashMap<String, Object>();
			JSONObject info = json.getJSONObject("Info");
			// ID is stored as an Integer here but as a String in the list path. Both are read back
			// through toString.
			mapForJson.put("ID", info.getInt("ID"));
			mapForJson.put("IMG", info.getString("IMG"));
			mapForJson.put("LINK", info.getString("LINK"));

		} catch (JSONException e) {
			mapForJson = null;

		}
	}

	/**
	 * The package name is the text between "&package=" and "&version=". If the installed app's
	 * versionName matches the version, the apk is deleted. For
	 * "...&package=a.b&version=1.0&gamename=g" that package is a.b, the version is 1.0 and the
	 * file is g.apk under DownloadUtil.getRootPath.
	 */
	private void deleteApk(String downloadUrl) {
		 // 第一步：获取当前手机已经安装应用具体版本号
		 int startp = downloadUrl.lastIndexOf("&package=") + 9;
			int endp = downloadUrl.lastIndexOf("&version=");
			String packageName = "";
			if (startp == -1 || endp == -1) {
			} else {
				packageName = downloadUrl.substring(startp, endp);
			}
			PackageInfo pi = null;
			try {
				pi = context.getPackageManager().getPackageInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if (pi != null) {
				String localVersion = "";
				localVersion += pi.versionName;
				 //获取到当前安装应用的具体版本号然后跟 下载地址的
				 //version比较 相等就是已安装 不相等就是未安装
				// 第二步：获取之前下载下来的对应版本的版本号
				 int start = downloadUrl.lastIndexOf("&version=") + 9;
				 int end = downloadUrl.lastIndexOf("&gamename=");
				 if(start == -1 || end == -1){
				 }else{
					 // The positions are found in downloadUrl but applied to the URL stored in su,
					 // so the version matches only when both strings share the same layout.
					 String version = su
								.getUrl().substring(start, end);
					 if(localVersion.equals(version)){
					 // 如果下载的apk存在，如果已安装，则删除
							boolean sdCardExist = Environment.getExternalStorageState()
									.equals(Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
							if (sdCardExist) {
								if(downloadUrl.lastIndexOf("gamename=") == -1){
								}else{
									String gameName = downloadUrl.substring(downloadUrl.lastIndexOf("gamename=")
											+9) + ".apk";
									File gameFile = new File(
											DownloadUtil.getRootPath(context), gameName);
									if(gameFile.exists()){
										gameFile.delete();
									}
								}
							}
					 }
					 
				 }	
			}
		
	}

	//根据广告列表数据，判断条件随机出一个广告id，展现该广告
	private int getAdIndex(List<HashMap<String, String>> list){
		Random random = new Random();
		// When r is 0–49 (a 50% chance), the first entry with ID "131" is chosen if there is one.
		// Otherwise the index is uniformly random.
		int r = random.nextInt(100);
		System.out.println("random="+r);
		int index;
			if(r<50){
				for(int i=0;i<list.size();i++){
					System.out.println("ID="+list.get(i).get("ID"));
					if(list.get(i).get("ID").equals("131")){
						index = i;
						System.out.println("index="+i);
						return index;
					}
				}
			}
			// The list is never empty here, because getData posts type 1 only when its size is
			// above zero.
			index = random.nextInt(list.size());

		return index;
	}
	
	private boolean isNewGameInstall(String downloadUrl) {
		boolean installed = false;
		int startp = downloadUrl.lastIndexOf("&package=") + 9;
		int endp = downloadUrl.lastIndexOf("&version=");
		String packageName = "";
		// startp is 8 exactly when "&package=" is missing: lastIndexOf returns -1 and 9 is added.
		if (startp == 8 || endp == -1) {
		} else {
			packageName = downloadUrl.substring(startp, endp);
		}
		PackageInfo pi = null;
		try {
			pi = context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (pi != null) {
			String localVersion = "";
			localVersion += pi.versionName;
			 //获取到当前安装应用的具体版本号然后跟 下载地址的
			 //version比较 相等就是已安装 不相等就是未安装
			// 第二步：获取之前下载下来的对应版本的版本号
			 int start = downloadUrl.lastIndexOf("&version=") + 9;
			 int end = downloadUrl.lastIndexOf("&gamename=");
			 // start is 8 for the same reason when "&version=" is missing.
			 if(start == 8 || end == -1){
			 }else{
				 String version = su
							.getUrl().substring(start, end);
				 if(localVersion.equals(version)){
					 installed = true; 
				 }
			 }
		}
	return installed;
	}
	/**
	 * The caller implements Callback. onSucceed runs on the handler's thread once the close button
	 * has been added.
	 */
	public interface Callback{
		public void onSucceed();
	}
}
