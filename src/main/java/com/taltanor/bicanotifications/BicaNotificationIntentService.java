/*
 * Handles intents handed over by the wakeful broadcast receiver, one at a time on the service's
 * worker thread. A receive action shows a notification built from the intent's extras. Other
 * actions show one only if a nested bundle extra is present. The finally block releases the
 * receiver's wake lock after every intent, including failed ones.
 */
package com.taltanor.bicanotifications;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class BicaNotificationIntentService extends IntentService {

	public static final String TAG = "BicaNotificationIntentService";
	
	public static final String GOOGLE_REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String GOOGLE_RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

	public static final String NOTIFICATION_BUNDLE = "Bica.Studios.Bundle";

	public BicaNotificationIntentService() {
		super("BicaNotificationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try
		{
			String action = intent.getAction();

			// A null action throws here; the catch logs it, and the finally block still releases
			// the wake lock.
			if (action.equalsIgnoreCase(GOOGLE_RECEIVE_ACTION)) {

				BicaNotifications.ShowNotification(this, intent.getExtras());
			} else if (!action.equalsIgnoreCase(GOOGLE_REGISTRATION_ACTION)
					|| BicaNotifications.Instance() == null)
			{
				// Registration intents are ignored while a notifications instance exists
				Bundle b = intent.getBundleExtra(NOTIFICATION_BUNDLE);

				// Intents without this bundle extra are dropped without any notification or log.
				if( b != null )
				{
					BicaNotifications.ShowNotification(this, b);
				}
			}

		}catch( Exception e )
	    {
	    	Log.e(TAG, "Error: " + e.getMessage());
	    	e.printStackTrace();
	    }
		finally {

			// Release the wake lock provided by the WakefulBroadcastReceiver.
			BicaNotificationBroadcastReceiver.completeWakefulIntent(intent);
		}
	}
}
