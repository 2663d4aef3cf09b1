/*
 * Tests updates of the service app, the player and YouTube against a cloud server started by
 * CloudTestSupport. offer() places an APK and a version file in the server's data folder. A sync
 * cycle is then started through SyncWorker, or PlayerUpdateDownload is run on a thread of its own.
 * The test reads the install and reboot commands from the su log, but only the part written since
 * setUp recorded its length. It also reads the events it has collected as a UiBus subscriber. on()
 * gathers events under a lock, notes when the sync completes and can run a hook after the
 * service-app check.
 */
package de.valdario.viewneo.player.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import de.valdario.viewneo.player.CloudTestSupport;
import de.valdario.viewneo.player.events.UiBus;
import de.valdario.viewneo.player.events.logging.SystemRebootEvent;
import de.valdario.viewneo.player.events.sync.SynchronizationCompletedEvent;
import de.valdario.viewneo.player.events.update.player.CheckPlayerUpdateCompleteEvent;
import de.valdario.viewneo.player.events.update.player.PlayerUpdateInstallEvent;
import de.valdario.viewneo.player.events.update.serviceApp.CheckServiceAppUpdateCompleteEvent;
import de.valdario.viewneo.player.events.update.serviceApp.ServiceAppUpdateDownloadErrorEvent;
import de.valdario.viewneo.player.events.update.serviceApp.ServiceAppUpdateInstalledEvent;
import de.valdario.viewneo.player.events.update.youtube.CheckYoutubeUpdateCompleteEvent;
import de.valdario.viewneo.player.events.update.youtube.YoutubeUpdateInstalledEvent;
import de.valdario.viewneo.player.models.cloud.UpdateInformation;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.services.FileSystemService;
import de.valdario.viewneo.player.services.UpdateService;
import de.valdario.viewneo.player.utilities.DeveloperPreferences;
import de.valdario.viewneo.player.worker.SyncWorker;
import de.valdario.viewneo.player.worker.sync.PlayerUpdateDownload;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Updates of the service app, the player and YouTube as the sync cycle (and setup) runs them,
 * against the cloud stand-in; install commands are read from the su stand-in's log ($SU_LOG).
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    private static final String SERVICE_APP = "de.valdario.viewneo.serviceapp";
    private static final String YOUTUBE = "com.google.android.youtube";
    /**
     * The same bytes are served for every offered app, so the MD5 the server announces matches the
     * download unless the file is replaced.
     */
    private static final byte[] APK = "not really an APK, but bytes with an MD5".getBytes(StandardCharsets.UTF_8);

    /**
     * The log path comes from SU_LOG, with a fixed fallback path when the variable is unset.
     */
    private final File mSuLog = new File(System.getenv("SU_LOG") != null ? System.getenv("SU_LOG") : "/tmp/viewneo-su.log");
    /**
     * Every event received, in the order it arrived; read and written only while holding its own
     * lock.
     */
    private final List<Object> mEvents = new ArrayList<>();
    /**
     * volatile because on() sets it and the idleUntil check in sync() reads it.
     */
    private volatile SynchronizationCompletedEvent mCompleted;
    /** Run when the service-app check announces an update, before its download. */
    private volatile Runnable mOnServiceAppUpdate;
    private CloudTestSupport mCloud;
    private Context mContext;
    private long mSuLogStart;

    @Subscribe
    public void on(Object event) {
        synchronized (mEvents) {
            mEvents.add(event);
        }
        // Runs inside the delivery of the check event, before the download that follows it.
        if (event instanceof CheckServiceAppUpdateCompleteEvent && mOnServiceAppUpdate != null) mOnServiceAppUpdate.run();
        if (event instanceof SynchronizationCompletedEvent) mCompleted = (SynchronizationCompletedEvent) event;
    }

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mCloud = CloudTestSupport.start();
        FileSystemService.setInstance(null);
        // The log grows over the whole run, so its length now marks where this test's commands
        // begin.
        mSuLogStart = mSuLog.length();
        // Registers and activates the device so that a sync cycle goes past registration.
        mCloud.registerAndActivate();
        DeveloperPreferences.getInstance().setYoutubeHandleMethod(1);
        UiBus.getInstance().register(this);
    }

    @After
    public void tearDown() {
        UiBus.getInstance().unregister(this);
        mCloud.stop();
    }

    @Test
    public void withNoUpdateAnsweredNothingIsInstalledAndTheSyncGoesOn() throws Exception {
        // sync() returns the completion event; an empty exception list means no step of the cycle
        // failed.
        assertTrue(sync().exceptions.isEmpty());

        assertFalse(first(CheckServiceAppUpdateCompleteEvent.class).isUpdateAvailable);
        assertFalse(first(CheckPlayerUpdateCompleteEvent.class).isUpdateAvailable);
        assertFalse(first(CheckYoutubeUpdateCompleteEvent.class).isUpdateAvailable);
        assertEquals("Test playlist", DeviceService.getInstance().getDevice().playlist.name);
        assertFalse(suLog().contains("pm install"));
    }

    @Test
    public void goodUpdatesOfAllThreeAppsAreDownloadedAndInstalled() throws Exception {
        offer(SERVICE_APP, 3);
        offer(mContext.getPackageName(), 20001);
        offer(YOUTUBE, 7);

        assertTrue(sync().exceptions.isEmpty());

        String log = suLog();
        // The expected command installs with -r and passes the local APK path in single quotes.
        assertTrue(log, log.contains("pm install -r '" + localApk(SERVICE_APP, 3) + "'"));
        assertTrue(log, log.contains("pm install -r '" + localApk(mContext.getPackageName(), 20001) + "'"));
        assertTrue(log, log.contains("pm install -r '" + localApk(YOUTUBE, 7) + "'"));
        // The downloaded file holds exactly the bytes that were offered.
        assertArrayEquals(APK, Files.readAllBytes(localApk(YOUTUBE, 7).toPath()));
        first(ServiceAppUpdateInstalledEvent.class);
        first(PlayerUpdateInstallEvent.class);
        first(YoutubeUpdateInstalledEvent.class);
        assertEquals("Test playlist", DeviceService.getInstance().getDevice().playlist.name);
    }

    @Test
    public void anApkThatDoesNotMatchTheAnnouncedMd5IsRefused() throws Exception {
        offer(SERVICE_APP, 3);
        // The check has answered the MD5 of APK; the file then served is another.
        mOnServiceAppUpdate = () -> write("updates/" + SERVICE_APP + ".apk", "tampered".getBytes(StandardCharsets.UTF_8));

        assertTrue(sync().exceptions.isEmpty());

        first(ServiceAppUpdateDownloadErrorEvent.class);
        assertFalse(suLog().contains("serviceapp3.apk"));
    }

    @Test
    public void whenThePlayerStillRunsAfterInstallingItsApkTheWatchdogReboots() throws Exception {
        offer(mContext.getPackageName(), 20001);
        // As SetupUpdateFragment runs it: built on the main thread, started on a thread of its own.
        PlayerUpdateDownload update = new PlayerUpdateDownload(mContext, 60);
        runOnThread(update::start);
        // The APK is there now: it is installed again and the 60 s watchdog starts (re-armed 3 times).
        runOnThread(update::start);
        // Two starts give two install commands.
        assertEquals(2, count(suLog(), "pm install"));

        // The reboot falls after 230 s and by 250 s: nothing at 230, then present 20 s later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(230));
        assertFalse(suLog().contains("\nreboot\n"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(suLog().contains("\nreboot\n"));
        assertEquals("Player update error", first(SystemRebootEvent.class).issue);
    }

    @Test
    public void aDownloadedPlayerUpdateStartsTheWatchdogToo() throws Exception {
        offer(mContext.getPackageName(), 20001);
        runOnThread(new PlayerUpdateDownload(mContext, 60)::start);
        assertEquals(1, count(suLog(), "pm install"));

        // The player still runs: after the watchdog's 3 retries of 60 s each, it reboots.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(250));
        assertTrue(suLog().contains("\nreboot\n"));
    }

    private SynchronizationCompletedEvent sync() {
        // Cleared first, so a completion event from an earlier call cannot end the wait.
        mCompleted = null;
        SyncWorker.getInstance(mContext).startSynchronization();
        CloudTestSupport.idleUntil(() -> mCompleted != null, 30000);
        // Stopped so the worker does not start another cycle after this one.
        SyncWorker.getInstance(mContext).stopSynchronization();
        return mCompleted;
    }

    private static void runOnThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.start();
        // Idles the main looper while the thread runs, so work it posts to the main thread can run
        // before the method returns.
        CloudTestSupport.idleUntil(() -> !thread.isAlive(), 30000);
    }

    /**
     * The version file holds the version as plain text next to the APK under updates/.
     */
    private void offer(String packageName, int version) {
        write("updates/" + packageName + ".apk", APK);
        write("updates/" + packageName + ".version", String.valueOf(version).getBytes(StandardCharsets.UTF_8));
    }

    private void write(String path, byte[] data) {
        try {
            File file = new File(mCloud.dataDir, path);
            // Creates the updates folder on first use.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Asks UpdateService for the path, so the check uses the same naming the app uses for its
     * downloads.
     */
    private File localApk(String packageName, int version) {
        UpdateInformation information = new UpdateInformation();
        information.version = version;
        return UpdateService.getUpdateLocalFile(mContext, packageName, information);
    }

    private <T> T first(Class<T> type) {
        synchronized (mEvents) {
            // Returns the earliest event of the type; fails the test if none arrived.
            for (Object event : mEvents) if (type.isInstance(event)) return type.cast(event);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private String suLog() {
        try {
            byte[] all = Files.readAllBytes(mSuLog.toPath());
            // Skips the bytes present at setUp. For example, with 1200 bytes at the start and 1500
            // now, only the last 300 bytes are decoded.
            return new String(all, (int) mSuLogStart, all.length - (int) mSuLogStart, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A missing or unreadable log gives an empty string, so "contains" checks on it fail.
            return "";
        }
    }

    private static int count(String text, String part) {
        int count = 0;
        // Resumes one character after each hit, so overlapping hits count: "aa" in "aaa" counts 2.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) count++;
        return count;
    }
}
