/*
 * Exercises the notification plug-in under Robolectric, with each test playing both the game and
 * the device. The game side calls UnityNotificationManager. Helpers do the device's part: firing a
 * scheduled alarm into its receiver, handing a push to the messaging service, or marking the
 * process as foreground or background. Before each test the ContextUtils singleton is cleared, an
 * Android id is set and a TrackingServer is opened, so tracking URLs carry a known uid and can be
 * read back; the server is closed after each test. Shown notifications, callbacks and tracking
 * requests can arrive later than the call that causes them, so checks poll for up to about five
 * seconds.
 */
package com.belbeza.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import com.belbeza.notifications.error.InvalidNotificationChannelException;
import com.belbeza.notifications.firebase.BelbezaFirebaseMessagingService;
import com.belbeza.utils.ContextUtils;
import com.belbeza.wwd.RecordingContext;
import com.belbeza.wwd.TrackingServer;
import com.google.firebase.messaging.RemoteMessage;
import com.lantatra.deeplink.MyUnityPlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Channel JSON with only a name, registered as the default channel group before tests schedule
     * notifications with a null channel.
     */
    private static final String CHANNEL = "{\"channelName\":\"General\"}";

    private Activity activity;
    /**
     * The game's side; its callbacks list is read to see what the plug-in reported back.
     */
    private RecordingContext game;
    /**
     * Rebuilt by start, so a test that relaunches the activity gets a manager bound to the new
     * activity.
     */
    private UnityNotificationManager notifications;
    private TrackingServer tracking;

    @Before
    public void launch() throws Exception {
        // Cleared first so ContextUtils is built afresh against this test's application rather
        // than one left from an earlier test.
        resetContextUtils();
        // A fixed Android id, which shows up as uid=a1b2c3d4 in the tracking URLs checked below.
        Settings.Secure.putString(activityOrApp().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        tracking = new TrackingServer();
        // A plain MAIN intent carries no notification, so getNotification starts out null.
        start(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void stopTracking() {
        // Closing the server after each test lets the next test open a new one.
        tracking.close();
    }

    /**
     * Returns the Robolectric application, which exists before any activity, so launch can set the
     * Android id before start runs.
     */
    private static Context activityOrApp() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** ContextUtils keeps one instance per process; each test is a fresh device. */
    static void resetContextUtils() throws Exception {
        // Sets the private static field named instance to null by reflection; the name must match
        // ContextUtils, or getDeclaredField throws NoSuchFieldException and every test fails in
        // setup.
        Field instance = ContextUtils.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void start(Intent intent) {
        // Launches the game activity through its full lifecycle with the given intent; passing the
        // content intent of a shown notification here acts as the user opening the app from it.
        activity = Robolectric.buildActivity(MyUnityPlayerActivity.class, intent).setup().get();
        game = new RecordingContext(activity, false);
        // 7L is the callback id; gameInTheForegroundIsToldInstead checks that the callback reaches
        // the game carrying this id.
        notifications = new UnityNotificationManager(game, 7L);
    }

    private void setForeground(boolean foreground) {
        // Replaces the process list ActivityManager reports with one entry for this package. The
        // tests show that FOREGROUND importance makes the game get a callback with no
        // notification, while CACHED importance gets a notification shown.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = activity.getPackageName();
        process.pkgList = new String[] {activity.getPackageName()};
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        // Every alarm set so far through AlarmManager, in the order Robolectric recorded them.
        return shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private NotificationManager notificationManager() {
        return activity.getSystemService(NotificationManager.class);
    }

    /** The device's part: the alarm fires and its intent reaches the receiver. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Takes the intent saved in the alarm's PendingIntent, builds the receiver class it names
        // by reflection and calls onReceive directly; the class needs a public no-argument
        // constructor for newInstance.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        ((android.content.BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).newInstance())
                .onReceive(activity.getApplicationContext(), intent);
    }

    private Notification awaitNotification() throws InterruptedException {
        // Up to 500 rounds of idling the main looper, checking, then sleeping 10 ms, about five
        // seconds in all; idling lets work queued on the main looper run before each check.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Notification> shown = shadowOf(notificationManager()).getAllNotifications();
            if (!shown.isEmpty()) return shown.get(0);
            Thread.sleep(10);
        }
        throw new AssertionError("No notification was shown");
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into the text "null" instead of throwing, so
        // assertEquals fails with a readable message.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void channelsAreCreatedListedAndDeleted() throws Exception {
        // A channel given with a group: its id, name, description and group name all come back
        // from getNotificationChannels.
        notifications.setChannelGroup("{\"channelId\":\"news\",\"channelName\":\"News\",\"channelDescription\":\"Daily\","
                + "\"channelGroupId\":\"info\",\"channelGroupName\":\"Information\"}");
        // The default group is listed under default-channel, not under the channelId in its JSON,
        // as the assertion below checks.
        notifications.setDefaultChannelGroup("{\"channelId\":\"ignored\",\"channelName\":\"General\"}");
        JSONObject news = channel(notifications.getNotificationChannels(), "news");
        assertEquals("News", news.getString("channelName"));
        assertEquals("Daily", news.getString("channelDescription"));
        assertEquals("Information", news.getString("channelGroupName"));
        assertNotNull(channel(notifications.getNotificationChannels(), "default-channel"));

        // deleteChannelGroup is given the channel id, and afterwards that channel is no longer
        // listed.
        notifications.deleteChannelGroup("news");
        assertNull(channel(notifications.getNotificationChannels(), "news"));
    }

    private static JSONObject channel(String json, String id) throws Exception {
        // Scans the channels array of the listing for a matching channelId; null when none
        // matches, which the assertions use to check absence.
        org.json.JSONArray channels = new JSONObject(json).getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            if (channels.getJSONObject(i).getString("channelId").equals(id)) return channels.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void scheduledNotificationIsShownWhenItsAlarmFires() throws Exception {
        // Gives another package a launchable activity so the notification can target it; the
        // content intent below is checked to name that package.
        installApp("com.belbeza.othergame");
        notifications.setDefaultChannelGroup(CHANNEL);
        // Taken before scheduling so the trigger time can be bounded on both sides: before = T and
        // the call ending at T+3 ms allow a trigger from T+60000 to T+60003.
        long before = System.currentTimeMillis();
        int id = notifications.setNotification(60000, "Reinforcements", "Your army is ready", null, "{\"army\":1}",
                "com.belbeza.othergame", "");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
        // The scheduled notification is saved in these preferences under its id as text.
        assertTrue(activity.getSharedPreferences("scheduledLocalNotifications", 0).contains(String.valueOf(id)));

        // In the background the fired alarm posts a notification instead of calling the game.
        setForeground(false);
        fire(alarm);
        Notification shown = awaitNotification();
        assertEquals("Reinforcements", text(shown, Notification.EXTRA_TITLE));
        assertEquals("Your army is ready", text(shown, Notification.EXTRA_TEXT));
        assertEquals("com.belbeza.othergame", shadowOf(shown.contentIntent).getSavedIntent().getComponent().getPackageName());
    }

    private void installApp(String packageName) {
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    @Test
    public void gameInTheForegroundIsToldInstead() throws Exception {
        notifications.setDefaultChannelGroup(CHANNEL);
        notifications.setNotification(1000, "Title", "Body", null, "{\"army\":2}", null, null);
        setForeground(true);
        fire(alarms().get(0));
        // The callback may arrive after onReceive returns, so this polls up to about five seconds
        // until the list is non-empty.
        for (int i = 0; i < 500 && game.callbacks.isEmpty(); i++) Thread.sleep(10);
        assertEquals(7L, game.callbacks.get(0).callbackId);
        // The callback data is a NotificationContainer whose userInfo is the JSON given when
        // scheduling, unchanged.
        assertEquals("{\"army\":2}", ((com.belbeza.notifications.container.NotificationContainer) game.callbacks.get(0).data).userInfo);
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
    }

    @Test
    public void unknownChannelIsRefused() {
        try {
            // No channel named nowhere was created, so the call throws and no alarm is set.
            notifications.setNotification(1000, "Title", "Body", "nowhere", "{}", null, null);
            fail();
        } catch (InvalidNotificationChannelException expected) {
            assertTrue(alarms().isEmpty());
        }
    }

    @Test
    public void repeatingNotificationRepeatsAtItsInterval() throws Exception {
        notifications.setDefaultChannelGroup(CHANNEL);
        // For example, now = 1000000123 ms gives (1000000 + 3600) * 1000 + 500 = 1003600500, 500
        // ms into a second an hour ahead, so a few milliseconds between the calls stay within that
        // second.
        long fireDate = (System.currentTimeMillis() / 1000 + 3600) * 1000 + 500; // mid-second: both calls give one id
        // The delay is recomputed just before each call, so both calls aim at the same absolute
        // fireDate despite time passing between them.
        notifications.setRepeatingNotification(fireDate - System.currentTimeMillis(), "Title", "Body", null, 3600000, "{}", null, null);
        notifications.setRepeatingNotification(fireDate - System.currentTimeMillis(), "New title", "New body", null, 3600000, "{}", null, null);
        // The second call replaced the first: one alarm remains, repeating hourly, and its intent
        // carries the new title.
        assertEquals(1, alarms().size());
        assertEquals(3600000, alarms().get(0).getIntervalMs());
        assertEquals("New title", shadowOf(alarms().get(0).operation).getSavedIntent().getStringExtra("title"));

        // A 1 ms delay, so after the 5 ms sleep this notification's time has passed.
        notifications.setRepeatingNotification(1, "Daily", "Body", null, 60000, "{}", null, null);
        Thread.sleep(5);
        notifications.getNotification(); // drops the saved notifications whose time has passed
        // cancelAllNotifications removes every alarm, the hourly one included.
        notifications.cancelAllNotifications();
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void notificationsAreCancelledAndCleared() throws Exception {
        notifications.setDefaultChannelGroup(CHANNEL);
        int first = notifications.setNotification(60000, "One", "Body", null, "{}", null, null);
        notifications.setNotification(120000, "Two", "Body", null, "{}", null, null);
        // Cancelling by the id setNotification returned removes that alarm and its saved entry,
        // leaving only the second.
        notifications.cancelPendingNotification(first);
        assertEquals(1, alarms().size());
        assertEquals(1, activity.getSharedPreferences("scheduledLocalNotifications", 0).getAll().size());

        notifications.cancelAllNotifications();
        assertTrue(alarms().isEmpty());
        assertTrue(activity.getSharedPreferences("scheduledLocalNotifications", 0).getAll().isEmpty());

        // A notification posted directly, not through the plug-in, is also removed by
        // clearShowingNotifications.
        notificationManager().notify(3, new Notification());
        notifications.clearShowingNotifications();
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
    }

    @Test
    public void remoteRegistrationGivesATokenUntilUnregistered() throws Exception {
        notifications.registerForRemoteNotifications();
        // Blocks until the game receives a message containing REGISTERED; only then is a token
        // read.
        game.await("REGISTERED");
        String token = notifications.getDeviceToken();
        assertNotNull(token);

        notifications.unregisterForRemoteNotifications();
        // The token is cleared after unregisterForRemoteNotifications returns, so this polls up to
        // about five seconds.
        for (int i = 0; i < 500 && notifications.getDeviceToken() != null; i++) Thread.sleep(10);
        assertNull(notifications.getDeviceToken());
    }

    /** The device's part: the messaging service started and handed a push. */
    private void receivePush(String pushId, String url) {
        // The push payload: title and subtitle become the shown title and text, pushid appears in
        // tracking, and an optional bundle URL is what OpenPushActivity opens.
        Map<String, String> data = new HashMap<>();
        data.put("title", "Attack!");
        data.put("subtitle", "Your base is under attack");
        data.put("pushid", pushId);
        if (url != null) data.put("bundle", url);
        // Creates the messaging service through Robolectric and hands it the message directly.
        Robolectric.setupService(BelbezaFirebaseMessagingService.class).onMessageReceived(new RemoteMessage("sender", data));
    }

    @Test
    public void incomingPushIsShownAndTracked() throws Exception {
        setForeground(false);
        receivePush("p1", null);
        Notification shown = awaitNotification();
        assertEquals("Attack!", text(shown, Notification.EXTRA_TITLE));
        assertEquals("Your base is under attack", text(shown, Notification.EXTRA_TEXT));
        // Receiving a push sends one tracking request carrying the app id, the uid from launch,
        // the push id and the SEND_PUSH event.
        assertEquals("http://push-tracking.example/save_pushes.php?appid=wwd&uid=a1b2c3d4&pushid=p1&event_cd=SEND_PUSH",
                tracking.await(1));
    }

    @Test
    public void notificationThatOpenedTheAppIsGivenOnce() throws Exception {
        assertNull(notifications.getNotification());
        setForeground(false);
        receivePush("p2", null);
        Intent opened = shadowOf(awaitNotification().contentIntent).getSavedIntent();
        // Waiting for the SEND_PUSH request here makes OPEN_PUSH the second request below.
        tracking.await(1);

        // Relaunch with the notification's content intent, as if the user tapped it.
        start(opened);
        JSONObject notification = new JSONObject(notifications.getNotification());
        assertTrue(notification.getBoolean("push"));
        assertEquals("Attack!", notification.getString("alertTitle"));
        assertEquals("Your base is under attack", notification.getString("alertBody"));
        // userInfo is a JSON string holding the push data.
        assertEquals("p2", new JSONObject(notification.getString("userInfo")).getString("pushid"));
        assertTrue(tracking.await(2).endsWith("pushid=p2&event_cd=OPEN_PUSH"));
        // A second call returns null: the notification that opened the app is handed out once.
        assertNull(notifications.getNotification());
        // Leaves time for a late duplicate tracking request, so the count of exactly two, send and
        // open, means something.
        Thread.sleep(300);
        assertEquals(2, tracking.requests().size());
    }

    @Test
    public void localNotificationThatOpenedTheAppGivesItsTexts() throws Exception {
        notifications.setDefaultChannelGroup(CHANNEL);
        notifications.setNotification(180000, "Harvest ready", "Collect 300 wheat", null, "{\"farm\":3}", null, null);
        setForeground(false);
        fire(alarms().get(0));
        // Relaunches from the shown notification's content intent, as a tap would.
        start(shadowOf(awaitNotification().contentIntent).getSavedIntent());
        JSONObject notification = new JSONObject(notifications.getNotification());
        assertEquals("Harvest ready", notification.getString("alertTitle"));
        assertEquals("Collect 300 wheat", notification.getString("alertBody"));
        // userInfo comes back as the JSON text given when scheduling.
        assertEquals("{\"farm\":3}", notification.getString("userInfo"));
        assertTrue(notification.getBoolean("openApp"));
    }

    @Test
    public void openPushActivityTracksAndOpensTheUrl() throws Exception {
        setForeground(false);
        receivePush("p3", "https://wwd.example/event");
        Intent opened = shadowOf(awaitNotification().contentIntent).getSavedIntent();
        tracking.await(1);

        // Starting the push activity with the content intent sends OPEN_PUSH and starts a VIEW
        // intent for the bundle URL.
        org.robolectric.android.controller.ActivityController<OpenPushActivity> controller =
                Robolectric.buildActivity(OpenPushActivity.class, opened).setup();
        assertTrue(tracking.await(2).endsWith("pushid=p3&event_cd=OPEN_PUSH"));
        Intent view = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://wwd.example/event", view.getDataString());

        controller.pause().stop().restart(); // the user comes back from the page
        // Coming back starts nothing further, so the URL is opened only once.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void amazonAlarmReceiverShowsItsNotification() throws Exception {
        // Wraps the notification fields and hands their bundle to AmazonAlarmReceiver in the alarm
        // intent; the receiver is then called directly.
        NotificationWrapper wrapper = new NotificationWrapper("Title", "Body", null, System.currentTimeMillis(), "{}", null);
        Intent alarm = new Intent(activity, AmazonAlarmReceiver.class).putExtras(wrapper.toBundle());
        setForeground(false);
        new AmazonAlarmReceiver().onReceive(activity.getApplicationContext(), alarm);
        Notification shown = awaitNotification();
        assertEquals("Title", text(shown, Notification.EXTRA_TITLE));
        assertEquals("Body", text(shown, Notification.EXTRA_TEXT));
    }

    @Test
    public void localNotificationTrackingCarriesTheAdvertisingId() throws Exception {
        // Waits for the advertising id to load so the tracking URL can carry it as idfa.
        String advertisingId = com.belbeza.utils.ContextUtilsTest.loadAdvertisingId(ContextUtils.get(activity));
        Map<String, Object> data = new HashMap<>();
        data.put("eventTypeId", 12);
        // The data map's entries are appended as query parameters after appid, uid and idfa.
        ServerNotification.get().trackEDMSLocalNotification(activity, data);
        assertEquals("http://events.example/events/local/send?appid=wwd&uid=a1b2c3d4&idfa=" + advertisingId + "&eventTypeId=12",
                tracking.await(1));

        // The parameters go out form-encoded in the request body, so the space in "a b" becomes
        // a+b; the recorded request shows the URL and then the body.
        ServerNotification.sendPostRequest("http://events.example/events/local/send", new String[][] {{"appid", "wwd"}, {"note", "a b"}});
        assertEquals("http://events.example/events/local/send appid=wwd&note=a+b", tracking.await(2));
    }
}
