/*
 * Robolectric tests of ValroraAdSdk against an AdServer that serves two ads, their images and the
 * game bytes, and records each request. Before each test the singleton is reset by nulling
 * ValroraAdSdk.instance, and external storage is marked mounted. The flow is init with a key, then
 * loadAd with a callback run once the ad is ready. After that, show starts ValroraAdActivity, and
 * a click or close happens on the content view's two children. Requests are matched by substring,
 * which pins the queries the SDK builds: mobile or Wi-Fi ad endpoints, screen size, app label, and
 * view and click counts carrying the key and ad id.
 */
package com.valrora.ad.entry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valrora.ad.activity.ValroraAdActivity;
import com.valrora.ad.service.GameDownloadService;
import com.valrora.ad.service.SmallGameDownloadService;
import com.valrora.ad.util.DownloadUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import host.AndroidHost;
import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class ValroraAdSdkTest {
    /**
     * The body of the served game download, compared byte for byte with the saved apk.
     */
    private static final byte[] GAME = "game apk".getBytes();
    /**
     * The text after the last gamename= makes the saved file dota.apk.
     */
    private static final String LINK = "http://www.gamestore.example/d?id=4275&package=sh.lilith.dgame.lemonfat&version=3.0.1&gamename=dota";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by the loadAd callback and polled through AndroidHost.waitFor; AtomicBoolean keeps the
     * write visible across threads.
     */
    private final AtomicBoolean succeeded = new AtomicBoolean();
    private AdServer server;
    private ValroraAdSdk sdk;

    @Before
    public void startServer() throws Exception {
        server = new AdServer(GAME).ad(7, "http://sdk.api.adserver.example/img/7.png", LINK)
                .ad(131, "http://sdk.api.adserver.example/img/131.png", LINK);
        // Cleared so that getInstance hands each test a new instance with no key or loaded ad.
        ValroraAdSdk.instance = null;
        sdk = ValroraAdSdk.getInstance();
        // One test switches this to removed after the ad is shown, to check that no download
        // starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void loadAdOnMobileShowsOneAdWithItsCloseButton() {
        sdk.init("game1");
        sdk.loadAd(app, () -> succeeded.set(true));
        AndroidHost.waitFor(succeeded::get);
        // On a mobile network a single get request is made, and only ad 7's image and the close
        // button image are fetched.
        assertEquals(1, server.requests("/ads/do?type=get&format=json&mac=").size());
        // Width 320, height 470 and the app label come from the test device, and wifi=false
        // because no Wi-Fi network is set.
        assertTrue(server.requests("/ads/do?").get(0).endsWith("&from=game1&screenwidth=320&screenheight=470&appname=Taltanor&wifi=false"));
        assertEquals(1, server.requests("/img/7.png").size());
        assertEquals(1, server.requests("/static/img/close.png").size());
        // The content view has two children: index 0 is the ad image and index 1 the close button,
        // as the click and close tests use them.
        ViewGroup content = (ViewGroup) sdk.getContentView(null);
        assertEquals(2, content.getChildCount());
        // The ad image is cached in the SDK directory under its URL's last path segment.
        assertTrue(new File(DownloadUtil.getRootPath(app), "7.png").exists());
    }

    @Test
    public void loadAdOnWifiPicksFromTheList() {
        onWifi();
        sdk.init("game1");
        sdk.loadAd(app, () -> succeeded.set(true));
        AndroidHost.waitFor(succeeded::get);
        // On Wi-Fi a single getall request fetches the list, and only one image is fetched from
        // it.
        assertEquals(1, server.requests("sdk.api.adserver.example/ads/do.ashx?type=getall").size());
        assertEquals(1, server.requests("adserver.example/img/").size());
    }

    @Test
    public void showCountsTheViewAndOpensTheActivity() {
        Activity ad = showLoadedAd("game1");
        AndroidHost.waitFor(() -> server.requests("count/do?type=view").size() == 1);
        // The view count carries the init key and the shown ad's id.
        assertTrue(server.requests("count/do?type=view").get(0).endsWith("&from=game1&adsid=7"));
        // The activity's content is exactly the view the SDK returns for it.
        assertEquals(sdk.getContentView(ad), ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void clickCountsAndDownloadsTheGame() throws Exception {
        Activity ad = showLoadedAd("game1");
        ((ViewGroup) sdk.getContentView(ad)).getChildAt(0).performClick();
        // Clicking the image finishes the activity, sends the click count and starts
        // GameDownloadService, which saves dota.apk with the served bytes.
        assertTrue(ad.isFinishing());
        AndroidHost.waitFor(() -> server.requests("count/do?type=click").size() == 1);
        assertTrue(server.requests("count/do?type=click").get(0).endsWith("&adsid=7"));
        runStartedService(GameDownloadService.class);
        assertArrayEquals(GAME, Files.readAllBytes(new File(DownloadUtil.getRootPath(app), "dota.apk").toPath()));
    }

    @Test
    public void clickWithoutSdCardStartsNoDownload() {
        Activity ad = showLoadedAd("game1");
        // The card is removed after the ad is shown: the click still finishes the activity, but no
        // service is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ((ViewGroup) sdk.getContentView(ad)).getChildAt(0).performClick();
        assertTrue(ad.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void closeDownloadsTheGameUnlessH5() throws Exception {
        Activity ad = showLoadedAd("game1");
        ((ViewGroup) sdk.getContentView(ad)).getChildAt(1).performClick();
        // The close button also finishes the activity and, for the key game1, starts
        // SmallGameDownloadService.
        assertTrue(ad.isFinishing());
        runStartedService(SmallGameDownloadService.class);
        assertTrue(new File(DownloadUtil.getRootPath(app), "dota.apk").exists());

        // A new instance with the key h5game asks a different host for its ad, and closing it
        // starts no service.
        ValroraAdSdk.instance = null;
        sdk = ValroraAdSdk.getInstance();
        Activity h5 = showLoadedAd("h5game");
        assertFalse(server.requests("h5sdk.api.adserver.example/ads/do?").isEmpty());
        ((ViewGroup) sdk.getContentView(h5)).getChildAt(1).performClick();
        assertTrue(h5.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void failedRequestShowsTheToast() throws Exception {
        // The server is replaced by one given no ads, so loading fails: a Toast shows the network
        // failure text and the callback never runs.
        server.stop();
        server = new AdServer(GAME);
        sdk.init("game1");
        sdk.loadAd(app, () -> succeeded.set(true));
        AndroidHost.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("网络连接失败...", ShadowToast.getTextOfLatestToast());
        assertFalse(succeeded.get());
    }

    @Test
    public void loadAdBeforeInitDoesNothing() throws Exception {
        // Without init no request is made. The sleep and main-looper idle give any background work
        // time to run before the checks.
        sdk.loadAd(app, () -> succeeded.set(true));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.requests.isEmpty());
        assertFalse(succeeded.get());
    }

    @Test
    public void startLoadsTheAdForAnActivity() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Loads the ad for the given activity without a callback. The test waits until the content
        // view has both children, then checks the image has a drawable.
        sdk.start(game, Activity.class);
        AndroidHost.waitFor(() -> ((ViewGroup) sdk.getContentView(game)).getChildCount() == 2);
        assertEquals(1, server.requests("/ads/do?").size());
        assertTrue(((ImageView) ((ViewGroup) sdk.getContentView(game)).getChildAt(0)).getDrawable() != null);
    }

    private Activity showLoadedAd(String key) {
        sdk.init(key);
        sdk.loadAd(app, () -> succeeded.set(true));
        AndroidHost.waitFor(succeeded::get);
        // Cleared so that a second showLoadedAd in the same test waits for its own load.
        succeeded.set(false);
        // show starts ValroraAdActivity through the application, and the recorded Intent then
        // builds that activity under Robolectric.
        sdk.show();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ValroraAdActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ValroraAdActivity.class, started).setup().get();
    }

    private void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected TYPE_WIFI one, which is what Util.isWifi reads.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void runStartedService(Class<? extends IntentService> service) {
        // peek checks the next started service's class without taking it off the queue. deliver
        // then runs before the test reads the downloaded file.
        assertEquals(service.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        AndroidHost.deliver();
    }
}
