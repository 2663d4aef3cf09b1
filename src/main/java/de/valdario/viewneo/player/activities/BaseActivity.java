package de.valdario.viewneo.player.activities;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import de.valdario.viewneo.player.fragments.BaseFragment;
import de.valdario.viewneo.player.fragments.HelperFragment;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.LocalStorageService;
import de.valdario.viewneo.player.utilities.Logger;

import net.hockeyapp.android.FeedbackManager;

import java.util.HashMap;

/**
 * Base of the screens that the player starts for a result (setup and menu). They end with one of
 * the RESULT_* codes, which PlayerActivity acts on; REQUEST_CODE of each screen tells which one
 * answered.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * Back to the player, which shows the stored device's playlist.
     */
    public static final int RESULT_RETURN_TO_PLAYER = RESULT_FIRST_USER;
    /**
     * Close the app.
     */
    public static final int RESULT_EXIT_APP = RESULT_FIRST_USER + 1;
    /**
     * The device data was deleted; the player opens setup again.
     */
    public static final int RESULT_SET_UP_APP = RESULT_FIRST_USER + 2;
    /**
     * Restart the app (developer settings that take effect on a new start).
     */
    public static final int RESULT_RESTART_APP = RESULT_FIRST_USER + 3;

    /**
     * Manifest meta-data that holds the HockeyApp app identifier, as the HockeyApp SDK reads it.
     */
    static final String META_HOCKEY_APP_IDENTIFIER = "net.hockeyapp.android.appIdentifier";

    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * One store for all screens, so that each screen can drop the step or page the other saved.
     */
    private static final HashMap<String, HelperFragment> sSavedInstances = new HashMap<>();

    private BaseFragment mCurrentFragment;
    /**
     * While true (between onPause and onResume) no fragment transaction is committed, because the
     * state may already be saved and commit() would throw.
     */
    private boolean mIsTransactionLocked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every screen may be the first one to read a preference.
        LocalStorageService.getInstance().setup(getApplicationContext());
    }

    /**
     * Stores the fragment under the key; a null fragment removes the key, and so does a screen that
     * is finishing (it is not resumed, the next one starts afresh).
     */
    void saveInstanceState(BaseFragment fragment, String key) {
        if (fragment == null || isFinishing()) {
            removeSavedInstance(key);
            return;
        }
        HelperFragment holder = new HelperFragment();
        holder.setCurrentFragment(fragment);
        sSavedInstances.put(key, holder);
    }

    BaseFragment getSavedInstance(String key) {
        HelperFragment holder = sSavedInstances.get(key);
        return holder != null ? holder.getCurrentFragment() : null;
    }

    void removeSavedInstance(String key) {
        sSavedInstances.remove(key);
    }

    BaseFragment getCurrentFragment() {
        return mCurrentFragment;
    }

    /**
     * Replaces the content of the container with the fragment. Dropped while transactions are
     * locked, so the screen's onResume shows its saved fragment again instead.
     */
    void showFragment(BaseFragment fragment, int containerViewId) {
        if (fragment == null || mIsTransactionLocked || isFinishing()) {
            Logger.d(TAG, "showFragment skipped: " + fragment);
            return;
        }
        mCurrentFragment = fragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(containerViewId, fragment);
        transaction.commit();
    }

    void lockTransaction() {
        mIsTransactionLocked = true;
    }

    void unlockTransaction() {
        mIsTransactionLocked = false;
    }

    /**
     * Foreground-only registrations of the screens. The screens' fragments register their own bus
     * subscribers, so nothing is shared here yet.
     */
    void registerReceivers() {
        Logger.d(TAG, "registerReceivers: " + getClass().getSimpleName());
    }

    void unregisterReceivers() {
        Logger.d(TAG, "unregisterReceivers: " + getClass().getSimpleName());
    }

    void returnToPlayer() {
        finishWithResult(RESULT_RETURN_TO_PLAYER);
    }

    void exitAppFromStartedActivity() {
        finishWithResult(RESULT_EXIT_APP);
    }

    /**
     * Called after the device data was deleted, also from a worker thread.
     */
    void setUpAppFromStartedActivity() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishWithResult(RESULT_SET_UP_APP);
            }
        });
    }

    public void restartAppFromStartedActivity() {
        finishWithResult(RESULT_RESTART_APP);
    }

    /**
     * Opens the HockeyApp feedback screen, through which the user sends the logs.
     */
    public void sendFeedback() {
        FeedbackManager.register(this, getHockeyAppIdentifier());
        FeedbackManager.showFeedbackActivity(this);
    }

    /**
     * The companion service app relaunches a player that is not in front. While the network is set
     * up by hand the player leaves the front (Android settings), so the service app is told that
     * the player no longer listens to it, and the player starts itself on the next boot.
     */
    void pauseServiceApp() {
        Logger.d(TAG, "pauseServiceApp");
        LocalStorageService.getInstance().put(DeviceInfoService.KEY_SERVICE_APP_LISTENING, false);
    }

    String getHockeyAppIdentifier() {
        try {
            ApplicationInfo info = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return info.metaData.getString(META_HOCKEY_APP_IDENTIFIER, "");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    private void finishWithResult(int resultCode) {
        Logger.d(TAG, getClass().getSimpleName() + " finishes with result " + resultCode);
        setResult(resultCode);
        finish();
    }
}
