/*
 * Runs the plug-ins end to end under Robolectric as one test, printing results instead of
 * asserting them; the inputs come from system properties with defaults. It launches the activity
 * with a VIEW intent, then calls DeviceInfo and JudiManager. It drives Storekit against Play Store
 * and Appstore catalogues built here, and the notification plug-in through one fired alarm and
 * remote registration. It downloads content with DLC from a local ContentServer. At the end it
 * prints every message recorded for UnitySendMessage.
 */
package com.belbeza.wwd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;

import com.amazon.device.iap.StandInAppstore;
import com.amazon.device.iap.model.ProductType;
import com.android.vending.billing.StandInPlayStore;
import com.belbeza.gs.plugin.storekit.Storekit;
import com.belbeza.notifications.UnityNotificationManager;
import com.belbeza.worldWarDoh.DeviceInfo;
import com.lantatra.deeplink.MyUnityPlayerActivity;
import com.lantatra.dlc.DLC;
import com.lantatra.dlc.DLCFactory;
import com.lantatra.dlc.Tools;
import com.lantatra.providermanager.JudiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;

/**
 * The start: plays the game's part under Robolectric. It launches the game's activity with a VIEW
 * intent for the URL it is given (-Durl=...), calls the plug-ins with the values it is given (see
 * the README), and prints what comes back and what reaches UnitySendMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // Without -Durl the activity opens with this default link.
        String url = System.getProperty("url", "wwd://open/example");
        Activity activity = Robolectric.buildActivity(MyUnityPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        RecordingContext game = new RecordingContext(activity, true);
        // The device's part: the app as installed, with its signing certificate.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.belbeza.wwd").signatures =
                new Signature[] {new Signature("3082025d308201c6a0030201020204")};

        DeviceInfo info = new DeviceInfo();
        System.out.println("DeviceInfo target version: " + info.getTargetVersion(activity));
        System.out.println("DeviceInfo debuggable: " + info.isDebuggable(activity));
        System.out.println("DeviceInfo rooted: " + info.checkRoot(activity));
        System.out.println("DeviceInfo signature: " + info.getSignature(activity));
        System.out.println("JudiManager id: " + new JudiManager().getID(activity));

        // Store purchases: the store's catalogue holds the products given; it answers unpaid.
        String products = System.getProperty("products", "gems:0,vip:2");
        String provider = System.getProperty("provider", "GOOGLE");
        StandInPlayStore playStore = new StandInPlayStore(activity);
        // Each entry is id:type; type 2 becomes a subscription and any other type an in-app or
        // consumable product, so vip:2 is a subscription and gems:0 is not. Entries without
        // exactly one colon are skipped.
        for (String product : products.split(",")) {
            String[] idAndType = product.split(":");
            if (idAndType.length != 2) continue;
            boolean subscription = "2".equals(idAndType[1]);
            playStore.addProduct(subscription ? "subs" : "inapp", idAndType[0], idAndType[0], "$0.99", 990000, "USD");
            StandInAppstore.current.addProduct(idAndType[0], subscription ? ProductType.SUBSCRIPTION : ProductType.CONSUMABLE, idAndType[0], "$0.99");
        }
        Stores.installPlayStore(playStore);
        Storekit storekit = new Storekit(game);
        storekit.initialize(products, "license-key", "merchant", provider);
        // Runs the main looper for about a second so work started by initialize can finish before
        // the purchase.
        DlcDevice.settle(1000);
        // The first product id: gems:0,vip:2 gives gems.
        String first = products.split(",")[0].split(":")[0];
        storekit.purchase(first, 1);
        if ("GOOGLE".equalsIgnoreCase(provider)) Stores.buyOnPlayStore(activity, playStore);
        DlcDevice.settle(1000);
        storekit.consume(first, "token-of-" + first);
        DlcDevice.settle(1000);
        storekit.openStore(activity.getPackageName());
        // openStore starts an activity, and its action and URI are printed.
        Intent storePage = shadowOf(activity).getNextStartedActivity();
        System.out.println("started " + storePage.getAction() + " " + storePage.getDataString());

        // Notifications: a channel, a local notification whose alarm the device fires while the
        // game is in the background, and remote registration.
        UnityNotificationManager notifications = new UnityNotificationManager(game, 1L);
        notifications.setDefaultChannelGroup("{\"channelName\":\"General\"}");
        System.out.println("channels " + notifications.getNotificationChannels());
        // Delay, title and body can be given as properties; delayMs must parse as a long.
        int id = notifications.setNotification(Long.parseLong(System.getProperty("delayMs", "60000")),
                System.getProperty("title", "Reinforcements"), System.getProperty("body", "Your army is ready"),
                null, "{\"from\":\"example\"}", null, null);
        // The alarm just set by setNotification.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        System.out.println("notification " + id + " alarm at " + new Date(alarm.getTriggerAtMs()));
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        // CACHED importance marks the game as in the background, as setForeground(false) does in
        // NotificationsTest.
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(background));
        // As in NotificationsTest.fire: the saved intent names the receiver, which is built by
        // reflection and called directly.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        ((BroadcastReceiver) Class.forName(fired.getComponent().getClassName()).getDeclaredConstructor().newInstance())
                .onReceive(activity.getApplicationContext(), fired);
        DlcDevice.settle(1000);
        // Every notification now showing is printed, title then text.
        for (Notification shown : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("shown " + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        notifications.registerForRemoteNotifications();
        DlcDevice.settle(1000);
        System.out.println("device token " + notifications.getDeviceToken());

        // Downloadable content, from a content folder served on this machine.
        String dlcId = System.getProperty("dlcId", "default");
        // A folder given with -DdlcFolder is served as it is; otherwise a sample folder is built
        // for the DLC id.
        File folder = System.getProperty("dlcFolder") != null ? new File(System.getProperty("dlcFolder")) : sampleContent(dlcId);
        // try-with-resources stops the server when the block ends.
        try (ContentServer server = new ContentServer(folder)) {
            DLC dlc = DLCFactory.createInstance();
            // The config's baseUrl points DLC at the local server, and DlcDevice runs
            // DownloaderService for the intents DLC starts.
            new DlcDevice().start(dlc, dlcId, "{\"baseUrl\":\"" + server.url() + "\"}", 0, false);
            // Waits, up to about 30 seconds, for a message containing event_dlc_finished and the
            // DLC id.
            DlcDevice.await("event_dlc_finished," + dlcId);
            System.out.println("content server was asked for " + server.requests());
            System.out.println("DLC listing " + dlc.getDirectoryListing(""));
        }

        for (String message : RecordingContext.unityMessages()) System.out.println("UnitySendMessage " + message);
    }

    /** A content folder with one file, laid out as DLCManifest asks, when none is given. */
    private static File sampleContent(String dlcId) throws Exception {
        // A fresh temporary folder on each run, so earlier runs leave nothing in it.
        File root = Files.createTempDirectory("dlc").toFile();
        // The default id puts files under 1.0, any other id under 1.0/<id>, so extra gives
        // 1.0/extra.
        File dlcFolder = new File(root, "1.0" + ("default".equals(dlcId) ? "" : "/" + dlcId));
        dlcFolder.mkdirs();
        byte[] file = "welcome, commander".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(dlcFolder, "welcome.txt").toPath(), file);
        // The checksum comes from the same Tools.getChecksum, so the manifest entry matches the
        // file's bytes.
        String checksum = Tools.getChecksum(file);
        Files.write(new File(dlcFolder, "manifest.json").toPath(),
                ("{\"dlc\":{\"files\":[{\"name\":\"welcome.txt\",\"checksum\":\"" + checksum + "\"}]}}").getBytes(StandardCharsets.UTF_8));
        return root;
    }
}
