package de.valdario.viewneo.player.worker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import de.valdario.viewneo.player.CloudTestSupport;
import de.valdario.viewneo.player.events.UiBus;
import de.valdario.viewneo.player.events.device.NewPlaylistAvailableEvent;
import de.valdario.viewneo.player.events.device.PlaylistConfigurationChangedEvent;
import de.valdario.viewneo.player.events.playlist.FontDownloadStartEvent;
import de.valdario.viewneo.player.events.sync.SynchronizationCompletedEvent;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.cloud.MediaFile;
import de.valdario.viewneo.player.models.exception.DeviceIsNotActivatedException;
import de.valdario.viewneo.player.models.exception.DeviceIsUpToDateException;
import de.valdario.viewneo.player.models.exception.ViewneoException;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.services.FileSystemService;
import de.valdario.viewneo.player.services.MigrationService;
import de.valdario.viewneo.player.utilities.DeveloperPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The cloud jobs against the stand-in started in the test: registration and activation, the sync
 * cycle of SyncWorker (device, live ticker feed, media files), and unregistering.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    private CloudTestSupport mCloud;
    private Context mContext;
    private final Events mEvents = new Events();

    /** Collects the sync events on the thread that posts them. */
    public static class Events {
        final List<Object> received = new ArrayList<>();
        boolean done;

        /**
         * SyncWorker handles this event first and its follow-up events are queued behind it: the
         * marker posted here arrives after them.
         */
        @Subscribe
        public synchronized void on(SynchronizationCompletedEvent event) {
            received.add(event);
            UiBus.getInstance().post(this);
        }

        @Subscribe
        public synchronized void on(Events marker) {
            done = true;
        }

        @Subscribe
        public synchronized void on(NewPlaylistAvailableEvent event) {
            received.add(event);
        }

        @Subscribe
        public synchronized void on(PlaylistConfigurationChangedEvent event) {
            received.add(event);
        }

        /** Set: the sync is stopped as soon as a font starts to download. */
        volatile boolean stopAtFont;

        @Subscribe
        public void on(FontDownloadStartEvent event) {
            if (stopAtFont) SyncWorker.getInstance(RuntimeEnvironment.getApplication()).stopSynchronization();
        }

        synchronized boolean has(Class<?> type) {
            for (Object event : received) if (type.isInstance(event)) return true;
            return false;
        }
    }

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mCloud = CloudTestSupport.start();
        UiBus.getInstance().register(mEvents);
    }

    @After
    public void tearDown() {
        UiBus.getInstance().unregister(mEvents);
        mCloud.stop();
    }

    /** Runs one sync cycle as the player does and returns the exceptions it ended with. */
    private List<ViewneoException> sync() {
        List<ViewneoException> exceptions = awaitSync(() -> SyncWorker.getInstance(mContext).startSynchronization());
        SyncWorker.getInstance(mContext).stopSynchronization();
        return exceptions;
    }

    private List<ViewneoException> awaitSync(Runnable trigger) {
        synchronized (mEvents) {
            mEvents.received.clear();
            mEvents.done = false;
        }
        trigger.run();
        CloudTestSupport.idleUntil(() -> {
            synchronized (mEvents) {
                return mEvents.done;
            }
        }, 30000);
        synchronized (mEvents) {
            return ((SynchronizationCompletedEvent) mEvents.received.get(0)).exceptions;
        }
    }

    @Test
    public void registeredPlayerSyncsAfterActivationDownloadsMediaThenIsUpToDate() throws Exception {
        Device registered = mCloud.register();

        List<ViewneoException> beforeActivation = sync();
        assertTrue(beforeActivation.get(0) instanceof DeviceIsNotActivatedException);
        assertNull(DeviceService.getInstance().getDevice().playlist);

        assertTrue(mCloud.server.activate(registered.activationCode));
        assertTrue(awaitSync(() -> SyncWorker.getInstance(mContext).startSynchronization()).isEmpty());
        Device device = DeviceService.getInstance().getDevice();
        assertEquals("Test playlist", device.playlist.name);
        assertEquals(registered.secretKey, device.secretKey);
        assertTrue(mEvents.has(NewPlaylistAvailableEvent.class));
        for (MediaFile mediaFile : device.mediaFiles.values()) {
            File file = new File(FileSystemService.getDownloadDir(mContext, mediaFile.storageType), mediaFile.getMD5Sum());
            byte[] served = Files.readAllBytes(new File(mCloud.dataDir, "media/" + mediaFile.id).toPath());
            assertArrayEquals(served, Files.readAllBytes(file.toPath()));
            assertEquals(mediaFile.getMD5Sum(), CloudTestSupport.md5(Files.readAllBytes(file.toPath())));
        }

        // the worker syncs again after the device's update interval (5 min)
        List<ViewneoException> again = awaitSync(() -> ShadowSystemClock.advanceBy(Duration.ofMinutes(5)));
        SyncWorker.getInstance(mContext).stopSynchronization();
        assertTrue(again.get(again.size() - 1) instanceof DeviceIsUpToDateException);
        assertFalse(mEvents.has(NewPlaylistAvailableEvent.class));
    }

    @Test
    public void changedSettingsKeepSmartSyncAndReportAConfigurationChange() throws Exception {
        mCloud.registerAndActivate();
        assertTrue(sync().isEmpty());
        assertEquals(Device.VERSION_CODE, DeviceService.getInstance().getDevice().version);

        mCloud.writeDeviceJson(mCloud.readDeviceJson().replace("\"volume\":50", "\"volume\":80")
                .replace("\"updated_at\":\"2024-01-01 10:00:00\",\"display", "\"updated_at\":\"2024-01-02 10:00:00\",\"display"));
        assertTrue(sync().isEmpty());

        Device device = DeviceService.getInstance().getDevice();
        assertEquals(80, device.volume);
        assertEquals(Device.VERSION_CODE, device.version);
        assertTrue(mEvents.has(PlaylistConfigurationChangedEvent.class));
        assertFalse(mEvents.has(NewPlaylistAvailableEvent.class));
    }

    @Test
    public void aChangedTickerWithoutTextIsReportedAsAConfigurationChange() throws Exception {
        mCloud.writeDeviceJson(mCloud.readDeviceJson().replace("\"text\":\"\",", ""));
        mCloud.registerAndActivate();
        assertTrue(sync().isEmpty());

        mCloud.writeDeviceJson(mCloud.readDeviceJson().replace("\"direction\":0", "\"direction\":1")
                .replace("\"updated_at\":\"2024-01-01 10:00:00\",\"display", "\"updated_at\":\"2024-01-02 10:00:00\",\"display"));
        assertTrue(sync().isEmpty());

        assertEquals(1, DeviceService.getInstance().getDevice().liveTicker.direction);
        assertTrue(mEvents.has(PlaylistConfigurationChangedEvent.class));
    }

    @Test
    public void newContentWithoutAnImageDeletesItsFileAndKeepsTheOther() throws Exception {
        mCloud.registerAndActivate();
        assertTrue(sync().isEmpty());
        Device device = DeviceService.getInstance().getDevice();
        File kept = new File(FileSystemService.getDownloadDir(mContext, "Internal"), device.mediaFiles.get(1).getMD5Sum());
        File dropped = new File(FileSystemService.getDownloadDir(mContext, "Internal"), device.mediaFiles.get(2).getMD5Sum());
        assertTrue(kept.exists() && dropped.exists());

        JSONObject json = new JSONObject(mCloud.readDeviceJson()).put("updated_at", "2024-01-02 10:00:00");
        json.getJSONObject("playlist").put("updated_at", "2024-01-02 10:00:00").getJSONArray("playlist_entries").remove(1);
        json.getJSONObject("media_files").remove("2");
        mCloud.writeDeviceJson(json.toString());
        assertTrue(sync().isEmpty());

        assertTrue(mEvents.has(NewPlaylistAvailableEvent.class));
        assertTrue(kept.exists());
        assertFalse(dropped.exists());
    }

    @Test
    public void aFullSyncCollectsTheMediaOfAContentWithoutContentValues() throws Exception {
        JSONObject json = new JSONObject(mCloud.readDeviceJson());
        json.getJSONObject("playlist").getJSONArray("playlist_entries").getJSONObject(1).put("media_file", new JSONObject(
                "{\"id\":3,\"name\":\"Content\",\"thumbnail_hash\":\"c3\",\"attachable_type\":\"Content\",\"attachable\":{\"id\":3}}"));
        mCloud.writeDeviceJson(json.toString());
        mCloud.registerAndActivate();
        DeveloperPreferences.getInstance().setSmartPlaybackEnabled(false);

        assertTrue(sync().isEmpty());

        Device device = DeviceService.getInstance().getDevice();
        assertEquals(1, device.version);
        MediaFile image = device.playlist.playlistEntries.get(0).mediaFile;
        assertTrue(new File(FileSystemService.getDownloadDir(mContext, image.storageType), image.getMD5Sum()).exists());
    }

    @Test
    public void liveTickerFeedTitlesReachTheDevice() throws Exception {
        // RSS 1.0 (RDF): EarlParser rejects it, so RssRequest's FeedParser fallback reads it.
        Files.write(new File(mCloud.dataDir, "feed.xml").toPath(), ("<?xml version=\"1.0\"?>"
                + "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns=\"http://purl.org/rss/1.0/\">"
                + "<channel><title>News</title></channel>"
                + "<item><title>First headline</title></item><item><title>Second headline</title></item>"
                + "</rdf:RDF>").getBytes("UTF-8"));
        mCloud.writeDeviceJson(mCloud.readDeviceJson().replace("\"is_active\":0", "\"is_active\":1,\"rss_feed\":\"{base}/feed.xml\""));
        mCloud.registerAndActivate();

        assertTrue(sync().isEmpty());

        Device device = DeviceService.getInstance().getDevice();
        assertEquals(2, device.liveTicker.newsFeed.items.size());
        assertEquals("First headline", device.liveTicker.newsFeed.items.get(0).title);
        assertEquals("Second headline", device.liveTicker.newsFeed.items.get(1).title);
    }

    @Test
    public void aStopWhileTheFontsDownloadAlsoStopsTheMediaDownload() throws Exception {
        mCloud.writeDeviceJson(mCloud.readDeviceJson().replace("\"fonts\":[]", "\"fonts\":[{\"name\":\"Font\","
                + "\"file_hash\":\"f0\",\"file_size\":4,\"download_url\":\"{base}/fonts/f0\",\"storage\":\"Internal\"}]"));
        mCloud.registerAndActivate();
        mEvents.stopAtFont = true;

        assertTrue(sync().isEmpty());

        for (MediaFile mediaFile : DeviceService.getInstance().getDevice().mediaFiles.values()) {
            assertFalse(new File(FileSystemService.getDownloadDir(mContext, mediaFile.storageType), mediaFile.getMD5Sum()).exists());
        }
    }

    @Test
    public void deviceInfoSentWithTheSyncGivesTheShareOfMemoryInUse() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        assertEquals(75, DeviceService.updateDeviceInfo(mContext, new Device()).sysAppRamUsage);
    }

    @Test
    public void deviceInfoSentWithTheSyncGivesTheCpuLoadWhileEveryCoreIsBusy() throws Exception {
        AtomicBoolean busy = new AtomicBoolean(true);
        List<Thread> spinners = new ArrayList<>();
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            Thread spinner = new Thread(() -> {
                while (busy.get()) {
                    Thread.onSpinWait();
                }
            });
            spinner.start();
            spinners.add(spinner);
        }
        try {
            assertTrue(DeviceService.updateDeviceInfo(mContext, new Device()).sysAppCpuUsage > 0);
        } finally {
            busy.set(false);
            for (Thread spinner : spinners) {
                spinner.join();
            }
        }
    }

    /** The old player's files (version 0) are replaced once the server answers its sync with 404. */
    @Test
    public void migrationOfAnOldPlayerEndsWhenTheServerAnswersPageNotFound() throws Exception {
        File activationKey = new File(mContext.getFilesDir(), "activationkey.html");
        Files.write(activationKey.toPath(), "{\"key\":\"0123456789abcdef\",\"token\":\"OLD123\"}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(mContext.getFilesDir(), "buffer.xml").toPath(), new byte[0]);
        DeveloperPreferences.getInstance().setDefaultServer(mCloud.baseUrl + "/old");
        MigrationService.setInstance(null);
        try {
            MigrationService migration = MigrationService.getInstance(mContext);
            assertTrue(migration.isMigrationNeeded());

            migration.startMigration(mContext);

            CloudTestSupport.idleUntil(() -> !activationKey.exists(), 20000);
            assertEquals("0123456789abcdef", DeviceService.getInstance().getDevice().secretKey);
        } finally {
            MigrationService.setInstance(null);
        }
    }

    @Test
    public void unregisterWipesTheDataAndTheServerForgetsThePlayer() throws Exception {
        Device registered = mCloud.registerAndActivate();
        assertTrue(sync().isEmpty());
        File media = FileSystemService.getDownloadDir(mContext, "Internal");
        assertTrue(media.list().length > 0);

        // as MenuSystemFragment: wipe on success and on error
        final boolean[] done = new boolean[1];
        DeviceService.unregisterDevice(mContext, DeviceService.getInstance().getDevice(),
                response -> new Thread(() -> {
                    SyncWorker.getInstance(mContext).deleteAllData(mContext);
                    done[0] = true;
                }).start(),
                (exception, error) -> {
                    throw new AssertionError("unregister failed: " + error);
                });
        CloudTestSupport.idleUntil(() -> done[0], 20000);

        assertNull(DeviceService.getInstance().getDevice());
        assertFalse(media.exists() && media.list().length > 0);
        assertFalse(mCloud.server.activate(registered.activationCode));
    }
}
