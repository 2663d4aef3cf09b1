package de.valdario.viewneo.player.services.shell.commands;

import android.content.Context;

import de.valdario.viewneo.player.BuildConfig;
import de.valdario.viewneo.player.services.FileSystemService;
import de.valdario.viewneo.player.services.ShellService;
import de.valdario.viewneo.player.services.shell.ProcessResult;
import de.valdario.viewneo.player.utilities.Logger;

import java.io.File;

import org.joda.time.LocalDateTime;

/**
 * System commands sent through the root shell. Reads that need no root use ShellService.execute.
 */
public class SystemCommands {
    private static final String TAG = SystemCommands.class.getSimpleName();

    private static final String USB_MODE_FILE = "/sys/bus/platform/drivers/usb20_otg/force_usb_mode";
    private static final String SYSTEM_UI_PACKAGE = "com.android.systemui";

    public static void reboot() {
        ShellService.executeAsRoot("reboot");
    }

    /**
     * Reboots on a background thread after the given delay, so the caller (often the UI) goes on.
     */
    public static void rebootDelayed(final long delayMillis) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException e) {
                    return;
                }
                reboot();
            }
        }.start();
    }

    /**
     * A path is mounted when it is a mount point in /proc/mounts (the output is tokens).
     */
    public static boolean isExternalStorageMounted(String path) {
        ProcessResult result = ShellService.execute("cat /proc/mounts");
        return path != null && result.output.contains(path);
    }

    /**
     * Starts logcat writing to &lt;log dir&gt;/logcat.txt in the background. The first output token
     * is the PID of that process.
     */
    public static ProcessResult startWritingLogCatToFile(Context context) {
        File logDir = FileSystemService.getLogDir(context);
        if (logDir == null) {
            logDir = context.getFilesDir();
        }
        File logFile = new File(logDir, "logcat.txt");
        Logger.d(TAG, "logcat to " + logFile.getAbsolutePath());

        return ShellService.executeAsRoot("logcat -v time -f " + logFile.getAbsolutePath() + " > /dev/null 2>&1 &", "echo $!");
    }

    public static void stopWritingLogCatToFile(int pid) {
        if (pid > 0) {
            ShellService.executeAsRoot("kill " + pid);
        }
    }

    /**
     * Sets the clock with toolbox date (format yyyyMMdd.HHmmss) and tells the system about it.
     */
    public static void setSystemTime(LocalDateTime dateTime) {
        if (dateTime != null) {
            ShellService.executeAsRoot("date -s " + dateTime.toString("yyyyMMdd.HHmmss"),
                    "am broadcast -a android.intent.action.TIME_SET");
        }
    }

    /**
     * Switching automatic date and time off and on again makes the system fetch the network time.
     */
    public static void recheckAutomaticDateAndTime() {
        ShellService.executeAsRoot("settings put global auto_time 0", "settings put global auto_time 1");
    }

    public static void remountSystemForReadWrite() {
        ShellService.executeAsRoot("mount -o rw,remount /system");
    }

    public static void mount(String path) {
        if (path != null && !path.isEmpty()) {
            ShellService.executeAsRoot("mount " + path);
        }
    }

    public static void enableSystemUi() {
        ShellService.executeAsRoot("am startservice -n " + SYSTEM_UI_PACKAGE + "/.SystemUIService");
    }

    /**
     * Kills the system UI process (navigation and status bar).
     */
    public static void disableSystemUi() {
        ShellService.executeAsRoot("service call activity 42 s16 " + SYSTEM_UI_PACKAGE);
    }

    /**
     * USB mode 2 (device) lets a PC connect; the UI reads the same file and treats "2" as on.
     */
    public static void enableConnectToPc() {
        ShellService.executeAsRoot("echo 2 > " + USB_MODE_FILE);
    }

    /**
     * USB mode 1 (host) for sticks, dongles and RS232 adapters.
     */
    public static void disableConnectToPc() {
        ShellService.executeAsRoot("echo 1 > " + USB_MODE_FILE);
    }

    /**
     * Grants the player the permissions to change the system configuration (font scale) and the
     * system settings (rotation lock) it writes at boot.
     */
    public static void enableChangeSystemConfiguration() {
        String packageName = BuildConfig.class.getName().substring(0, BuildConfig.class.getName().lastIndexOf('.'));
        ShellService.executeAsRoot("pm grant " + packageName + " android.permission.CHANGE_CONFIGURATION",
                "appops set " + packageName + " WRITE_SETTINGS allow");
    }
}
