/*
 * Robolectric tests for BicaNotifications: hub registration through GCM or ADM, sending through
 * the hub, and local notifications scheduled with AlarmManager. Results are read from the
 * "NotificationHub", "Unity" and "BicaNotifications" log tags, and from the shadowed
 * NotificationManager and AlarmManager. They are also read from the "BicaNotifications"
 * preferences, where a scheduled text waits under its id. After a broadcast, alarm or service
 * start, each test calls AndroidHost.deliver before checking its effect. Tests that expect a
 * notification to appear call AndroidHost.inBackground first.
 */
package com.taltanor.bicanotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.amazon.device.messaging.ADM;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import host.AndroidHost;
import standin.HubEndpoint;

@RunWith(RobolectricTestRunner.class)
public class BicaNotificationsTest {
    /**
     * Two connection strings that differ in key name and key. They are passed as the listen string
     * and the full string, in that order.
     */
    private static final String LISTEN = "Endpoint=sb://localhost/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=bGlzdGVu";
    private static final String FULL = "Endpoint=sb://localhost/;SharedAccessKeyName=DefaultFullSharedAccessSignature;SharedAccessKey=ZnVsbA==";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * Scheduled notifications leave their text here, under the id as a string key, until they are
     * shown or cancelled.
     */
    private final SharedPreferences scheduled = app.getSharedPreferences("BicaNotifications", Context.MODE_PRIVATE);

    @Before
    public void startGame() {
        // Every test runs with a created and resumed Activity as UnityPlayer.currentActivity.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void googleRegistrationReachesHubAndGame() {
        BicaNotifications notes = new BicaNotifications();
        notes.InitializeGoogle("Game", "1234", "hub", "", LISTEN, FULL);
        notes.RegisterPushNotifications("alice", "team");
        // The registration id has the form gcm:<sender id>:<package>, followed by the tags from
        // RegisterPushNotifications in brackets.
        assertLogged("NotificationHub", "hub registered gcm:1234:com.taltanor [alice, team]");
        // The game is told through a line logged under the Unity tag: the object name, the method
        // and the registration id.
        assertLogged("Unity", "Game.PushNotificationRegistered(gcm:1234:com.taltanor)");
    }

    @Test
    public void amazonRegistrationComesBackThroughTheReceiver() {
        BicaNotifications notes = BicaNotifications.Instance();
        notes.InitializeAmazon("Game", "hub", "", LISTEN, FULL);
        notes.RegisterPushNotifications("bob");
        // With ADM, registration is not finished when RegisterPushNotifications returns; it
        // completes only after the queued broadcast is delivered.
        assertFalse(logged("Unity").contains("PushNotificationRegistered"));
        AndroidHost.deliver();
        assertLogged("NotificationHub", "hub registered adm:com.taltanor [bob]");
        assertLogged("Unity", "Game.PushNotificationRegistered(adm:com.taltanor)");
    }

    @Test
    public void unregisterLeavesTheHub() {
        BicaNotifications google = new BicaNotifications();
        google.InitializeGoogle("Game", "1234", "hub", "", LISTEN, FULL);
        google.RegisterPushNotifications("alice");
        google.UnregisterGoogle();
        assertLogged("NotificationHub", "hub unregistered gcm:1234:com.taltanor [alice]");

        BicaNotifications amazon = new BicaNotifications();
        amazon.InitializeAmazon("Game", "amazonhub", "", LISTEN, FULL);
        amazon.UnregisterAmazon();
        // An ADM instance that never registered logs a null registration when it unregisters.
        assertLogged("NotificationHub", "amazonhub unregistered null");
        // The second recorded broadcast is the one expected to carry the ADM unregistered extra.
        Intent unregistered = shadowOf(app).getBroadcastIntents().get(1);
        assertTrue(unregistered.hasExtra(ADM.EXTRA_UNREGISTERED));
    }

    @Test
    public void registrationFailuresAreRefusedOrLogged() {
        BicaNotifications notes = new BicaNotifications();
        // A full connection string that holds only an endpoint and no key is refused at
        // initialization with a RuntimeException.
        assertThrows(RuntimeException.class, () -> notes.InitializeGoogle("Game", "1234", "hub", "", LISTEN, "Endpoint=sb://localhost/"));
        // An empty sender id gets through initialization, but registration fails and is logged as
        // INVALID_SENDER, so the game is never told.
        notes.InitializeGoogle("Game", "", "hub", "", LISTEN, FULL);
        notes.RegisterPushNotifications("alice");
        assertFalse(logged("Unity").contains("PushNotificationRegistered"));
        assertTrue(logged("BicaNotifications").contains("GCM exception = INVALID_SENDER"));
    }

