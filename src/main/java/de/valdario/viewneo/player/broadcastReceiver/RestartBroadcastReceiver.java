/*
 * Base for receivers that may relaunch the player activity. Subclasses call startPlayer once their
 * own conditions hold.
 */
package de.valdario.viewneo.player.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.valdario.viewneo.player.activities.PlayerActivity;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.utilities.Logger;

public abstract class RestartBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = RestartBroadcastReceiver.class.getSimpleName();

    void startPlayer(Context context) {
        // DeviceInfoService makes the launch decision. A false result means only the log line
        // below runs.
        boolean result = DeviceInfoService.getInstance(context).shouldStartPlayerSelf(context);
        Logger.d(TAG, "startPlayer(): should? " + result);
        if (result) {
            Intent startPlayerIntent = new Intent(context, PlayerActivity.class);
            // NEW_TASK lets a non-activity context start an activity. CLEAR_TASK removes the
            // task's existing activities, so the player starts as a fresh task without a
            // transition animation.
            startPlayerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(startPlayerIntent);
        }
    }
}
