/*
 * Opens a developer dialog on a long press and maps its callbacks to device actions: rotating the
 * system, restarting the app or sending feedback. The fragment manager and activity come from the
 * constructor; if either is null, the steps that need it are skipped.
 */
package de.valdario.viewneo.player.listeners;

import android.support.v4.app.FragmentManager;
import android.view.View;

import de.valdario.viewneo.player.activities.BaseActivity;
import de.valdario.viewneo.player.dialogs.DeveloperDialog;
import de.valdario.viewneo.player.services.DeviceService;

public final class DeveloperDialogOnLongClickListener implements View.OnLongClickListener {

    private final FragmentManager mManager;
    private final BaseActivity mActivity;

    public DeveloperDialogOnLongClickListener(FragmentManager manager, BaseActivity activity) {
        mManager = manager;
        mActivity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        DeveloperDialog developerDialog = new DeveloperDialog();
        developerDialog.setListener(new DeveloperDialog.DeveloperMenuListener() {
            @Override
            public void onOkButtonPressed(boolean reboot, int orientation) {
                // A non-negative orientation takes precedence, so the system is rotated and the
                // reboot flag is ignored; e.g. orientation 0 with reboot true only rotates.
                if (orientation >= 0) {
                    DeviceService.getInstance()
                            .rotateSystem(mActivity, orientation, true);
                } else if (reboot && mActivity != null) {
                    mActivity.restartAppFromStartedActivity();
                }
            }

            @Override
            public void sendLogs() {
                if (mActivity != null) {
                    mActivity.sendFeedback();
                }
            }
        });
        if (mManager != null) {
            developerDialog.show(mManager, "developer_dialog");
        }

        // Returning true consumes the long press even when no dialog was shown, so no ordinary
        // click follows it.
        return true;
    }
}
