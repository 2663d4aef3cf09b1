/*
 * Moves a device from the older on-disk layout or an older device version to the current one, then
 * cleans up and either reboots or notifies a listener. A caller checks isMigrationNeeded() and
 * then calls startMigration(), which builds an old Device from the saved device or from the
 * activation key file and hands it to downloadDeviceSyncData(). That download runs on a background
 * thread, retries on connection errors, and ends in updateDevice(), which saves or wipes device
 * data, deletes legacy files and patches the hosts file. The retry budget and the old device are
 * instance state shared across those threads.
 */
package de.valdario.viewneo.player.services;

import android.content.Context;

import de.valdario.viewneo.player.events.UiBus;
import de.valdario.viewneo.player.events.logging.SystemRebootEvent;
import de.valdario.viewneo.player.models.cloud.ActivationKey;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.exception.DeviceIsNotActivatedException;
import de.valdario.viewneo.player.models.exception.DeviceNotFoundException;
import de.valdario.viewneo.player.models.exception.NoInternetException;
import de.valdario.viewneo.player.models.exception.PageNotFoundException;
import de.valdario.viewneo.player.models.exception.ServerErrorException;
import de.valdario.viewneo.player.models.exception.UnknownErrorException;
import de.valdario.viewneo.player.models.exception.ViewneoException;
import de.valdario.viewneo.player.services.shell.ProcessResult;
import de.valdario.viewneo.player.services.shell.commands.SystemCommands;
import de.valdario.viewneo.player.utilities.DeveloperPreferences;
import de.valdario.viewneo.player.utilities.Logger;
import de.valdario.viewneo.player.worker.sync.DeviceDownload;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.joda.time.LocalDateTime;

public class MigrationService {

//-----------------------------------------< Constants >------------------------------------------//

    private static final String TAG = MigrationService.class.getSimpleName();
    /**
     * Read with cat and appended to as root by the hosts methods below.
     */
    private static final String HOSTS_FILE_PATH = "/etc/hosts";

    /**
     * Created lazily by getInstance(context); the context passed on the first call fixes all four
     * legacy paths for the instance's lifetime.
     */
    private static MigrationService sInstance;

//-----------------------------------------< Attributes >-----------------------------------------//

    private final File mContentDir;
    /**
     * The legacy media folder; moveFilesToNewFilesDir() moves its direct entries into the download
     * dir.
     */
    private final File mMediaDir;
    /**
     * The activation key and buffer file must both exist before isMigrationNeeded() reports an
     * unactivated device as needing migration.
     */
    private final File mActivationKeyFile;
    private final File mBufferFile;

    /**
     * Version 1 marks a saved, activated device being updated and version 0 one rebuilt from the
     * key file; the PageNotFound branch and the reboot check read it.
     */
    private Device mOldDevice;
    private MigrationListener mListener;
    /**
     * Shared retry budget for every download attempt of this instance; it is decremented on each
     * retry and never reset, so at most five retries happen across all migrations.
     */
    private int mConnectionTries = 5;

//---------------------------------------< Constructor >------------------------------------------//

    /**
     * hidden constructor
     * <p>
     * use the getInstance() method to get the instance object of MigrationService
     */
    private MigrationService(Context context) {
        // get data dir for all application data
        File filesDir = FileSystemService.getFilesDir(context);
        // get private files dir
        File privateDir = FileSystemService.getPrivateFilesDir(context);

        // files and directories of the old version
        mActivationKeyFile = new File(privateDir, "activationkey.html");
        mBufferFile = new File(privateDir, "buffer.xml");
        mMediaDir = new File(filesDir, "media");
        mContentDir = new File(filesDir, "content");
    }

    public static MigrationService getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MigrationService(context);
        }
        return sInstance;
    }

    //---------------------------------------< setInstance >------------------------------------------//

    /**
     * set MigrationService object for mocked object for tests
     */
    public static void setInstance(MigrationService migrationService) {
        MigrationService.sInstance = migrationService;
    }

//------------------------------------------< checkHostsFile >--------------------------------------//

    public static boolean updateHostsFile() {
        Logger.d(TAG, "updateHostsFile()");

        // The marker searched for depends on white labelling: an address for white-labelled
        // devices, the brand word otherwise.
        boolean isWhiteLabeled = DeviceInfoService.isWhiteLabeled();
        boolean ret = true;

        ProcessResult result = ShellService.execute("cat " + HOSTS_FILE_PATH);
        // If cat yields no lines, ret stays true and the entries are appended.
        if (result.output.size() > 0) {
            for (String line : result.output) {
                if (isWhiteLabeled) {
                    if (line.contains("192.168.43.1")) ret = false;
                } else {
                    if (line.contains("viewneo")) ret = false;
                }
            }
        }

        // True means no marker line was found, so the entries are appended and the method returns
        // true; false means the file already had them and is left alone.
        if (ret) {
            addSetupIpAddressToHostsFile();
        }

        return ret;
    }

    private static void addSetupIpAddressToHostsFile() {
        // The system partition is remounted writable first so the root echo can append to
        // /etc/hosts.
        SystemCommands.remountSystemForReadWrite();
        ShellService.executeAsRoot("echo  \"127.0.0.1 localhost\\n192.168.43.1 viewneo.stick\" >> /etc/hosts");
    }

