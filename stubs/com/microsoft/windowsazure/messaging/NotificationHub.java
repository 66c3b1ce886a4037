// Stand-in for the Azure Notification Hubs client: keeps and logs the current registration.
package com.microsoft.windowsazure.messaging;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class NotificationHub {
    private final String hubPath;
    private String registration;

    /**
     * Unlike the Azure client, nothing here contacts the hub; connectionString is ignored.
     */
    public NotificationHub(String hubPath, String connectionString, Context context) {
        this.hubPath = hubPath;
    }

    public void register(String pnsHandle, String... tags) throws Exception {
        registration = pnsHandle + " " + Arrays.toString(tags);
        Log.i("NotificationHub", hubPath + " registered " + registration);
    }

    public void unregister() throws Exception {
        Log.i("NotificationHub", hubPath + " unregistered " + registration);
        registration = null;
    }
}
