package de.valdario.viewneo.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cloudstandin.CloudServer;

import de.valdario.viewneo.player.events.UiBus;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.services.HttpService;
import de.valdario.viewneo.player.services.LocalStorageService;
import de.valdario.viewneo.player.services.NetworkService;
import de.valdario.viewneo.player.utilities.DeveloperPreferences;
import de.valdario.viewneo.player.worker.SyncWorker;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: starts the cloud stand-in (stubs/java/cloudstandin) on a free port with a data
 * folder in a temp dir, and points the app at it through the developer settings (development
 * server and analytics server). It also resets the app singletons that hold a Context or the
 * stored device, so each test starts from a fresh, unregistered player.
 * <p>
 * Volley delivers its answers on the main looper, which Robolectric runs only when the test idles
 * it: wait with {@link #idleUntil}.
 */
public final class CloudTestSupport {

    /** Two 2x2 PNG images (red, blue): media files 1 and 2 of the default device. */
    private static final String[] PNG = {
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGM4IScHRAwQCgAfJgQRoo8irwAAAABJRU5ErkJggg==",
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGOQszkBRAwQCgAdHgSJ5Ed7/AAAAABJRU5ErkJggg=="};

    public final CloudServer server;
    public final File dataDir;
    public final String baseUrl;

    private CloudTestSupport(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = new CloudServer(dataDir);
        server.start(0);
        baseUrl = server.baseUrl();
    }

    /** Starts the stand-in with the default device (see {@link #writeDefaultData}). */
    public static CloudTestSupport start() throws IOException {
        return start(null);
    }

    /**
     * Starts the stand-in answering syncs with the given device JSON (null: the default device),
     * and points the app at it. Media files for an own JSON go to {@code dataDir/media/<id>}.
     */
    public static CloudTestSupport start(String deviceJson) throws IOException {
        // Guard: no test reaches a real host (e.g. the Google feed fallback); localhost is exempt.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");

        File dataDir = Files.createTempDirectory("cloud").toFile();
        if (deviceJson == null) {
            writeDefaultData(dataDir);
        } else {
            Files.write(new File(dataDir, "device.json").toPath(), deviceJson.getBytes(StandardCharsets.UTF_8));
        }
        CloudTestSupport cloud = new CloudTestSupport(dataDir);
        cloud.pointAppAtServer();
        return cloud;
    }

    /**
     * Writes media/1 and media/2 (PNG images) and a device.json whose playlist "Test playlist" shows
     * them (10 s each), with the right MD5 hashes and sizes, and an inactive live ticker.
     */
    public static void writeDefaultData(File dataDir) throws IOException {
        File media = new File(dataDir, "media");
        media.mkdirs();
        StringBuilder entries = new StringBuilder();
        StringBuilder mediaFiles = new StringBuilder();
        for (int id = 1; id <= 2; id++) {
            byte[] data = Base64.getDecoder().decode(PNG[id - 1]);
            Files.write(new File(media, String.valueOf(id)).toPath(), data);
            String mediaFile = "{\"id\":" + id + ",\"name\":\"image" + id + ".png\",\"total_size\":" + data.length
                    + ",\"attachable_type\":\"PhysicalFile\",\"storage\":\"Internal\",\"attachable\":{\"id\":" + id
                    + ",\"converted_file_hash\":\"" + md5(data) + "\",\"file_hash\":\"" + md5(data)
                    + "\",\"mime_type\":\"image/png\",\"extension\":\"png\",\"original_extension\":\"png\",\"file_size\":"
                    + data.length + ",\"original_name\":\"image" + id + ".png\",\"status\":3,\"width\":2,\"height\":2,\"duration\":0}}";
            entries.append(id > 1 ? "," : "").append("{\"id\":").append(id).append(",\"index\":").append(id - 1)
                    .append(",\"duration\":10,\"is_sound_played\":0,\"play_rule\":1,\"playlist_id_as_nested_playlist\":-1,\"media_file_id\":")
                    .append(id).append(",\"media_file\":").append(mediaFile).append("}");
            mediaFiles.append(id > 1 ? "," : "").append("\"").append(id).append("\":").append(mediaFile);
        }
        String device = "{\"name\":\"Test player\",\"update_interval\":5,\"rotation\":0,\"screen_scale\":100,\"volume\":50,"
                + "\"is_pin_enabled\":0,\"is_alarm_enabled\":0,\"interaction_enabled\":0,\"is_analytics_enabled\":0,"
                + "\"updated_at\":\"2024-01-01 10:00:00\",\"display_timers\":[],\"fonts\":[],"
                + "\"live_ticker\":{\"id\":1,\"text\":\"\",\"color\":\"#FFFFFF\",\"background_color\":\"#000000\",\"is_active\":0,"
                + "\"display_position\":0,\"direction\":0},"
                + "\"playlist\":{\"id\":1,\"name\":\"Test playlist\",\"updated_at\":\"2024-01-01 10:00:00\",\"playlist_entries\":["
                + entries + "]},\"nested_playlists\":{},\"media_files\":{" + mediaFiles + "}}";
        Files.write(new File(dataDir, "device.json").toPath(), device.getBytes(StandardCharsets.UTF_8));
    }

    /** Replaces the device content the next sync answers with. */
    public void writeDeviceJson(String json) throws IOException {
        Files.write(new File(dataDir, "device.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    public String readDeviceJson() throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, "device.json").toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Registers the player as SetupRegistrationFragment does and stores the answer (secret key and
     * activation code, no content yet). The stand-in answers its syncs "not activated" until
     * {@code server.activate(device.activationCode)}.
     */
    public Device register() {
        Context context = RuntimeEnvironment.getApplication();
        final Device[] registered = new Device[1];
        DeviceService.registerDevice(context, DeviceService.updateDeviceInfo(context, new Device()),
                device -> registered[0] = device, (exception, error) -> {
                    throw new AssertionError("registration failed: " + error);
                });
        idleUntil(() -> registered[0] != null, 20000);
        DeviceService.getInstance().saveDevice(registered[0]);
        return registered[0];
    }

    /** {@link #register()}, then activates the player on the stand-in. */
    public Device registerAndActivate() {
        Device device = register();
        assertTrue(server.activate(device.activationCode));
        return device;
    }

    public void stop() {
        resetSyncWorker();
        server.stop();
    }

    /** Runs the main looper (Volley and EventBus MAIN deliveries) until the condition holds. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Drops the app's shared SyncWorker, as the app never does: the old one stops, leaves the bus and
     * ends its thread, and the next getInstance builds a fresh one with the test's Context.
     */
    public static void resetSyncWorker() {
        SyncWorker worker = ReflectionHelpers.getStaticField(SyncWorker.class, "sInstance");
        ReflectionHelpers.setStaticField(SyncWorker.class, "sInstance", null);
        if (worker != null) {
            worker.stopSynchronization();
            UiBus.getInstance().unregister(worker);
            ReflectionHelpers.<Handler>getField(worker, "mHandler").getLooper().quitSafely();
        }
    }

    public static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void pointAppAtServer() {
        Context context = RuntimeEnvironment.getApplication();
        // Singletons keep the Context (and the device) of an earlier test: start them afresh.
        resetSyncWorker();
        DeviceService.setInstance(null);
        HttpService.setInstance(null);
        NetworkService.setInstance(null);

        LocalStorageService storage = LocalStorageService.getInstance();
        storage.setup(context);
        storage.deleteSettings();
        storage.deleteValue(DeviceService.KEY_DEVICE);

        // It keeps the storage it was made with: an earlier test may have replaced that storage.
        ReflectionHelpers.setStaticField(DeveloperPreferences.class, "instance", null);
        DeveloperPreferences preferences = DeveloperPreferences.getInstance();
        preferences.setDevelopmentServerEnabled(true);
        preferences.setDefaultServer(baseUrl);
        preferences.setAnalyticsServerEnabled(true);
        preferences.setAnalyticsServer(baseUrl);
    }
}
