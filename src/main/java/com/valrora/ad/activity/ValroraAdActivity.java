/*
 * Shows the ad: on creation the activity takes its whole content view from the ValroraAdSdk
 * singleton, which builds it for this activity.
 */
package com.valrora.ad.activity;

import android.app.Activity;
import android.os.Bundle;

import com.valrora.ad.entry.ValroraAdSdk;

// 展示广告
public class ValroraAdActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValroraAdSdk.getInstance().getContentView(this));
	}
}
