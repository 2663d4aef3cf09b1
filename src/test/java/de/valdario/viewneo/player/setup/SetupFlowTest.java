/*
 * Runs the setup wizard as the player opens it, against a cloud server started by CloudTestSupport
 * for each test. Every test starts PlayerActivity, which has no device and so asks for setup. The
 * test takes the intent that PlayerActivity started for a result and builds SetupActivity from it.
 * From then on, waitFor drives the main looper in small clock steps while checking the current
 * step in the fragment container, views such as the registration code, or child dialogs. Before
 * and after each test, the Wi-Fi and event-bus singletons are cleared by reflection, and install
 * permissions are granted before the wizard starts. The tests cover activation, leaving and
 * resuming the screen, the Wi-Fi dialog's password rule and the connection test failing.
 */
package de.valdario.viewneo.player.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.valdario.viewneo.player.AppStart;
import de.valdario.viewneo.player.CloudTestSupport;
import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.activities.BaseActivity;
import de.valdario.viewneo.player.activities.PlayerActivity;
import de.valdario.viewneo.player.activities.SetupActivity;
import de.valdario.viewneo.player.dialogs.WarningDialog;
import de.valdario.viewneo.player.events.UiBus;
import de.valdario.viewneo.player.dialogs.WifiSettingsDialog;
import de.valdario.viewneo.player.fragments.setup.SetupNetworkFragment;
import de.valdario.viewneo.player.fragments.setup.SetupNetworkWifiFragment;
import de.valdario.viewneo.player.fragments.setup.SetupTestConnectionFragment;
import de.valdario.viewneo.player.fragments.setup.SetupWelcomeFragment;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.services.HttpService;
import de.valdario.viewneo.player.services.LocalStorageService;
import de.valdario.viewneo.player.services.network.WiFiConfigurationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.Supplier;

