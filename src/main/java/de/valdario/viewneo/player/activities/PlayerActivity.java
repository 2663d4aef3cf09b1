package de.valdario.viewneo.player.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.events.UiBus;
import de.valdario.viewneo.player.events.device.NewPlaylistAvailableEvent;
import de.valdario.viewneo.player.events.device.PlaylistConfigurationChangedEvent;
import de.valdario.viewneo.player.events.logging.AppCrashEvent;
import de.valdario.viewneo.player.events.logging.AppRestartEvent;
import de.valdario.viewneo.player.events.logging.LowMemoryEvent;
import de.valdario.viewneo.player.events.playlist.EmptyPlaylistImageShownEvent;
import de.valdario.viewneo.player.fragments.BaseFragment;
import de.valdario.viewneo.player.fragments.player.EmptyPlaylistFragment;
import de.valdario.viewneo.player.fragments.player.InteractiveFragment;
import de.valdario.viewneo.player.fragments.player.MainFragment;
import de.valdario.viewneo.player.fragments.player.PlayerFragment;
import de.valdario.viewneo.player.interfaces.player.TimeOutListener;
import de.valdario.viewneo.player.listeners.HockeyAppCrashManagerListener;
import de.valdario.viewneo.player.listeners.RestartListener;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.services.AnalyticsService;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.services.DisplayService;
import de.valdario.viewneo.player.services.LocalStorageService;
import de.valdario.viewneo.player.services.MigrationService;
import de.valdario.viewneo.player.services.SaveLogCatService;
import de.valdario.viewneo.player.services.UsbSerialService;
import de.valdario.viewneo.player.services.shell.commands.SystemCommands;
import de.valdario.viewneo.player.utilities.AlarmPlayer;
import de.valdario.viewneo.player.utilities.AnalyticsEventLogger;
import de.valdario.viewneo.player.utilities.DeveloperPreferences;
import de.valdario.viewneo.player.utilities.LocalEventLogger;
import de.valdario.viewneo.player.utilities.Logger;
import de.valdario.viewneo.player.views.overlay.LockOverlayView;
import de.valdario.viewneo.player.views.overlay.SystemUiHider;
import de.valdario.viewneo.player.worker.DisplayTimerObserver;
import de.valdario.viewneo.player.worker.SyncWorker;
import de.valdario.viewneo.player.worker.TimeWorker;

import net.hockeyapp.android.CrashManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The launcher. Without an activated device it opens setup; with one it shows the device's
 * playlist (the player, the empty-playlist image or the interactive website), keeps the sync
 * running and opens the menu on a key press. Setup and menu answer with the RESULT_* codes of
 * BaseActivity.
 */