    @Test
    public void sendNotificationPostsToTheHubWithASignedToken() throws Exception {
        // The endpoint is given the same key name and key that appear in its connection string, so
        // a 201 status shows the plug-in signed its token with that key.
        HubEndpoint hub = new HubEndpoint("DefaultFullSharedAccessSignature", "ZnVsbA==");
        try {
            BicaNotifications notes = new BicaNotifications();
            notes.InitializeGoogle("Game", "1234", "hub", "", LISTEN, hub.connectionString());
            // Called from the game's own thread; the request is made off the main thread, whose looper stays idle here.
            Thread unity = new Thread(() -> notes.SendNotification("bob", "Come \"play\"", ""));
            unity.start();
            unity.join();
            // Polls every 10 ms for up to 10 seconds, and the assertion fails the test once the
            // deadline passes with nothing received.
            for (long end = System.currentTimeMillis() + 10000; hub.messages.isEmpty(); Thread.sleep(10)) {
                assertTrue("sent without the main thread", System.currentTimeMillis() < end);
            }
            HubEndpoint.Message message = hub.messages.get(0);
            assertEquals("/hub/messages/?api-version=2015-01", message.path);
            assertEquals("bob", message.tags);
            assertEquals("gcm", message.format);
            // The message is escaped into JSON: its inner quotes arrive as backslash-quote inside
            // data.message.
            assertEquals("{\"data\":{\"message\":\"Come \\\"play\\\"\"}}", message.body);
            assertEquals("the token is signed with the hub's key", 201, message.status);
        } finally {
            hub.stop();
        }
    }

    @Test
    public void scheduledNotificationShowsWhenTheAlarmFires() {
        AndroidHost.inBackground();
        // Id 7, one second ahead: the text is stored and an RTC_WAKEUP alarm is set, but nothing
        // is shown until the alarm fires.
        BicaNotifications.ShowNotification("Title", "Text", "", "", "", "", 7, System.currentTimeMillis() + 1000);
        assertEquals("Text", scheduled.getString("7", null));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertNull(shadowOf(notifications).getNotification(7));

        // The clock is moved past the trigger time before the alarm fires. After delivery the
        // notification appears and the stored entry for id 7 is gone.
        AndroidHost.sleepPast(alarm.triggerAtTime);
        alarms.fireAlarm(alarm);
        AndroidHost.deliver();
        Notification shown = shadowOf(notifications).getNotification(7);
        assertEquals("Title", shadowOf(shown).getContentTitle());
        assertEquals("Text", shadowOf(shown).getContentText());
        assertFalse(scheduled.contains("7"));
    }

    @Test
    public void incomingGooglePushShowsANotification() {
        AndroidHost.inBackground();
        // A push with only message and color extras is shown under DEFAULT_ID.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("message", "Your turn").putExtra("color", "FF0000"));
        AndroidHost.deliver();
        Notification shown = shadowOf(notifications).getNotification(BicaNotifications.DEFAULT_ID);
        // With no title extra, the title falls back to the app's label.
        assertEquals("default title is the app's label", "Taltanor", shadowOf(shown).getContentTitle());
        assertEquals("Your turn", shadowOf(shown).getBigText());
        assertEquals(Notification.PRIORITY_HIGH, shown.priority);
        // The colour "FF0000" carries no alpha digits and ends up as the opaque 0xFFFF0000.
        assertEquals(0xFFFF0000, shown.color);
    }

    @Test
    public void incomingAmazonMessageShowsANotification() {
        AndroidHost.inBackground();
        app.sendBroadcast(new Intent(ADM.RECEIVE).setPackage(app.getPackageName())
                .putExtra("message", "Gift").putExtra("id", 3).putExtra("bigimage", "ic_stat_notificationicon"));
        AndroidHost.deliver();
        Notification shown = shadowOf(notifications).getNotification(3);
        assertEquals("Gift", shadowOf(shown).getContentText());
        assertNotNull(shadowOf(shown).getBigPicture());
        assertEquals(Notification.PRIORITY_MAX, shown.priority);
    }

    @Test
    public void noNotificationWhileTheGameIsInTheForeground() {
        // Without inBackground the game stays in the foreground, so the fired alarm shows nothing
        // but still removes the stored entry.
        BicaNotifications.ShowNotification("Title", "Text", "", "", "", "", 4, System.currentTimeMillis() + 1000);
        AndroidHost.sleepPast(alarms.peekNextScheduledAlarm().triggerAtTime);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        AndroidHost.deliver();
        assertNull(shadowOf(notifications).getNotification(4));
        assertFalse(scheduled.contains("4"));
    }

    @Test
    public void cancelAndClearRemoveAlarmsEntriesAndNotifications() {
        long later = System.currentTimeMillis() + 60000;
        BicaNotifications.ShowNotification("A", "a", "", "", "", "", 5, later);
        BicaNotifications.ShowNotification("B", "b", "", "", "", "", 6, later);
        BicaNotifications.ShowNotification("C", "c", "", "", "", "", 8, later);
        // Cancelling id 5 drops its alarm and its stored entry and leaves the other two alarms.
        BicaNotifications.CancelNotification(5);
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertFalse(scheduled.contains("5"));

        // A notification posted outside the plug-in is removed too, since ClearNotifications
        // empties the whole NotificationManager.
        notifications.notify(9, new Notification());
        BicaNotifications.ClearNotifications();
        assertEquals(0, shadowOf(notifications).size());

        // Removes every remaining alarm and every stored entry.
        BicaNotifications.CancelAllNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(scheduled.getAll().isEmpty());
    }

    /**
     * All messages logged under the tag, one per line.
     */
    private static String logged(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    private static void assertLogged(String tag, String message) {
        // The appended newline makes the match end where a message ends, so a longer message that
        // merely starts with the expected text does not pass.
        assertTrue(logged(tag), logged(tag).contains(message + "\n"));
    }
}
