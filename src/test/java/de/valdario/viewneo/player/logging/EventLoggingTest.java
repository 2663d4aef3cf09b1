/*
 * Robolectric tests that start PlayerActivity and SyncWorker, then check what lands in the day's
 * log file on external storage and which JSON events the test cloud from CloudTestSupport
 * receives. Before each test, storage is mounted, the write permission is granted, the cloud is
 * started and the logger singletons are cleared; after each test, sync stops, every started player
 * is torn down, the cloud stops and the loggers are cleared again. Each test polls with
 * CloudTestSupport.idleUntil until an awaited line or event appears, then reads the whole file and
 * compares lines with their timestamp prefix cut off.
 */
package de.valdario.viewneo.player.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.valdario.viewneo.player.CloudTestSupport;
import de.valdario.viewneo.player.activities.PlayerActivity;
import de.valdario.viewneo.player.events.UiBus;
import de.valdario.viewneo.player.events.playlist.PlaylistEntryStartEvent;
import de.valdario.viewneo.player.models.cloud.MediaFile;
import de.valdario.viewneo.player.models.cloud.PlaylistEntry;
import de.valdario.viewneo.player.utilities.AnalyticsEventLogger;
import de.valdario.viewneo.player.utilities.EventLogger;
import de.valdario.viewneo.player.utilities.LocalEventLogger;
import de.valdario.viewneo.player.worker.SyncWorker;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The event sinks that the player starts: the day's local log file and the analytics upload to the
 * cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EventLoggingTest {

    /**
     * A whole line must be a date, a time, ": " and then any text, such as "dddd-dd-dd dd:dd:dd:
     * [Sync] Synchronization completed"; matches() is used, so a line without that prefix fails.
     */
    private static final Pattern TIMESTAMP = Pattern.compile("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d: .*");

    /**
     * Every player built by startPlayer is kept here so tearDown can pause, stop and destroy it.
     */
    private final List<ActivityController<PlayerActivity>> mPlayers = new ArrayList<>();
    private Application mApp;
    private CloudTestSupport mCloud;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // A device with its SD card in and the storage permission allowed (SetupActivity asks for it).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mCloud = CloudTestSupport.start();
        // Clearing here as well gives this test loggers bound to its own Application, even if an
        // earlier test failed before its tearDown ran.
        resetLoggers();
    }

    @After
    public void tearDown() {
        // Sync is stopped before the players and the cloud it talks to go down.
        SyncWorker.getInstance(mApp).stopSynchronization();
        for (ActivityController<PlayerActivity> player : mPlayers) {
            player.pause().stop().destroy();
        }
        mCloud.stop();
        resetLoggers();
    }

    /** The loggers keep the Context of their first start: each test starts its own ones. */
    private static void resetLoggers() {
        for (Class<?> type : new Class<?>[] {LocalEventLogger.class, AnalyticsEventLogger.class}) {
            // Reads the private static sInstance by reflection; stopLogging is called only when
            // one exists, and the field is nulled either way.
            EventLogger logger = ReflectionHelpers.getStaticField(type, "sInstance");
            if (logger != null) logger.stopLogging();
            ReflectionHelpers.setStaticField(type, "sInstance", null);
        }
    }

    @Test
    public void syncRunWritesItsEventsToTheDaysLogFile() {
        startPlayer(new Intent(mApp, PlayerActivity.class));
        // The player is already running when the device is registered and activated with the
        // cloud.
        mCloud.registerAndActivate();

        SyncWorker.getInstance(mApp).startSynchronization();
        // The last event of a sync run.
        awaitLogLine("[Sync download] Playlist \"Test playlist\" - DOWNLOAD COMPLETE");

        // The file is read once, after the last event of the run has appeared, so the earlier
        // events of the run are already in it.
        List<String> lines = logLines();
        assertLogged(lines, "[Sync device] Loading sync data");
        assertLogged(lines, "[Sync download] image1.png - DOWNLOADING");
        assertLogged(lines, "[Sync download] image2.png - DONE");
        assertLogged(lines, "[Sync] Synchronization completed");
        assertLogged(lines, "[Sync device] New playlist available");
        // Every line in the file, not only the sync lines, must carry the timestamp prefix.
        for (String line : lines) {
            assertTrue(line, TIMESTAMP.matcher(line).matches());
        }
    }

    @Test
    public void analyticsEventReachesTheStandInAsJson() {
        PlayerActivity player = startPlayer(new Intent(mApp, PlayerActivity.class));

        player.restartApp("Test restart");
        // Polls for up to 20 s until the server has recorded at least one event; index 0 is then
        // read, so the restart event must be the first one received.
        CloudTestSupport.idleUntil(() -> !mCloud.server.events().isEmpty(), 20000);

        JsonObject event = JsonParser.parseString(mCloud.server.events().get(0)).getAsJsonObject();
        assertEquals("player-logging", event.get("index_type").getAsString());
        assertEquals("restart", event.get("state").getAsString());
        assertEquals("Test restart", event.get("reason").getAsString());
        assertEquals("android", event.get("os_name").getAsString());
    }

    @Test
    public void playbackStartPostedOnTheBusIsLoggedOnce() {
        PlayerActivity player = startPlayer(new Intent(mApp, PlayerActivity.class));
        // The restart starts a second player, which starts the loggers again.
        player.restartApp("Second start");
        // getNextStartedActivity returns the intent that restartApp started; building it with
        // setup runs a second player start against the same loggers.
        startPlayer(shadowOf(mApp).getNextStartedActivity());

        UiBus.getInstance().post(new PlaylistEntryStartEvent(1, entry("image1.png")));
        // Logged after the first event on the same background queue.
        UiBus.getInstance().post(new PlaylistEntryStartEvent(2, entry("image2.png")));
        awaitLogLine("[Playback] 2. image2.png - STARTED");

        // If the second start had made the logger receive bus events a second time, this line
        // would appear twice and the count would be 2.
        assertEquals(1, Collections.frequency(lineTails(logLines()), "[Playback] 1. image1.png - STARTED"));
    }

    @Test
    public void crashOnAThreadOfThePlayerIsLogged() throws Exception {
        // The player installs its own default handler; the saved one is restored in finally so
        // later tests do not run with the player's handler.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            startPlayer(new Intent(mApp, PlayerActivity.class));
            Thread thread = new Thread(() -> {
                // Nothing catches this, so it reaches the default uncaught-exception handler that
                // the player installed.
                throw new IllegalStateException("Test crash");
            });
            thread.start();
            // join returns only after the thread has died, which is after the handler has run for
            // it.
            thread.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }

        // The stack trace follows on the entry's line and on the next ones.
        CloudTestSupport.idleUntil(() -> String.join("\n", logLines())
                .contains("[System] App crashed - JAVA.LANG.ILLEGALSTATEEXCEPTION: TEST CRASH\n\tAT "), 30000);
    }

    private PlayerActivity startPlayer(Intent intent) {
        // setup() takes the activity through create, start and resume.
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        mPlayers.add(player);
        return player.get();
    }

    private static PlaylistEntry entry(String name) {
        PlaylistEntry entry = new PlaylistEntry();
        entry.mediaFile = new MediaFile();
        entry.mediaFile.name = name;
        return entry;
    }

    private static File logFile() {
        // For a LocalDate of year, month and day this gives log/YYYY-MM-DDd.log under external
        // storage; a run that crosses midnight would look at the next day's file.
        return new File(Environment.getExternalStorageDirectory(), "log/" + LocalDate.now() + "d.log");
    }

    private static List<String> logLines() {
        try {
            // A file not yet written yields an empty list, so polling before the first event keeps
            // waiting instead of failing.
            return logFile().isFile() ? Files.readAllLines(logFile().toPath()) : new ArrayList<>();
        } catch (Exception e) {
            // Read errors fail the test directly.
            throw new AssertionError(e);
        }
    }

    /** Each line without its timestamp. */
    private static List<String> lineTails(List<String> lines) {
        List<String> tails = new ArrayList<>();
        for (String line : lines) {
            // The cut is after the first ": "; the colons inside the time are followed by digits,
            // so the first ": " ends the timestamp; a line with no ": " gives -1 + 2 = 1 and only
            // loses its first character.
            tails.add(line.substring(line.indexOf(": ") + 2));
        }
        return tails;
    }

    private static void awaitLogLine(String tail) {
        // The file is reread on each poll, for up to 30 s.
        CloudTestSupport.idleUntil(() -> lineTails(logLines()).contains(tail), 30000);
    }

    private static void assertLogged(List<String> lines, String tail) {
        // The message lists all lines so a failure shows what was logged.
        assertTrue(tail + " in " + lines, lineTails(lines).contains(tail));
    }
}
