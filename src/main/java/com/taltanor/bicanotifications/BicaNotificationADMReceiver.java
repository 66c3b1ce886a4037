package com.taltanor.bicanotifications;

import android.content.Intent;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

/**
 * Handles messages from Amazon Device Messaging by passing them to BicaNotifications.
 */
public class BicaNotificationADMReceiver extends ADMMessageHandlerBase {

    /**
     * The inner receiver must point at this handler class so that ADM intents reach it.
     */
    public static class Receiver extends ADMMessageReceiver {

       /**
        * Broadcast receiver that forwards ADM intents to BicaNotificationADMReceiver.
        */

        public Receiver(){
            super(BicaNotificationADMReceiver.class);
        }
    }

    private static final String _TAG = "BicaNotificationADMReceiver";

    public BicaNotificationADMReceiver() {
        // Names the worker thread of the handler service.
        super("BicaNotificationADMReceiver");
    }


    /**
     * Shows a notification built from the extras of a message received from ADM.
     */
    @Override
    protected void onMessage(final Intent intent) {
        // The message extras are shown as a notification directly, with no other processing.
        BicaNotifications.ShowNotification(this, intent.getExtras());
    }

    /**
     * Passes the registration ID received from ADM to the notifications instance, if any.
     */
    @Override
    protected void onRegistered(final String registrationId) {
    	
    	// The instance can be null when no BicaNotifications object exists yet. In that case the
    	// registration ID is dropped.
    	BicaNotifications n = BicaNotifications.Instance();
    	
    	if(n != null)
    		n.Registered(registrationId);
    }

    @Override
    protected void onUnregistered(final String registrationId) {
    }

    @Override
    protected void onRegistrationError(final String errorId) {
        // Registration errors are only logged, not passed on.
        Log.e(_TAG, "onRegistrationError: " + errorId);
    }
}
