package com.taltanor.bicanotifications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands incoming push intents to the intent service while holding a wake lock.
 */
public class BicaNotificationBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Explicitly specify that BicaNotificationIntentService will handle the intent.
		ComponentName comp = new ComponentName(context.getPackageName(),
				BicaNotificationIntentService.class.getName());
		
		// Start the service, keeping the device awake while it is launching
		startWakefulService(context, intent.setComponent(comp));
		// Marks the ordered broadcast as handled.
		setResultCode(Activity.RESULT_OK);
	}
}
