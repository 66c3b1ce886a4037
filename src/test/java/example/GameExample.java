/*
 * Drives the three plug-ins in one sequence against one Activity. CheckPlugin's checks are printed
 * beside their Reflection variants. BicaNotifications registers, sends to a HubEndpoint and shows
 * a scheduled local notification. ValroraAdSdk then loads, shows and clicks an ad from an AdServer
 * until the game apk is saved. The device state and both servers are set up first, because the
 * later calls read the SD card state, the installer name, the package signature and the servers.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Environment;
import android.view.ViewGroup;

import com.taltanor.CheckPlugin;
import com.taltanor.bicanotifications.BicaNotifications;
import com.unity3d.player.UnityPlayer;
import com.valrora.ad.activity.ValroraAdActivity;
import com.valrora.ad.entry.ValroraAdSdk;
import com.valrora.ad.util.DownloadUtil;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import host.AndroidHost;
import standin.AdServer;
import standin.HubEndpoint;

/**
 * Plays the game's part: the calls that the game's C# scripts make to the three plug-ins, with Robolectric
 * as Android and the stand-ins of stubs/ as the engine and the servers. Run it with
 * {@code mvn -B test -Dtest=GameExample}; it prints what comes back and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before BicaNotifications is used, as its tests also do.
        UnityPlayer.currentActivity = game;
        // The device: an SD card, and what it knows of the installed game.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // CheckPlugin reads these two: the installer name for checkInstallerPackageName and the
        // single signature for the signature checks.
        game.getPackageManager().setInstallerPackageName(game.getPackageName(), "com.android.vending");
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).signatures =
                new Signature[] { new Signature("3082016a30820113a0030201") };
        // Its messages list fills as send requests arrive, each with the status the hub returned.
        HubEndpoint hub = new HubEndpoint("DefaultFullSharedAccessSignature", "ZXhhbXBsZSBrZXk=");
        // Only ad 131 is served. Its link ends in gamename=dota, so the click saves dota.apk.
        AdServer ads = new AdServer("the game's apk".getBytes()).ad(131, "http://sdk.api.adserver.example/img/131.png",
                "http://www.gamestore.example/d?id=4275&package=sh.lilith.dgame.lemonfat&version=3.0.1&gamename=dota");

        System.out.println("== CheckPlugin");
        CheckPlugin check = new CheckPlugin(game);
        System.out.println("checkDebuggerConnected " + check.checkDebuggerConnected() + ", reflection " + check.checkDebuggerConnectedReflection());
        System.out.println("checkDebuggable " + check.checkDebuggable() + ", reflection " + check.checkDebuggableReflection());
        // By the 30-byte margin the tests fix, checkFileLength(1000) passes only when the real
        // length is at most 1030 bytes.
        System.out.println("getFileLength " + check.getFileLength() + "; checkFileLength(1000) " + check.checkFileLength(1000)
                + ", reflection " + check.checkFileLengthReflection(1000));
        // Passing the current time gives true only if the file was modified no more than ten
        // minutes after now.
        System.out.println("getLastModified " + check.getLastModified() + "; checkLastModified(now) " + check.checkLastModified(System.currentTimeMillis())
                + ", reflection " + check.checkLastModifiedReflection(System.currentTimeMillis()));
        System.out.println("getInstallerPackageName " + check.getInstallerPackageName() + "; checkInstallerPackageName(\"vending\") "
                + check.checkInstallerPackageName("vending") + ", reflection " + check.checkInstallerPackageNameReflection("vending"));
        // True only if 12345 equals the first signature's hashCode.
        System.out.println("getPMInfoSignature " + check.getPMInfoSignature() + "; checkPMInfoSignature(12345) " + check.checkPMInfoSignature(12345)
                + ", reflection " + check.checkPMInfoSignatureReflection(12345));
        // Compares the game's own package with itself.
        System.out.println("getPMCheckSignature " + check.getPMCheckSignature() + "; checkPMCheckSignature(own package) "
                + check.checkPMCheckSignature(game.getPackageName()) + ", reflection " + check.checkPMCheckSignatureReflection(game.getPackageName()));

        System.out.println("== BicaNotifications");
        BicaNotifications notes = BicaNotifications.Instance();
        // The hub's connection string serves as both the listen and the full string, so the send
        // below is signed with the hub's key.
        notes.InitializeGoogle("NotificationsObject", "498107631453", "taltanorhub", "", hub.connectionString(), hub.connectionString());
        notes.RegisterPushNotifications("player-42", "europe");
        printLog("NotificationHub");
        printLog("Unity");
        // The request is made off the calling thread, so the wait below holds until the hub has
        // recorded it.
        notes.SendNotification("player-7", "Your turn!", "");
        AndroidHost.waitFor(() -> !hub.messages.isEmpty());
        for (HubEndpoint.Message message : hub.messages) {
            System.out.println("hub received POST " + message.path + " tags=" + message.tags + " format=" + message.format
                    + " body=" + message.body + " -> " + message.status);
        }
        // Id 11 with colour 3F51B5 and a one-second delay: it shows only once the game is in the
        // background and the alarm has fired.
        BicaNotifications.ShowNotification("Daily reward", "Your chest is ready", "", "", "", "3F51B5", 11, System.currentTimeMillis() + 1000);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        System.out.println("alarm set for " + alarm.triggerAtTime + " (in " + (alarm.triggerAtTime - System.currentTimeMillis()) + " ms)");
        // In the foreground the fired alarm would show nothing, as BicaNotificationsTest checks.
        AndroidHost.inBackground();
        AndroidHost.sleepPast(alarm.triggerAtTime);
        alarms.fireAlarm(alarm);
        AndroidHost.deliver();
        Notification shown = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(11);
        // The colour prints with alpha added to the six digits given, so 3F51B5 prints as
        // ff3f51b5.
        System.out.println("notification 11: " + shadowOf(shown).getContentTitle() + " / " + shadowOf(shown).getContentText()
                + ", colour #" + Integer.toHexString(shown.color));

        System.out.println("== ValroraAdSdk");
        ValroraAdSdk sdk = ValroraAdSdk.getInstance();
        sdk.init("game1");
        AtomicBoolean loaded = new AtomicBoolean();
        sdk.loadAd(game, () -> loaded.set(true));
        AndroidHost.waitFor(loaded::get);
        System.out.println("ad loaded");
        // Starts ValroraAdActivity, which is then built from the Intent the shadow application
        // recorded.
        sdk.show();
        Intent started = shadowOf(game.getApplication()).getNextStartedActivity();
        Activity adActivity = Robolectric.buildActivity(ValroraAdActivity.class, started).setup().get();
        ((ViewGroup) sdk.getContentView(adActivity)).getChildAt(0).performClick();
        // Clicking child 0, the ad image, finishes the activity, sends the click count and starts
        // the game download service.
        System.out.println("ad clicked; ad activity finishing: " + adActivity.isFinishing());
        AndroidHost.waitFor(() -> ads.requests("type=click").size() == 1);
        // deliver comes before the apk is read, as in ValroraAdSdkTest.
        AndroidHost.deliver();
        // Every count request the AdServer recorded: the view and the click.
        for (String request : ads.requests("/count/do")) {
            System.out.println("statistic: " + request);
        }
        File apk = new File(DownloadUtil.getRootPath(game), "dota.apk");
        System.out.println("downloaded " + apk + ": " + apk.length() + " bytes");

        ads.stop();
        hub.stop();
    }

    private static void printLog(String tag) {
        // Prints every message logged under the tag, in log order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            System.out.println(tag + ": " + item.msg);
        }
    }
}
