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
long t0=System.nanoTime();
        Application app = RuntimeEnvironment.getApplication();
System.out.println("T1 "+(System.nanoTime()-t0)/1000000);
        // Singletons built for an earlier test hold that test's WifiManager.
        NetworkService.setInstance(null);
System.out.println("T2 "+(System.nanoTime()-t0)/1000000);
        Field manager = WiFiConfigurationManager.class.getDeclaredField("sInstance");
System.out.println("T3 "+(System.nanoTime()-t0)/1000000);
        manager.setAccessible(true);
System.out.println("T4 "+(System.nanoTime()-t0)/1000000);
        manager.set(null, null);
System.out.println("T5 "+(System.nanoTime()-t0)/1000000);
        NetworkService.getInstance(app);
System.out.println("T6 "+(System.nanoTime()-t0)/1000000);
        WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
System.out.println("T7 "+(System.nanoTime()-t0)/1000000);
        ScanResult office = new ScanResult();
System.out.println("T8 "+(System.nanoTime()-t0)/1000000);
        office.SSID = "Office";
System.out.println("T9 "+(System.nanoTime()-t0)/1000000);
        office.BSSID = "00:11:22:33:44:55";
System.out.println("T10 "+(System.nanoTime()-t0)/1000000);
        office.capabilities = "[WPA2-PSK-CCMP][ESS]";
System.out.println("T11 "+(System.nanoTime()-t0)/1000000);
        office.level = -50;
System.out.println("T12 "+(System.nanoTime()-t0)/1000000);
        shadowOf(wifi).setScanResults(new ArrayList<>(Collections.singletonList(office)));
System.out.println("T13 "+(System.nanoTime()-t0)/1000000);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
System.out.println("T14 "+(System.nanoTime()-t0)/1000000);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
System.out.println("T15 "+(System.nanoTime()-t0)/1000000);
        SettingsContainerDialog dialog = new SettingsContainerDialog();
System.out.println("T16 "+(System.nanoTime()-t0)/1000000);
        dialog.show(host.getSupportFragmentManager(), "settings");
System.out.println("T17 "+(System.nanoTime()-t0)/1000000);
        idle();
System.out.println("T18 "+(System.nanoTime()-t0)/1000000);
        View root = dialog.getView();
System.out.println("T19 "+(System.nanoTime()-t0)/1000000);
        root.findViewById(R.id.dialog_settings_wifi_settings_button_container).performClick();
System.out.println("T20 "+(System.nanoTime()-t0)/1000000);
        idle();
System.out.println("T21 "+(System.nanoTime()-t0)/1000000);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
System.out.println("T22 "+(System.nanoTime()-t0)/1000000);
        idle();
System.out.println("T23 "+(System.nanoTime()-t0)/1000000);
        ListView list = root.findViewById(R.id.dialog_settings_wifi_list);
System.out.println("T24 "+(System.nanoTime()-t0)/1000000);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
System.out.println("T25 "+(System.nanoTime()-t0)/1000000);
        idle();
System.out.println("T26 "+(System.nanoTime()-t0)/1000000);
        ((EditText) root.findViewById(R.id.dialog_wifi_password_edit)).setText("secret-key");
System.out.println("T27 "+(System.nanoTime()-t0)/1000000);
        root.findViewById(R.id.dialog_wifi_connect_button).performClick();
System.out.println("T28 "+(System.nanoTime()-t0)/1000000);
        idle();
System.out.println("T29 "+(System.nanoTime()-t0)/1000000);

        List<WifiConfiguration> configured = wifi.getConfiguredNetworks();
System.out.println("T30 "+(System.nanoTime()-t0)/1000000);
        assertEquals(1, configured.size());
System.out.println("T31 "+(System.nanoTime()-t0)/1000000);
        assertEquals("\"Office\"", configured.get(0).SSID);
System.out.println("T32 "+(System.nanoTime()-t0)/1000000);
        assertEquals("\"secret-key\"", configured.get(0).preSharedKey);
System.out.println("T33 "+(System.nanoTime()-t0)/1000000);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
