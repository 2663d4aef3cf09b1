package de.valdario.viewneo.player.developer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import com.felhr.usbserial.UsbSerialDevice;

import de.valdario.viewneo.player.CloudTestSupport;
import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.activities.SetupActivity;
import de.valdario.viewneo.player.dialogs.DeveloperDeletePreferencesDialog;
import de.valdario.viewneo.player.dialogs.DeveloperDialog;
import de.valdario.viewneo.player.fragments.develop.DeveloperDialogMainFragment;
import de.valdario.viewneo.player.services.HttpService;
import de.valdario.viewneo.player.services.LocalStorageService;
import de.valdario.viewneo.player.services.NetworkService;
import de.valdario.viewneo.player.services.network.WiFiConfigurationManager;
import de.valdario.viewneo.player.services.UsbSerialService;
import de.valdario.viewneo.player.services.info.DeviceModelProvider;
import de.valdario.viewneo.player.utilities.DeveloperPreferences;
import de.valdario.viewneo.player.views.ClearingEditText;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The developer dialog as a long press on the setup logo opens it (setup itself waits for the
 * storage permission, which is not granted here).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeveloperDialogTest.RealTabHost.class, DeveloperDialogTest.RealTabSpec.class})
public class DeveloperDialogTest {

    /**
     * Robolectric's ShadowTabHost looks for the tab widget only in an Activity's content view (the
     * dialog's tab bar is not there) and keeps tabs (and their indicators) in lists of its own:
     * these empty shadows let the real TabHost and TabSpec run instead.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // Replacing only the TabHost shadow would leave TabSpec's shadow keeping tabs in lists of its
    // own, which the real TabHost would not see.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    private CloudTestSupport mCloud;
    // mSetup and mDialog stay null until openDialog runs.
    private SetupActivity mSetup;
    private DeveloperDialog mDialog;

    @Before
    public void setUp() throws Exception {
        // The device config is chosen once per process; a test may pick another one.
        ReflectionHelpers.setStaticField(DeviceModelProvider.class, "sInstance", null);
        // The written data outlives a test, and a later assertion expects exactly one write, so
        // writes from an earlier test must not remain.
        UsbSerialDevice.writtenData().clear();
        mCloud = CloudTestSupport.start();
    }

    @After
    public void tearDown() {
        // The serial service is a singleton, and a port a serial test opened would otherwise stay
        // connected into the next test.
        UsbSerialService.getInstance().disconnect();
        // The config is cached from this test's Build values (plugInASerialDevice changes them),
        // so the cache is cleared to keep it from being carried into the next test.
        ReflectionHelpers.setStaticField(DeviceModelProvider.class, "sInstance", null);
        mCloud.stop();
    }

    @Test
    public void aDevelopmentServerUrlSetInTheDialogIsWhereRequestsGo() {
        DeveloperPreferences.getInstance().setDevelopmentServerEnabled(false);
        LocalStorageService.getInstance().deleteValue(HttpService.KEY_BASE_URL);
        openDialog();

        ((Switch) view(R.id.developer_menu_main_enable_development_server_switch)).setChecked(true);
        ((ClearingEditText) view(R.id.developer_menu_main_development_server_edit_text)).setText(mCloud.baseUrl);
        // OK without a visit to the Display tab (shown: this config allows rotation).
        view(R.id.developer_menu_ok_button).performClick();
        idle();

        // loadBaseUrl reads the URL back the way requests use it, so this shows the dialog stored
        // the entered value.
        assertEquals(mCloud.baseUrl, HttpService.getInstance().loadBaseUrl(RuntimeEnvironment.getApplication()));
        assertNotNull("the stand-in answered", mCloud.register().secretKey);
    }

    @Test
    public void aClearedServerUrlStaysEmptyUntilASuggestionIsPicked() {
        DeveloperPreferences.getInstance().setDevelopmentServerEnabled(true);
        openDialog();
        ClearingEditText server = (ClearingEditText) view(R.id.developer_menu_main_development_server_edit_text);

        // the suggestion spinner shows in place of the clear button
        server.findViewById(R.id.view_clearing_clear_button).performClick();
        idle();

        // Still empty after idling: nothing filled the field in again by itself.
        assertEquals("", server.getText().toString());
    }

    @Test
    public void deleteAllClearsTheStoredSettings() {
        openDialog();
        // The button opens DeveloperDeletePreferencesDialog as a child of the main fragment; the
        // idle lets that commit happen before it is looked up.
        view(R.id.developer_menu_main_delete_settings_button).performClick();
        idle();
        // The main fragment is a child of the dialog, and the delete dialog a child of the main
        // fragment, so find searches each manager one level at a time.
        DeveloperDialogMainFragment main = find(mDialog.getChildFragmentManager(), DeveloperDialogMainFragment.class);
        DeveloperDeletePreferencesDialog delete = find(main.getChildFragmentManager(), DeveloperDeletePreferencesDialog.class);

        ((Switch) delete.getDialog().findViewById(R.id.developer_dialog_preference_all)).setChecked(true);
        delete.getDialog().findViewById(R.id.developer_dialog_preference_ok_button).performClick();
        idle();

        assertFalse(DeveloperPreferences.getInstance().isDevelopmentServerEnabled());
        // get returns the default "gone" only when the key is absent, so this shows the URL was
        // removed and not just set to an empty value.
        assertEquals("gone", LocalStorageService.getInstance().get(HttpService.KEY_BASE_URL, "gone"));
    }

    @Test
    public void okWithAnotherRotationRotatesTheScreen() {
        openDialog();
        // The rotation controls are on the Display tab.
        showDisplayTab();

        RadioGroup rotation = (RadioGroup) view(R.id.developer_menu_display_rotation_radio_group);
        // With the 90 degree button checked, the test expects the activity to request portrait
        // orientation.
        rotation.check(R.id.developer_menu_display_rotation_90_radio_button);
        view(R.id.developer_menu_ok_button).performClick();
        idle();

        // DefaultConfig: no native or settings rotation, so the activity's orientation is set.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, mSetup.getRequestedOrientation());
    }

    @Test
    public void theSerialConsoleConnectsAndSendsAHexCommandToTheDevice() {
        // Must run before openDialog, because the device config is picked from the Build values
        // the first time it is needed.
        plugInASerialDevice();
        openDialog();
        showDisplayTab();

        // The connection is set up asynchronously, so idleUntil keeps running the main looper
        // until the ready message appears in the console, for at most 5 seconds.
        view(R.id.developer_menu_display_usb_connect_button).performClick();
        TextView console = (TextView) view(R.id.developer_menu_display_console_text);
        String ready = mSetup.getString(R.string.log_usb_ready_event);
        CloudTestSupport.idleUntil(() -> console.getText().toString().contains(ready), 5000);

        ((EditText) view(R.id.developer_menu_display_usb_code_edit_text)).setText("0A FF");
        ((Spinner) view(R.id.developer_menu_display_format_spinner)).setSelection(0);
        // The test expects the text "0A FF", sent with format 0, to arrive as the two bytes 0x0A
        // and 0xFF.
        view(R.id.developer_menu_display_usb_send_button).performClick();

        List<byte[]> written = UsbSerialDevice.writtenData();
        // setUp emptied the list, so one element means that this send made exactly one write.
        assertEquals(1, written.size());
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, written.get(0));

        // Feeds bytes in as if the device had sent them; the idle lets the console update on the
        // main thread.
        UsbSerialDevice.receive("OK".getBytes(StandardCharsets.UTF_8));
        idle();
        assertTrue(console.getText().toString().contains(mSetup.getString(R.string.log_usb_data_received_event) + ": OK"));
    }

    @Test
    public void connectWithoutABaudRateStaysDisconnected() {
        plugInASerialDevice();
        openDialog();
        showDisplayTab();

        ((EditText) view(R.id.developer_menu_display_baud_rate_edit_text)).setText("");
        view(R.id.developer_menu_display_usb_connect_button).performClick();
        idle();

        // The button still reads "connect" and the baud rate field is still enabled, so the dialog
        // never entered its connected state.
        assertEquals(mSetup.getString(R.string.developer_menu_display_usb_connect),
                ((TextView) view(R.id.developer_menu_display_usb_connect_button)).getText().toString());
        assertTrue(view(R.id.developer_menu_display_baud_rate_edit_text).isEnabled());
    }

    @Test
    public void theInfoTabShowsTheDeviceAndTheAppsTabListsTheLauncherApps() {
        // a launcher app beside the player, which a release build leaves out of the list
        ResolveInfo clock = new ResolveInfo();
        clock.activityInfo = new ActivityInfo();
        clock.activityInfo.packageName = "org.example.clock";
        clock.activityInfo.name = "org.example.clock.Main";
        clock.nonLocalizedLabel = "Clock";
        // The shadowed PackageManager returns this entry for queries for MAIN launcher activities,
        // which the apps list makes.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), clock);
        openDialog();

        // the Info tab is the last one; the pager keeps the Apps tab beside it
        ViewPager pager = (ViewPager) view(R.id.developer_menu_pager);
        // The last page is the Info tab; for example, with 4 pages, index 3.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        idle();

        // without cpufreq files (as on many hosts) 0 MHz; Android 15 keeps its NTP servers in an array
        String frequency = ((TextView) view(R.id.developer_menu_info_hardware_cpu_frequency)).getText().toString();
        // The text must match two numbers and MHz, for example "0 / 0 MHz".
        assertTrue(frequency, frequency.matches("\\d+ / \\d+ MHz"));
        assertEquals(Build.MODEL, ((TextView) view(R.id.developer_menu_info_software_model)).getText().toString());
        ListView apps = (ListView) view(R.id.developer_menu_apps_list);
        // Exactly one entry, and it is the clock added above.
        assertEquals(1, apps.getAdapter().getCount());
        assertEquals("org.example.clock", ((ResolveInfo) apps.getAdapter().getItem(0)).activityInfo.packageName);
    }

    @Test
    public void theSignalStrengthRowGoesWhenTheDeviceLeavesWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        // An empty DhcpInfo gives the Wi-Fi manager something to return when the info tab reads
        // network details.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setDhcpInfo(new DhcpInfo());
        // Both cached network objects are dropped so they are built again against the Wi-Fi
        // network shadowed above.
        NetworkService.setInstance(null);
        ReflectionHelpers.setStaticField(WiFiConfigurationManager.class, "sInstance", null);
        openDialog();
        ViewPager pager = (ViewPager) view(R.id.developer_menu_pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        idle();
        View signalStrength = view(R.id.developer_menu_info_network_signal_strength_row);
        assertEquals(View.VISIBLE, signalStrength.getVisibility());

        // The active network is now Ethernet; the row must hide once the info tab reloads.
        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_ETHERNET));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(R.id.developer_menu_info_swipe_container);
        // Calls the SwipeRefreshLayout's private refresh listener by reflection, the same call a
        // pull-to-refresh makes, so the tab reads the network again.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();

        assertEquals(View.GONE, signalStrength.getVisibility());
    }

    /** A device config that may use the serial port, and a serial device with its permission. */
    private static void plugInASerialDevice() {
        // These Build values pick the device config that may use the serial port.
        ShadowBuild.setManufacturer("AOpen");
        ShadowBuild.setModel("MEP-110");
        // Shadow.newInstanceOf creates a UsbDevice without its constructor, so its device path
        // mName is set by reflection.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // true grants the app permission for this device.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
    }

    private static NetworkInfo network(int type) {
        // A connected, available network of the given type, with subtype 0.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    private void openDialog() {
        mSetup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // performLongClick returns true only when a long-click listener consumed the press, so
        // this shows the logo handles it.
        assertTrue(mSetup.findViewById(R.id.setup_viewneo_image).performLongClick());
        idle();
        // The dialog is found by the tag it was shown with; the assertion below fails if the long
        // press did not show it.
        mDialog = (DeveloperDialog) mSetup.getSupportFragmentManager().findFragmentByTag("developer_dialog");
        assertNotNull(mDialog);
    }

    private void showDisplayTab() {
        ((ViewPager) view(R.id.developer_menu_pager)).setCurrentItem(2);
        idle();
    }

    private View view(int id) {
        // Searches the dialog's window, not the activity's; a view on a pager page that has not
        // been built yet is null and fails the assertion.
        View view = mDialog.getDialog().findViewById(id);
        assertNotNull(view);
        return view;
    }

    // Returns the first fragment of the type among those the manager has added, and fails the test
    // if there is none.
    private static <T> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static void idle() {
        // Runs the tasks already posted to the main looper, such as fragment commits and click
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
