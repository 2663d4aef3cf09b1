/*
 * Each test writes the default device JSON and media into a temporary folder, edits the JSON with
 * string replacements, then stores the device and its files as a finished sync would. It then
 * builds PlayerActivity and advances the main looper's fake clock by whole seconds. Playback is
 * observed through the Events subscriber on the UI bus, which turns each event into a short string
 * so whole sequences can be compared with assertEquals. Web content is driven by calling the
 * captured WebViewClient directly. The interactive lock is driven by touch events and by clicks on
 * the overlay's PIN buttons. setUp and tearDown reset the singletons and the sync worker before
 * and after each test.
 */
package de.valdario.viewneo.player.fragments.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import de.valdario.viewneo.player.CloudTestSupport;
import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.activities.MenuActivity;
import de.valdario.viewneo.player.activities.PlayerActivity;
import de.valdario.viewneo.player.events.UiBus;
import de.valdario.viewneo.player.events.playlist.PlaylistEntrySkippedEvent;
import de.valdario.viewneo.player.events.playlist.PlaylistEntryStartEvent;
import de.valdario.viewneo.player.events.playlist.PlaylistEntrySuccessfullyPlayedEvent;
import de.valdario.viewneo.player.events.playlist.PlaylistEntryUnableToPlayEvent;
import de.valdario.viewneo.player.events.playlist.PlaylistPlaybackCompleteEvent;
import de.valdario.viewneo.player.events.device.NewPlaylistAvailableEvent;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.cloud.MediaFile;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.services.DisplayService;
import de.valdario.viewneo.player.services.FileSystemService;
import de.valdario.viewneo.player.services.HttpService;
import de.valdario.viewneo.player.services.NetworkService;
import de.valdario.viewneo.player.services.LocalStorageService;
import de.valdario.viewneo.player.services.TimeService;
import de.valdario.viewneo.player.utilities.DeveloperPreferences;
import de.valdario.viewneo.player.views.interactivity.InteractiveCrosswalkView;
import de.valdario.viewneo.player.views.overlay.LockOverlayView;
import de.valdario.viewneo.player.views.playlist.playback.views.ImagePlaybackView;
import de.valdario.viewneo.player.views.playlist.playback.views.WebsitePlaybackView;
import de.valdario.viewneo.player.worker.SyncWorker;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.greenrobot.eventbus.Subscribe;
import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

