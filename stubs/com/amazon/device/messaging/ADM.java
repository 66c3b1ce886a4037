// Stand-in for Amazon Device Messaging on the device: registering and unregistering are answered to the
// app the way the device service would, by a broadcast that the app's ADMMessageReceiver takes.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

public class ADM {
    public static final String REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    public static final String RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    private final Context context;

    public ADM(Context context) {
        this.context = context;
    }

    public void startRegister() {
        // Answers at once with a made-up id, unlike the real Amazon service.
        answer(EXTRA_REGISTRATION_ID);
    }

    public void startUnregister() {
        answer(EXTRA_UNREGISTERED);
    }

    private void answer(String extra) {
        Intent intent = new Intent(REGISTRATION).setPackage(context.getPackageName());
        context.sendBroadcast(intent.putExtra(extra, "adm:" + context.getPackageName()));
    }
}
