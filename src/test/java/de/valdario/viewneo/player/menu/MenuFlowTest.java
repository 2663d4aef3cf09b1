/*
 * Robolectric tests of MenuActivity, opened with the menu key from PlayerActivity, against the
 * test cloud from CloudTestSupport with a registered and activated device. setUp replaces the
 * UiBus singleton, registers the device, registers a SyncCounter on the bus and waits for one
 * completed sync before stopping the worker. Each test opens the menu through openMenuFromPlayer,
 * which waits for one more completed sync, then clicks through tabs, buttons and dialogs, driving
 * the main looper with idle() or idleUntil. tearDown destroys the menu and then the player, and
 * unregisters the counter.
 */
package de.valdario.viewneo.player.menu;

import static de.valdario.viewneo.player.CloudTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import de.valdario.viewneo.player.CloudTestSupport;
import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.activities.BaseActivity;
import de.valdario.viewneo.player.activities.MenuActivity;
import de.valdario.viewneo.player.activities.PlayerActivity;
import de.valdario.viewneo.player.activities.SetupActivity;
import de.valdario.viewneo.player.dialogs.InfoDialog;
import de.valdario.viewneo.player.dialogs.QuestionDialog;
import de.valdario.viewneo.player.events.UiBus;
import de.valdario.viewneo.player.events.sync.SynchronizationCompletedEvent;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.worker.SyncWorker;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;


