/*
 * Decides from the device's display timers whether the screen should be on, and switches the
 * display either with an RS-232 command over USB serial or through DisplayCommands. It remembers
 * the last display on/off state in local storage, and reads or sets the screen scale through
 * reflection on a platform display class when the config allows it. Most methods are static, read
 * DeviceInfoService's config on each call and take the device from the DeviceService singleton.
 * The instance itself holds only an overlay view object.
 */
package de.valdario.viewneo.player.services;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;

import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.cloud.DisplayTimer;
import de.valdario.viewneo.player.models.config.DeviceConfig;
import de.valdario.viewneo.player.services.shell.commands.DisplayCommands;
import de.valdario.viewneo.player.utilities.Logger;

import java.lang.reflect.Method;

public class DisplayService {
    private static final String TAG = DisplayService.class.getSimpleName();
    private static DisplayService sInstance;
    /**
     * Written by saveLastDisplayState and read by shouldReloadScreen.
     */
    private static final String KEY_LAST_DISPLAY_STATE = "KEY_LAST_DISPLAY_STATE";
    /**
     * Held as a plain Object; this class only stores and returns it.
     */
    private Object mOverlayView;

    private DisplayService() {
    }

    public static DisplayService getInstance() {
        if (sInstance == null) sInstance = new DisplayService();
        return sInstance;
    }

    public static void setInstance(DisplayService instance) {
        DisplayService.sInstance = instance;
    }

    /**
     * The display stays on unless display timers are used and none of them matches the current date and time
     */
    public static boolean shouldDisplayBeTurnedOn(Device device) {
        boolean displayShouldBeOn = true;

        if (device != null) {
            DeviceConfig config = DeviceInfoService.getDeviceConfig();

            // A null device, disabled display timers or an empty timer list leave the display on.
            // Otherwise it stays on only if at least one timer matches, e.g. two timers that both
            // miss the current time give false.
            if (config.display.canUseDisplayTimers && device.displayTimers.size() > 0) {
                displayShouldBeOn = false;

                for (DisplayTimer timer : device.displayTimers) {
                    if (isDisplayTimerInCurrentDateTime(timer)) {
                        displayShouldBeOn = true;
                        break;
                    }
                }
            }
        }

        return displayShouldBeOn;
    }

    /**
     * Without a valid system time every timer counts as active
     */
    private static boolean isDisplayTimerInCurrentDateTime(DisplayTimer timer) {
        boolean isTimerInCurrentDateTime = false;

        if (TimeService.isDateTimeValid(TimeService.getCurrentDateTime())) {
            // Weekdays is a bit mask; the timer applies when it shares a bit with the current
            // weekday value, and then the date range and the time range must both match as well.
            if (((timer.weekdays & TimeService.getCurrentWeekday()) != 0)) {
                if (TimeService.isCurrentDateInRange(timer.startDate, timer.endDate)) {
                    isTimerInCurrentDateTime = TimeService.isCurrentTimeInRange(timer.startTime, timer.endTime);
                }
            }
        } else {
            isTimerInCurrentDateTime = true;
        }

        return isTimerInCurrentDateTime;
    }

    /**
     * if last state of the display was off the screen has to be reloaded
     */
    public static boolean shouldReloadScreen() {
        // Defaults to true, so when nothing has been stored the state counts as ON and no reload
        // is requested.
        boolean lastDisplayState = LocalStorageService.getInstance().get(KEY_LAST_DISPLAY_STATE, true);

        Logger.i(TAG, "Last display state is " + (lastDisplayState ? "ON" : "OFF"));

        return !lastDisplayState;
    }


    public static void saveLastDisplayState(boolean isOn) {
        LocalStorageService.getInstance().put(KEY_LAST_DISPLAY_STATE, isOn);
    }

    /**
     * turns the display on
     */
    public static void turnDisplayOn() {
        DeviceConfig config = DeviceInfoService.getDeviceConfig();

        // Does nothing at all unless the config allows display timers. Serial is preferred when an
        // on-command is configured; otherwise DisplayCommands is used.
        if (config.display.canUseDisplayTimers) {
            if (config.system.serialCanUse && isRs232DisplayOnValid()) {
                Device device = DeviceService.getInstance().getDevice();
                UsbSerialService.getInstance().write(device.rs232DisplayOn, device.rs232Format);
            } else {
                DisplayCommands.getInstance().turnDisplayOn();
            }
        }
    }

