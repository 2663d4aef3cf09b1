/*
 * Android started service that starts and stops a background process writing logcat output to a
 * file, driven by start and stop intent actions. The writer's process id is saved in
 * DeveloperPreferences, with -1 meaning none, so a later start or stop can end a writer left over
 * from an earlier instance. onStartCommand returns START_STICKY, and a redelivered null intent
 * does nothing.
 */
package de.valdario.viewneo.player.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import de.valdario.viewneo.player.services.shell.ProcessResult;
import de.valdario.viewneo.player.services.shell.commands.SystemCommands;
import de.valdario.viewneo.player.utilities.DeveloperPreferences;
import de.valdario.viewneo.player.utilities.Logger;

import java.util.Timer;

public class SaveLogCatService extends Service {
    private static final String TAG = SaveLogCatService.class.getSimpleName();
    public final static String SERVICE_ACTION_START_SERVICE = "de.valdario.viewneo.player.ACTION_START_TIMER_IN_SERVICE";
    public final static String SERVICE_ACTION_STOP_SERVICE = "de.valdario.viewneo.player.ACTION_STOP_TIMER_IN_SERVICE";
    public final static String KEY_SAVE_LOGCAT = "KEY_SAVE_LOGCAT";
    public final static String KEY_LOGCAT_PID = "KEY_LOGCAT_PID";
    private final Timer mTimer = new Timer();
    private DeveloperPreferences mDeveloperPreferences;
    /**
     * In-memory guard against starting a second writer from this instance; a new service instance
     * always begins false.
     */
    private boolean mRunning;

    public SaveLogCatService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mDeveloperPreferences = DeveloperPreferences.getInstance();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Logger.i(TAG, intent.toString());

            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case SERVICE_ACTION_START_SERVICE:
                        Logger.i(TAG, "START RUN");
                        if (!mRunning) {
                            mRunning = true;

                            // Ends any writer recorded from an earlier start before launching a
                            // new one, so only one writer's process id is kept.
                            int lastPid = mDeveloperPreferences.getLogCatLastPid();
                            Logger.d(TAG, "Last PID: " + lastPid);
                            if (lastPid > 0) {
                                SystemCommands.stopWritingLogCatToFile(lastPid);
                                mDeveloperPreferences.setLogCatLastPid(-1);
                            }

                            ProcessResult processResult = SystemCommands.startWritingLogCatToFile(getApplicationContext());
                            // The first output line is parsed as the process id; if parsing fails,
                            // the id is not saved and a later stop cannot end that writer.
                            if (processResult != null && !processResult.output.isEmpty()) {
                                try {
                                    int currentPid = Integer.parseInt(processResult.output.get(0));
                                    mDeveloperPreferences.setLogCatLastPid(currentPid);
                                    Logger.d(TAG, "Current PID: " + currentPid);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    case SERVICE_ACTION_STOP_SERVICE:
                        Logger.i(TAG, "STOP RUN");

                        // The stored PID is cleared from preferences after stopping.
                        int lastPid = mDeveloperPreferences.getLogCatLastPid();
                        Logger.d(TAG, "Last PID: " + lastPid);

                        if (lastPid > 0) {
                            SystemCommands.stopWritingLogCatToFile(lastPid);
                            mDeveloperPreferences.setLogCatLastPid(-1);
                        }
                        mRunning = false;
                        killService();
                        break;
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through start intents.
        return null;
    }

    @Override
    public void onDestroy() {
        mTimer.cancel();
        super.onDestroy();
    }

    /**
     * Cancels the timer and stops the service; onDestroy cancels it again, which Timer allows
     * without effect.
     */
    private void killService() {
        try {
            mTimer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopSelf();
    }
}
