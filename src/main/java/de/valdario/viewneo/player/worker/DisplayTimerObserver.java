/*
 * Checks every 15 seconds, on a single-thread scheduler, whether DisplayService wants the current
 * device's display on. If so it turns the display on directly; if not it posts an off event and
 * switches the display off five seconds later through a Handler. Counters cap each direction at
 * five calls in a row, and at the end of a run they save the state, and on the way on they may
 * also trigger a restart through the RestartListener. Pausing forces the display on, stops the
 * checks and resumes them after a one-minute countdown. The check, the delayed turn-off and
 * turnDisplayOn all lock on the observer because they run on different threads.
 */
package de.valdario.viewneo.player.worker;

import android.os.CountDownTimer;
import android.os.Handler;

import de.valdario.viewneo.player.events.display.DisplayStateEvent;
import de.valdario.viewneo.player.listeners.RestartListener;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.services.DisplayService;
import de.valdario.viewneo.player.utilities.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class DisplayTimerObserver {

  private static final String TAG = DisplayTimerObserver.class.getSimpleName();

  /**
   * Seconds between checks, and also the initial delay, so the first check runs 15 s after
   * observing starts.
   */
  private static final int INTERVAL_DURATION = 15;
  /**
   * Seconds between posting the off event and the real switch-off; the same value is passed into
   * the off event.
   */
  private static final int INTERVAL_DURATION_POST_DELAYED = 5;
  private static final TimeUnit INTERVAL_UNIT = TimeUnit.SECONDS;

  private final DisplayStateEvent mDisplayOnStateEvent;
  private final DisplayStateEvent mDisplayOffStateEvent;
  /**
   * One thread, so checks never overlap one another.
   */
  private final ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);
  /**
   * Bound to the looper of the thread that constructs the observer, so the delayed turn-off runs
   * on that thread.
   */
  private final Handler mPostHandler = new Handler();
  private final DeviceService mDeviceService;

  // Turns display ON or OFF if needed.
  private final Runnable mCheckRunnable = new Runnable() {
    @Override
    public void run() {
      synchronized (DisplayTimerObserver.this) {
      Device device = mDeviceService.getDevice();
      if (device != null) {

        boolean shouldDisplayBeTurnedOn = DisplayService.shouldDisplayBeTurnedOn(device);
          Logger.d(TAG, "Display should be turned " + (shouldDisplayBeTurnedOn ? "ON": "OFF") + " and is " + (mIsDisplayOn ? "ON" : "OFF"));
        if (shouldDisplayBeTurnedOn) {

          // turnDisplayOn raises mTurnOnCounter, so at most five turn-on calls happen in a row
          // until a turn-off resets the counter.
          if (mTurnOnCounter < 5) {

            turnDisplayOn();

            // After the fourth attempt, save the state and reload the screen if needed
            if (mTurnOnCounter == 4) {

              if (DisplayService.shouldReloadScreen()) {

                // Save we turned the display on and do the screen reload
                DisplayService.saveLastDisplayState(true);
                if (mListener != null) {
                  mListener.restartApp("Reload screen");
                }
              } else {
                // Save we turned the display on
                DisplayService.saveLastDisplayState(true);
              }
            }
          }
        } else {

          if (mTurnOffCounter < 5) {
            turnDisplayOff();

            // After the fourth attempt, save we turned the display off
            if (mTurnOffCounter == 4) {
              DisplayService.saveLastDisplayState(false);
            }
          }
        }
      }
      }
    }
  };

  // counts the attempts to turn the display on
  private int mTurnOnCounter;

  // counts the attempts to turn the display off
  private int mTurnOffCounter;

  // state of the display (on/off)
  private volatile boolean mIsDisplayOn;

  // the restart listener
  private RestartListener mListener;

  private ScheduledFuture mNextCheckHandler;

  private boolean mIsObserving = false;

  private CountDownTimer mRestartCheckingTimer;

  private final EventBus mBus;

  /**
   * Always throws; only the two-argument constructor builds a usable observer.
   */
  public DisplayTimerObserver() throws Exception {
    throw new Exception("Use DisplayTimerObserver(DisplayService displayService, DeviceService deviceService,LogService logService)");
  }

  public DisplayTimerObserver(EventBus bus, DeviceService deviceService) throws Exception {

    if (bus == null) {
      throw new Exception("Bus should not be null!");
    }

    if (deviceService == null) {
      throw new Exception("Device service should not be null!");
    }

    mBus = bus;
    mDeviceService = deviceService;
    mDisplayOnStateEvent = new DisplayStateEvent(true, 0);
    mDisplayOffStateEvent = new DisplayStateEvent(false, INTERVAL_DURATION_POST_DELAYED);

    // A 60-second countdown that ticks each second and is started by pauseObservingDisplayTimers;
    // when it finishes, the checks resume. A tick with 59000 ms left logs 59 sec.
    mRestartCheckingTimer = new CountDownTimer(60 * 1000, 1000) {

      public void onTick(long millisUntilFinished) {
        Logger.v(TAG, "To restart checking " + millisUntilFinished / 1000 + " sec");
      }

      public void onFinish() {
        startObservingDisplayTimers();
      }
    };
  }

  public void setListener(RestartListener mRestartListener) {
    mListener = mRestartListener;
  }

  private void turnDisplayOff() {
    mBus.post(mDisplayOffStateEvent);
    // Leaves a 5-second gap between the off event and the real switch-off.
    mPostHandler.postDelayed(mTurnOffRunnable, INTERVAL_DURATION_POST_DELAYED * 1000);
  }

  // Turns display off after given amount of time post CheckRunnable runs.
  private final Runnable mTurnOffRunnable = new Runnable() {
    @Override
    public void run() {
      synchronized (DisplayTimerObserver.this) {
        // Skips the switch-off if observing stopped during the delay, for example after a pause.
        if (mIsObserving) {
          DisplayService.turnDisplayOff();
          mIsDisplayOn = false;
          mTurnOnCounter = 0;
          mTurnOffCounter += 1;
          Logger.v(TAG, "turnDisplayOff()");
        }
      }
    }
  };

  /**
   * Called from a check on the scheduler thread or from pause; the lock keeps both counters
   * consistent with the delayed turn-off.
   */
  private synchronized void turnDisplayOn() {
    mBus.post(mDisplayOnStateEvent);
    DisplayService.turnDisplayOn();
    mIsDisplayOn = true;
    mTurnOffCounter = 0;
    mTurnOnCounter += 1;
    Logger.v(TAG, "turnDisplayOn()");
  }

  public void startObservingDisplayTimers() {
    if (!mIsObserving) {
      // The mIsObserving guard keeps a second call from adding a second repeating task.
      mNextCheckHandler = mScheduler.scheduleAtFixedRate(mCheckRunnable, INTERVAL_DURATION, INTERVAL_DURATION, INTERVAL_UNIT);
      mIsObserving = true;
    }
  }

  public void pauseObservingDisplayTimers() {
    // Acts only while the display is off: it forces the display on and lets the countdown restart
    // the checks one minute later.
    if (!mIsDisplayOn) {
      stopObservingDisplayTimers();
      turnDisplayOn();
      if (mRestartCheckingTimer != null) {
        mRestartCheckingTimer.start();
      }
    }
  }

  public void stopObservingDisplayTimers() {
    // Also cancels a pending restart countdown, so a stop after a pause stays stopped.
    if (mRestartCheckingTimer != null) {
      mRestartCheckingTimer.cancel();
    }
    if (mNextCheckHandler != null && mIsObserving) {
      // Passing false lets a check that is already running finish instead of interrupting it.
      mNextCheckHandler.cancel(false);
      mIsObserving = false;
    }
  }
}
