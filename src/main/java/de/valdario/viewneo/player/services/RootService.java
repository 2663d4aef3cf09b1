package de.valdario.viewneo.player.services;

import de.valdario.viewneo.player.models.config.SystemConfig;
import de.valdario.viewneo.player.services.shell.ProcessResult;
import de.valdario.viewneo.player.utilities.Logger;

/**
 * Root Service
 * <p>
 * Asks su once whether the app runs as root and keeps the answer. A missing root access is asked
 * again when the device config says shouldRecheckRootAccess; a device config with canUseRoot off
 * never has root access.
 */
public class RootService {
    private static final String TAG = RootService.class.getSimpleName();

    private static RootService sInstance;

    private Boolean mHasRootAccess;

    private RootService() {
        // singleton
    }

    public static RootService getInstance() {
        if (sInstance == null) {
            sInstance = new RootService();
        }
        return sInstance;
    }

    public synchronized boolean hasRootAccess() {
        SystemConfig config = DeviceInfoService.getDeviceConfig().system;

        if (!config.canUseRoot) {
            return false;
        }

        if (mHasRootAccess == null || (!mHasRootAccess && config.shouldRecheckRootAccess)) {
            mHasRootAccess = askForRootAccess();
            Logger.i(TAG, "Root access: " + mHasRootAccess);
        }

        return mHasRootAccess;
    }

    /**
     * Runs "id" through su (not through executeAsRoot, which asks this service first). Root
     * answers with uid=0; a missing su gives no output.
     */
    private static boolean askForRootAccess() {
        ProcessResult result = ShellService.execute("su -c id");

        for (String token : result.output) {
            if (token.startsWith("uid=0")) {
                return true;
            }
        }
        return false;
    }
}