/**
 * The player screen as PlayerActivity opens it for a synced device: the cloud stand-in's device
 * (two 10 s images, see CloudTestSupport) stored with its media files as a sync leaves them.
 * Playback of the entries with their events, schedules, the stored playback state, the empty
 * playlist and the interactive mode with its lock overlay.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * A website media file as the device JSON carries it, spliced in as a third entry and a
     * media_files member by the tests that need one.
     */
    private static final String WEBSITE = "{\"id\":3,\"name\":\"Opening hours\",\"attachable_type\":\"Website\","
            + "\"storage\":\"Internal\",\"attachable\":{\"id\":3,\"url\":\"http://localhost/opening-hours\"}}";

    /**
     * The same file with only the URL swapped for a stream address. The replace target must match
     * WEBSITE's text exactly, or STREAM is just WEBSITE.
     */
    private static final String STREAM = WEBSITE.replace("\"id\":3,\"url\":\"http://localhost/opening-hours\"",
            "\"id\":3,\"url\":\"http://localhost/live.stream\"");

    @Rule
    public final TemporaryFolder mCloudData = new TemporaryFolder();
    /**
     * Set by launchWithSyncedDevice; tearDown finishes it only if present.
     */
    private ActivityController<PlayerActivity> mController;
    /**
     * Registered on the UI bus in setUp and unregistered first thing in tearDown.
     */
    private final Events mEvents = new Events();

    /** The playback events in the order they are posted, e.g. "start 1" (entry id). */
    public static class Events {
        /**
         * Tests clear this list when they restart the player, so only the new run is compared.
         */
        final List<String> posted = new ArrayList<>();

        @Subscribe
        public void on(PlaylistEntryStartEvent event) {
            posted.add("start " + event.playlistEntry.id);
        }

        @Subscribe
        public void on(PlaylistEntrySuccessfullyPlayedEvent event) {
            posted.add("played " + event.playlistEntry.id);
        }

        @Subscribe
        public void on(PlaylistEntrySkippedEvent event) {
            posted.add("skipped " + event.playlistEntry.id);
        }

        @Subscribe
        public void on(PlaylistEntryUnableToPlayEvent event) {
            // Records the reason, not an entry id.
            posted.add("error " + event.reason);
        }

        @Subscribe
        public void on(PlaylistPlaybackCompleteEvent event) {
            // Records the playlist name, e.g. "complete Test playlist".
            posted.add("complete " + event.playlist.name);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Singletons of an earlier test hold its Context and its device.
        CloudTestSupport.resetSyncWorker();
        DeviceService.setInstance(null);
        HttpService.setInstance(null);
        NetworkService.setInstance(null);
        LocalStorageService storage = LocalStorageService.getInstance();
        storage.setup(RuntimeEnvironment.getApplication());
        // Settings and any stored device are removed, so the device saved by the test is the only
        // one the player can read.
        storage.deleteSettings();
        storage.deleteValue(DeviceService.KEY_DEVICE);
        // The sync that the player starts goes to a port where nothing listens.
        storage.put(HttpService.KEY_DEVELOPMENT_SERVER_ACTIVATED, true);
        storage.put(HttpService.KEY_BASE_URL, "http://127.0.0.1:9");
        // Images through the default loader: BitmapHelper decodes them in an AsyncTask, run here at once.
        storage.put(ImagePlaybackView.KEY_IMAGE_METHOD, ImagePlaybackView.DEFAULT);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // the cloud stand-in's device (two 10 s images) and its media files
        CloudTestSupport.writeDefaultData(mCloudData.getRoot());
        // Registered before any player starts, so the first start event is captured.
        UiBus.getInstance().register(mEvents);
    }

    @After
    public void tearDown() {
        // Unregistered before the activity is destroyed, so events posted during teardown do not
        // reach the list.
        UiBus.getInstance().unregister(mEvents);
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        // The player starts synchronization; it is stopped and the worker reset so its thread and
        // Context do not carry into the next test.
        SyncWorker.getInstance(RuntimeEnvironment.getApplication()).stopSynchronization();
        CloudTestSupport.resetSyncWorker();
    }

    @Test
    public void playsTheEntriesOneAfterAnotherAndPostsTheirEvents() {
        // A third entry (id 3, index 2, 5 s) with the website goes before the end of the entry
        // array, and the website is added to media_files under key 3. Both replacements need the
        // default JSON's exact text.
        launchWithSyncedDevice(json -> json
                .replace("]},\"nested_playlists\"", ",{\"id\":3,\"index\":2,\"duration\":5,\"play_rule\":1,"
                        + "\"media_file_id\":3,\"media_file\":" + WEBSITE + "}]},\"nested_playlists\"")
                .replace("\"media_files\":{", "\"media_files\":{\"3\":" + WEBSITE + ","));

        // 21 s covers the two 10 s images plus one second, so entry 3 has started.
        idle(21);
        assertEquals(Arrays.asList("start 1", "played 1", "start 2", "played 2", "start 3"), mEvents.posted);

        // the web engine has loaded the page: the website is shown for its 5 s
        WebsitePlaybackView website = find(mController.get().getWindow().getDecorView(), WebsitePlaybackView.class);
        // The page load is reported by calling onPageFinished on the client the website view
        // installed. Six more seconds then finish entry 3, complete the playlist and start entry 1
        // again.
        shadowOf(website).getWebViewClient().onPageFinished(website, "http://localhost/opening-hours");
        idle(6);

        assertEquals(Arrays.asList("start 1", "played 1", "start 2", "played 2", "start 3", "played 3",
                "complete Test playlist", "start 1"), mEvents.posted);
    }

    @Test
    public void aStreamThatNeverEndsIsEndedByItsTimeoutEachTimeItPlays() {
        launchWithSyncedDevice(json -> json
                .replace("]},\"nested_playlists\"", ",{\"id\":3,\"index\":2,\"duration\":5,\"play_rule\":1,"
                        + "\"media_file_id\":3,\"media_file\":" + STREAM + "}]},\"nested_playlists\"")
                .replace("\"media_files\":{", "\"media_files\":{\"3\":" + STREAM + ","));

        // two rounds: 10 s per image, then the stream until its 5 s and 60 s more have passed
        idle(2 * (10 + 10 + 65) + 1);

        // Each round ends with "played 3" although onPageFinished is never called, so the stream
        // entry ends on time alone, both times. The run lasts 2 × (10 + 10 + 65) + 1 = 171 s,
        // which is enough to reach the third round's start.
        assertEquals(Arrays.asList("start 1", "played 1", "start 2", "played 2", "start 3", "played 3",
                "complete Test playlist", "start 1", "played 1", "start 2", "played 2", "start 3", "played 3",
                "complete Test playlist", "start 1"), mEvents.posted);
    }

    @Test
    public void websiteIsShownDespiteAFailingImageAndNotLeftWaitingForALogin() {
        launchWithSyncedDevice(json -> json
                .replace("]},\"nested_playlists\"", ",{\"id\":3,\"index\":2,\"duration\":5,\"play_rule\":1,"
                        + "\"media_file_id\":3,\"media_file\":" + WEBSITE + "}]},\"nested_playlists\"")
                .replace("\"media_files\":{", "\"media_files\":{\"3\":" + WEBSITE + ","));
        // Entries 1 and 2 take 20 s; the extra second starts entry 3.
        idle(21);
        WebsitePlaybackView website = find(mController.get().getWindow().getDecorView(), WebsitePlaybackView.class);
        WebViewClient engine = shadowOf(website).getWebViewClient();

        // an image of the page is missing; the page itself loads
        engine.onReceivedError(website, new Request("http://localhost/logo.png", false), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_FILE_NOT_FOUND;
            }

            @Override
            public CharSequence getDescription() {
                return "not found";
            }
        });
        engine.onPageFinished(website, "http://localhost/opening-hours");
        idle(6);
        assertEquals(Arrays.asList("start 1", "played 1", "start 2", "played 2", "start 3", "played 3",
                "complete Test playlist", "start 1"), mEvents.posted);

        // a login that the entry has no credentials for is turned down, not left open
        DeveloperPreferences.getInstance().setDevelopmentServerEnabled(false);
        final List<String> answers = new ArrayList<>();
        engine.onReceivedHttpAuthRequest(website, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        }, "localhost", "Shop");
        // Exactly one answer is recorded, and it is cancel.
        assertEquals(Arrays.asList("cancel"), answers);
    }

    @Test
    public void entryOutsideItsScheduledDaysIsSkipped() {
        // One bit per weekday, at dayOfWeek % 7: Joda's Monday (1) gives 2 and Sunday (7) gives 1.
        // The weekdays value clears today's bit from 0x7f, e.g. on a Wednesday 0x7f & ~8 = 119, so
        // entry 2 is set for every day but today.
        int today = 1 << (TimeService.getCurrentDateTime().getDayOfWeek() % 7);
        // Only entry 2's prefix matches, so entry 1 keeps its play_rule of 1.
        launchWithSyncedDevice(json -> json.replace("{\"id\":2,\"index\":1,\"duration\":10,\"is_sound_played\":0,\"play_rule\":1",
                "{\"id\":2,\"index\":1,\"duration\":10,\"is_sound_played\":0,\"play_rule\":0,\"weekdays\":" + (0x7f & ~today)));

        // 11 s covers entry 1's 10 s. Entry 2 leaves no event at all, not even a skipped one,
        // before the playlist completes and restarts.
        idle(11);

        assertEquals(Arrays.asList("start 1", "played 1", "complete Test playlist", "start 1"), mEvents.posted);
    }

    @Test
    public void sequentialNestedPlaylistGoesOnWhereItStoppedAfterARestart() {
        // entry 2 plays one entry of the nested playlist 7 (entries 11, 12) per pass
        launchWithSyncedDevice(json -> json
                .replace("\"playlist_id_as_nested_playlist\":-1,\"media_file_id\":2",
                        "\"playlist_id_as_nested_playlist\":7,\"playback_rule\":1,\"playback_entry_count\":1,\"media_file_id\":-1")
                .replace("\"nested_playlists\":{}", "\"nested_playlists\":{\"7\":{\"id\":7,\"name\":\"Nested\","
                        + "\"updated_at\":\"2024-01-01 10:00:00\",\"playlist_entries\":["
                        + "{\"id\":11,\"index\":0,\"duration\":10,\"play_rule\":1,\"media_file_id\":1},"
                        + "{\"id\":12,\"index\":1,\"duration\":10,\"play_rule\":1,\"media_file_id\":2}]}}"));
        // After 21 s: entry 1, then entry 11 from playlist 7, then the outer playlist completes
        // and restarts.
        idle(21);
        assertEquals(Arrays.asList("start 1", "played 1", "start 11", "played 11", "complete Test playlist", "start 1"),
                mEvents.posted);

        // The activity is fully destroyed and a new one built over the same storage, so the
        // position in playlist 7 can only come from stored state.
        mController.pause().stop().destroy();
        mEvents.posted.clear();
        mController = Robolectric.buildActivity(PlayerActivity.class).setup();
        idle(11);

        // The second pass picks entry 12, not 11.
        assertEquals(Arrays.asList("start 1", "played 1", "start 12"), mEvents.posted);
    }

    @Test
    public void playlistWithNothingToPlayNowIsTriedAgainAfterAMinute() {
        // Every play_rule of 1 becomes 2. The playlist then completes at once without any start
        // event.
        launchWithSyncedDevice(json -> json.replace("\"play_rule\":1", "\"play_rule\":2"));
        assertEquals(Arrays.asList("complete Test playlist"), mEvents.posted);

        // Integer division turns the delay into whole seconds and drops any remainder.
        idle(PlayerFragment.RETRY_DELAY_MS / 1000);

        // Exactly one more complete event after one retry delay.
        assertEquals(Arrays.asList("complete Test playlist", "complete Test playlist"), mEvents.posted);
    }

    @Test
    public void emptyPlaylistShowsTheEmptyScreenUntilASyncBringsEntries() throws Exception {
        // The unedited JSON is kept, to be stored later as the synced device.
        String withEntries = readDeviceJson();
        // The .* is greedy and runs to the last "]},"nested" on the same line, so every entry
        // between is dropped, since . does not cross line breaks.
        launchWithSyncedDevice(json -> json.replaceAll("\"playlist_entries\":\\[.*\\]},\"nested", "\"playlist_entries\":[]},\"nested"));
        assertTrue(shownFragment() instanceof EmptyPlaylistFragment);
        assertTrue(mEvents.posted.isEmpty());

        // as SyncWorker on its thread: save the synced device, then tell the player
        Device synced = storeSyncedDevice(json -> withEntries);
        // The post happens on a separate thread, which is joined before waiting. The switch to the
        // player fragment is then awaited with a 30000 ms limit.
        Thread sync = new Thread(() -> UiBus.getInstance().post(new NewPlaylistAvailableEvent(synced)));
        sync.start();
        sync.join();
        CloudTestSupport.idleUntil(() -> shownFragment() instanceof PlayerFragment, 30000);

        // The new fragment must be playing, not just shown.
        assertTrue(((PlayerFragment) shownFragment()).isPlaying());
    }

    @Test
    public void emptyPlaylistImageIsTheScreenTurnedByTheDeviceRotation() {
        PlayerActivity player = launchWithSyncedDevice(json -> json.replace("\"rotation\":0", "\"rotation\":1")
                .replaceAll("\"playlist_entries\":\\[.*\\]},\"nested", "\"playlist_entries\":[]},\"nested"));

        // The bitmap is read from the empty-playlist ImageView. The cast fails if its drawable is
        // not a BitmapDrawable.
        Bitmap shown = ((BitmapDrawable) ((ImageView) player.findViewById(R.id.fragment_player_empty_playlist_view)).getDrawable()).getBitmap();
        // a quarter turn: the screen's height lies across
        assertEquals(DeviceInfoService.getInstance(player).getScreenHeight(), shown.getWidth());
        assertEquals(DeviceInfoService.getInstance(player).getScreenWidth(), shown.getHeight());
    }

    @Test
    public void interactiveModeUnlocksWithTheRightPinOnly() {
        DeveloperPreferences.getInstance().setLockScreenForInteractionEnabled(true);
        // Interaction locking and the overlay permission are both turned on, and the test then
        // expects a lock overlay.
        ShadowSettings.setCanDrawOverlays(true);
        PlayerActivity player = launchWithSyncedDevice(PlayerScreenTest::interactiveWithPin);

        // A touch on the player must switch to the interactive fragment, with the overlay starting
        // locked.
        touch(player);
        assertTrue(shownFragment() instanceof InteractiveFragment);
        LockOverlayView overlay = (LockOverlayView) DisplayService.getInstance().getOverlayView();
        assertTrue(overlay.isLocked());

        // A wrong PIN leaves it locked and starts nothing.
        holdHomeButtonAndEnterPin("9999");
        assertTrue(overlay.isLocked());
        assertNull(shadowOf(player).getNextStartedActivityForResult());

        // The right PIN unlocks, and MenuActivity is started for a result.
        holdHomeButtonAndEnterPin("1234");
        assertFalse(overlay.isLocked());
        ShadowActivity.IntentForResult menu = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(MenuActivity.class.getName(), menu.intent.getComponent().getClassName());
    }

    @Test
    public void interactiveWebsiteReturnsToThePlaylistAfterItsIdleTimeout() {
        PlayerActivity player = launchWithSyncedDevice(PlayerScreenTest::interactiveWithPin);

        touch(player);
        assertTrue(shownFragment() instanceof InteractiveFragment);
        // interaction_timeout is 60 s: at 59 s the interactive fragment is still shown, and at 61
        // s the player fragment is back.
        idle(59);
        assertTrue(shownFragment() instanceof InteractiveFragment);

        idle(2);
        assertTrue(shownFragment() instanceof PlayerFragment);
    }

    @Test
    public void focusingAFilledFieldOfTheInteractiveWebsiteKeepsItsText() {
        DeveloperPreferences.getInstance().setLockScreenForInteractionEnabled(true);
        ShadowSettings.setCanDrawOverlays(true);
        PlayerActivity player = launchWithSyncedDevice(PlayerScreenTest::interactiveWithPin);
        touch(player);
        InteractiveCrosswalkView page = find(player.getWindow().getDecorView(), InteractiveCrosswalkView.class);
        WebView engine = find(page, WebView.class);

        // the page's script reports a focused field that already holds text
        page.onNewActiveElement("Name");
        // After the looper runs, the engine must not have been told to set the field's text, so a
        // focused field keeps what it holds.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(engine).getLastLoadedUrl().contains("setActiveElementText"));

        ((LockOverlayView) DisplayService.getInstance().getOverlayView()).getDummyEditText().setText("Anna");
        assertEquals("javascript:ViewneoWebView.setActiveElementText('Anna');", shadowOf(engine).getLastLoadedUrl());
    }

    @Test
    public void aTapOnTheHomeButtonClicksItOnce() {
        PlayerActivity player = launchWithSyncedDevice(PlayerScreenTest::interactiveWithPin);
        touch(player);
        InteractiveFragment interactive = (InteractiveFragment) shownFragment();
        View home = player.findViewById(R.id.interactive_navigation_home_button);
        // A one-element array, so the lambda can count.
        int[] clicks = {0};
        // The listener wraps the fragment's own click handler, so clicks are counted and still
        // handled as before.
        home.setOnClickListener(view -> {
            clicks[0]++;
            interactive.onClick(view);
        });

        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, 100 ms apart: one short tap.
        home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one click, so a single tap is not handled twice.
        assertEquals(1, clicks[0]);
    }

    /**
     * Turns on the PIN 1234 and interaction with a 60 s timeout, with the website renamed Shop as
     * the interactive site. Each replace only acts if the default JSON holds the 0 values written
     * exactly so.
     */
    private static String interactiveWithPin(String json) {
        return json.replace("\"is_pin_enabled\":0", "\"is_pin_enabled\":1,\"pin\":\"1234\"")
                .replace("\"interaction_enabled\":0", "\"interaction_enabled\":1,\"interaction_timeout\":60,"
                        + "\"interactive_website\":" + WEBSITE.replace("Opening hours", "Shop"));
    }

    /**
     * Stores the cloud stand-in's device, changed by content, with its media files as a sync of an
     * activated player leaves them (SyncWorker, FileDownload); then the player starts as Android
     * starts it.
     */
    private PlayerActivity launchWithSyncedDevice(UnaryOperator<String> content) {
        storeSyncedDevice(content);
        // the player reads it from the storage
        DeviceService.setInstance(null);
        mController = Robolectric.buildActivity(PlayerActivity.class).setup();
        // The looper runs once, so the first fragment and the first playback start are in place
        // before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
        return mController.get();
    }

    private String readDeviceJson() throws IOException {
        return new String(Files.readAllBytes(new File(mCloudData.getRoot(), "device.json").toPath()), StandardCharsets.UTF_8);
    }

    private Device storeSyncedDevice(UnaryOperator<String> content) {
        Context context = RuntimeEnvironment.getApplication();
        try {
            // content gets the raw text, so tests edit the JSON as a string before fromJSON parses
            // it.
            Device device = new Device().fromJSON(content.apply(readDeviceJson()));
            device.secretKey = "0123456789abcdef";
            device.activatedAt = new LocalDateTime(2024, 1, 1, 9, 0);
            device.version = Device.VERSION_CODE;
            // Each media file with a file at media/<id> is copied into the download directory for
            // its storage type, named by its MD5 sum. Media files with no such file are skipped.
            for (MediaFile mediaFile : device.mediaFiles.values()) {
                File served = new File(mCloudData.getRoot(), "media/" + mediaFile.id);
                if (served.isFile()) {
                    Files.copy(served.toPath(), new File(FileSystemService.getDownloadDir(context, mediaFile.storageType),
                            mediaFile.getMD5Sum()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // The device is saved only after its files are in place.
            DeviceService.getInstance().saveDevice(device);
            return device;
        } catch (Exception e) {
            // Any exception becomes an AssertionError, so the test fails with the cause attached.
            throw new AssertionError(e);
        }
    }

    private void holdHomeButtonAndEnterPin(String pin) {
        View home = mController.get().findViewById(R.id.interactive_navigation_home_button);
        long now = SystemClock.uptimeMillis();
        home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // A down event with no up, held for 3 s of looper time, before the PIN buttons are looked
        // up on the overlay.
        idle(3);

        View overlay = (View) DisplayService.getInstance().getOverlayView();
        // Each digit is looked up as the resource id pin_button_<digit> in the app's package, then
        // clicked.
        for (char digit : pin.toCharArray()) {
            overlay.findViewById(mController.get().getResources()
                    .getIdentifier("pin_button_" + digit, "id", mController.get().getPackageName())).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(PlayerActivity player) {
        long now = SystemClock.uptimeMillis();
        // A single down event at (10, 10) on the activity, with no up.
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private Fragment shownFragment() {
        // The fragment now in the player's container, or null.
        return mController.get().getSupportFragmentManager().findFragmentById(R.id.player_fragment_container);
    }

    /** A request of the page as the web engine reports it. */
    private static class Request implements WebResourceRequest {
        private final Uri mUrl;
        private final boolean mIsForMainFrame;

        Request(String url, boolean isForMainFrame) {
            mUrl = Uri.parse(url);
            mIsForMainFrame = isForMainFrame;
        }

        @Override
        public Uri getUrl() {
            return mUrl;
        }

        @Override
        public boolean isForMainFrame() {
            return mIsForMainFrame;
        }

        @Override
        public boolean isRedirect() {
            return false;
        }

        @Override
        public boolean hasGesture() {
            return false;
        }

        @Override
        public String getMethod() {
            return "GET";
        }

        @Override
        public Map<String, String> getRequestHeaders() {
            return new HashMap<>();
        }
    }

    /**
     * Searches depth-first, children in order, and returns the first view of the type, the given
     * view included, or null.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