/**
 * The setup wizard as the player opens it, against the cloud stand-in; Robolectric's
 * ConnectivityManager and WifiManager shadows stand for the network hardware.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupFlowTest {

    /**
     * Cloud server for the current test; tests call its activate() with the shown code or stop it
     * to cut the internet.
     */
    private CloudTestSupport mCloud;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mCloud = CloudTestSupport.start();
        // DeveloperPreferences may still write to the storage of an earlier test.
        LocalStorageService.getInstance().put(HttpService.KEY_DEVELOPMENT_SERVER_ACTIVATED, true);
        // Cleared after the storage flag is set, so the next getInstance() builds each one fresh
        // for this test.
        resetSingletons();
        AppStart.grantInstallPermissions(mApp);
    }

    @After
    public void tearDown() throws Exception {
        mCloud.stop();
        // Cleared again so singletons built during this test do not reach the next test.
        resetSingletons();
    }

    /**
     * Built in another test, these would hold that test's WifiManager, and a main-thread event
     * poster that waits for a message the looper reset dropped.
     */
    private static void resetSingletons() throws Exception {
        // Sets the static sInstance of each class to null through reflection. A class without that
        // field makes getDeclaredField throw, which fails the setup.
        for (Class<?> singleton : new Class<?>[]{WiFiConfigurationManager.class, UiBus.class}) {
            Field instance = singleton.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Test
    public void withConnectionSetupShowsTheCodeAndReturnsToThePlayerAfterActivation() {
        SetupActivity setup = startSetupAsThePlayerDoes();

        // Waits up to 60 s of clock time for a visible registration code with at least one
        // character.
        TextView token = waitFor(() -> {
            TextView view = setup.findViewById(R.id.setup_registration_token_text);
            return view != null && view.getVisibility() == View.VISIBLE && view.length() > 0 ? view : null;
        }, 60_000);
        // The header shows step 4 of 5 while the code is on screen.
        assertEquals("4/5", ((TextView) setup.findViewById(R.id.setup_header_number_text)).getText().toString());
        // activate() returns true when the server knows the code, so this also checks that the
        // code shown came from it.
        assertTrue("the code shown is the stand-in's", mCloud.server.activate(token.getText().toString()));

        // waitFor needs a non-null value to stop, hence true or null; it returns once the activity
        // is finishing.
        waitFor(() -> setup.isFinishing() ? true : null, 60_000);
        assertEquals(BaseActivity.RESULT_RETURN_TO_PLAYER, shadowOf(setup).getResultCode());
        assertNotNull(DeviceService.getInstance().getDevice().activatedAt);
    }

    @Test
    public void leftDuringTheWelcomeSetupGoesOnAfterResume() {
        // Built rather than started so the controller stays at hand to pause and resume the
        // activity.
        ActivityController<SetupActivity> controller = buildSetupAsThePlayerDoes();
        SetupActivity setup = controller.get();
        waitFor(() -> setup.getSupportFragmentManager().findFragmentById(R.id.setup_fragment_container)
                instanceof SetupWelcomeFragment ? true : null, 30_000);
        // Left for longer than the welcome's ten seconds.
        controller.pause();
        // 15 s of clock time runs out the welcome's 10 s while the activity is paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        controller.resume();

        // The lambda gives null while the welcome is still shown, so this passes once any other
        // step has replaced it.
        waitFor(() -> setup.getSupportFragmentManager().findFragmentById(R.id.setup_fragment_container)
                instanceof SetupWelcomeFragment ? null : true, 30_000);
    }

    @Test
    public void pausedWhileTheCodeIsShownSetupShowsItAgainAndEndsOnActivation() {
        ActivityController<SetupActivity> controller = buildSetupAsThePlayerDoes();
        SetupActivity setup = controller.get();
        TextView token = waitFor(() -> {
            TextView view = setup.findViewById(R.id.setup_registration_token_text);
            return view != null && view.getVisibility() == View.VISIBLE && view.length() > 0 ? view : null;
        }, 60_000);

        // A pause followed at once by a resume; the code already on screen must be visible again
        // within 1 s.
        controller.pause().resume();
        waitFor(() -> token.getVisibility() == View.VISIBLE ? true : null, 1_000);
        assertTrue(mCloud.server.activate(token.getText().toString()));

        waitFor(() -> setup.isFinishing() ? true : null, 60_000);
        assertEquals(BaseActivity.RESULT_RETURN_TO_PLAYER, shadowOf(setup).getResultCode());
    }

    @Test
    public void withoutConnectionTheNetworkStepOpensAndAShortWifiPasswordIsRefused() {
        // No active network, so the wizard is expected to open the network step, where one secured
        // network is offered.
        offerOneSecuredWifiNetworkWithoutConnection();
        WifiSettingsDialog dialog = openWifiDialog(startSetupAsThePlayerDoes());
        View content = dialog.getDialog().findViewById(R.id.dialog_wifi_connect_button).getRootView();
        EditText password = content.findViewById(R.id.dialog_wifi_password_edit);
        Button connect = content.findViewById(R.id.dialog_wifi_connect_button);

        password.setText("1234567");
        assertFalse("7 characters are refused", connect.isEnabled());
        // Eight characters is the shortest password that enables Connect.
        password.setText("12345678");
        assertTrue(connect.isEnabled());
    }

    @Test
    public void leftWhileAWifiConnectionIsTriedTheWifiPaneShowsNoLateWarning() {
        offerOneSecuredWifiNetworkWithoutConnection();
        ActivityController<SetupActivity> controller = buildSetupAsThePlayerDoes();
        WifiSettingsDialog dialog = openWifiDialog(controller.get());
        // The dialog's parent is the Wi-Fi pane, kept so its child fragments can still be checked
        // after the pause.
        SetupNetworkWifiFragment pane = (SetupNetworkWifiFragment) dialog.getParentFragment();
        View content = dialog.getDialog().findViewById(R.id.dialog_wifi_connect_button).getRootView();
        ((EditText) content.findViewById(R.id.dialog_wifi_password_edit)).setText("12345678");
        content.findViewById(R.id.dialog_wifi_connect_button).performClick();

        // The first stage ends after 30 s; the screen is left in the 10 s wait that follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        controller.pause();
        // Runs a full minute while paused, well past the end of the wait; a warning shown late
        // would appear among the pane's children.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        for (Object fragment : pane.getChildFragmentManager().getFragments()) {
            assertFalse(fragment instanceof WarningDialog);
        }
        // Resumed so that the step saved at the pause does not reach the next test's setup.
        controller.resume();
    }

    @Test
    public void whenTheNetworkHasNoInternetTheConnectionTestWarnsAndGoesBackToTheNetworkStep() {
        // Stopping the server leaves the network without a reachable cloud, so the connection test
        // cannot succeed.
        mCloud.server.stop();

        SetupActivity setup = startSetupAsThePlayerDoes();
        SetupTestConnectionFragment test = waitFor(() -> {
            Object step = setup.getSupportFragmentManager().findFragmentById(R.id.setup_fragment_container);
            return step instanceof SetupTestConnectionFragment ? (SetupTestConnectionFragment) step : null;
        }, 30_000);

        // No connectivity change brings the internet within 30 s: the warning counts down.
        TextView warning = waitFor(() -> {
            for (Object fragment : test.getChildFragmentManager().getFragments()) {
                if (fragment instanceof WarningDialog && ((WarningDialog) fragment).isResumed()) {
                    return ((WarningDialog) fragment).getDialog().findViewById(R.id.dialog_warning_question_text);
                }
            }
            return null;
        }, 40_000, 500);
        // Passes when the countdown text shows a single digit from 1 to 9 followed by " seconds".
        waitFor(() -> warning.getText().toString().matches(".*\\b[1-9] seconds.*") ? true : null, 3_000);

        waitFor(() -> setup.getSupportFragmentManager().findFragmentById(R.id.setup_fragment_container)
                instanceof SetupNetworkFragment ? true : null, 15_000, 500);
    }

    private void offerOneSecuredWifiNetworkWithoutConnection() {
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        ScanResult office = new ScanResult();
        office.SSID = "Office";
        office.BSSID = "00:11:22:33:44:55";
        office.capabilities = "[WPA2-PSK-CCMP][ESS]";
        // Gives the result a BSSID and a signal level of -50, as a real scan result would carry.
        office.level = -50;
        shadowOf(wifi).setScanResults(new ArrayList<>(Collections.singletonList(office)));
    }

    /**
     * Waits for setup's network step, lets the scan end and clicks the one network found.
     */
    private WifiSettingsDialog openWifiDialog(SetupActivity setup) {
        SetupNetworkFragment network = waitFor(() -> {
            Object step = setup.getSupportFragmentManager().findFragmentById(R.id.setup_fragment_container);
            return step instanceof SetupNetworkFragment && ((SetupNetworkFragment) step).isResumed()
                    ? (SetupNetworkFragment) step : null;
        }, 30_000);
        assertEquals("2/5", ((TextView) setup.findViewById(R.id.setup_header_number_text)).getText().toString());

        // The Wi-Fi pane is shown first; the scan ends.
        mApp.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ListView list = waitFor(() -> {
            ListView view = setup.findViewById(R.id.setup_network_wifi_list);
            return view != null && view.getVisibility() == View.VISIBLE && view.getCount() == 1 ? view : null;
        }, 5_000);
        assertTrue(network.getChildFragmentManager().getFragments().get(0) instanceof SetupNetworkWifiFragment);
        // Clicks row 0 with the adapter's view for that row, as a tap would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        // The dialog is a child of the Wi-Fi pane, which is the network step's first child
        // fragment; only a resumed dialog counts.
        WifiSettingsDialog dialog = waitFor(() -> {
            for (Object fragment : network.getChildFragmentManager().getFragments().get(0)
                    .getChildFragmentManager().getFragments()) {
                if (fragment instanceof WifiSettingsDialog && ((WifiSettingsDialog) fragment).isResumed()) {
                    return (WifiSettingsDialog) fragment;
                }
            }
            return null;
        }, 5_000);
        return dialog;
    }

    /**
     * Starts the player, which has no device yet and so opens setup, then starts that setup.
     */
    private SetupActivity startSetupAsThePlayerDoes() {
        return buildSetupAsThePlayerDoes().get();
    }

    private ActivityController<SetupActivity> buildSetupAsThePlayerDoes() {
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // The intent PlayerActivity started for a result must exist and point at SetupActivity.
        Intent intent = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals(SetupActivity.class.getName(), intent.getComponent().getClassName());
        // Uses that same intent, so SetupActivity gets what the player passed it.
        return Robolectric.buildActivity(SetupActivity.class, intent).setup();
    }

    /**
     * Runs the main looper in steps of clock time (100 ms unless given) (giving the app's threads and the
     * stand-in real time in between) until the supplier gives a value.
     */
    private static <T> T waitFor(Supplier<T> condition, long maxClockMillis) {
        // Defaults the step to 100 ms.
        return waitFor(condition, maxClockMillis, 100);
    }

    private static <T> T waitFor(Supplier<T> condition, long maxClockMillis, long stepMillis) {
        // Robolectric's SystemClock moves only when the looper is idled, so the limit is simulated
        // time. For example, 60_000 ms in 100 ms steps allows at most 600 checks, with about 3 s
        // of real sleep in total.
        long end = SystemClock.uptimeMillis() + maxClockMillis;
        while (SystemClock.uptimeMillis() < end) {
            // The condition is checked before any idling, so a condition already met returns
            // without moving the clock.
            T value = condition.get();
            if (value != null) {
                return value;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            try {
                // A short real sleep gives background threads and the cloud server time to
                // progress between clock steps.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Thrown as AssertionError so the test fails with the limit in its message.
        throw new AssertionError("not reached within " + maxClockMillis + " ms");
    }
}
