/*
 * Bridges a Unity game to remote push notifications and local Android notifications. The
 * Instance() singleton holds an Azure Notification Hub client, and one of the Initialize methods
 * must run first: it creates the client, parses the full-access connection string and starts GCM
 * or ADM registration. After that, RegisterPushNotifications and Registered work together to
 * register the device id and tags with the hub and report the result to a Unity object.
 * SendNotification posts a GCM-format message to the hub's REST endpoint, signed by
 * GenerateSasToken. The static methods schedule local notifications through AlarmManager, keep
 * pending ones in the "BicaNotifications" shared preferences keyed by id, and build the visible
 * notification from a Bundle.
 */
package com.taltanor.bicanotifications;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.microsoft.windowsazure.messaging.NotificationHub;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerProxyActivity;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class BicaNotifications {
    /**
     * Used by the Bundle-based ShowNotification when the bundle carries no id, because
     * Bundle.getInt returns 0 for a missing key.
     */
    public final static int DEFAULT_ID = 1;
    
    private final static String _TAG = "BicaNotifications";
    /**
     * Request code for the PendingIntent that opens the game when the user taps a notification;
     * the FLAG_UPDATE_CURRENT flag means every notification reuses one PendingIntent.
     */
    private final static int _REQUEST_CODE = 1001;
    
    // These values are parsed from the full access connection string
    private String _hubEndpoint;
    private String _hubSasKeyName;
    private String _hubSasKeyValue;
    
    /**
     * Created lazily by Instance() and never reset, so every caller shares the hub client, tags
     * and registration id below.
     */
    private static BicaNotifications _instance;
    
    /**
     * Set only by the Initialize methods; the register and unregister calls use it and fail if
     * neither has run.
     */
    private NotificationHub _hub;
    /**
     * Holds the platform registration id; it stays null until GCM registration succeeds or
     * Registered is called.
     */
    private String _regID;
    private String[] _tags;
    /**
     * Becomes true only in RegisterPushNotifications; Registered talks to the hub only while this
     * is set, so a registration id can arrive before the game opts in without registering
     * anything.
     */
    private boolean _notificationsActive;
    /**
     * Name of the Unity GameObject that receives the PushNotificationRegistered message.
     */
    private String _callbackObject;
    private String _hubName;

    /**
     * Creates the instance on the first call and returns the same object afterwards.
     */
    public static BicaNotifications Instance() {
        if (_instance == null) {
            _instance = new BicaNotifications();
        }
        return _instance;
    }

    /**
     * The hubServerEndpoint argument is not read; the endpoint comes from parsing fullAccess
     * instead.
     */
    public void InitializeGoogle(String callbackObject, String googleAppID, String hubName, String hubServerEndpoint, String listenConnection, String fullAccess) {
        _hub = new NotificationHub(hubName, listenConnection, UnityPlayer.currentActivity);
        _hubName = hubName;

        _tags = new String[0];
        _notificationsActive = false;
        _callbackObject = callbackObject;

        // Throws a RuntimeException on a malformed string, which means the GCM registration below
        // never happens.
        ParseConnectionString(fullAccess);

        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(UnityPlayer.currentActivity);
            // On failure the exception is only logged, and _regID keeps its previous value.
            _regID = gcm.register(googleAppID);
        } catch (IOException e) {
            Log.e(_TAG, "GCM exception = " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void InitializeAmazon(String callbackObject, String hubName, String hubServerEndpoint, String listenConnection, String fullAccess) {
        _hub = new NotificationHub(hubName, listenConnection, UnityPlayer.currentActivity);
        _hubName = hubName;
        _tags = new String[0];
        _notificationsActive = false;
        _callbackObject = callbackObject;

        ParseConnectionString(fullAccess);

        // Registration runs only when the ADM class is present at runtime, so the call does
        // nothing on devices without Amazon messaging.
        if (IsClass("com.amazon.device.messaging.ADM")) {
        
            // ADM is created on the UI thread; this method returns before registration starts, and
            // no id is stored here, so Registered must be called with the id before the hub can
            // register the device.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        ADM adm = new ADM(UnityPlayer.currentActivity);
                        adm.startRegister();
                    } catch (Exception e) {
                        Log.e(_TAG, e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void UnregisterGoogle() {
        // Clearing the flag first stops a later Registered call from re-registering with the hub.
        _notificationsActive = false;
        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(UnityPlayer.currentActivity);
            gcm.unregister();
            _hub.unregister();
        } catch (Exception e) {
            Log.e(_TAG, "ERROR unregistering HUB: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void UnregisterAmazon() {
        _notificationsActive = false;
        if (IsClass("com.amazon.device.messaging.ADM")) {
        	
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        ADM adm = new ADM(UnityPlayer.currentActivity);
                        adm.startUnregister();
                    } catch (Exception e) {
                        Log.e(_TAG, e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
            
            // The hub unregistration sits inside the ADM check, so the hub is left registered when
            // ADM is absent; it can also run before the UI-thread ADM unregister posted above.
            try {
                _hub.unregister();
            } catch (Exception e) {
                Log.e(_TAG, "ERROR unregistering HUB: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Passing no tags stores an empty array, so the device is registered with no tags.
     */
    public void RegisterPushNotifications(String ... tags) {
        _tags = tags;
        _notificationsActive = true;

        //If a registration ID is already known, register with the hub right away.
        if (_regID != null) {
            // Without a known id, hub registration is put off until Registered receives one.
            this.Registered(_regID);
        }
    }

    public void Registered(String id) {
        _regID = id;

        if (_notificationsActive) {
            //Register on Azure.
            try {
                // The Unity callback is sent only after the hub register call returns without
                // throwing.
                _hub.register(_regID, _tags);
                UnityPlayer.UnitySendMessage(_callbackObject, "PushNotificationRegistered", _regID);
            } catch (Exception e) {
                Log.e(_TAG, "ERROR registering HUB: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void SendNotification(final String receiverID, final String message, String soundName) {
        // JSONObject.quote escapes quotes and control characters and adds the surrounding quotes,
        // so the message can be dropped into the JSON literal; a null message becomes the text
        // "null".
        String escapedMessage = JSONObject.quote(String.valueOf(message));
        final String json = "{\"data\":{\"message\":" + escapedMessage + "}}";
        // The HTTP request runs on its own thread because Android does not allow network access on
        // the main thread; the caller gets no result and only the log shows the outcome.
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection urlConnection = null;

                try {
                    // _hubEndpoint comes from ParseConnectionString and already ends where the hub
                    // name is appended.
                    String urlString = _hubEndpoint + _hubName + "/messages/?api-version=2015-01";

                    URL url = new URL(urlString);
                    urlConnection = (HttpURLConnection)url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Authorization", GenerateSasToken(urlString));
                    urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    // Tells the hub to deliver the payload as a GCM message, which matches the
                    // {"data":{...}} body built above.
                    urlConnection.setRequestProperty("ServiceBusNotification-Format", "gcm");
                    // Delivery goes only to registrations carrying a tag equal to receiverID.
                    urlConnection.setRequestProperty("ServiceBusNotification-Tags", receiverID);

                    byte[] body = json.getBytes("UTF-8");
                    // Fixed-length streaming sends Content-Length and skips buffering the whole
                    // body inside the connection.
                    urlConnection.setFixedLengthStreamingMode(body.length);

                    OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
                    os.write(body);
                    os.close();

                    urlConnection.connect();
                    int responseCode = urlConnection.getResponseCode();
                    BufferedReader br = null;
                    // For status codes of 400 and above, getInputStream throws, so the error body
                    // is read from the error stream instead.
                    if (responseCode >= 400) {
                        br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                    }
                    else {
                        br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    }

                    //Log the full response including the responseCode
                    StringBuilder strBuilder = new StringBuilder("Send Notification returned " + responseCode + " : ");
                    for (;;) {
                        String line = br.readLine();
                        if (line == null) {
                            break;
                        }
                        strBuilder.append(line);
                    }

                    Log.e(_TAG, "Send Remote Notification Response" + strBuilder);
                }
                catch (Exception e) {
                    Log.e(_TAG, "Exception sending notification" + e.getMessage());
                    e.printStackTrace();
                }
                finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        }).start();
    }

    public static void CancelAllNotifications() {
        ClearNotifications();
        if (UnityPlayer.currentActivity != null) {
            // Keys in this preference file are notification ids saved by the scheduling
            // ShowNotification; each must parse as an int.
            Set<String> alarmIds = UnityPlayer.currentActivity.getApplicationContext().getSharedPreferences("BicaNotifications", Context.MODE_PRIVATE).getAll().keySet();
            for (String id : alarmIds) {
                CancelNotification(Integer.parseInt(id));
            }
        }
    }

    public static void ClearNotifications() {
        if (UnityPlayer.currentActivity != null) {
            // Removes notifications already shown; the loop in CancelAllNotifications takes care
            // of alarms still pending.
            NotificationManager nm = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancelAll();
        }
    }

    public static void CancelNotification(int notificationID) {
        if (UnityPlayer.currentActivity != null) {
            // Rebuilds the intent with the same component, action and request code 0 used for
            // scheduling, so the PendingIntent matches the scheduled one and AlarmManager can
            // cancel it; extras do not take part in matching.
            Intent i = new Intent(UnityPlayer.currentActivity, BicaNotificationBroadcastReceiver.class);
            i.setAction(Integer.toString(notificationID));
            PendingIntent intent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager am = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
            am.cancel(intent);
            intent.cancel();

            //Forget the scheduled notification
            UnityPlayer.currentActivity.getApplicationContext().getSharedPreferences("BicaNotifications", Context.MODE_PRIVATE).edit().remove(Integer.toString(notificationID)).commit();
        }
    }

    /**
     * Missing strings come back as null and missing numbers as 0; a time of 0 is in the past, so
     * such a bundle is shown right away.
     */
    public static void ShowNotification(Context context, Bundle data) {
        String contentTitle = data.getString("title");
        long time = data.getLong("time");
        String soundName = data.getString("sound");
        int notificationID = data.getInt("id");
        String contentText = data.getString("message");
        String bigImage = data.getString("bigimage");
        String iconColor = data.getString("color");
        String largeIcon = data.getString("largeicon");

        if (contentTitle == null) {
            contentTitle = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        if (notificationID == 0) {
            notificationID = BicaNotifications.DEFAULT_ID;
        }

        // Times at or before now are shown at once; later times go to AlarmManager, which fires at
        // that wall-clock millisecond.
        if (time <= System.currentTimeMillis()) {
            ShowNotification(context, contentTitle, contentText, largeIcon, bigImage, soundName, iconColor, notificationID);
        }
        else {
            ShowNotification(contentTitle, contentText, largeIcon, bigImage, soundName, iconColor, notificationID, time);
        }
    }

    /**
     * Needs UnityPlayer.currentActivity to be non-null, unlike the immediate path, which only
     * needs the given context.
     */
    public static void ShowNotification(String contentTitle, String contentText, String largeIcon, String bigImage, String soundName, String iconColor, int notificationID, long time) {
        //Wrap the data into a bundle.
        Bundle data = new Bundle();
        data.putString("title", contentTitle);
        data.putString("message", contentText);
        data.putString("sound", soundName);
        data.putLong("time", time);
        data.putInt("id", notificationID);
        data.putString("color", iconColor);
        data.putString("bigimage", bigImage);
        data.putString("largeicon", largeIcon);

        Intent i = new Intent(UnityPlayer.currentActivity, BicaNotificationBroadcastReceiver.class);
        // The notification id serves as the intent action, so each id gets its own PendingIntent;
        // scheduling the same id again replaces the earlier alarm and, with FLAG_UPDATE_CURRENT,
        // its extras.
        i.setAction(Integer.toString(notificationID));
        i.putExtra(BicaNotificationIntentService.NOTIFICATION_BUNDLE, data);

        PendingIntent intent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP reads time as wall-clock milliseconds and wakes the device when the alarm is
        // due.
        am.set(AlarmManager.RTC_WAKEUP, time, intent);

        //Keep track of what we want to emit
        UnityPlayer.currentActivity.getApplicationContext().getSharedPreferences("BicaNotifications", Context.MODE_PRIVATE).edit().putString(Integer.toString(notificationID), contentText).commit();
    }

    /**
     * Shows the notification right away with the id as its key, so an id already on screen is
     * replaced rather than duplicated.
     */
    public static void ShowNotification(Context context, String contentTitle, String contentText, String largeIcon, String bigImage, String soundName, String iconColor, int notificationID) {
        //Forget the scheduled notification now that it is being shown.
        context.getApplicationContext().getSharedPreferences("BicaNotifications", Context.MODE_PRIVATE).edit().remove(Integer.toString(notificationID)).commit();

        //No need to show a notification if the game is in the foreground.
        if (UnityPlayer.currentActivity != null) {
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            List<RunningAppProcessInfo> process = am.getRunningAppProcesses();
            // Returns with no notification when this app's process is foreground or visible; the
            // preference entry has already been removed, so the notification is dropped rather
            // than delayed.
            for (int i=0; i<process.size(); i++) {
                if (
                    (
                    	process.get(i).importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND || 
                    	process.get(i).importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE
                    ) && process.get(i).processName.equals(context.getPackageName())
                ) {
                    return;
                }
            }
        }

        Resources res = context.getResources();
        //This is supposed to have the unity activity attached
    	Intent intent = new Intent(context, UnityPlayerProxyActivity.class);
        // Opening the proxy activity brings the game back when the notification is tapped.
        PendingIntent contentIntent = PendingIntent.getActivity(context, _REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setContentIntent(contentIntent);

        builder.setContentText(contentText);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);

        //Text shown in the status bar when the notification arrives
        builder.setTicker(contentText);

        //Show the full content even if the device is locked.
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        //Title
        builder.setContentTitle(contentTitle == null ? context.getApplicationInfo().loadLabel(context.getPackageManager()).toString() : contentTitle);

        //Icon
        int icon = res.getIdentifier("ic_stat_notificationicon", "drawable", context.getPackageName());
        // getIdentifier returns 0 when the name is not found, so the app icon is the fallback
        // small icon.
        if (icon == 0) {
            icon = res.getIdentifier("app_icon", "drawable", context.getPackageName());
        }
        builder.setSmallIcon(icon);

        if (iconColor != null && iconColor.length() > 0) {
            // The color is given without the leading '#', for example "FF0000" becomes "#FF0000";
            // Color.parseColor throws on text it cannot parse.
            builder.setColor(Color.parseColor("#" + iconColor));
        }

        if (largeIcon != null && largeIcon.length() > 0) {
            // May be null when the image cannot be loaded.
            builder.setLargeIcon(BitmapFromPath(context, largeIcon));
        }

        if (bigImage != null && bigImage.length() > 0) {
            Bitmap bigImageBitmap = BitmapFromPath(context, bigImage);

            builder.setStyle(new NotificationCompat.BigPictureStyle()
                .bigPicture(bigImageBitmap));

            // A big picture gets maximum priority and plain text gets high priority, which raises
            // the chance of an expanded or heads-up display.
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }
        else {
            builder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(contentText)
                .setBigContentTitle(contentTitle == null ? context.getApplicationInfo().loadLabel(context.getPackageManager()).toString() : contentTitle));

            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        //Use the named raw resource as the sound, unless the name is a single digit.
        if (soundName != null && soundName.length() > 0 && !soundName.matches("^[0-9]")) {
            int soundID = res.getIdentifier(soundName, "raw", context.getPackageName());
            // The resource id is placed in the URI as a number; an unknown name gives id 0.
            builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + soundID));
        }
        else {
            //No sound was set, so play the default Android notification sound.
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notificationID, builder.build());
    }

    private static Bitmap BitmapFromPath(Context context, String location) {
        Bitmap retVal = null;
        if (location.startsWith("http://") || location.startsWith("https://")) {
            try {
                URL url = new URL(location);
                try (InputStream in = url.openConnection().getInputStream()) {
                    retVal = BitmapFactory.decodeStream(in);
                }
            }
            catch(Throwable e) {
            }
        }
        else {
            Resources res = context.getResources();
            int largeIconResource = res.getIdentifier(location, "drawable", context.getPackageName());
            retVal = BitmapFactory.decodeResource(res, largeIconResource);
        }
        return retVal;
    }

    private void ParseConnectionString(String connectionString) {
        // Exactly three semicolon-separated parts are required; a trailing semicolon makes split
        // return no extra empty part, but any fourth field throws.
        String[] parts = connectionString.split(";");
        if (parts.length != 3) {
            throw new RuntimeException("Error parsing connection string: " + connectionString);
        }

        for (int i = 0; i < parts.length; i++) {
            if (parts[i].startsWith("Endpoint")) {
                // Drops the first 11 characters of the endpoint part and puts "https" in front of
                // the rest, so the REST URL uses HTTPS.
                this._hubEndpoint = "https" + parts[i].substring(11);
            }
            else if (parts[i].startsWith("SharedAccessKeyName")) {
                // "SharedAccessKeyName=" is 20 characters, so only the value remains. This branch
                // must come before the SharedAccessKey test, because that shorter prefix also
                // matches this part.
                this._hubSasKeyName = parts[i].substring(20);
            }
            else if (parts[i].startsWith("SharedAccessKey")) {
                // Skips the 16-character "SharedAccessKey=" prefix.
                this._hubSasKeyValue = parts[i].substring(16);
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private String GenerateSasToken(String uri) {
        String targetUri;
        String token = null;

        try {
            // The resource URI is lowercased and URL-encoded, and the same encoded form is both
            // signed and sent as sr, so the two match.
            targetUri = URLEncoder.encode(uri.toLowerCase(), "UTF-8").toLowerCase();

            //Token expires one hour from now
            long expiresOnDate = System.currentTimeMillis();
            expiresOnDate += 3600000;
            // Expiry is in whole seconds. For example, a current time of 1,000,000,000,000 ms plus
            // 3,600,000 gives 1,000,003,600,000 ms, which is expiry 1,000,003,600.
            long expires = expiresOnDate / 1000;

            // The string to sign is the encoded URI, a newline and the expiry, which the hub
            // computes again to check the signature.
            String toSign = targetUri + "\n" + expires;

            // Get an hmac_sha256 key from the raw key bytes
            byte[] keyBytes = _hubSasKeyValue.getBytes("UTF-8");
            SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA256");

            // Get an hmac_sha256 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(signingKey);

            // Compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(toSign.getBytes("UTF-8"));

            // NO_WRAP keeps the Base64 text on one line; URL-encoding then escapes '+', '/' and
            // '=' for use as a query value.
            String signature = URLEncoder.encode(Base64.encodeToString(rawHmac, Base64.NO_WRAP), "UTF-8");

            // construct authorization string
            token = "SharedAccessSignature sr=" + targetUri + "&sig="
                + signature + "&se=" + expires + "&skn=" + _hubSasKeyName;

        } catch (Exception e) {

            Log.e(_TAG, "Exception Generating SaS" + e.getMessage());
            e.printStackTrace();
        }

        // Returns null if any step threw.
        return token;
    }

    /**
     * Reports whether the class can be loaded at runtime, which lets the Amazon methods skip ADM
     * calls where the library is absent.
     */
    public boolean IsClass(String className) {
        boolean result = false;
        try {
            Class.forName(className);
            result = true;
        } catch (ClassNotFoundException e) {
        	result = false;
        }
        return result;
    }
}
