/*
 * Collects device facts for the player: CPU load and frequency, RAM and storage use, screen size,
 * the device ID, installed launcher apps, and whether the player should bring itself to the
 * foreground. Most queries are static, stateless reads of system services, procfs/sysfs files or
 * StatFs; failures are caught and turned into 0, null or an empty string. One lazily created
 * shared instance holds the ActivityManager and display metrics captured at construction, which
 * the screen-size getters and the foreground and service checks read. shouldStartPlayerSelf
 * combines the foreground check, the service-app check and a flag kept in local storage into one
 * start decision.
 */
package de.valdario.viewneo.player.services;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;

import de.valdario.viewneo.player.BuildConfig;
import de.valdario.viewneo.player.models.config.DeviceConfig;
import de.valdario.viewneo.player.services.info.DeviceModelProvider;
import de.valdario.viewneo.player.utilities.Closer;
import de.valdario.viewneo.player.utilities.Logger;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;

public class DeviceInfoService {

    private static final String TAG = DeviceInfoService.class.getSimpleName();

    private static final long KB = 1024;
    /**
     * Used only to turn totalMem bytes into MiB in getRamTotal.
     */
    private static final long MB = KB * KB;
    /**
     * Gap between the two /proc/stat reads in getCpuUsage; a longer gap gives a steadier figure
     * but blocks the caller for longer.
     */
    private static final long CPU_SAMPLE_INTERVAL_MS = 360;
    public final static String VIEWNEO_SERVICE_PACKAGE_NAME = "de.valdario.viewneo.serviceapp";
    /**
     * Local storage key for a boolean flag; shouldStartPlayerSelf reads it with a default of
     * false.
     */
    public static final String KEY_SERVICE_APP_LISTENING = "KEY_SERVICE_APP_LISTENING";

    private static DeviceInfoService sInstance;
    private final ActivityManager mActivityManager;
    private final DisplayMetrics mDisplayMetrics = new DisplayMetrics();
    /**
     * Set once in the constructor and possibly enlarged there; stays 0 if the display could not be
     * read.
     */
    private int mDisplayHeight;
    private int mDisplayWidth;

    /**
     * If any step throws, the exception is only printed and the screen sizes keep whatever was set
     * so far, possibly 0.
     */
    private DeviceInfoService(Context context) {
        mActivityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            WindowManager wm = (WindowManager)
                    context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                if (display != null) {
                    display.getMetrics(mDisplayMetrics);
                    mDisplayHeight = mDisplayMetrics.heightPixels;
                    mDisplayWidth = mDisplayMetrics.widthPixels;
                    // A height that is not a multiple of 10 is taken as reduced by the navigation
                    // bar, so the bar height is added back: 1848 plus a 72 px bar gives 1920. A
                    // height of 1080 is left unchanged.
                    if (mDisplayHeight % 10 != 0) {
                        mDisplayHeight = mDisplayHeight + getNavigationBarHeight(context);
                    }
                    if (mDisplayWidth % 10 != 0) {
                        // The width is corrected with the same navigation bar height, for screens
                        // where the bar sits at the side.
                        mDisplayWidth = mDisplayWidth + getNavigationBarHeight(context);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first call's context is used; later calls return the same instance and ignore their
     * argument.
     */
    public static DeviceInfoService getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DeviceInfoService(context);
        }
        return sInstance;
    }

    /**
     * Replaces the shared instance, so later getInstance calls return the one given here; passing
     * null makes the next getInstance build a new one.
     */
    public static void setInstance(DeviceInfoService component) {
        sInstance = component;
    }

    public static DeviceConfig getDeviceConfig() {
        return DeviceModelProvider.getInstance().getDeviceConfig();
    }

    public static PackageInfo getAppInfo(Context context) {
        return getAppInfo(context, getAppPackageName(context));
    }

    public static PackageInfo getServiceAppInfo(Context context) {
        return getAppInfo(context, VIEWNEO_SERVICE_PACKAGE_NAME);
    }

    public static String getAppPackageName(Context context) {
        return context != null ? context.getPackageName() : null;
    }

    /**
     * Any exception, including a missing package or a null context, is swallowed and gives null,
     * so callers must check for null.
     */
    public static PackageInfo getAppInfo(Context context, String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
        }
        return packageInfo;
    }

