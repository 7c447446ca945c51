package com.lormevia.mytestplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;
import androidx.work.testing.WorkManagerTestInitHelper.ExecutorsMode;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The bundle download as the game drives it through UnityBridge, against bundles on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    /**
     * Bundle bytes by name; a concurrent map because the server's threads read it.
     */
    private final Map<String, byte[]> bundles = new ConcurrentHashMap<>();
    /**
     * Requests seen per bundle name, incremented on the server's threads.
     */
    private final Map<String, AtomicInteger> requestCounts = new ConcurrentHashMap<>();
    /** The answer to the n-th request of a bundle, or null for the bundle's bytes. */
    private volatile BiFunction<String, Integer, MockResponse> answer = (name, n) -> null;
    private Activity activity;
    private File dataDir;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // WorkManager runs the worker on its own threads, as on a device, so that a stop reaches it
        // mid-run.
        WorkManagerTestInitHelper.initializeTestWorkManager(activity, ExecutorsMode.PRESERVE_EXECUTORS);
        dataDir = temp.newFolder("persistent");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The path after the leading slash is the bundle name, matching how requests
                // builds each Url.
                String name = request.getPath().substring(1);
                // n is 1 on a name's first request and goes up by one on each request after that.
                int n = requestCounts.computeIfAbsent(name, k -> new AtomicInteger()).incrementAndGet();
                MockResponse special = answer.apply(name, n);
                return special != null ? special : new MockResponse().setBody(new Buffer().write(bundles.get(name)));
            }
        });
        // Port 0 takes a free port, and requests reads it back through getPort.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Every test prepares the bridge as the game does before any startDownloads call.
        new UnityBridge(activity);
        UnityBridge.init();
        UnityBridge.initNotification("Downloading", "Bundles", "Done", "All bundles ready");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Serves one bundle per name, of 20000 bytes and more, and writes the list that asks for them. */
    private String requests(String... names) throws Exception {
        JSONArray list = new JSONArray();
        long total = 0;
        for (int i = 0; i < names.length; i++) {
            // The i-th bundle is 20000*(i+1) bytes, so a, b and c hold 20000, 40000 and 60000;
            // seeding Random with i gives the same bytes on every run.
            byte[] body = new byte[20000 * (i + 1)];
            new Random(i).nextBytes(body);
            bundles.put(names[i], body);
            total += body.length;
            // Numbers go into the list as strings, in the form the request list carries them.
            list.put(new JSONObject()
                    .put("BundleType", "1")
                    .put("Url", "http://127.0.0.1:" + server.getPort() + "/" + names[i])
                    .put("SavePath", bundleFile(names[i]).getPath())
                    .put("VersionItem", new JSONObject()
                            .put("AssetBundleName", names[i])
                            .put("BundleVersion", "7")
                            .put("Size", String.valueOf(body.length))
                            .put("Hash", "hash-" + names[i])));
        }
        File file = new File(dataDir, "requests.json");
        // MaxDownloadSize is the sum of all bundle sizes, for example 120000 for three names.
        Files.writeString(file.toPath(), new JSONObject()
                .put("PersistentDataPath", dataDir.getPath())
                .put("MaxDownloadSize", String.valueOf(total))
                .put("Requests", list).toString());
        return file.getPath();
    }

    private File bundleFile(String name) {
        return new File(dataDir, "bundles/" + name + ".bundle");
    }

    private JSONObject readJson(String path) throws Exception {
        return new JSONObject(Files.readString(new File(dataDir, path).toPath()));
    }

    private WorkInfo.State state(UUID id) throws Exception {
        return WorkManager.getInstance(activity).getWorkInfoById(id).get().getState();
    }

    /**
     * Runs the main looper, where WorkManager starts workers, until the newest work, other than
     * {@code earlier}, has ended.
     */
    private WorkInfo.State awaitNewestWork(UUID earlier) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        // Loops while workId still names the earlier work, meaning new work has not been enqueued
        // yet, or while the newest work is unfinished, up to 30 seconds; on timeout it returns the
        // last state and leaves the failure to the caller's assertion.
        while ((UnityBridge.workId.equals(earlier) || !state(UnityBridge.workId).isFinished())
                && System.currentTimeMillis() < deadline) {
            // Both steps are needed: the main looper is where workers are started, while the
            // workers run on their own threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return state(UnityBridge.workId);
    }

    private NotificationManager notifications() {
        return activity.getSystemService(NotificationManager.class);
    }

    /**
     * Compares each saved file with its served bytes, then checks the status file's count and size
     * and getDownloadedBytes, which returns the total as a decimal string.
     */
    private void assertAllDownloaded(String... names) throws Exception {
        long total = 0;
        for (String name : names) {
            assertArrayEquals(bundles.get(name), Files.readAllBytes(bundleFile(name).toPath()));
            total += bundles.get(name).length;
        }
        JSONObject status = readJson("bg-download-status.json");
        assertEquals(names.length, status.getInt("completeDownloadCount"));
        assertEquals(total, status.getLong("completeDownloadSize"));
        assertEquals(String.valueOf(total), UnityBridge.getDownloadedBytes());
    }

    @Test
    public void downloadsEveryBundleWithItsRecordAndShowsTheDoneNotification() throws Exception {
        // Six bundles of 20000 to 120000 bytes, 420000 in total.
        UnityBridge.startDownloads(requests("a", "b", "c", "d", "e", "f"));

        assertEquals(WorkInfo.State.SUCCEEDED, awaitNewestWork(null));
        assertAllDownloaded("a", "b", "c", "d", "e", "f");
        JSONObject record = readJson("tmp/c.json");
        assertEquals(1, record.getInt("BundleType"));
        assertEquals(bundleFile("c").getPath(), record.getString("SavedPath"));
        assertEquals("c", record.getString("AssetBundleName"));
        assertEquals(7, record.getInt("BundleVersion"));
        // c is the third bundle, so its record gives 60000 as its size.
        assertEquals(60000, record.getInt("Size"));
        assertEquals("hash-c", record.getString("Hash"));
        // The done texts are expected on the notification id the bridge exposes, the one it shows
        // while downloading.
        Notification shown = shadowOf(notifications()).getNotification(UnityBridge.NOTIFICATION_CHANNEL_INDEX);
        assertEquals("Done", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("All bundles ready", shown.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(UnityBridge.needsRestart());
    }

    @Test
    public void interruptedWorkIsStartedAgainAndFinishesTheList() throws Exception {
        String path = requests("a", "b", "c");
        // b's first request cancels the running work and then answers late, so the cancel reaches
        // the worker mid-download; b's later requests get its bytes.
        answer = (name, n) -> {
            if (name.equals("b") && n == 1) {
                WorkManager.getInstance(activity).cancelWorkById(UnityBridge.workId);
                return new MockResponse().setHeadersDelay(2, TimeUnit.SECONDS);
            }
            return null;
        };
        UnityBridge.startDownloads(path);
        UUID interrupted = UnityBridge.workId;

        // The interrupted work ends CANCELLED, yet newer work finishes the whole list, so a cancel
        // that does not come from stopDownloads leads to the work being started again.
        assertEquals(WorkInfo.State.SUCCEEDED, awaitNewestWork(interrupted));
        assertEquals(WorkInfo.State.CANCELLED, state(interrupted));
        assertAllDownloaded("a", "b", "c");
        assertFalse(UnityBridge.needsRestart());
    }

    @Test
    public void stopDownloadsCancelsTheWorkAndRemovesTheNotification() throws Exception {
        String path = requests("a", "b", "c");
        int[] shownWhileDownloading = new int[1];
        // stopDownloads is called from the server's thread while b is being fetched; the
        // notification count is read first to show that one was showing.
        answer = (name, n) -> {
            if (name.equals("b")) {
                shownWhileDownloading[0] = notifications().getActiveNotifications().length;
                UnityBridge.stopDownloads();
                return new MockResponse().setHeadersDelay(2, TimeUnit.SECONDS);
            }
            return null;
        };
        UnityBridge.startDownloads(path);

        assertEquals(WorkInfo.State.CANCELLED, awaitNewestWork(null));
        assertEquals(1, shownWhileDownloading[0]);
        assertEquals(0, notifications().getActiveNotifications().length);
        assertFalse(UnityBridge.needsRestart());
        // No record is written for b, because the download stopped before b's file was saved.
        assertFalse(new File(dataDir, "tmp/b.json").exists());
    }

    @Test
    public void failedAnswerIsFetchedAgainUntilItSucceeds() throws Exception {
        String path = requests("a", "b");
        // b's first two requests get status 500 and the third gets its bytes, so b is requested
        // exactly three times.
        answer = (name, n) -> name.equals("b") && n <= 2 ? new MockResponse().setResponseCode(500) : null;
        UnityBridge.startDownloads(path);

        assertEquals(WorkInfo.State.SUCCEEDED, awaitNewestWork(null));
        assertEquals(3, requestCounts.get("b").get());
        assertAllDownloaded("a", "b");
    }

    @Test
    public void bundleWithAnInvalidUrlIsKeptForAnotherTry() throws Exception {
        String path = requests("a", "b");
        JSONObject list = readJson("requests.json");
        // htp is not a scheme the HTTP client accepts, so b cannot be fetched while a still can.
        list.getJSONArray("Requests").getJSONObject(1).put("Url", "htp://127.0.0.1/b");
        Files.writeString(new File(path).toPath(), list.toString());
        UnityBridge.startDownloads(path);
        long deadline = System.currentTimeMillis() + 30_000;
        // Waits for a's record, showing that the worker has passed a, before stopping the
        // downloads.
        while (!new File(dataDir, "tmp/a.json").exists() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        UnityBridge.stopDownloads();
        assertEquals(WorkInfo.State.CANCELLED, awaitNewestWork(null));
        // Waits for the worker's log line about its executor shutdown, so the check below runs
        // after the worker has finished its cleanup.
        while (ShadowLog.getLogsForTag("DWorker").stream().noneMatch(log -> log.msg.startsWith("4) executorService shutdown"))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }

        // b must still be in _allDownloads or held as a pending future, so it is not counted as
        // done.
        assertTrue(UnityBridge._allDownloads.stream().anyMatch(info -> info.getBundleInfo().getAssetBundleName().equals("b"))
                || !UnityBridge._futures.isEmpty());
    }

    @Test
    public void recordedBundleIsNotFetchedAgainAndItsBytesCountFromTheStart() throws Exception {
        String path = requests("a", "b", "c");
        File record = new File(dataDir, "tmp/b.json");
        record.getParentFile().mkdirs();
        // A record file, even an empty object, together with the saved bytes marks b as done
        // before the run starts.
        Files.writeString(record.toPath(), "{}");
        Files.createDirectories(bundleFile("b").getParentFile().toPath());
        Files.write(bundleFile("b").toPath(), bundles.get("b"));
        UnityBridge.startDownloads(path);

        assertEquals(WorkInfo.State.SUCCEEDED, awaitNewestWork(null));
        // b is never requested, yet its 40000 bytes still count toward the totals checked next.
        assertNull(requestCounts.get("b"));
        assertAllDownloaded("a", "b", "c");
    }

    @Test
    public void missingRequestsFileLeavesTheWorkFailed() throws Exception {
        // With no request list to read, the work fails and no notification is left showing.
        UnityBridge.startDownloads(new File(dataDir, "missing.json").getPath());

        assertEquals(WorkInfo.State.FAILED, awaitNewestWork(null));
        assertEquals(0, notifications().getActiveNotifications().length);
    }
}