import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The menu as the player opens it (a key press), against the cloud stand-in with a registered,
 * activated device whose first sync has finished.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuFlowTest {

    private CloudTestSupport mCloud;
    /**
     * The device returned by registerAndActivate; the about tab must show its activation code.
     */
    private Device mRegistered;
    /**
     * Set only by openMenuFromPlayer, so both stay null in a test that fails before opening the
     * menu; tearDown skips null ones.
     */
    private ActivityController<PlayerActivity> mPlayer;
    private ActivityController<MenuActivity> mMenu;

    /** Counts the finished syncs on the app's bus. */
    public static class SyncCounter {
        /**
         * Atomic because it is incremented on the thread that posts the event while the test
         * thread reads it.
         */
        final AtomicInteger completed = new AtomicInteger();

        /**
         * With EventBus's default thread mode this runs on the posting thread.
         */
        @Subscribe
        public void onSynchronizationCompleted(SynchronizationCompletedEvent event) {
            completed.incrementAndGet();
        }
    }

    private final SyncCounter mSyncs = new SyncCounter();

    @Before
    public void setUp() throws Exception {
        // The app's bus outlives a test; one that an earlier test left with a main-thread delivery
        // pending (dropped when Robolectric reset the looper) delivers nothing more from threads.
        Field bus = UiBus.class.getDeclaredField("sInstance");
        bus.setAccessible(true);
        // The first null is the receiver, which a static field ignores.
        bus.set(null, null);
        mCloud = CloudTestSupport.start();
        mRegistered = mCloud.registerAndActivate();
        // Registered before the sync starts, so its completion event cannot be missed.
        UiBus.getInstance().register(mSyncs);
        // The first sync after setup stores the activated device and its content.
        SyncWorker.getInstance(RuntimeEnvironment.getApplication()).startSynchronization();
        // Exactly 1 is the setup sync; the wait is up to 30 s.
        idleUntil(() -> mSyncs.completed.get() == 1, 30000);
        // Stopping the worker leaves any further sync to the screens under test.
        SyncWorker.getInstance(RuntimeEnvironment.getApplication()).stopSynchronization();
    }

    @After
    public void tearDown() {
        // The screens leave the app's bus only when paused: later tests must not reach them.
        for (ActivityController<?> screen : new ActivityController<?>[]{mMenu, mPlayer}) {
            if (screen != null) {
                screen.pause().stop().destroy();
            }
        }
        UiBus.getInstance().unregister(mSyncs);
        mCloud.stop();
    }

    @Test
    public void aboutShowsTheDeviceAndOpensTheEula() {
        MenuActivity menu = openMenuFromPlayer();

        // "Test player" is the name in the cloud's device JSON, the same text the update test
        // rewrites.
        assertEquals("Test player", text(menu, R.id.menu_about_device_name_text));
        assertEquals(mRegistered.activationCode, text(menu, R.id.menu_about_activation_code_text));

        View eula = menu.findViewById(R.id.menu_about_eula_button);
        eula.performClick();
        // Runs the queued main-thread work, so the dialog's fragment transaction is committed
        // before the lookup.
        idle();
        Fragment about = menu.getSupportFragmentManager().findFragmentById(R.id.menu_fragment_container);
        // The dialog lives in the about fragment's child fragment manager, not the activity's.
        InfoDialog info = (InfoDialog) about.getChildFragmentManager().findFragmentByTag("info_dialog");
        View content = info.getDialog().findViewById(R.id.dialog_info_content_text);
        assertEquals(menu.getString(R.string.dialog_info_eula_header),
                ((TextView) info.getDialog().findViewById(R.id.dialog_info_header_text)).getText().toString());
        // The content view is a WebView; its shadow returns the data of the last
        // loadDataWithBaseURL call.
        String page = shadowOf((WebView) content).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("End user licence agreement"));
        // The EULA button is disabled while the dialog is open and enabled again after it closes.
        assertFalse("no second dialog while one is open", eula.isEnabled());

        info.getDialog().findViewById(R.id.dialog_info_close_button).performClick();
        idle();
        assertTrue(eula.isEnabled());
    }

    @Test
    public void unregisterWipesTheDeviceAndTheNextStartOpensSetup() {
        MenuActivity menu = openMenuFromPlayer();
        Fragment system = showSystemTab(menu);

        system.getView().findViewById(R.id.menu_system_unregister_button_container).performClick();
        idle();
        // The yes button of this dialog starts the unregistering.
        QuestionDialog question = (QuestionDialog) system.getChildFragmentManager().findFragmentByTag("unregister_dialog");
        question.getDialog().findViewById(R.id.dialog_question_yes_button).performClick();

        // Unregistering completes asynchronously, so the wait is on the menu finishing, for up to
        // 20 s.
        idleUntil(menu::isFinishing, 20000);
        assertEquals(BaseActivity.RESULT_SET_UP_APP, shadowOf(menu).getResultCode());
        assertNull(DeviceService.getInstance().getDevice());

        // The player gets the menu's answer and opens setup.
        ShadowActivity player = shadowOf(mPlayer.get());
        // Delivers RESULT_SET_UP_APP with null data to the player as if the menu had returned it.
        player.receiveResult(new Intent(mPlayer.get(), MenuActivity.class), BaseActivity.RESULT_SET_UP_APP, null);
        // After this pause and resume the player must have started SetupActivity for a result.
        mPlayer.pause().resume();
        Intent next = player.getNextStartedActivityForResult().intent;
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void updateNowCompletesASyncAndShowsItsLog() throws Exception {
        MenuActivity menu = openMenuFromPlayer();
        Fragment system = showSystemTab(menu);
        // New content in the cloud since the player's last sync.
        mCloud.writeDeviceJson(mCloud.readDeviceJson().replace("\"name\":\"Test player\"", "\"name\":\"Lobby\"")
                .replaceFirst("2024-01-01 10:00:00", "2024-02-01 10:00:00"));
        View update = system.getView().findViewById(R.id.menu_system_update_button_container);
        // The label returning to this text marks the end of the sync.
        String updateLabel = menu.getString(R.string.menu_system_update_button);

        update.performClick();
        idle();
        // While a sync runs, the same button shows the stop label.
        assertEquals(menu.getString(R.string.menu_system_stop_button), buttonLabel(update));

        idleUntil(() -> buttonLabel(update).equals(updateLabel), 30000);
        List<String> log = notifications(system.getView().findViewById(R.id.menu_system_update_list));
        assertTrue(log.toString(), log.contains(menu.getString(R.string.menu_service_log_on_new_device_found)));
        // The update-complete message must be the last row of the log list.
        assertEquals(menu.getString(R.string.menu_service_log_on_device_update_complete), log.get(log.size() - 1));
        // The stored device now carries the name from the rewritten JSON.
        assertEquals("Lobby", DeviceService.getInstance().getDevice().name);
    }

    @Test
    public void aSyncStoppedByLeavingTheScreenCanBeStartedAgain() {
        MenuActivity menu = openMenuFromPlayer();
        Fragment system = showSystemTab(menu);
        View update = system.getView().findViewById(R.id.menu_system_update_button_container);
        update.performClick();
        idle();

        // Pausing the menu while a sync runs stops it, which the label returning to update
        // confirms.
        mMenu.pause().resume();
        idle();
        String updateLabel = menu.getString(R.string.menu_system_update_button);
        assertEquals(updateLabel, buttonLabel(update));

        // A second click must start a new sync, shown by the stop label, which must then end
        // normally.
        update.performClick();
        idle();
        assertEquals(menu.getString(R.string.menu_system_stop_button), buttonLabel(update));
        idleUntil(() -> buttonLabel(update).equals(updateLabel), 30000);
        // A finishing menu keeps no tab for the next test's menu.
        menu.finish();
    }

    @Test
    public void aDeviceTheCloudNoLongerKnowsIsWipedOnUpdate() {
        MenuActivity menu = openMenuFromPlayer();
        Fragment system = showSystemTab(menu);
        // Unregistered elsewhere: the cloud forgets the device; the player still has it.
        boolean[] forgotten = new boolean[1];
        // The device is unregistered directly with the cloud; success sets the one-element array,
        // which a lambda may write; the error callback fails the test by throwing.
        DeviceService.unregisterDevice(menu, DeviceService.getInstance().getDevice(),
                response -> forgotten[0] = true, (exception, error) -> {
                    throw new AssertionError(error);
                });
        idleUntil(() -> forgotten[0], 20000);

        // No idle() here; the following idleUntil drives the looper while the update runs.
        system.getView().findViewById(R.id.menu_system_update_button_container).performClick();

        // An update for a device the cloud no longer knows ends with the menu finishing with
        // RESULT_SET_UP_APP and no stored device.
        idleUntil(menu::isFinishing, 30000);
        assertEquals(BaseActivity.RESULT_SET_UP_APP, shadowOf(menu).getResultCode());
        assertNull(DeviceService.getInstance().getDevice());
    }

    @Test
    public void backAsksAndReturnsToThePlayer() {
        MenuActivity menu = openMenuFromPlayer();

        menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        // This dialog is in the activity's own fragment manager, unlike the tab dialogs.
        QuestionDialog question = (QuestionDialog) menu.getSupportFragmentManager()
                .findFragmentByTag("dialog_question_back_to_player");
        question.getDialog().findViewById(R.id.dialog_question_yes_button).performClick();

        // No idle is needed: the yes click finishes the menu synchronously.
        assertTrue(menu.isFinishing());
        assertEquals(BaseActivity.RESULT_RETURN_TO_PLAYER, shadowOf(menu).getResultCode());
    }

    /**
     * Starts the player with the synced device, waits for the sync it starts, and presses a key,
     * which opens the menu.
     */
    private MenuActivity openMenuFromPlayer() {
        // The count before the player starts; waiting for a higher one means the player's own sync
        // has completed, for example 1 after setUp, then 2.
        int syncs = mSyncs.completed.get();
        mPlayer = Robolectric.buildActivity(PlayerActivity.class).setup();
        idleUntil(() -> mSyncs.completed.get() > syncs, 30000);
        mPlayer.get().onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // Robolectric does not launch the next activity, so the intent the player started for a
        // result is read from its shadow.
        Intent intent = shadowOf(mPlayer.get()).getNextStartedActivityForResult().intent;
        assertEquals(MenuActivity.class.getName(), intent.getComponent().getClassName());
        // The menu is built from that intent, with whatever the player put in it.
        mMenu = Robolectric.buildActivity(MenuActivity.class, intent).setup();
        idle();
        return mMenu.get();
    }

    private static Fragment showSystemTab(MenuActivity menu) {
        menu.findViewById(R.id.menu_system_button).performClick();
        idle();
        // After the click the container holds the system tab.
        return menu.getSupportFragmentManager().findFragmentById(R.id.menu_fragment_container);
    }

    private static String buttonLabel(View button) {
        // The button is a ViewGroup whose child at index 1 is the label TextView.
        return ((TextView) ((ViewGroup) button).getChildAt(1)).getText().toString();
    }

    private static List<String> notifications(ListView log) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < log.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build each row anew, for every position from 0
            // to count - 1.
            View row = log.getAdapter().getView(i, null, log);
            rows.add(((TextView) row.findViewById(R.id.menu_system_row_file_notification_text)).getText().toString());
        }
        return rows;
    }

    private static String text(MenuActivity menu, int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