public class PlayerActivity extends BaseActivity implements LockOverlayView.LockListener,
        TimeOutListener, EmptyPlaylistFragment.FragmentListener, RestartListener {

    private static final String TAG = PlayerActivity.class.getSimpleName();

    private View mFullscreenContent;
    private View mFreeEditionImage;
    private LockOverlayView mLockOverlayView;

    private Device mDevice;
    /**
     * True while setup or the menu is in front, so that neither is opened twice.
     */
    private boolean mIsScreenStarted;
    /**
     * Set when setup or the menu answered: the stored device may have changed.
     */
    private boolean mShouldReloadDevice;
    /**
     * Device workers: display timers and siren run while the player is in front.
     */
    private DisplayTimerObserver mDisplayTimerObserver;
    private AlarmPlayer mAlarmPlayer;
    private boolean mIsMigrating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_main);

        mFullscreenContent = findViewById(R.id.player_fullscreen_content);
        mFreeEditionImage = findViewById(R.id.player_free_edition_image);

        SystemUiHider.getInstance(mFullscreenContent).setup();

        setUpAppServices();
        setUpDeviceWorkers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        unlockTransaction();
        UiBus.getInstance().register(this);

        if (isFinishing() || mIsScreenStarted) {
            return;
        }

        if (mIsMigrating || startMigrationIfNeeded()) {
            return;
        }

        Device device = DeviceService.getInstance().getDevice();
        if (!isRegistered(device)) {
            Logger.i(TAG, "No activated device: open setup");
            startScreen(SetupActivity.class, SetupActivity.REQUEST_CODE);
            return;
        }

        if (mShouldReloadDevice || getCurrentFragment() == null) {
            mShouldReloadDevice = false;
            showDevice(device);
            // Replaced before the fragments resume, so that only the new fragment starts playing.
            getSupportFragmentManager().executePendingTransactions();
        }

        SystemUiHider.getInstance(mFullscreenContent).hide();
        if (DeviceInfoService.getDeviceConfig().system.canKillSystemUi) {
            SystemCommands.disableSystemUi();
        }
        SyncWorker.getInstance(this).startSynchronization();
        startDeviceWorkers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        lockTransaction();
        UiBus.getInstance().unregister(this);
        stopDeviceWorkers();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.i(TAG, "onActivityResult: request " + requestCode + ", result " + resultCode);
        mIsScreenStarted = false;
        mShouldReloadDevice = true;

        switch (resultCode) {
            case RESULT_EXIT_APP:
                exitApp();
                break;
            case RESULT_RESTART_APP:
                restartApp("Restart requested");
                break;
            case RESULT_RETURN_TO_PLAYER:
            case RESULT_SET_UP_APP:
                // onResume shows the stored device, or opens setup when it was deleted.
                break;
            default:
                // Setup left without an activated device: the app closes instead of reopening it.
                if (requestCode == SetupActivity.REQUEST_CODE
                        && !isRegistered(DeviceService.getInstance().getDevice())) {
                    exitApp();
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys go to the interactive website while it is shown.
        if (getCurrentFragment() instanceof InteractiveFragment) {
            return super.onKeyDown(keyCode, event);
        }
        openMenu();
        return true;
    }

    /**
     * A touch on the playlist of an interactive device opens its website.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mDevice != null
                && mDevice.isInteractionEnabled() && !mIsScreenStarted
                && !(getCurrentFragment() instanceof InteractiveFragment)) {
            showFragment(createInteractiveFragment(mDevice));
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        UiBus.getInstance().post(new LowMemoryEvent(level));
    }

    /**
     * The lock overlay or the interactive website was unlocked: the menu opens.
     */
    @Override
    public void onUnlock() {
        Logger.i(TAG, "onUnlock");
        openMenu();
    }

    /**
     * Nobody used the interactive website for its timeout: back to the playlist.
     */
    @Override
    public void onTimeout() {
        Logger.i(TAG, "onTimeout");
        hideLockOverlay();
        if (mDevice != null) {
            showFragment(createPlaylistFragment(mDevice));
        }
    }

    /**
     * The empty-playlist image was shown for its time: the stored device is looked at again.
     */
    @Override
    public void onTimerFinished() {
        Device device = DeviceService.getInstance().getDevice();
        if (isRegistered(device)) {
            showDevice(device);
        }
    }

    /**
     * Starts a new player in a new task; this one ends.
     */
    @Override
    public void restartApp(String errorMessage) {
        Logger.i(TAG, "restartApp: " + errorMessage);
        UiBus.getInstance().post(new AppRestartEvent(errorMessage,
                DeviceInfoService.getCpuUsage(), DeviceInfoService.getRamUsage(this)));
        SyncWorker.getInstance(this).stopSynchronization();
        hideLockOverlay();

        Intent intent = new Intent(this, PlayerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewPlaylistAvailable(NewPlaylistAvailableEvent event) {
        showDevice(event.device);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaylistConfigurationChanged(PlaylistConfigurationChangedEvent event) {
        showDevice(event.device);
    }

    /**
     * Loggers, crash reports and the logcat service, once per start of the player.
     */
    private void setUpAppServices() {
        Context context = getApplicationContext();
        LocalEventLogger.getInstance(context, UiBus.getInstance()).startLogging();
        AnalyticsEventLogger.getInstance(context, UiBus.getInstance(), AnalyticsService.getInstance());
        CrashManager.register(this, getHockeyAppIdentifier(), new HockeyAppCrashManagerListener(context));
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashLogger)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashLogger());
        }

        if (DeveloperPreferences.getInstance().isSaveLogCatEnabled()) {
            Intent intent = new Intent(context, SaveLogCatService.class);
            intent.setAction(SaveLogCatService.SERVICE_ACTION_START_SERVICE);
            startService(intent);
        }
    }

    /**
     * The clock (moved forward at start, saved every minute) and the display timers, once per start
     * of the player.
     */
    private void setUpDeviceWorkers() {
        TimeWorker.getInstance(LocalStorageService.getInstance()).startSavingTime();
        try {
            mDisplayTimerObserver = new DisplayTimerObserver(UiBus.getInstance(), DeviceService.getInstance());
            mDisplayTimerObserver.setListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startDeviceWorkers() {
        if (mDisplayTimerObserver != null) {
            mDisplayTimerObserver.startObservingDisplayTimers();
        }
        mAlarmPlayer = AlarmPlayer.getInstance(getApplicationContext());
        mAlarmPlayer.startListening();

        // The display timers send the device's RS232 commands over this connection.
        Device device = DeviceService.getInstance().getDevice();
        if (DeviceInfoService.getDeviceConfig().system.serialCanUse && device.isRs232Enabled) {
            UsbSerialService.getInstance().connect(getApplicationContext(), UiBus.getInstance(),
                    device.rs232BaudRate, device.rs232DataBits, device.rs232StopBits, device.rs232Parity);
        }
    }

    /**
     * Setup and the menu are used with the display on and without the siren.
     */
    private void stopDeviceWorkers() {
        if (mDisplayTimerObserver != null) {
            mDisplayTimerObserver.pauseObservingDisplayTimers();
            mDisplayTimerObserver.stopObservingDisplayTimers();
        }
        if (mAlarmPlayer != null) {
            mAlarmPlayer.stopListening();
        }
    }

    /**
     * The data of an older player is moved over before anything is shown; the player starts anew
     * when that is done (or the device reboots).
     */
    private boolean startMigrationIfNeeded() {
        MigrationService migrationService = MigrationService.getInstance(getApplicationContext());
        if (!migrationService.isMigrationNeeded()) {
            return false;
        }
        Logger.i(TAG, "Migration of the old player's data");
        mIsMigrating = true;
        migrationService.setMigrationListener(new MigrationService.MigrationListener() {
            @Override
            public void onDeviceUpdated() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        restartApp("Migration completed");
                    }
                });
            }
        });
        migrationService.startMigration(getApplicationContext());
        return true;
    }

    /**
     * A device counts as set up once the server has activated it; a registered device that waits
     * for activation goes through setup again.
     */
    private static boolean isRegistered(Device device) {
        return device != null && device.activatedAt != null;
    }

    private void showDevice(Device device) {
        if (device == null) {
            return;
        }
        mDevice = device;
        AlarmPlayer.getInstance(getApplicationContext()).setUp(device);
        mFreeEditionImage.setVisibility(device.isProEdition ? View.GONE : View.VISIBLE);

        BaseFragment current = getCurrentFragment();
        if (current instanceof InteractiveFragment) {
            ((MainFragment) current).updateDevice(device);
        } else {
            showFragment(createPlaylistFragment(device));
        }
    }

    private MainFragment createPlaylistFragment(Device device) {
        MainFragment fragment;
        if (device.playlist == null || device.playlist.playlistEntries == null
                || device.playlist.playlistEntries.isEmpty()) {
            EmptyPlaylistFragment emptyFragment = new EmptyPlaylistFragment();
            emptyFragment.setDeviceRotation(device.rotation);
            emptyFragment.setListener(this);
            UiBus.getInstance().post(new EmptyPlaylistImageShownEvent(device.playlist));
            fragment = emptyFragment;
        } else {
            fragment = new PlayerFragment();
        }
        fragment.setDevice(device);
        return fragment;
    }

    private MainFragment createInteractiveFragment(Device device) {
        InteractiveFragment fragment = new InteractiveFragment();
        fragment.setDevice(device);
        fragment.setTimeoutListener(this);

        LockOverlayView lockOverlayView = getLockOverlayView(device);
        if (lockOverlayView != null) {
            fragment.setLockOverlayView(lockOverlayView);
            lockOverlayView.lock();
            lockOverlayView.show();
            lockOverlayView.enableInteractiveMode();
        }
        return fragment;
    }

    /**
     * The overlay that keeps the user inside the interactive website, when the developer setting
     * asks for it and the app may draw over other apps.
     */
    private LockOverlayView getLockOverlayView(Device device) {
        boolean canDrawOverlays = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.canDrawOverlays(this);
        if (!canDrawOverlays || !DeveloperPreferences.getInstance().isLockScreenForInteractionEnabled()) {
            return null;
        }
        if (mLockOverlayView == null) {
            mLockOverlayView = new LockOverlayView(this);
            mLockOverlayView.setLockListener(this);
            DisplayService.getInstance().setOverlayView(mLockOverlayView);
        }
        mLockOverlayView.setUp(device);
        return mLockOverlayView;
    }

    private void hideLockOverlay() {
        if (mLockOverlayView != null) {
            mLockOverlayView.unlock();
            mLockOverlayView.hide();
        }
    }

    private void showFragment(MainFragment fragment) {
        super.showFragment(fragment, R.id.player_fragment_container);
    }

    private void openMenu() {
        startScreen(MenuActivity.class, MenuActivity.REQUEST_CODE);
    }

    private void startScreen(Class<?> screen, int requestCode) {
        if (mIsScreenStarted || isFinishing()) {
            return;
        }
        mIsScreenStarted = true;
        hideLockOverlay();
        startActivityForResult(new Intent(this, screen), requestCode);
    }

    private void exitApp() {
        Logger.i(TAG, "exitApp");
        SyncWorker.getInstance(this).stopSynchronization();
        hideLockOverlay();
        finish();
    }

    /**
     * Posts a crash with its stack trace for the event loggers, then hands it on to the handler it
     * replaced (crash reports, and Android, which ends the app).
     */
    private static class CrashLogger implements Thread.UncaughtExceptionHandler {

        private final Thread.UncaughtExceptionHandler mNextHandler = Thread.getDefaultUncaughtExceptionHandler();

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            UiBus.getInstance().post(new AppCrashEvent(Log.getStackTraceString(throwable)));
            if (mNextHandler != null) {
                mNextHandler.uncaughtException(thread, throwable);
            }
        }
    }
}