//-----------------------------------------< Methods >--------------------------------------------//

    public boolean isMigrationNeeded() {
        boolean l_ret = true;

        // An unactivated or missing device needs migration only when both legacy files exist; an
        // activated one only when smart playback is enabled and it lacks the current version.
        Device device = DeviceService.getInstance().getDevice();
        if (device == null || device.activatedAt == null) {
            // check for file (old version)
            boolean activationKeyExists = FileSystemService.fileExists(mActivationKeyFile);
            boolean bufferFileExists = FileSystemService.fileExists(mBufferFile);

            if (!(activationKeyExists && bufferFileExists)) {
                l_ret = false;
            }
        } else {
            if (!DeveloperPreferences.getInstance().isSmartPlaybackEnabled() ||
                    device.hasCurrentVersion()) {
                l_ret = false;
            }
        }

        return l_ret;
    }

    public void startMigration(Context context) {
        Logger.d(TAG, "startMigration");

        Device device = DeviceService.getInstance().getDevice();
        // An activated device on an older version is migrated in place: a copy tagged version 1 is
        // synced without touching files.
        if (device != null && device.activatedAt != null && !device.hasCurrentVersion()) {
            mOldDevice = new Device(device);
            mOldDevice.version = 1;
            downloadDeviceSyncData(context, mOldDevice);
        } else {
            // parse content of activation.html
            ActivationKey activationKey = new ActivationKey().fromJSON(FileSystemService.readFileContent(mActivationKeyFile));

            // A parsed key yields a version-0 device with the epoch as activation time, which is
            // saved before files are moved and sync starts, so the sync sees an activated device.
            if (activationKey != null) {
                mOldDevice = new Device();
                mOldDevice.secretKey = activationKey.secretKey;
                mOldDevice.activationCode = activationKey.activationCode;
                mOldDevice.version = 0;
                mOldDevice.activatedAt = new LocalDateTime(0);

                DeviceService.getInstance().saveDevice(mOldDevice);
                moveFilesToNewFilesDir(context);
                downloadDeviceSyncData(context, mOldDevice);
            } else {
                // Without a readable key there is nothing to migrate, so all device data is
                // deleted via updateDevice(null).
                updateDevice(context, null);
            }
        }
    }

    private void moveFilesToNewFilesDir(Context context) {
        // listFiles() gives null for a missing folder, hence the null checks before merging.
        File[] content = mContentDir.listFiles();
        File[] media = mMediaDir.listFiles();

        ArrayList<File> files = new ArrayList<>();
        if (content != null) files.addAll(Arrays.asList(content));
        if (media != null) files.addAll(Arrays.asList(media));

        for (File file : files) {
            String fileName = file.getName();
            // Only the last extension is stripped, so "clip.mp4" becomes "clip" and "a.b.mp4"
            // becomes "a.b".
            if (fileName.contains(".")) {
                fileName = fileName.substring(0, fileName.lastIndexOf('.'));
            }
            File newFile = new File(FileSystemService.getDownloadDir(context, "Internal"), fileName);
            Logger.d(TAG, file.getAbsolutePath() + " --> " + newFile.getAbsolutePath());
            file.renameTo(newFile);
        }
    }

    private void downloadDeviceSyncData(final Context context, final Device oldDevice) {
        // The argument 60 is passed to DeviceDownload as given; start(true) runs synchronously on
        // the new thread.
        final DeviceDownload mDeviceDownload = new DeviceDownload(context, 60);
        Thread thread = new Thread() {
            @Override
            public void run() {
                ArrayList<ViewneoException> result = mDeviceDownload.start(true);
                // A null or empty exception list counts as success and the synced device from
                // getSyncResult() is saved.
                if (result != null && result.size() > 0) {
                    for (ViewneoException viewneoException : result) {
                        Logger.e(TAG, "Exception: " + viewneoException.exception);

                        // Connection-type errors reconnect and retry on a fresh thread while
                        // budget remains; once it reaches zero the old device is kept. For
                        // example, after five failed retries the sixth failure calls
                        // updateDevice(context, oldDevice).
                        if (viewneoException instanceof NoInternetException ||
                                viewneoException instanceof UnknownErrorException ||
                                viewneoException instanceof ServerErrorException) {
                            if (mConnectionTries > 0) {
                                mConnectionTries--;
                                NetworkService.getInstance(context).connectToNetwork();
                                // The retry starts a new thread and this one returns, so attempts
                                // run one after another, not nested.
                                downloadDeviceSyncData(context, oldDevice);
                            } else {
                                updateDevice(context, oldDevice);
                            }
                            return;
                        } else if (viewneoException instanceof PageNotFoundException) {
                            // For a version-1 device a missing page turns off smart playback and
                            // retries without reconnecting, which also uses the shared budget.
                            if (mOldDevice.version == 1) {
                                DeveloperPreferences.getInstance().setSmartPlaybackEnabled(false);
                                if (mConnectionTries > 0) {
                                    mConnectionTries--;
                                    downloadDeviceSyncData(context, oldDevice);
                                    return;
                                }
                            }
                            updateDevice(context, oldDevice);
                            return;
                        } else if (viewneoException instanceof DeviceNotFoundException ||
                                viewneoException instanceof DeviceIsNotActivatedException) {
                            Logger.d(TAG, viewneoException.exception);
                            // The server does not know or has not activated this device, so local
                            // device data is wiped instead of saved.
                            updateDevice(context, null);
                            // exit loop
                            return;
                        }
                    }
                } else {
                    updateDevice(context, (Device) mDeviceDownload.getSyncResult().data);
                }
            }
        };
        thread.start();
    }

