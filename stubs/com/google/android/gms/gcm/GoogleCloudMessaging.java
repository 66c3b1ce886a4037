// Stand-in for Google Cloud Messaging: a registration id made from the sender id and the app's package.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        return "gcm:" + String.join(",", senderIds) + ":" + context.getPackageName();
    }

    /**
     * Does nothing; the real client removes the registration.
     */
    public void unregister() throws IOException {
    }
}
