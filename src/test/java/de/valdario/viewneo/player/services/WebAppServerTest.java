package de.valdario.viewneo.player.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.DisplayOutputManager;
import android.os.Looper;

import de.valdario.viewneo.player.CloudTestSupport;
import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.activities.SetupActivity;
import de.valdario.viewneo.player.fragments.setup.SetupStartFragment;
import de.valdario.viewneo.player.models.config.DisplayConfig;
import de.valdario.viewneo.player.models.network.NetworkSetting;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The phone's side of the Start step: HTTP on 127.0.0.1 against the server that SetupStartFragment
 * starts in the setup screen, with the Wi-Fi scan that SetupInitFragment hands over.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAppServerTest {

    private ActivityController<SetupActivity> mController;
    private SetupActivity mActivity;
    private int mPort;

    @Before
    public void openTheStartStep() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            mPort = socket.getLocalPort();
        }
        CloudTestSupport.setStatic(WebAppService.class, "sPort", mPort);
        mController = Robolectric.buildActivity(SetupActivity.class).setup();
        mActivity = mController.get();

        // What SetupInitFragment hands over from its Wi-Fi scan
        NetworkSetting office = new NetworkSetting();
        office.ssid = "Office";
        office.security = 3;
        ArrayList<NetworkSetting> scan = new ArrayList<>();
        scan.add(office);
        WebAppService.getInstance(mActivity).setNetworkSettings(scan);

        mActivity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.setup_fragment_container, new SetupStartFragment()).commitNow();
    }

    @After
    public void closeTheSetup() {
        mController.pause().stop().destroy();
    }

    @Test
    public void homePageWithItsFormsIsServed() throws IOException {
        String[] response = request("GET", "/", null);

        assertEquals("200", response[0]);
        assertTrue(response[1].contains("<form onsubmit=\"return sendWifi()\">"));
    }

    @Test
    public void wifiListIsTheScanHandedOver() throws Exception {
        String[] response = request("GET", "/getWifiNetworks", null);

        JSONArray networks = new JSONArray(response[1]);
        assertEquals(1, networks.length());
        assertEquals("Office", networks.getJSONObject(0).getString("ssid"));
    }

    @Test
    public void postedWifiSettingReachesTheListener() throws IOException {
        String[] response = request("POST", "/setWifiNetwork", "{\"ssid\":\"Office\",\"password\":\"secret\",\"security\":3}");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("done", response[1]);
        assertEquals("Office", mActivity.getCurrentNetworkSetting().ssid);
        assertEquals("secret", mActivity.getCurrentNetworkSetting().password);
    }

    @Test
    public void badBodyGets400() throws IOException {
        String[] response = request("POST", "/setRotation", "left");

        assertEquals("400", response[0]);
        assertEquals("{\"status\":0}", response[1]);
    }

    @Test
    public void screenScaleAbove100IsClampedTo100() throws IOException {
        DisplayConfig display = DeviceInfoService.getDeviceConfig().display;
        boolean canScreenScale = display.canScreenScale;
        display.canScreenScale = true;
        try {
            String[] response = request("POST", "/setScreenScale", "120");
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("200", response[0]);
            assertEquals(100, DisplayOutputManager.sOverScan);
        } finally {
            display.canScreenScale = canScreenScale;
        }
    }

    @Test
    public void rotationFromThePhoneRotatesWhileTheStartStepListens() throws Exception {
        String[] response = request("POST", "/setRotation", "1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals("{\"status\":1}", response[1]);
        for (int i = 0; i < 50 && mActivity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; i++) {
            Thread.sleep(100);
        }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, mActivity.getRequestedOrientation());
    }

    private String[] request(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + mPort + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            // The server reads the raw body, so it must not go as a form.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        connection.disconnect();
        return new String[]{String.valueOf(code), out.toString("UTF-8")};
    }
}
