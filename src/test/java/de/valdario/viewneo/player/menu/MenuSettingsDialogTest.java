package de.valdario.viewneo.player.menu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.dialogs.SettingsContainerDialog;
import de.valdario.viewneo.player.services.NetworkService;
import de.valdario.viewneo.player.services.network.WiFiConfigurationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The settings dialog's Wi-Fi pages (nothing in the app opens the dialog yet, so it is shown
 * directly); Robolectric's WifiManager stands for the hardware.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuSettingsDialogTest {

    @Test
    public void wifiPageConnectsWithThePasswordGivenOnTheSettingsPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Singletons built for an earlier test hold that test's WifiManager.
        NetworkService.setInstance(null);
        Field manager = WiFiConfigurationManager.class.getDeclaredField("sInstance");
        manager.setAccessible(true);
        manager.set(null, null);
        NetworkService.getInstance(app);
        WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
        ScanResult office = new ScanResult();
        office.SSID = "Office";
        office.BSSID = "00:11:22:33:44:55";
        office.capabilities = "[WPA2-PSK-CCMP][ESS]";
        office.level = -50;
        shadowOf(wifi).setScanResults(new ArrayList<>(Collections.singletonList(office)));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SettingsContainerDialog dialog = new SettingsContainerDialog();
        dialog.show(host.getSupportFragmentManager(), "settings");
        idle();
        View root = dialog.getView();
        root.findViewById(R.id.dialog_settings_wifi_settings_button_container).performClick();
        idle();
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
        ListView list = root.findViewById(R.id.dialog_settings_wifi_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        ((EditText) root.findViewById(R.id.dialog_wifi_password_edit)).setText("secret-key");
        root.findViewById(R.id.dialog_wifi_connect_button).performClick();
        idle();

        List<WifiConfiguration> configured = wifi.getConfiguredNetworks();
        assertEquals(1, configured.size());
        assertEquals("\"Office\"", configured.get(0).SSID);
        assertEquals("\"secret-key\"", configured.get(0).preSharedKey);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
