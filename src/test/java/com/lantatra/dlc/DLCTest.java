/*
 * Runs the DLC plug-in against a local ContentServer whose root is a temporary folder laid out as
 * version/dlcId/file. Each test checks the files written on the device, the messages that reached
 * gsUnityDLC and the requests the server saw. launch clears DLCFactory's static instance, starts
 * MyUnityPlayerActivity and creates a new DLC, so tests share no plug-in state. serveManifest
 * writes a manifest whose checksums are MD5 digests of the given texts, and serve writes the files
 * themselves. Results are read only after the finished message has been awaited.
 */
package com.lantatra.dlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belbeza.wwd.ContentServer;
import com.belbeza.wwd.DlcDevice;
import com.belbeza.wwd.RecordingContext;
import com.lantatra.deeplink.MyUnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DLCTest {
    /**
     * Its root is the server's document root, and the folder is deleted after each test.
     */
    @Rule public TemporaryFolder content = new TemporaryFolder();

    private Activity activity;
    private ContentServer server;
    private String config;
    private DLC dlc;
    private final DlcDevice device = new DlcDevice();

    @Before
    public void launch() throws Exception {
        // The static field would otherwise keep the previous test's instance, so it is emptied by
        // reflection before createInstance is called.
        Field active = DLCFactory.class.getDeclaredField("activeInstance");
        active.setAccessible(true);
        active.set(null, null); // each test is a fresh start of the game
        activity = Robolectric.setupActivity(MyUnityPlayerActivity.class);
        server = new ContentServer(content.getRoot());
        // baseUrl ends in a slash; requests then arrive as /1.0/<dlcId>/<name>, as the request
        // checks below expect.
        config = "{\"baseUrl\":\"" + server.url() + "/\"}";
        dlc = DLCFactory.createInstance();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Lays a file out on the content server, under the app's version (1.0) and the DLC's id. */
    private void serve(String dlcId, String name, String text) throws Exception {
        // Names may contain folders, for example arctic/ice.map, so the parent folders are created
        // first.
        File file = new File(content.getRoot(), "1.0/" + dlcId + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A manifest listing each file with the checksum of its text. */
    private void serveManifest(String dlcId, String... namesAndTexts) throws Exception {
        StringBuilder files = new StringBuilder();
        // Arguments come in name, text pairs; an odd count would fail on namesAndTexts[i + 1]. For
        // example ("a.txt", "a") adds {"name":"a.txt","checksum":md5("a")}.
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            if (i > 0) files.append(',');
            files.append("{\"name\":\"").append(namesAndTexts[i]).append("\",\"checksum\":\"").append(md5(namesAndTexts[i + 1])).append("\"}");
        }
        serve(dlcId, "manifest.json", "{\"dlc\":{\"files\":[" + files + "]}}");
    }

    private static String md5(String text) throws Exception {
        byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // The signum 1 reads the digest as a positive number, and %032x zero-pads it, so a digest
        // starting with zero bits still gives 32 hex digits.
        return String.format("%032x", new BigInteger(1, hash));
    }

    private File downloaded(String name) {
        // Downloaded files land under Tools.getExternalDLCPath, keeping their folders from the
        // manifest.
        return new File(Tools.getExternalDLCPath(activity), name);
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void filesOfADlcAreDownloaded() throws Exception {
        serveManifest("maps", "desert.map", "sand", "arctic/ice.map", "snow");
        serve("maps", "desert.map", "sand");
        serve("maps", "arctic/ice.map", "snow");
        // Priority 0 and an unforced start; the last flag is the one that forces a restart in
        // startedDlcIsNotStartedAgainUnlessForced.
        device.start(dlc, "maps", config, 0, false);
        DlcDevice.await("event_dlc_finished,maps");

        assertEquals("sand", text(downloaded("desert.map")));
        assertEquals("snow", text(downloaded("arctic/ice.map")));
        // Order matters: the manifest first, then each file in manifest order, then finished.
        assertEquals(Arrays.asList(
                "gsUnityDLC.onDLCFileEventReceived(event_dlc_manifest_ready,",
                "gsUnityDLC.onDLCFileEventReceived(event_dlc_file_ready,desert.map," + downloaded("desert.map") + ",maps)",
                "gsUnityDLC.onDLCFileEventReceived(event_dlc_file_ready,arctic/ice.map," + downloaded("arctic/ice.map") + ",maps)",
                "gsUnityDLC.onDLCEventReceived(event_dlc_finished,maps)"), dlcMessages());
    }

    /** What reached gsUnityDLC, the manifest's line cut after its event. */
    private static java.util.List<String> dlcMessages() {
        java.util.List<String> messages = new java.util.ArrayList<>();
        for (String message : RecordingContext.unityMessages()) {
            if (!message.startsWith("gsUnityDLC.")) continue;
            // The manifest message carries variable content, so it is cut just after
            // "manifest_ready,". The +6 keeps "ready," itself, giving
            // "gsUnityDLC.onDLCFileEventReceived(event_dlc_manifest_ready,".
            messages.add(message.contains("manifest_ready") ? message.substring(0, message.indexOf("ready,") + 6) : message);
        }
        return messages;
    }

    @Test
    public void appWithNoMetaDataAndAVersionWithoutDotsDownloads() throws Exception {
        // The mutable package info is edited in place: metadata removed and a versionName with no
        // dots, together with an active connected Wi-Fi network.
        android.content.pm.PackageInfo app = org.robolectric.Shadows.shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName());
        app.applicationInfo.metaData = null;
        app.versionName = "7";
        android.net.ConnectivityManager connectivity = activity.getSystemService(android.net.ConnectivityManager.class);
        org.robolectric.Shadows.shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        // The old server is closed before launch opens a new one, and the game restarts so it sees
        // the edited package and network.
        stopServer();
        launch(); // the game starts on this device
        serveManifest("news", "today.txt", "peace");
        serve("news", "today.txt", "peace");
        // After the move the files exist only under "7", so the download succeeds only if the
        // plug-in builds its paths from versionName.
        Files.move(new File(content.getRoot(), "1.0").toPath(), new File(content.getRoot(), "7").toPath());

        device.start(dlc, "news", config, 0, false);
        DlcDevice.await("event_dlc_finished,news");
        assertEquals("peace", text(downloaded("today.txt")));
    }

    @Test
    public void missingManifestIsReportedAndFinishes() throws Exception {
        // Nothing is served for "lost", so the manifest request gets a 404, which is reported
        // before the finished message.
        device.start(dlc, "lost", config, 0, false);
        DlcDevice.await("event_dlc_finished,lost");
        String messages = RecordingContext.unityMessages().toString();
        assertTrue(messages.contains("onDLCFileErrorEventReceived(event_dlc_manifest_error,"));
        assertTrue(messages.contains("dlc-lost-manifest.json,Manifest for dlc lost cannot be found,404,lost)"));
    }

    @Test
    public void startedDlcIsNotStartedAgainUnlessForced() throws Exception {
        serveManifest("units", "tank.unit", "armor");
        serve("units", "tank.unit", "armor");
        device.start(dlc, "units", config, 0, false);
        // The second start comes while the first is running and is refused with code -2; the first
        // still finishes.
        device.start(dlc, "units", config, 0, false);
        DlcDevice.await("onDLCErrorEventReceived(event_dlc_init_error,DLC already started,-2,units)");
        DlcDevice.await("event_dlc_finished,units");

        // A third unforced start after finishing must not fetch the manifest again; 1500 ms gives
        // it time to try.
        device.start(dlc, "units", config, 0, false);
        DlcDevice.settle(1500);
        assertEquals(1, manifestRequests());
        device.start(dlc, "units", config, 0, true);
        // A forced start is polled for up to about 10 seconds until the second manifest request
        // shows up.
        for (int i = 0; i < 1000 && manifestRequests() < 2; i++) DlcDevice.settle(10);
        assertEquals(2, manifestRequests());
    }

    private long manifestRequests() {
        return server.requests().stream().filter(p -> p.endsWith("manifest.json")).count();
    }

    @Test
    public void fileWithAWrongChecksumIsNotKeptAndFetchedAgain() throws Exception {
        serveManifest("music", "theme.ogg", "la la la");
        // The served text differs from the "la la la" that the manifest's checksum was made from.
        serve("music", "theme.ogg", "corrupted");
        device.start(dlc, "music", config, 0, false);
        // Waits until the bad file has been requested, then 300 ms more for its check to run.
        for (int i = 0; i < 300 && !server.requests().contains("/1.0/music/theme.ogg"); i++) DlcDevice.settle(10);
        DlcDevice.settle(300);
        assertFalse(downloaded("theme.ogg").exists());
        assertFalse(RecordingContext.unityMessages().toString().contains("file_ready"));

        // Once the correct text is served, the plug-in's own retry completes without another
        // start.
        serve("music", "theme.ogg", "la la la");
        DlcDevice.await("event_dlc_finished,music");
        assertEquals("la la la", text(downloaded("theme.ogg")));
        // Exactly two fetches: the rejected one and the one that was kept.
        assertEquals(2, server.requests().stream().filter(p -> p.endsWith("theme.ogg")).count());
    }

    @Test
    public void pathsAndListingsCoverBundledAndDownloadedFiles() throws Exception {
        serveManifest("levels", "level1.json", "{}", "maps/level2.json", "[]");
        serve("levels", "level1.json", "{}");
        serve("levels", "maps/level2.json", "[]");
        device.start(dlc, "levels", config, 0, false);
        DlcDevice.await("event_dlc_finished,levels");

        // google-services.json, which no DLC here served, resolves under app:/, while a downloaded
        // name resolves to its absolute file path.
        assertEquals("app:/google-services.json", dlc.resolvePath("google-services.json", false));
        assertEquals(downloaded("maps/level2.json").getAbsolutePath(), dlc.resolvePath("maps/level2.json", false));
        assertEquals(Arrays.asList(downloaded("maps/level2.json").getAbsolutePath()), dlc.getDirectoryListing("maps/"));
        // The root listing mixes both kinds: the app:/ entry and the downloaded file.
        java.util.List<String> root = dlc.getDirectoryListing("");
        assertTrue(root.contains("app:/google-services.json"));
        assertTrue(root.contains(downloaded("level1.json").getAbsolutePath()));
    }

    @Test
    public void priorityReachesTheServiceAndReordersItsQueue() throws Exception {
        serveManifest("intro", "logo.png", "logo");
        serve("intro", "logo.png", "logo");
        device.start(dlc, "intro", config, 0, false);
        DlcDevice.await("event_dlc_finished,intro");
        // The first DLC finishes and things settle, so the story requests below start from an idle
        // queue.
        DlcDevice.settle(100);

        serveManifest("story", "a.txt", "a", "b.txt", "b", "c.txt", "c");
        for (String name : new String[] {"a.txt", "b.txt", "c.txt"}) serve("story", name, name.substring(0, 1));
        device.start(dlc, "story", config, 0, false);
        // Set after start; c.txt at -1 goes ahead of a.txt and b.txt, which are at the start
        // priority 0. That gives the order manifest, c, a, b in the last four requests.
        dlc.setFileDownloadPriority("story", "c.txt", -1);
        DlcDevice.await("event_dlc_finished,story");
        java.util.List<String> requests = server.requests();
        assertEquals(Arrays.asList("/1.0/story/manifest.json", "/1.0/story/c.txt", "/1.0/story/a.txt", "/1.0/story/b.txt"),
                requests.subList(requests.size() - 4, requests.size()));
    }
}
