/*
 * Starts the setup screen on its Start step, which serves HTTP, and then talks to that server over
 * loopback with HttpURLConnection. Before the activity is built, each run picks a free local port,
 * writes it into WebAppService and clears cached singletons. Each test sends one request and
 * checks the status and body. It then checks what the request changed: the activity's network
 * setting or current step, the networks added to the WifiManager shadow, the display's overscan
 * value, the latest toast or the requested orientation. Server work that is posted to the main
 * thread only runs once a test idles the main looper.
 */
package de.valdario.viewneo.player.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.IpConfiguration;
import android.net.StaticIpConfiguration;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.DisplayOutputManager;
import android.os.Looper;
import android.widget.TextView;

import de.valdario.viewneo.player.AppStart;
import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.activities.SetupActivity;
import de.valdario.viewneo.player.fragments.setup.SetupInitFragment;
import de.valdario.viewneo.player.fragments.setup.SetupStartFragment;
import de.valdario.viewneo.player.fragments.setup.SetupTestConnectionFragment;
import de.valdario.viewneo.player.models.config.DisplayConfig;
import de.valdario.viewneo.player.services.info.DeviceModelProvider;
import de.valdario.viewneo.player.services.network.WiFiConfigurationManager;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The phone's side of the Start step: HTTP on 127.0.0.1 against the server that SetupStartFragment
 * starts in the setup screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAppServerTest {

    private ActivityController<SetupActivity> mController;
    private SetupActivity mActivity;
    /**
     * Loopback port chosen in openTheStartStep. It is written into WebAppService and used by
     * request() for every URL.
     */
    private int mPort;

    @Before
    public void openTheStartStep() throws IOException {
        // Binding to port 0 lets the system pick a free port. The socket is closed at once so the
        // app's server can bind the same number.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            mPort = socket.getLocalPort();
        }
        // Must happen before the Start step is committed, so the server that the step starts
        // listens where request() connects.
        ReflectionHelpers.setStaticField(WebAppService.class, "sPort", mPort);
        // Built in an earlier test, these would hold that test's context, listeners and WifiManager.
        NetworkService.setInstance(null);
        ReflectionHelpers.setStaticField(WiFiConfigurationManager.class, "sInstance", null);
        // setup() takes the activity through create, start and resume.
        mController = Robolectric.buildActivity(SetupActivity.class).setup();
        mActivity = mController.get();

        // commitNow, not commit: the step, and with it the server, is in place before the method
        // returns and before any test sends a request.
        mActivity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.setup_fragment_container, new SetupStartFragment()).commitNow();
    }

    @After
    public void closeTheSetup() {
        // Runs the rest of the lifecycle so that each test ends with its activity destroyed before
        // the next one builds its own.
        mController.pause().stop().destroy();
    }

    @Test
    public void homePageWithItsFormsIsServed() throws IOException {
        // request() returns the status code as text at index 0 and the body at index 1.
        String[] response = request("GET", "/", null);

        assertEquals("200", response[0]);
        assertTrue(response[1].contains("<form onsubmit=\"return sendWifi()\">"));
    }

    @Test
    public void wifiListIsTheScanOfTheInitStepWithThePermissionsGrantedAtInstall() throws Exception {
        // Grants the app the permissions it would hold after install; the test expects the Init
        // step's scan to rely on them.
        AppStart.grantInstallPermissions(mActivity.getApplication());
        ScanResult office = new ScanResult();
        office.SSID = "Office";
        office.capabilities = "[WPA2-PSK-CCMP][ESS]";
        // The WifiManager shadow reports exactly one WPA2 network, named "Office".
        shadowOf((WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE))
                .setScanResults(new ArrayList<>(Collections.singletonList(office)));
        mActivity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.setup_fragment_container, new SetupInitFragment()).commitNow();
        // Without a wlan link the step scans once Android reports Wi-Fi on.
        mActivity.sendBroadcast(wifiStateChanged(WifiManager.WIFI_STATE_ENABLED));
        // Runs the broadcast's receiver and whatever it posts to the main looper, so the scan
        // result is stored before the phone asks for it.
        shadowOf(Looper.getMainLooper()).idle();

        // The route answers a JSON array; one object per scanned network, with the name under
        // "ssid".
        JSONArray networks = new JSONArray(request("GET", "/getWifiNetworks", null)[1]);
        assertEquals(1, networks.length());
        assertEquals("Office", networks.getJSONObject(0).getString("ssid"));
    }

    @Test
    public void postedWifiSettingLeadsToTheConnectionTestOnceAndroidReportsWifiOn() throws IOException {
        // The response arrives before the broadcast is sent, so the route answers first and moves
        // on to the connection test only when Wi-Fi is reported on.
        String[] response = request("POST", "/setWifiNetwork", "{\"ssid\":\"Office\",\"password\":\"secret\",\"security\":3}");
        // The route's listener leaves while the receiver hands the broadcast on.
        mActivity.sendBroadcast(wifiStateChanged(WifiManager.WIFI_STATE_ENABLED));
        // Moves the paused main looper's clock 5 s ahead and runs every task that falls due in
        // that time, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals("done", response[1]);
        assertEquals("secret", mActivity.getCurrentNetworkSetting().password);
        assertTrue(mActivity.getSupportFragmentManager().findFragmentById(R.id.setup_fragment_container)
                instanceof SetupTestConnectionFragment);
    }

    @Test
    public void postedWepNetworkIsAddedWithItsWepKey() throws IOException {
        // With security 2 and a ten-digit password, the test expects a network with no key
        // management and the password as WEP key 0.
        request("POST", "/setWifiNetwork", "{\"ssid\":\"Office\",\"password\":\"0123456789\",\"security\":2}");
        mActivity.sendBroadcast(wifiStateChanged(WifiManager.WIFI_STATE_ENABLED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        WifiManager wifi = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
        // WifiConfiguration keeps an SSID wrapped in double quotes.
        assertEquals("\"Office\"", added.SSID);
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals("0123456789", added.wepKeys[0]);
    }

    @Test
    public void postedNetworkWithStaticAddressesIsAddedWithThem() throws IOException {
        // dns2 is empty, so only one DNS server should be added, as the size check below confirms.
        request("POST", "/setWifiNetwork", "{\"ssid\":\"Office\",\"isStatic\":true,\"ip\":\"192.168.1.50\","
                + "\"networkPrefixLength\":24,\"gateway\":\"192.168.1.1\",\"dns1\":\"192.168.1.2\",\"dns2\":\"\"}");
        mActivity.sendBroadcast(wifiStateChanged(WifiManager.WIFI_STATE_ENABLED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        WifiManager wifi = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
        IpConfiguration ipConfig = wifi.getConfiguredNetworks().get(0).getIpConfiguration();
        assertEquals(IpConfiguration.IpAssignment.STATIC, ipConfig.getIpAssignment());
        StaticIpConfiguration addresses = ipConfig.getStaticIpConfiguration();
        assertEquals("192.168.1.50/24", addresses.getIpAddress().toString());
        assertEquals("192.168.1.1", addresses.getGateway().getHostAddress());
        assertEquals(1, addresses.getDnsServers().size());
        assertEquals("192.168.1.2", addresses.getDnsServers().get(0).getHostAddress());
    }

    @Test
    public void addressShownOnAStickIsTheHostWrittenToTheHostsFileWithTheServersPort() throws IOException {
        // Pretends the device is the stick model. The cached DeviceModelProvider is dropped so the
        // next lookup reads the new model, and the finally block drops it again so later tests do
        // not see it.
        ShadowBuild.setModel("viewneo.S");
        ReflectionHelpers.setStaticField(DeviceModelProvider.class, "sInstance", null);
        try {
            // Writes the hosts file through su. The commands land in the log file named by SU_LOG,
            // which is read below.
            MigrationService.updateHostsFile();
            // The step is committed again so its text is built for the stick model set above.
            mActivity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.setup_fragment_container, new SetupStartFragment()).commitNow();
            TextView content = mActivity.findViewById(R.id.setup_start_smartphone_content_text);
            Matcher address = Pattern.compile("http://([^:/\\s]+):(\\d+)").matcher(content.getText());

            assertTrue(content.getText().toString(), address.find());
            String suLog = new String(Files.readAllBytes(Paths.get(System.getenv("SU_LOG"))), StandardCharsets.UTF_8);
            assertTrue(suLog.contains("192.168.43.1 " + address.group(1) + "\""));
            // The port shown is the WebAppService.PORT constant, not the port the test server was
            // moved to.
            assertEquals(WebAppService.PORT, Integer.parseInt(address.group(2)));
        } finally {
            ReflectionHelpers.setStaticField(DeviceModelProvider.class, "sInstance", null);
        }
    }

    @Test
    public void badBodyGets400() throws IOException {
        // "left" is not the body the route expects, so it answers 400 with status 0.
        String[] response = request("POST", "/setRotation", "left");

        assertEquals("400", response[0]);
        assertEquals("{\"status\":0}", response[1]);
    }

    @Test
    public void screenScaleAbove100IsClampedTo100() throws IOException {
        // The device config is shared by every test in this run, so the flag is forced on here and
        // restored in finally.
        DisplayConfig display = DeviceInfoService.getDeviceConfig().display;
        boolean canScreenScale = display.canScreenScale;
        display.canScreenScale = true;
        try {
            // 120 is above the ceiling; the overscan value set on the display is expected to be
            // 100.
            String[] response = request("POST", "/setScreenScale", "120");
            // Runs the display change that the route posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("200", response[0]);
            assertEquals(100, DisplayOutputManager.sOverScan);
        } finally {
            display.canScreenScale = canScreenScale;
        }
    }

    @Test
    public void screenScaleBelow90IsReportedAs90() throws IOException {
        DisplayConfig display = DeviceInfoService.getDeviceConfig().display;
        boolean canScreenScale = display.canScreenScale;
        display.canScreenScale = true;
        try {
            // 50 is below the floor: the body echoes 90, and the toast shows the same value.
            String[] response = request("POST", "/setScreenScale", "50");
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("90", response[1]);
            assertEquals(mActivity.getString(R.string.setup_start_toast_screen_scale, "90"), ShadowToast.getTextOfLatestToast());
        } finally {
            display.canScreenScale = canScreenScale;
        }
    }

    @Test
    public void rotationFromThePhoneRotatesWhileTheStartStepListens() throws Exception {
        String[] response = request("POST", "/setRotation", "1");
        // Lets 500 ms of queued main-thread work run after the response.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals("{\"status\":1}", response[1]);
        // The orientation may change after the response arrives, so this polls up to 50 times 100
        // ms, about 5 s of real time, before the final assertion.
        for (int i = 0; i < 50 && mActivity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; i++) {
            Thread.sleep(100);
        }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, mActivity.getRequestedOrientation());
    }

    /**
     * Builds the broadcast Android sends when Wi-Fi changes state, carrying the new state as its
     * extra.
     */
    private static Intent wifiStateChanged(int state) {
        return new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state);
    }

    private String[] request(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + mPort + path).openConnection();
        connection.setRequestMethod(method);
        // A GET sends no body; only a non-null body turns on output.
        if (body != null) {
            // The server reads the raw body, so it must not go as a form.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Sends the request and blocks until the status line has arrived.
        int code = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream for codes of 400 and up, so their body is
        // read from the error stream instead.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies the body in 4096-byte chunks until read() returns -1 at end of stream.
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        connection.disconnect();
        // Decodes the body as UTF-8.
        return new String[]{String.valueOf(code), out.toString("UTF-8")};
    }
}
