/*
 * Drives PlayerActivity under Robolectric, starting each time from emptied local storage. The
 * tests check whether it asks for setup or shows PlayerFragment, how it acts on results handed
 * back from SetupActivity and MenuActivity, and what the crash-report listener exposes.
 * freshStorage resets the shared singletons. A test may then store an activated device directly,
 * and it builds the player through launchPlayer, which records the controller so closeScreens can
 * tear the player down afterwards. Results go back through answer, which keeps Android's order of
 * restart, result delivery and resume.
 */
package de.valdario.viewneo.player.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import de.valdario.viewneo.player.CloudTestSupport;
import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.events.UiBus;
import de.valdario.viewneo.player.events.playlist.PlaylistEntryStartEvent;
import de.valdario.viewneo.player.fragments.player.PlayerFragment;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.cloud.Playlist;
import de.valdario.viewneo.player.models.cloud.PlaylistEntry;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.services.HttpService;
import de.valdario.viewneo.player.services.LocalStorageService;
import de.valdario.viewneo.player.worker.SyncWorker;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

import org.greenrobot.eventbus.Subscribe;
import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher as Android starts it: which screen it opens, and how it acts on the answers of
 * setup and menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerMainTest {

    /**
     * Saved into the stored device, and looked for later in the crash description, which must not
     * contain it.
     */
    private static final String SECRET_KEY = "0123456789abcdef";

    /**
     * Filled only by launchPlayer, so closeScreens pauses, stops and destroys every player a test
     * opened, including ones the test itself already stopped and answered.
     */
    private final List<ActivityController<?>> mControllers = new ArrayList<>();

    /** Counts the playlist entries that start, as the analytics see them. */
    public static class EntryStarts {
        int count;

        /**
         * The test registers this on UiBus only around the answer call, so count includes only the
         * entry starts caused by returning from the menu, not the start at launch.
         */
        @Subscribe
        public void onPlaylistEntryStart(PlaylistEntryStartEvent event) {
            count++;
        }
    }

    @Before
    public void freshStorage() {
        // The singletons outlive a test; each test starts with empty settings and no device.
        DeviceService.setInstance(null);
        // Beyond clearing the static instance, this stops the old worker's synchronization,
        // unregisters it from UiBus and quits its handler's looper, so a worker from an earlier
        // test cannot post into this one.
        CloudTestSupport.resetSyncWorker();
        HttpService.setInstance(null);
        LocalStorageService storage = LocalStorageService.getInstance();
        // Binds the storage to this test's application Context; the deletes and puts below work on
        // that storage.
        storage.setup(RuntimeEnvironment.getApplication());
        storage.deleteSettings();
        storage.deleteValue(DeviceService.KEY_DEVICE);
        // The sync that the player starts goes to a port where nothing listens.
        storage.put(HttpService.KEY_DEVELOPMENT_SERVER_ACTIVATED, true);
        storage.put(HttpService.KEY_BASE_URL, "http://127.0.0.1:9");
    }

    @After
    public void closeScreens() {
        // Every player ends its test resumed; closing it as Android does stops its workers.
        for (ActivityController<?> controller : mControllers) {
            controller.pause().stop().destroy();
        }
        // Destroying the activities leaves the static SyncWorker in place, and it holds this
        // test's Context, so it is dropped here as well.
        CloudTestSupport.resetSyncWorker();
    }

    @Test
    public void freshInstallOpensSetup() {
        // No device is stored, so the launched player is expected to start SetupActivity for a
        // result.
        PlayerActivity player = launchPlayer().get();

        ShadowActivity.IntentForResult started = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(SetupActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(SetupActivity.REQUEST_CODE, started.requestCode);
    }

    @Test
    public void storedActivatedDeviceShowsItsPlaylist() {
        storeActivatedDevice();

        PlayerActivity player = launchPlayer().get();

        // Null means the player started no other screen for a result.
        assertNull(shadowOf(player).getNextStartedActivityForResult());
        assertTrue(shownFragment(player) instanceof PlayerFragment);
    }

    @Test
    public void menuAnswerBackToPlayerStartsThePlaylistOnce() {
        storeActivatedDevice();
        ActivityController<PlayerActivity> playerController = launchPlayer();
        PlayerActivity player = playerController.get();

        // A DPAD_CENTER press on the player opens the menu, which is asserted next.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        ShadowActivity.IntentForResult menuIntent = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(MenuActivity.class.getName(), menuIntent.intent.getComponent().getClassName());
        assertEquals(MenuActivity.REQUEST_CODE, menuIntent.requestCode);
        // Puts the player in the background as Android does while the menu runs; answer later
        // restarts it.
        playerController.pause().stop();

        ActivityController<MenuActivity> menuController =
                Robolectric.buildActivity(MenuActivity.class, menuIntent.intent).setup();
        MenuActivity menu = menuController.get();
        // The player button finishes the menu, and the result code it sets is read through
        // shadowOf(menu) below.
        menu.findViewById(R.id.menu_player_button).performClick();
        assertTrue(menu.isFinishing());
        menuController.pause().stop().destroy();

        EntryStarts starts = new EntryStarts();
        UiBus.getInstance().register(starts);
        answer(playerController, menuIntent, shadowOf(menu).getResultCode());
        UiBus.getInstance().unregister(starts);

        assertFalse(player.isFinishing());
        assertNull(shadowOf(player).getNextStartedActivityForResult());
        assertTrue(shownFragment(player) instanceof PlayerFragment);
        // The delivered result and the following resume must together lead to exactly one entry
        // start; if both started the playlist, the count would be 2.
        assertEquals("one start per return", 1, starts.count);
    }

    @Test
    public void leavingSetupWithoutADeviceClosesTheApp() {
        ActivityController<PlayerActivity> playerController = launchPlayer();
        PlayerActivity player = playerController.get();
        ShadowActivity.IntentForResult setupIntent = shadowOf(player).getNextStartedActivityForResult();
        playerController.pause().stop();

        // Cancelled with no stored device: the player is expected to finish and not reopen setup.
        answer(playerController, setupIntent, Activity.RESULT_CANCELED);

        assertTrue(player.isFinishing());
        assertNull(shadowOf(player).getNextStartedActivityForResult());
    }

    @Test
    public void crashReportsOfTheStartedPlayerNameTheDeviceByIdAndLeaveOutItsSecretKey() {
        storeActivatedDevice();
        launchPlayer();

        // The listener that the launch registered with CrashManager is kept in a private static
        // field, so it is read by reflection.
        CrashManagerListener listener = ReflectionHelpers.getStaticField(CrashManager.class, "sListener");
        // "7" matches the device.id set in storeActivatedDevice.
        assertEquals("7", listener.getUserID());
        assertFalse(listener.getDescription().contains(SECRET_KEY));
    }

    private ActivityController<PlayerActivity> launchPlayer() {
        // setup() takes the activity through create, start, postCreate, resume and visible.
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        mControllers.add(controller);
        // Runs whatever the activity posted to the main looper while starting, so the screens it
        // opened and the fragments it committed can be asserted.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Hands the answer of a started screen back the way Android does: before the player resumes.
     */
    private static void answer(ActivityController<PlayerActivity> playerController,
                               ShadowActivity.IntentForResult request, int resultCode) {
        // restart takes the stopped player through onRestart and onStart, so it is started but not
        // resumed when the result arrives; onActivityResult comes before onResume on Android.
        playerController.restart();
        shadowOf(playerController.get()).receiveResult(request.intent, resultCode, null);
        playerController.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment shownFragment(PlayerActivity player) {
        // Null when no fragment is in the container.
        return player.getSupportFragmentManager().findFragmentById(R.id.player_fragment_container);
    }

    private static void storeActivatedDevice() {
        Device device = new Device();
        device.id = 7;
        device.secretKey = SECRET_KEY;
        device.activatedAt = new LocalDateTime();
        // A device of the current version: older ones are migrated first.
        device.version = Device.VERSION_CODE;
        device.playlist = new Playlist();
        PlaylistEntry entry = PlaylistEntry.getBlackImage();
        // Only an entry with a media file id starts; the black image stands in for the file.
        entry.mediaFileId = 0;
        device.playlist.playlistEntries.add(entry);
        // Written into the storage that freshStorage set up; it must be saved before launchPlayer
        // so the player finds it when it is created.
        DeviceService.getInstance().saveDevice(device);
    }
}