    public static boolean isViewneoPlayerLauncher() {
        // The result depends only on this fixed string, so it is the same on every call;
        // shouldStartPlayerSelf and isWhiteLabeled rely on it.
        return "standard".toLowerCase().contains("launcher");
    }

    public static int getCpuUsage() {
        RandomAccessFile reader = null;
        try {
            reader = new RandomAccessFile("/proc/stat", "r");
            String load = reader.readLine();

            // The aggregate line starts with "cpu" and two spaces, so toks[1] is empty and the
            // counters start at toks[2]: user, nice, system, idle (toks[5]), iowait, irq, softirq.
            String[] toks = load.split(" ");

            long idle1 = Long.parseLong(toks[5]);
            long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7])
                    + Long.parseLong(toks[8]);

            // The second sample is taken a moment later, so that the counters have moved on.
            Thread.sleep(CPU_SAMPLE_INTERVAL_MS);

            // Seeking back to the start rereads the file, which the kernel regenerates with fresh
            // counters.
            reader.seek(0);
            load = reader.readLine();

            toks = load.split(" ");

            long idle2 = Long.parseLong(toks[5]);
            long cpu2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7])
                    + Long.parseLong(toks[8]);

            // The share of the time between the samples that the CPUs were busy.
            return Math.round(100f * ((float)(cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1))));

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            Closer.close(reader);
        }
        return 0;
    }

    public static int getRamUsage(Context context) {
        ActivityManager.MemoryInfo memInfo = getMemoryInfo(context);

        int usedPercentage = 0;
        try {
            // Multiplying by 100L before dividing keeps integer precision: 1.5 GiB available of 4
            // GiB gives 62. This is the used share of memory. A zero totalMem throws, which
            // is caught, and 0 is returned.
            usedPercentage = (int)(100L * (memInfo.totalMem - memInfo.availMem) / memInfo.totalMem);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return usedPercentage;
    }

    private static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        return memInfo;
    }

    /**
     * Both storage totals are in bytes for the primary external storage directory and are 0 if
     * StatFs fails.
     */
    public static double getTotalStorage() {
        return getTotalStorageSize(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public static double getFreeStorage() {
        return getFreeStorageSize(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public static double getUsedStorage() {
        // Free counts only blocks available to apps, so used also includes any reserved blocks;
        // the two StatFs reads happen one after the other.
        return getTotalStorage() - getFreeStorage();
    }

    private static double getFreeStorageSize(String path) {
        double storageSize = 0;
        try {
            StatFs statFs = new StatFs(path);
            storageSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                    ? (statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong())
                    : ((long)statFs.getAvailableBlocks() * statFs.getBlockSize());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return storageSize;
    }

    private static double getTotalStorageSize(String path) {
        double storageSize = 0;
        try {
            StatFs statFs = new StatFs(path);
            storageSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                    ? (statFs.getBlockCountLong() * statFs.getBlockSizeLong())
                    : ((long)statFs.getBlockCount() * statFs.getBlockSize());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return storageSize;
    }


    public static int getUptime() {
        // Seconds since boot from uptimeMillis, which does not count time in deep sleep.
        return (int) (SystemClock.uptimeMillis() / 1000);
    }

    @SuppressLint("HardwareIds")
    public static String getUUID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static LocalDateTime getBuildDate() {
        return new LocalDateTime(1495461473793L);
    }

    public static boolean isWhiteLabeled() {
        // Needs both fixed-string checks to pass, so it can only be true when
        // isViewneoPlayerLauncher is.
        return isViewneoPlayerLauncher() && "standard".toLowerCase().contains("white");
    }

    public static List<ResolveInfo> getAllApps(Context context) {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Returns every activity that can appear in a launcher (MAIN action with LAUNCHER
        // category), which may include this app.
        return context.getPackageManager().queryIntentActivities(mainIntent, 0);
    }

    public static List<ResolveInfo> getAllAppsWithoutViewneo(Context context) {
        List<ResolveInfo> infoList = getAllApps(context);
        List<ResolveInfo> appList = new ArrayList<>();
        if (infoList != null) {
            for (ResolveInfo info : infoList) {
                // Drops null entries and packages whose name contains "viewneo", unless the name
                // also contains "fix": "a.viewneo.fix" is kept, "de.valdario.viewneo.player" is
                // dropped.
                if (info != null && info.activityInfo != null && info.activityInfo.packageName != null
                        && (!info.activityInfo.packageName.contains("viewneo") || info.activityInfo.packageName.contains("fix"))) {
                    appList.add(info);
                }
            }
        }
        return appList;
    }

    public static double getTotalExternalStorageSize() {
        // The SD card path comes from the device config; a null or empty path gives 0 without
        // touching StatFs.
        String path = getDeviceConfig().system.externalSdCardPath;
        return path != null && !path.isEmpty() ? getTotalStorageSize(path) : 0;
    }

    public static double getFreeExternalStorageSize() {
        String path = getDeviceConfig().system.externalSdCardPath;
        return path != null && !path.isEmpty() ? getFreeStorageSize(path) : 0;
    }
    
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();

        // Looks up the platform's own navigation_bar_height dimension; an id of 0 means it is not
        // defined, and 0 px is returned.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        int height = 0;
        if (resourceId > 0) {
            height = resources.getDimensionPixelSize(resourceId);
        }
        return height;
    }

    public static long getRamTotal(Context context) {
        ActivityManager.MemoryInfo memInfo = getMemoryInfo(context);
        // Integer division truncates to whole MiB: 2,147,483,648 bytes gives 2048.
        return memInfo.totalMem / MB;
    }

    public static int getCurrentCpuFrequency() {
        int freq = 0;
        // The file holds kHz, so dividing by 1000 gives MHz. Unreadable or unparsable content yields 0.
        String freqStr = FileSystemService.readFileContent("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
        try {
            freq = Integer.parseInt(freqStr.replace("\n", "").replace(" ", ""));
            freq = freq/1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return freq;
    }

    public static int getMaxCpuFrequency() {
        int freq = 0;
        // Like the current frequency, the value is in kHz and reported in MHz: 1800000 gives 1800;
        // a null or non-numeric read ends in the catch and gives 0.
        String freqStr = FileSystemService.readFileContent("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        try {
            freq = Integer.parseInt(freqStr.replace("\n", "").replace(" ", ""));
            freq = freq/1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return freq;
    }

    /**
     * Returns the live metrics object filled in the constructor, so changes made by a caller are
     * visible to getDpi.
     */
    public DisplayMetrics getDisplayMetrics() {
        return mDisplayMetrics;
    }

    public int getDpi() {
        return mDisplayMetrics.densityDpi;
    }

    public int getScreenHeight() {
        return mDisplayHeight;
    }

    public int getScreenWidth() {
        return mDisplayWidth;
    }

    /**
     * Returns the shorter side of the corrected screen, so 1920 by 1080 gives 1080 in either
     * orientation.
     */
    public int getMinScreenHeight() {
        int height = getScreenHeight();
        int width = getScreenWidth();
        return height > width ? width : height;
    }

    public boolean shouldStartPlayerSelf(Context context) {
        // start only if the player is not the launcher, is not already on top (checked only with
        // BuildConfig.RUN_ON_BOOT) and no listening service app is running
        boolean isViewneoPlayerAppOnTop = BuildConfig.RUN_ON_BOOT && isViewneoPlayerAppOnTop(context);
        boolean isViewneoPlayerLauncher = isViewneoPlayerLauncher();
        boolean isServiceAppRunning = isViewneoServiceInstalled(context) && isViewneoServiceRunning();
        // An unset flag reads as false, so without the stored flag a running service app does not
        // stop the player from starting.
        boolean isServiceAppListening = LocalStorageService.getInstance().get(KEY_SERVICE_APP_LISTENING, false);

        boolean shouldStart = !isViewneoPlayerLauncher && !isViewneoPlayerAppOnTop && !(isServiceAppRunning && isServiceAppListening);
        Logger.d(TAG, "shouldStartPlayer: Player on top: " + isViewneoPlayerAppOnTop);
        Logger.d(TAG, "shouldStartPlayer: Player is launcher: " + isViewneoPlayerLauncher);
        Logger.d(TAG, "shouldStartPlayer: Service running: " + isServiceAppRunning);
        Logger.d(TAG, "shouldStartPlayer: Service listening: " + isServiceAppListening);
        Logger.d(TAG, "shouldStartPlayer: should? " + shouldStart);
        return shouldStart;
    }

    private boolean isViewneoPlayerAppOnTop(Context context) {
        String packageName = getProcessPackageName(context);

        // An empty result from getProcessPackageName fails the check; contains also matches
        // process names with a suffix, such as the package name followed by ":sub".
        return packageName != null && packageName.contains(getAppPackageName(context));
    }

    private boolean isViewneoServiceInstalled(Context context) {
        return isPackageInstalled(context, VIEWNEO_SERVICE_PACKAGE_NAME);
    }

    public boolean isViewneoServiceRunning() {
        return isServiceRunning("de.valdario.viewneo.serviceapp.service.RunningCheckService");
    }

    private boolean isServiceRunning(String serviceClassName) {
        boolean isRunning = false;
        // Looks at no more than 100 running services.
        List<ActivityManager.RunningServiceInfo> runningServiceInfoList = mActivityManager.getRunningServices(100);
        if (runningServiceInfoList != null && runningServiceInfoList.size() > 0) {
            for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServiceInfoList) {
                // A service counts as found when either its process name or its component's class
                // name equals the given name.
                if (runningServiceInfo.process.equals(serviceClassName)) {
                    isRunning = true;
                    break;
                }
                if (runningServiceInfo.service.getClassName().equals(serviceClassName)) {
                    isRunning = true;
                    break;
                }
            }
        }

        return isRunning;
    }

    private boolean isPackageInstalled(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        try {
            // Only NameNotFoundException means not installed; other exceptions reach the caller.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns the package name of the foreground app, using the API available
     * for the running Android version.
     */
    private String getProcessPackageName(Context context) {
        // Stays empty when no entry is found or any call throws, and the caller treats that as not
        // on top.
        String currentPackageName = "";

        try {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
                final List<ActivityManager.RunningAppProcessInfo> tasks = mActivityManager.getRunningAppProcesses();
                if (tasks != null && tasks.size() > 0) {
                    // On Android 5.0 and 5.1 the first entry of the running process list is used
                    // as the foreground app.
                    currentPackageName = tasks.get(0).processName;
                }
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                // Above 5.1 the AndroidProcesses library supplies the foreground apps, and the
                // first one is taken.
                final List<AndroidAppProcess> processes = AndroidProcesses.getRunningForegroundApps(context);
                if (processes.size() > 0) {
                    final AndroidAppProcess appProcess = processes.get(0);
                    currentPackageName = appProcess.getPackageName();
                }
            } else {
                // Below 5.0 the top activity of the most recent task is used; an empty list throws
                // in get(0), which the catch turns into an empty name.
                List<ActivityManager.RunningTaskInfo> runningTasks = mActivityManager.getRunningTasks(1);

                if (runningTasks != null) {
                    ActivityManager.RunningTaskInfo taskInfo = runningTasks.get(0);
                    ComponentName componentInfo = taskInfo.topActivity;
                    currentPackageName = componentInfo.getPackageName();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentPackageName;
    }
}
