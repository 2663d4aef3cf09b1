/*
 * Switches the display on and off through a lazily created singleton that writes to the fb0
 * framebuffer files with a root shell. Turning off blanks the display at once and disables the
 * framebuffer only if, five seconds later, the display has not been turned on again. The
 * isDisplayTurnedOn flag ties the two methods together.
 */
package de.valdario.viewneo.player.services.shell.commands;

import android.os.Handler;

import de.valdario.viewneo.player.services.ShellService;

public class DisplayCommands {
    private static final String TAG = NetworkCommands.class.getSimpleName();

    private static DisplayCommands sInstance;

    private boolean isDisplayTurnedOn = false;

    private DisplayCommands() {
        // singleton
    }

    public static DisplayCommands getInstance() {
        if (sInstance == null) {
            sInstance = new DisplayCommands();
        }
        return sInstance;
    }

    public void turnDisplayOn() {
        // The flag is set first, so an off-timer that is still pending sees it and skips its
        // disable step.
        this.isDisplayTurnedOn = true;
        ShellService.executeAsRoot("echo 0 > /sys/class/graphics/fb0/blank", "echo 1 > /sys/class/graphics/fb0/enable");
    }

    public void turnDisplayOff() {
        ShellService.executeAsRoot("echo 1 > /sys/class/graphics/fb0/blank");

        this.isDisplayTurnedOn = false;

        // new Handler() binds to the calling thread's Looper, so this method must run on a thread
        // that has one.
        final Handler handler = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // If turnDisplayOn ran during the delay, the framebuffer stays enabled.
                if (!isDisplayTurnedOn) {
                    ShellService.executeAsRoot("echo 0 > /sys/class/graphics/fb0/enable");
                }
            }
        };
        handler.postDelayed(r, 5000);

    }
}
