/*
 * Handles the system boot broadcast and starts the player when the run-on-boot developer option is
 * set. It first remounts the SD card if needed and sets up local storage, because the developer
 * preferences are read from that storage. When the option is on, it prepares the device and then
 * calls the inherited startPlayer. Preparation enables system configuration changes, connects to
 * the network, clears a rotation lock mode and resets the font scale, and in debug builds also
 * enables the PC connection. When the option is off, nothing happens beyond logging.
 */
package de.valdario.viewneo.player.broadcastReceiver;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.provider.Settings;

import de.valdario.viewneo.player.BuildConfig;
import de.valdario.viewneo.player.services.FileSystemService;
import de.valdario.viewneo.player.services.LocalStorageService;
import de.valdario.viewneo.player.services.NetworkService;
import de.valdario.viewneo.player.services.shell.commands.SystemCommands;
import de.valdario.viewneo.player.utilities.DeveloperPreferences;
import de.valdario.viewneo.player.utilities.Logger;
import de.valdario.viewneo.player.utilities.SystemPreferences;

/**
 * Receiver that is called when device is booting up. If the run on boot
 * developer option is enabled, the player is started.
 */
public class BootUpBroadcastReceiver extends RestartBroadcastReceiver {

    private static final String TAG = BootUpBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        // A null intent, a null action or any action other than ACTION_BOOT_COMPLETED yields
        // false, so the receiver ignores every other broadcast.
        boolean isBootCompleted = (intent != null) && (intent.getAction() != null)
            && (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED));

        if (!isBootCompleted) {
            return;
        }

        // Runs before storage setup, so any storage on the SD card is in place before settings are
        // read.
        FileSystemService.remountSdCardIfNeeded(context);

        // Set up storage service before the preferences are read
        LocalStorageService localStorageService = LocalStorageService.getInstance();
        localStorageService.setup(context);

        DeveloperPreferences developerPreferences = DeveloperPreferences.getInstance();
        boolean isRunOnBoot = developerPreferences.isRunOnBootEnabled();

        Logger.d(TAG, "Run on boot enabled: " + isRunOnBoot);

        if (isRunOnBoot) {
            NetworkService networkService = NetworkService.getInstance(context);
            SystemCommands.enableChangeSystemConfiguration();
            networkService.connectToNetwork();
            disableForcedRotation(context);
            setDefaultFontSize();

            if (BuildConfig.DEBUG_MODE) {
                SystemCommands.enableConnectToPc();
            }

            // startPlayer can still decline to launch, depending on
            // DeviceInfoService.shouldStartPlayerSelf, so an enabled option does not guarantee a
            // launch.
            startPlayer(context);
        }
    }

    /**
     * Disable screen rotation lock at boot up if needed. If the "rotation_lock_mode" setting
     * is not 0, it is set to 0 and the user rotation is reset to 0.
     */
    private void disableForcedRotation(Context context) {

        // Without WRITE_SETTINGS the method leaves both settings untouched.
        boolean canChangeSystemSettings = context.checkCallingOrSelfPermission("android.permission.WRITE_SETTINGS")
                == PackageManager.PERMISSION_GRANTED;

        if (canChangeSystemSettings) {
            // The default of 1 means a device with no stored value is treated as locked, so both
            // values get written as 0.
            int lockMode = Settings.System.getInt(context.getContentResolver(), "rotation_lock_mode", 1);

            if (lockMode != 0) {
                Logger.i(TAG, "disableForcedRotation: " + lockMode);
                Settings.System.putInt(context.getContentResolver(), "rotation_lock_mode", 0);
                Settings.System.putInt(context.getContentResolver(), "user_rotation", 0);
            }
        }
    }

    /**
     * Sets font to default scale.
     */
    private void setDefaultFontSize() {
        SystemPreferences systemPreferences = SystemPreferences.getInstance();
        Configuration configuration = systemPreferences.getConfiguration();

        // A write happens only when the scale differs. For example, 1.15 is set back to 1 and
        // passed to updateSystemPreferences, while a scale of exactly 1 causes no write.
        if (configuration.fontScale != 1) {
            configuration.fontScale = 1;
            systemPreferences.updateSystemPreferences(configuration);
        }
    }
}
