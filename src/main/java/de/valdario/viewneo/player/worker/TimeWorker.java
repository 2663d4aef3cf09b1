/*
 * Keeps the system clock from falling behind the last time it saw. On start it reads the saved
 * time from local storage. If both the saved time and the clock are invalid, it sets the clock to
 * the build date; if the saved time is later than the clock, it sets the clock to the saved time;
 * either change also asks for automatic time to be rechecked. It then saves the system time every
 * 60 seconds on a single-thread scheduler. getInstance hands out one shared instance.
 */
package de.valdario.viewneo.player.worker;

import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.LocalStorageService;
import de.valdario.viewneo.player.services.TimeService;
import de.valdario.viewneo.player.services.shell.commands.SystemCommands;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDateTime;

public class TimeWorker {

  private static final String TAG = TimeWorker.class.getSimpleName();

  private static final int INTERVAL_DURATION = 60;
  private static final String KEY_SYSTEM_TIME = "KEY_SYSTEM_TIME";
  private static final TimeUnit INTERVAL_UNIT = TimeUnit.SECONDS;

  /**
   * Created by the first getInstance call; later calls return it and ignore their argument.
   */
  private static TimeWorker sInstance;
  private final ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);
  private final LocalDateTime mBuildDate;
  private final LocalStorageService mLocalStorageService;
  private ScheduledFuture mNextCheckHandler;
  private boolean mIsObserving = false;

  private TimeWorker(LocalStorageService localStorageService) {
    mLocalStorageService = localStorageService;
    mBuildDate = DeviceInfoService.getBuildDate();
  }

  public static TimeWorker getInstance(LocalStorageService localStorageService) {
    if (sInstance == null) {
      sInstance = new TimeWorker(localStorageService);
    }
    return sInstance;
  }

  public void startSavingTime() {
    if (!mIsObserving) {
      // Falls back to a fixed default when nothing is saved; the same yyyyMMdd.HHmmss pattern is
      // used for reading and writing.
      String savedTimeString = mLocalStorageService.get(KEY_SYSTEM_TIME, "20110101.000000");
      if (savedTimeString != null && !savedTimeString.isEmpty()) {
        LocalDateTime savedTime = TimeService.getLocalDateTime(savedTimeString, "yyyyMMdd.HHmmss");
        // The build date is used only when neither the saved time nor the current time passes
        // validation.
        if (!TimeService.isDateTimeValid(savedTime) && !TimeService.isDateTimeValid(LocalDateTime.now())) {
          SystemCommands.setSystemTime(mBuildDate);
          SystemCommands.recheckAutomaticDateAndTime();
        } else {
          long savedTimeMillis = TimeService.getTimeMillis(savedTime);
          long currentTimeMillis = TimeService.getTimeMillis(LocalDateTime.now());
          // A clock that is already ahead of the saved time is left alone.
          if (savedTimeMillis > currentTimeMillis) {
            SystemCommands.setSystemTime(savedTime);
            SystemCommands.recheckAutomaticDateAndTime();
          }
        }
      }
      mIsObserving = true;
      // An initial delay of 0 saves the time immediately, then once per minute.
      mNextCheckHandler = mScheduler.scheduleAtFixedRate(mSaveTimeRunnable, 0, INTERVAL_DURATION, INTERVAL_UNIT);
    }
  }


  private final Runnable mSaveTimeRunnable = new Runnable() {
    @Override
    public void run() {
      String currentTime = TimeService.getCurrentSystemDateTimeFormatted("yyyyMMdd.HHmmss");
      mLocalStorageService.put(KEY_SYSTEM_TIME, currentTime);
    }
  };

  public void stopSavingTime() {
    if (mNextCheckHandler != null && mIsObserving) {
      mNextCheckHandler.cancel(false);
      mIsObserving = false;
    }
  }

}