//--------------------------------------< setMigrationListener >----------------------------------//

    public void setMigrationListener(MigrationListener listener) {
        mListener = listener;
    }

//-------------------------------------< updateDevice >-------------------------------------------//

    /**
     * Update is finished, save server time and delete old files.
     *
     * @param newDevice       device from server or null
     */
    private void updateDevice(Context context, Device newDevice) {
        DeviceService deviceService = DeviceService.getInstance();

        Logger.d(TAG, "updateDevice() called with: newDevice = [" + newDevice + "]");

        // A server device stores its synchronisation time as server time before saving; a null
        // device triggers a full data wipe.
        if (newDevice != null) {
            TimeService.saveServerTime(newDevice.synchronizedAt);
            deviceService.saveDevice(newDevice);
        } else {
            deviceService.deleteAllData(context);
        }

        // delete old files
        deleteOldFiles(context);

        // update hosts file
        updateHostsFile();

        // check root access for automatic reboot
        if (RootService.getInstance().hasRootAccess() && "".isEmpty()
                && (mOldDevice == null || mOldDevice.version != 1)) {
            // A reboot is taken only with root access and when the old device is absent or not
            // version 1; otherwise the listener, if set, is told instead.
            Logger.d(TAG, "reboot device");
            UiBus.getInstance().post(new SystemRebootEvent("Migration"));
            SystemCommands.reboot();
        } else if (mListener != null) {
            mListener.onDeviceUpdated();
        }
    }

    /**
     * Delete all files that were used in old versions and now unused
     */
    private void deleteOldFiles(Context context) {
        // Legacy folders deleted under the files dir returned by getFilesDir().
        String[] directories = {
                "news",
                "mieterwerbung",
                "media",
                "content",
                "contboxx",
                "upgrades"
        };

        // These names are resolved against getPrivateFilesDir(), not the files dir used for the
        // folders above.
        String[] filesDirFiles = {
                "activationkey.html",
                "playlist.xml",
                "buffer.xml"
        };

        String[] privateDirectories = {
                "cache",
                "databases"
        };

        FileSystemService fileSystemService = FileSystemService.getInstance();

        String rootDir = FileSystemService.getPrivateDir(context).getAbsolutePath();

        // delete directories
        for (String directory : directories) {
            File directoryToDelete = new File(FileSystemService.getFilesDir(context), directory);
            fileSystemService.deleteRecursive(directoryToDelete);
        }

        for (String filesDirFile : filesDirFiles) {
            File fileToDelete  = new File(FileSystemService.getPrivateFilesDir(context), filesDirFile);
            fileSystemService.deleteRecursive(fileToDelete);
        }

        // delete everything out of private directories
        for (String privateDirectory : privateDirectories) {
            File directory = new File(rootDir, privateDirectory);
            // Only the contents of cache and databases are removed; the folders themselves remain.
            if (directory.isDirectory()) {
                for (File file : directory.listFiles()) {
                    fileSystemService.deleteRecursive(file);
                }
            }
        }
    }

//-----------------------------------------< interfaces >-----------------------------------------//

    public interface MigrationListener {
        /**
         * Called from the background thread that finished the migration when no reboot happens.
         */
        void onDeviceUpdated();
    }
}
