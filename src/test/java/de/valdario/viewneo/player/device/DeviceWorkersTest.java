/*
 * Drives the boot receiver, the player activity and the serial, sensor, time, logcat and Wi-Fi
 * workers under Robolectric, and checks what they asked of root by reading only the bytes appended
 * to the su log since the test began. freshDevice resets the service singletons, redirects the
 * sync and snapshots three device config flags and the log length. restoreConfig tears down any
 * player and puts those flags back, so a test that flips them does not leak into later tests. The
 * timer and serial tests poll: they sleep on the real clock for the player's checking thread, then
 * advance the main looper's fake clock for its delayed posts.
 */
package de.valdario.viewneo.player.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.felhr.usbserial.UsbSerialDevice;

import de.valdario.viewneo.player.activities.PlayerActivity;
import de.valdario.viewneo.player.broadcastReceiver.BootUpBroadcastReceiver;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.cloud.DisplayTimer;
import de.valdario.viewneo.player.models.cloud.Playlist;
import de.valdario.viewneo.player.models.cloud.PlaylistEntry;
import de.valdario.viewneo.player.models.config.DeviceConfig;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.services.HttpService;
import de.valdario.viewneo.player.services.LocalStorageService;
import de.valdario.viewneo.player.services.NetworkService;
import de.valdario.viewneo.player.services.SaveLogCatService;
import de.valdario.viewneo.player.services.TimeService;
import de.valdario.viewneo.player.services.UsbSerialService;
import de.valdario.viewneo.player.services.network.WiFiConfigurationManager;
import de.valdario.viewneo.player.utilities.AlarmPlayer;
import de.valdario.viewneo.player.utilities.DeveloperPreferences;
import de.valdario.viewneo.player.worker.TimeWorker;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The device workers as the app joins them (boot receiver, player), against the su stand-in
 * (stubs/bin/su), which records each root command in $SU_LOG and runs none.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceWorkersTest {

    private static final String BLANK_ON = "echo 0 > /sys/class/graphics/fb0/blank";
    private static final String BLANK_OFF = "echo 1 > /sys/class/graphics/fb0/blank";

    /**
     * The path comes from the SU_LOG environment variable, falling back to a fixed temp path. The
     * file is shared by all tests and is never truncated here, so each test reads only from
     * mSuLogStart onward.
     */
    private final File mSuLog = new File(System.getenv("SU_LOG") != null ? System.getenv("SU_LOG") : "/tmp/viewneo-su.log");
    /**
     * Log length at the start of the test, or after a mid-test reset. newSuCommands returns only
     * what was appended past it.
     */
    private long mSuLogStart;
    private Application mApp;
    /**
     * The config object from DeviceInfoService is changed in place by tests. The three flags below
     * are copies so restoreConfig can put back the values found at setup.
     */
    private DeviceConfig mConfig;
    private boolean mCanUseRoot;
    private boolean mCanUseDisplayTimers;
    private boolean mSerialCanUse;
    /**
     * Null unless a test starts the player; restoreConfig only tears it down when set.
     */
    private ActivityController<PlayerActivity> mPlayer;

    @Before
    public void freshDevice() {
        mApp = RuntimeEnvironment.getApplication();
        // The singletons outlive a test; each test starts with this app's empty storage.
        LocalStorageService.setInstance(null);
        DeviceService.setInstance(null);
        NetworkService.setInstance(null);
        DeviceInfoService.setInstance(null);
        // The setInstance(null) calls come first, so getInstance builds a fresh storage, which
        // setup then binds to this test's application.
        LocalStorageService.getInstance().setup(mApp);
        // The sync that the player starts goes to a port where nothing listens.
        LocalStorageService.getInstance().put(HttpService.KEY_DEVELOPMENT_SERVER_ACTIVATED, true);
        LocalStorageService.getInstance().put(HttpService.KEY_BASE_URL, "http://127.0.0.1:9");

        // The flags are snapshotted here, after storage is set up and before any test changes
        // them.
        mConfig = DeviceInfoService.getDeviceConfig();
        mCanUseRoot = mConfig.system.canUseRoot;
        mCanUseDisplayTimers = mConfig.display.canUseDisplayTimers;
        mSerialCanUse = mConfig.system.serialCanUse;
        // Commands from earlier tests stay in the file, so only bytes past this length count for
        // this test.
        mSuLogStart = mSuLog.length();
    }

    @After
    public void restoreConfig() {
        if (mPlayer != null) {
            // The activity is driven through pause, stop and destroy so its lifecycle ends before
            // the config flags are restored below.
            mPlayer.pause().stop().destroy();
        }
        mConfig.system.canUseRoot = mCanUseRoot;
        mConfig.display.canUseDisplayTimers = mCanUseDisplayTimers;
        mConfig.system.serialCanUse = mSerialCanUse;
        // This runs after every test, not just the serial one, so no serial connection carries
        // into the next test.
        UsbSerialService.getInstance().disconnect();
    }

    @Test
    public void bootWithRunOnBootStartsThePlayer() throws Exception {
        DeveloperPreferences.getInstance().setRunOnBootEnabled(true);

        // The receiver is called directly with a boot intent, and the started activity is taken
        // from the shadow application's start queue.
        new BootUpBroadcastReceiver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));

        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        // Besides starting the player, the receiver must have asked su to grant the configuration
        // permission to the app's package.
        assertTrue(newSuCommands().contains("pm grant de.valdario.viewneo.player android.permission.CHANGE_CONFIGURATION"));
    }

    @Test
    public void bootOfADeviceThatRemountsItsCardStartsThePlayerWithoutAMountService() {
        boolean mountManually = mConfig.system.isMountManuallyNeeded;
        // The flag is set only around the receiver call and restored in finally, because
        // freshDevice does not snapshot it.
        mConfig.system.isMountManuallyNeeded = true;
        DeveloperPreferences.getInstance().setRunOnBootEnabled(true);
        try {
            new BootUpBroadcastReceiver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
        } finally {
            mConfig.system.isMountManuallyNeeded = mountManually;
        }

        assertEquals(PlayerActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bootWithoutRunOnBootDoesNothing() throws Exception {
        DeveloperPreferences.getInstance().setRunOnBootEnabled(false);

        new BootUpBroadcastReceiver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertNull(shadowOf(mApp).getNextStartedActivity());
        // An empty string means the su log got nothing new since the test began, or does not
        // exist.
        assertEquals("", newSuCommands());
    }

    @Test
    public void withoutRootAccessNoRootCommandIsSent() throws Exception {
        // With root disabled the player still starts; only the su log must stay untouched.
        mConfig.system.canUseRoot = false;
        DeveloperPreferences.getInstance().setRunOnBootEnabled(true);

        new BootUpBroadcastReceiver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(PlayerActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", newSuCommands());
    }

    /**
     * The display timer runs 10:00 to 11:00. The app's clock (server time) is moved to 12:00, then
     * to 10:30; the player checks its timers every 15 s.
     */
    @Test
    public void displayTimerSwitchesTheDisplayOffAfterItsEndAndOnAtItsStart() throws Exception {
        mConfig.display.canUseDisplayTimers = true;
        Device device = activatedDevice();
        startPlayerAfterTimerEnd(device);

        // The clock at 12:00 is past the timer's 11:00 end, so within 25 s the player must send
        // the blank command.
        assertTrue(waitForSuCommand(BLANK_OFF, 25));

        TimeService.saveServerTime(LocalDate.now().toLocalDateTime(new LocalTime(10, 30)));
        // The clock now lies inside the 10:00 to 11:00 window, and the log start moves to the
        // current end, so the next check passes only on a freshly logged unblank command.
        mSuLogStart = mSuLog.length();

        assertTrue(waitForSuCommand(BLANK_ON, 20));
    }

    @Test
    public void displayTimerSendsTheDevicesRs232CommandOverItsLineSettings() throws Exception {
        mConfig.display.canUseDisplayTimers = true;
        mConfig.system.serialCanUse = true;
        // A UsbDevice is built without a constructor, given a device-node name by reflection and
        // registered on the shadow USB manager with permission granted.
        UsbDevice usbDevice = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(usbDevice, "mName", "/dev/bus/usb/001/002");
        shadowOf((UsbManager) mApp.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbDevice, true);
        // writtenData is a static list that persists across tests; clearing it makes get(0) the
        // first write of this test.
        UsbSerialDevice.writtenData().clear();
        Device device = activatedDevice();
        device.isRs232Enabled = true;
        // The off command is given as space-separated hex, and the assertion below expects it sent
        // as the two bytes 0xAA, 0x01.
        device.rs232DisplayOff = "AA 01";
        device.rs232BaudRate = 19200;
        device.rs232DataBits = 7;
        device.rs232StopBits = 2;
        device.rs232Parity = 2;
        startPlayerAfterTimerEnd(device);

        // Same polling as waitForSuCommand, but on the serial writes: up to 25 s of real time,
        // each round a 0.5 s sleep and 5 s of looper time.
        long end = System.currentTimeMillis() + 25000;
        while (UsbSerialDevice.writtenData().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        assertArrayEquals(new byte[] {(byte) 0xAA, 0x01}, UsbSerialDevice.writtenData().get(0));
        // The line settings are read by reflection from private fields of the port held by the
        // service's connection thread, so these checks depend on those field names.
        Object connection = ReflectionHelpers.getField(UsbSerialService.getInstance(), "mConnectionThread");
        Object port = ReflectionHelpers.getField(connection, "mSerialPort");
        assertEquals(19200, (int) ReflectionHelpers.getField(port, "mBaudRate"));
        assertEquals(7, (int) ReflectionHelpers.getField(port, "mDataBits"));
        assertEquals(2, (int) ReflectionHelpers.getField(port, "mStopBits"));
        assertEquals(2, (int) ReflectionHelpers.getField(port, "mParity"));
    }

    /** Starts the player with the device and a display timer 10:00 to 11:00, the clock at 12:00. */
    private void startPlayerAfterTimerEnd(Device device) {
        DisplayTimer timer = new DisplayTimer();
        timer.startTime = new LocalTime(10, 0);
        timer.endTime = new LocalTime(11, 0);
        timer.weekdays = 0x7f;
        device.displayTimers.add(timer);
        // The device is saved before the activity is built, so the player starts with this device
        // and its timer.
        DeviceService.getInstance().saveDevice(device);
        // The server time becomes 12:00 today, an hour after the timer ends.
        TimeService.saveServerTime(LocalDate.now().toLocalDateTime(new LocalTime(12, 0)));
        mPlayer = Robolectric.buildActivity(PlayerActivity.class).setup();
    }

    @Test
    public void alarmSoundsOnAStrongAccelerometerChangeWhenTheDeviceEnablesIt() throws Exception {
        // The siren is a singleton; this test's app has its own sensor manager.
        resetSingleton(AlarmPlayer.class, "mInstance");
        final List<MediaPlayer> players = new ArrayList<>();
        // Every data source gets a 500 ms length and no preparation delay. The create listener
        // collects each MediaPlayer so isAnyPlaying can look at them later.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        SensorManager sensorManager = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensorManager = shadowOf(sensorManager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is registered with the sensor manager before the player starts.
        shadowSensorManager.addSensor(accelerometer);

        Device device = activatedDevice();
        device.isAlarmEnabled = true;
        device.alarmSensibility = 5;
        DeviceService.getInstance().saveDevice(device);
        mPlayer = Robolectric.buildActivity(PlayerActivity.class).setup();

        // First a baseline reading, then a change of 1 on x, which must not sound the siren. The
        // third reading jumps x from 1 to 8, and that one must.
        shadowSensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 9.8f}).build());
        shadowSensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{1f, 0f, 9.8f}).build());
        assertFalse(isAnyPlaying(players));

        shadowSensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{8f, 0f, 9.8f}).build());
        assertTrue(isAnyPlaying(players));
    }

    @Test
    public void playerStartMovesAClockThatIsBehindForwardToTheSavedTime() throws Exception {
        // The time worker is a singleton that starts once per process.
        resetSingleton(TimeWorker.class, "sInstance");
        // The saved time is two hours ahead of the clock, in the yyyyMMdd.HHmmss form, and the
        // player must pass exactly this string to date -s.
        String savedTime = new org.joda.time.LocalDateTime().plusHours(2).toString("yyyyMMdd.HHmmss");
        LocalStorageService.getInstance().put("KEY_SYSTEM_TIME", savedTime);

        mPlayer = Robolectric.buildActivity(PlayerActivity.class).setup();

        assertTrue(newSuCommands().contains("date -s " + savedTime));
    }

    @Test
    public void savingTheLogCatStartsLogcatThroughSu() throws Exception {
        // The preference is switched back in finally so players in later tests do not queue the
        // logcat service.
        DeveloperPreferences.getInstance().setSaveLogCat(true);
        try {
            mPlayer = Robolectric.buildActivity(PlayerActivity.class).setup();
        } finally {
            DeveloperPreferences.getInstance().setSaveLogCat(false);
        }
        // Under Robolectric the player's service start is only recorded. The test then builds that
        // service itself with the same intent.
        Intent start = shadowOf(mApp).getNextStartedService();
        assertEquals(SaveLogCatService.SERVICE_ACTION_START_SERVICE, start.getAction());

        // create, then startCommand with flags 0 and start id 1, as on a first start.
        Robolectric.buildService(SaveLogCatService.class, start).create().startCommand(0, 1);

        // Only the command prefix is checked, not the output path after -f.
        assertTrue(newSuCommands().contains("logcat -v time -f "));
    }

    @Test
    public void eachWifiReconnectWhileWifiIsOnEnablesTheLastNetwork() throws Exception {
        // Built in an earlier test, it would hold that test's WifiManager.
        resetSingleton(WiFiConfigurationManager.class, "sInstance");
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is on, as the test name requires for the reconnect to enable a network.
        wifi.setWifiEnabled(true);
        NetworkService networkService = NetworkService.getInstance(mApp);

        // Two rounds with IDs 3 then 4 show that each reconnect uses the newly saved ID rather
        // than one kept from the first call.
        for (int networkId = 3; networkId <= 4; networkId++) {
            NetworkService.saveLastNetworkId(networkId);
            networkService.reconnectWifi();
            // Five seconds of looper time lets any delayed step of the reconnect run before the
            // check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

            // getLastEnabledNetwork gives a pair whose first value is the network ID.
            assertEquals(networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        }
    }

    /**
     * Clears a private static field so the next getInstance builds a new instance. The type and
     * field name must match the class, or getDeclaredField throws NoSuchFieldException.
     */
    private static void resetSingleton(Class<?> type, String field) throws Exception {
        Field instance = type.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * True as soon as any player collected by the create listener reports playing.
     */
    private static boolean isAnyPlaying(List<MediaPlayer> players) {
        for (MediaPlayer player : players) {
            if (player.isPlaying()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A device with a key, an activation time, the current version and a playlist holding only the
     * black image, so the player has one entry to show.
     */
    private static Device activatedDevice() {
        Device device = new Device();
        device.secretKey = "0123456789abcdef";
        device.activatedAt = new org.joda.time.LocalDateTime();
        device.version = Device.VERSION_CODE;
        device.playlist = new Playlist();
        device.playlist.playlistEntries.add(PlaylistEntry.getBlackImage());
        return device;
    }

    /**
     * Lets the player's checks (a thread) and its delayed posts (the main looper) run until su got
     * the command.
     */
    private boolean waitForSuCommand(String command, int seconds) throws Exception {
        // The 1000L keeps the product in long arithmetic.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (newSuCommands().contains(command)) {
                return true;
            }
            // Each round gives the checking thread 0.5 s of real time, then runs 5 s of posts on
            // the main looper.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        // One last check after the deadline, so a command logged during the final round still
        // counts.
        return newSuCommands().contains(command);
    }

    private String newSuCommands() throws Exception {
        // No file means su has not been called yet.
        if (!mSuLog.exists()) {
            return "";
        }
        try (RandomAccessFile file = new RandomAccessFile(mSuLog, "r")) {
            // Math.max turns a log that is shorter than the start offset into an empty read
            // instead of a negative array size. The int cast limits one read to the int range.
            byte[] bytes = new byte[(int) Math.max(0, file.length() - mSuLogStart)];
            file.seek(mSuLogStart);
            file.readFully(bytes);
            // The text is decoded as UTF-8 and searched with contains, so a command matches
            // anywhere in the appended text.
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
