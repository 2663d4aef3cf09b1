/*
 * Sends Android broadcasts with custom actions to request a screenshot, a reboot or an APK
 * install. Each call only sends the broadcast and returns, without any result or confirmation.
 */
package de.valdario.viewneo.player.services.shell.commands;

import android.content.Context;
import android.content.Intent;

import java.io.File;

public class IntentCommands {
    public static void takeScreenShot(Context context, File out) {
        // A null target file means no broadcast is sent at all.
        if (out != null) {
            Intent intent = new Intent();

            intent.setAction("php.intent.action.TAKE_SCREENSHOT");
            intent.putExtra("filePath", out.getAbsolutePath());

            context.sendBroadcast(intent);
        }
    }

    public static void reboot(Context context) {
        Intent intent = new Intent();

        intent.setAction("php.intent.action.REBOOT");

        context.sendBroadcast(intent);
    }

    public static void installApk(Context context, File apk, boolean keepAlive, String packageName, String activityName) {
        if (apk != null) {
            Intent intent = new Intent();

            intent.setAction("php.intent.action.UPDATE_APK");
            intent.putExtra("filePath", apk.getAbsolutePath());
            // "keep" is always sent, but the package and activity names are added only when they
            // are non-empty.
            intent.putExtra("keep", keepAlive);

            // Leaving out empty names means the receiver sees no extra at all instead of an empty
            // string.
            if(packageName != null && packageName.isEmpty() == false) {
                intent.putExtra("packageName", packageName);
            }

            if(activityName != null && activityName.isEmpty() == false) {
                intent.putExtra("activityName", activityName);
            }

            context.sendBroadcast(intent);
        }
    }
}