    /**
     * turns the display off
     */
    public static void turnDisplayOff() {
        DeviceConfig config = DeviceInfoService.getDeviceConfig();

        // Mirrors turnDisplayOn with the off-command.
        if (config.display.canUseDisplayTimers) {
            if (config.system.serialCanUse && isRs232DisplayOffValid()) {
                Device device = DeviceService.getInstance().getDevice();
                UsbSerialService.getInstance().write(device.rs232DisplayOff, device.rs232Format);
            } else {
                DisplayCommands.getInstance().turnDisplayOff();
            }
        }
    }

    /**
     * Loads the screen scale
     *
     * @return Returns the current screen scale (-1 if not available)
     */
    public static int getScreenScale() {
        int screenScale = -1;
        DeviceConfig config = DeviceInfoService.getDeviceConfig();

        // Stays -1 when scaling is not allowed, the class cannot be loaded or any reflective call
        // fails.
        if (config.display.canScreenScale) {
            try {
                Class<?> clazz = Class.forName("android.os.DisplayOutputManager");
                Object instance = clazz.newInstance();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Method method = clazz.getMethod("getOverScan", int.class);
                    Rect rect = (Rect) method.invoke(instance, 0);
                    // The four overscan margins are averaged with integer division, e.g. 90, 90,
                    // 92, 92 give 364 / 4 = 91.
                    screenScale = (rect.left + rect.right + rect.top + rect.bottom) / 4;
                } else {
                    Method method = clazz.getMethod("getScreenScale", int.class);
                    // A null result would fail on unboxing, be caught below, and leave -1.
                    screenScale = (Integer) method.invoke(instance, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return screenScale;
    }

    /**
     * Set the given screen scale
     */
    public static void setScreenScale(int newScreenScale) {
        DeviceConfig config = DeviceInfoService.getDeviceConfig();

        if (config.display.canScreenScale) {
            int screenScale = getScreenScale();

            // Applies only when the current scale is readable, differs from the new one and the
            // new value lies in 1 to 100; 0, 101 or an unchanged value are ignored.
            if (screenScale > -1 && newScreenScale != screenScale && newScreenScale > 0 && newScreenScale <= 100) {
                try {
                    Class<?> clazz = Class.forName("android.os.DisplayOutputManager");
                    Object instance = clazz.newInstance();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Method method = clazz.getMethod("setOverScan", int.class, int.class, int.class);
                        // The same value is passed twice, once with second argument 0 and once
                        // with 1.
                        method.invoke(instance, 0, 0, newScreenScale);
                        method.invoke(instance, 0, 1, newScreenScale);
                    } else {
                        Method method = clazz.getMethod("setScreenScale", int.class, int.class);
                        // The older API receives the value twice, with first argument 0 and then
                        // 1.
                        method.invoke(instance, 0, newScreenScale);
                        method.invoke(instance, 1, newScreenScale);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Logs whether the rotation is locked, looked up via the internal RotationPolicy class
     */
    public static void enableOrientation(Context context) {
        Class<?> clazz = null;
        Method method = null;

        // Each later step runs only if the one before found its class or method; every failure is
        // only printed.
        try {
            clazz = Class.forName("com.android.internal.view.RotationPolicy");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        if (clazz != null) {
            try {
                method = clazz.getMethod("isRotationLocked", Context.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        if (method != null) {
            try {
                // Invoked with a null receiver, so this only works if isRotationLocked is static.
                Object result = method.invoke(null, context);
                Logger.d(TAG, "return: " + result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static boolean isRs232DisplayOnValid() {
        Device device = DeviceService.getInstance().getDevice();
        DeviceConfig config = DeviceInfoService.getDeviceConfig();
        // True only when a device exists, RS-232 is enabled for it and its on-command is
        // non-empty; serial use must also be allowed by the config.
        boolean isValueValid = device != null && device.isRs232Enabled && device.rs232DisplayOn != null && !device.rs232DisplayOn.isEmpty();

        return config.system.serialCanUse && isValueValid;
    }

    private static boolean isRs232DisplayOffValid() {
        Device device = DeviceService.getInstance().getDevice();
        DeviceConfig config = DeviceInfoService.getDeviceConfig();
        // Same checks as isRs232DisplayOnValid, for the off-command.
        boolean isValueValid = device != null && device.isRs232Enabled && device.rs232DisplayOff != null && !device.rs232DisplayOff.isEmpty();

        return config.system.serialCanUse && isValueValid;
    }

    public Object getOverlayView() {
        return mOverlayView;
    }

    public void setOverlayView(Object overlayView) {
        this.mOverlayView = overlayView;
    }
}
