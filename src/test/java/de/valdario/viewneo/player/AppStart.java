package de.valdario.viewneo.player;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManagerGlobal;

import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.services.LocalStorageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The README start command, not a test of the suite (its name matches none of surefire's test
 * patterns; it runs only when named):
 * <pre>build/mvn -o -q test -Dtest=AppStart [-DappStart.seconds=60] [-DappStart.cloud=false]</pre>
 * It starts the app in Robolectric as Android would: it launches the launcher activity of the
 * manifest, starts the activities that the app starts (one task, one stack) and hands their results
 * back, creates and starts the services of its own that the app starts, grants what Android grants
 * at install, allows the permissions the app asks for, and runs the main looper in step with the
 * clock, drawing a frame of the app's windows each step.
 * It prints the app's log (Logger, and errors of any tag) and at the end saves the screen shown to
 * target/screen.png (-DappStart.png=FILE).
 * <p>
 * With the cloud stand-in (default; -DappStart.cloud=false leaves the app at its server setting) the
 * app is pointed at it through the development-server setting, and once the player shows its
 * activation code the code is activated on the stand-in, as the cloud's user would.
 * -DappStart.device=FILE: the device.json that the stand-in answers with instead of the default one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static final long STEP_MILLIS = 20;
    private static final long ACTIVATION_DELAY_MILLIS = 3000;

    /** One activity of the task. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        boolean isResumed = true;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final Deque<Screen> mTask = new ArrayDeque<>();
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> mServices = new HashMap<>();
    private Application mApp;
    private int mLogIndex;
    private int mStartId;

    @Test
    public void startTheApp() throws Exception {
        long seconds = Long.getLong("appStart.seconds", 60);
        File png = new File(System.getProperty("appStart.png", "target/screen.png"));
        boolean withCloud = Boolean.parseBoolean(System.getProperty("appStart.cloud", "true"));

        mApp = RuntimeEnvironment.getApplication();
        grantInstallPermissions(mApp);
        LocalStorageService.getInstance().setup(mApp);
        CloudTestSupport cloud = null;
        if (withCloud) {
            cloud = CloudTestSupport.start();
            String deviceJson = System.getProperty("appStart.device");
            if (deviceJson != null) {
                cloud.writeDeviceJson(new String(Files.readAllBytes(Paths.get(deviceJson)), StandardCharsets.UTF_8));
            }
            say("cloud stand-in at " + cloud.baseUrl + " (data: " + cloud.dataDir + ")");
        }

        // Frames come as the clock moves on, as a display's do: an endless animation no longer
        // moves the clock itself, so the main looper goes idle.
        ShadowChoreographer.setPaused(true);
        Bitmap frame = Bitmap.createBitmap(mApp.getResources().getDisplayMetrics().widthPixels,
                mApp.getResources().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888);
        try {
            Intent launch = launcherIntent();
            say("launch " + launch.getComponent().getClassName());
            startScreen(launch, -1);

            long start = System.currentTimeMillis();
            long virtualMillis = 0;
            long codeSeenAt = -1;
            while (virtualMillis < seconds * 1000 && !mTask.isEmpty()) {
                Thread.sleep(STEP_MILLIS);
                long realMillis = System.currentTimeMillis() - start;
                if (realMillis > virtualMillis) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(realMillis - virtualMillis));
                    virtualMillis = realMillis;
                    drawWindows(frame);
                }
                printLog();
                followStartedServices();
                followStartedActivities();
                followFinishedActivity();

                if (cloud != null) {
                    Device device = DeviceService.getInstance().getDevice();
                    if (device != null && device.activationCode != null && device.activatedAt == null) {
                        if (codeSeenAt < 0) {
                            codeSeenAt = virtualMillis;
                        } else if (virtualMillis - codeSeenAt > ACTIVATION_DELAY_MILLIS
                                && cloud.server.activate(device.activationCode)) {
                            say("the cloud's user activates code " + device.activationCode);
                            codeSeenAt = Long.MAX_VALUE / 2;
                        }
                    }
                }
            }
            printLog();

            if (mTask.isEmpty()) {
                say("the app has closed");
            } else {
                Activity shown = mTask.peek().activity();
                say("screen shown: " + shown.getClass().getSimpleName() + " -> " + saveScreen(frame, png));
            }
        } finally {
            while (!mTask.isEmpty()) {
                destroy(mTask.pop());
            }
            for (ServiceController<? extends Service> service : mServices.values()) {
                service.destroy();
            }
            if (cloud != null) {
                cloud.stop();
            }
        }
    }

    /**
     * What Android grants an app at install: below target 23 (no run-time permissions) every
     * permission that its manifest asks for.
     */
    public static void grantInstallPermissions(Application app) throws PackageManager.NameNotFoundException {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.applicationInfo.targetSdkVersion < Build.VERSION_CODES.M && info.requestedPermissions != null) {
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
    }

    /** The MAIN/LAUNCHER activity of the manifest. */
    private Intent launcherIntent() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(mApp.getPackageName());
        List<ResolveInfo> found = mApp.getPackageManager().queryIntentActivities(launch, PackageManager.MATCH_ALL);
        assertNotNull("no launcher activity in the manifest", found.isEmpty() ? null : found.get(0));
        launch.setClassName(mApp.getPackageName(), found.get(0).activityInfo.name);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return launch;
    }

    private void startScreen(Intent intent, int requestCode) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Screen below = mTask.peek();
        if (below != null && below.isResumed) {
            below.controller.pause();
            below.isResumed = false;
        }
        mTask.push(new Screen(Robolectric.buildActivity(type, intent).setup(), intent, requestCode));
        if (below != null) {
            below.controller.stop();
        }
    }

    /**
     * Activities the app started since the last step: its own ones are opened, others (Android
     * settings and the like) are named and, when a result is awaited, answered as cancelled.
     */
    private void followStartedActivities() throws ClassNotFoundException {
        Intent started;
        while ((started = shadowOf(mApp).getNextStartedActivity()) != null) {
            Screen top = mTask.peek();
            int requestCode = -1;
            ShadowActivity.IntentForResult forResult =
                    top == null ? null : shadowOf(top.activity()).peekNextStartedActivityForResult();
            if (forResult != null && forResult.intent == started) {
                shadowOf(top.activity()).getNextStartedActivityForResult();
                requestCode = forResult.requestCode;
            }

            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction()) && top != null) {
                allowPermissions(top, started);
                continue;
            }
            ResolveInfo resolved = mApp.getPackageManager().resolveActivity(started, 0);
            boolean isOwn = resolved != null && resolved.activityInfo != null
                    && mApp.getPackageName().equals(resolved.activityInfo.packageName);
            if (!isOwn) {
                say("the app asks Android for " + started + ": not part of this run");
                if (requestCode >= 0 && top != null) {
                    shadowOf(top.activity()).receiveResult(started, Activity.RESULT_CANCELED, null);
                }
                continue;
            }
            started.setClassName(mApp.getPackageName(), resolved.activityInfo.name);
            if ((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                say("new task: " + started.getComponent().getShortClassName());
                while (!mTask.isEmpty()) {
                    destroy(mTask.pop());
                }
            } else {
                say((top == null ? "start " : top.activity().getClass().getSimpleName() + " starts ")
                        + started.getComponent().getShortClassName()
                        + (requestCode >= 0 ? " (request " + requestCode + ")" : ""));
            }
            startScreen(started, requestCode);
        }
    }

    /**
     * Services the app started since the last step: its own ones are created on their first start
     * and get each start's intent, as Android does; one that stopped itself is destroyed. Others
     * are named and left.
     */
    private void followStartedServices() throws ClassNotFoundException {
        Intent started;
        while ((started = shadowOf(mApp).getNextStartedService()) != null) {
            ResolveInfo resolved = mApp.getPackageManager().resolveService(started, 0);
            if (resolved == null || resolved.serviceInfo == null
                    || !mApp.getPackageName().equals(resolved.serviceInfo.packageName)) {
                say("the app asks Android for service " + started + ": not part of this run");
                continue;
            }
            Class<? extends Service> type = Class.forName(resolved.serviceInfo.name).asSubclass(Service.class);
            ServiceController<? extends Service> service = mServices.get(type);
            if (service == null) {
                service = Robolectric.buildService(type, started).create();
                mServices.put(type, service);
            }
            say("start service " + type.getSimpleName());
            service.withIntent(started).startCommand(0, ++mStartId);
        }
        mServices.values().removeIf(service -> {
            boolean stopped = shadowOf(service.get()).isStoppedBySelf();
            if (stopped) {
                say("service " + service.get().getClass().getSimpleName() + " stops");
                service.destroy();
            }
            return stopped;
        });
    }

    /** A finished activity leaves the task; the one below gets its result and is resumed. */
    private void followFinishedActivity() {
        Screen top = mTask.peek();
        if (top == null || !top.activity().isFinishing()) {
            return;
        }
        mTask.pop();
        if (top.isResumed) {
            top.controller.pause();
            top.isResumed = false;
        }
        ShadowActivity done = shadowOf(top.activity());
        say(top.activity().getClass().getSimpleName() + " finishes with result " + done.getResultCode());
        Screen below = mTask.peek();
        if (below != null) {
            below.controller.restart();
            if (top.requestCode >= 0) {
                shadowOf(below.activity()).receiveResult(top.intent, done.getResultCode(), done.getResultIntent());
            }
            below.controller.resume();
            below.isResumed = true;
        }
        top.controller.stop().destroy();
    }

    /** Android's permission screen, where the user allows what the app asks for. */
    private void allowPermissions(Screen top, Intent request) {
        String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        say("the user allows " + String.join(", ", permissions));
        shadowOf(mApp).grantPermissions(permissions);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[permissions.length]);
        shadowOf(top.activity()).receiveResult(request, Activity.RESULT_OK, answer);
    }

    private void destroy(Screen screen) {
        if (screen.isResumed) {
            screen.controller.pause();
        }
        screen.controller.stop().destroy();
    }

    /** The app's Logger lines, and errors of any tag. */
    private void printLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (int i = mLogIndex; i < logs.size(); i++) {
            ShadowLog.LogItem item = logs.get(i);
            if (item.tag != null && (item.tag.startsWith("Logger ") || item.type >= Log.ERROR)) {
                System.out.println("[log] " + "VVDIWEA".charAt(Math.min(item.type, 7) - 1) + "/" + item.tag + ": " + item.msg);
                if (item.throwable != null) {
                    System.out.println("      " + item.throwable);
                }
            }
        }
        mLogIndex = logs.size();
    }

    /**
     * Draws the windows of the app (the activity and any dialog over it, centred) as a frame of
     * Android's ViewRootImpl does: with the frame time as drawing time, which view animations run by.
     */
    @SuppressWarnings("unchecked")
    private void drawWindows(Bitmap frame) throws Exception {
        int width = frame.getWidth();
        int height = frame.getHeight();
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.BLACK);

        Field viewsField = WindowManagerGlobal.class.getDeclaredField("mViews");
        viewsField.setAccessible(true);
        List<View> windows = new ArrayList<>((List<View>) viewsField.get(WindowManagerGlobal.getInstance()));
        for (View window : windows) {
            Object attachInfo = ReflectionHelpers.getField(window, "mAttachInfo");
            if (window.getWidth() == 0 || window.getHeight() == 0 || attachInfo == null) {
                continue;
            }
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            canvas.save();
            canvas.translate(Math.max(0, (width - window.getWidth()) / 2f), Math.max(0, (height - window.getHeight()) / 2f));
            window.draw(canvas);
            canvas.restore();
        }
    }

    /** The screen shown, as the next frame draws it, into a PNG. */
    private String saveScreen(Bitmap frame, File png) throws Exception {
        drawWindows(frame);

        File parent = png.getAbsoluteFile().getParentFile();
        parent.mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png.getAbsolutePath();
    }

    private static void say(String message) {
        System.out.println("[start] " + message);
    }
}
