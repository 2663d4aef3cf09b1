/*
 * Hosts a browser view with home, back and forward navigation and an inactivity countdown that
 * reports a timeout to a listener. onCreateView builds the view through InteractiveProvider and
 * links its callbacks to the loading bar and the button states. onResume uses a developer
 * preference to show either the navigation bar or an unlock view, then calls play(). play(),
 * guarded by the playing flag, builds the countdown from the device's interaction timeout, loads
 * the home page and starts the countdown. Each click, each touch and each event forwarded by the
 * lock overlay restarts it, and stop() cancels it. Holding the home button for three seconds
 * unlocks.
 */
package de.valdario.viewneo.player.fragments.player;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.activities.PlayerActivity;
import de.valdario.viewneo.player.fragments.provider.InteractiveProvider;
import de.valdario.viewneo.player.interfaces.player.TimeOutListener;
import de.valdario.viewneo.player.models.cloud.Website;
import de.valdario.viewneo.player.utilities.DeveloperPreferences;
import de.valdario.viewneo.player.utilities.Logger;
import de.valdario.viewneo.player.views.interactivity.InteractiveView;
import de.valdario.viewneo.player.views.interactivity.NavigationListener;
import de.valdario.viewneo.player.views.overlay.LockOverlayView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public class InteractiveFragment extends MainFragment implements View.OnClickListener {

    private static final String TAG = PlayerFragment.class.getSimpleName();

    private LinearLayout mNavigationContainer;
    private RelativeLayout mViewContainer;
    /**
     * Null until the first play(). It is rebuilt on each play so it picks up the current device
     * timeout.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * Optional; when it is null, onFinish does nothing.
     */
    private TimeOutListener mTimeOutListener;
    private InteractiveView mInteractiveView;
    private SmoothProgressBar mLoadingBar;
    /**
     * When set, touches reach the page only through this overlay, which passes them on via its
     * action listener.
     */
    private LockOverlayView mLockOverlayView;
    private View mUnlockView;
    private Button mPreviousButton;
    private Button mNextButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_player_interactive, container, false);

        // View.NO_ID is -1, the same value as RelativeLayout.TRUE, so these four rules pin the
        // view to every edge of its parent.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        lp.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.NO_ID);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.NO_ID);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.NO_ID);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.NO_ID);

        mNavigationContainer = (LinearLayout) rootView.findViewById(R.id.lock_navigation_container);
        mViewContainer = (RelativeLayout) rootView.findViewById(R.id.player_fragment_interactive_container);
        mLoadingBar = (SmoothProgressBar) rootView.findViewById(R.id.player_fragment_interactive_page_load_progress);

        // init the interactive view
        mInteractiveView = new InteractiveProvider(getActivity()).getInteractiveView();

        mUnlockView = rootView.findViewById(R.id.player_fragment_unlock_view);
        mUnlockView.setOnClickListener(this);

        Button homeButton = (Button) rootView.findViewById(R.id.interactive_navigation_home_button);
        mPreviousButton = (Button) rootView.findViewById(R.id.interactive_navigation_previous_button);
        mNextButton = (Button) rootView.findViewById(R.id.interactive_navigation_next_button);

        // set click listeners
        homeButton.setOnClickListener(this);
        mPreviousButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);

        // Adds long-press handling to the home button. Its ACTION_UP branch calls performClick, so
        // short taps still reach onClick.
        homeButton.setOnTouchListener(mOnHomeButtonTouchListener);

        mInteractiveView.setNavigationListener(new NavigationListener() {
            @Override
            public void onProgressChanged(int progressInPercent) {
                InteractiveFragment.this.setProgress(progressInPercent);
            }

            @Override
            public void onPageFinished(boolean canGoBack, boolean canGoForward) {
                // Button states follow the page history after each page load.
                mPreviousButton.setEnabled(canGoBack);
                mNextButton.setEnabled(canGoForward);
            }
        });

        ((View) mInteractiveView).setLayoutParams(lp);

        mViewContainer.addView((View) mInteractiveView);
        // The view was just added on top, so the loading bar must be raised again or the page
        // would cover it.
        mViewContainer.bringChildToFront(mLoadingBar);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.i(TAG, "onResume");

        // Exactly one of the two controls is shown, and it is brought above the page.
        if (DeveloperPreferences.getInstance().isNavigationBarVisible()) {
            mNavigationContainer.setVisibility(View.VISIBLE);
            mUnlockView.setVisibility(View.GONE);
            mViewContainer.bringChildToFront(mNavigationContainer);
        } else {
            mNavigationContainer.setVisibility(View.GONE);
            mUnlockView.setVisibility(View.VISIBLE);
            mViewContainer.bringChildToFront(mUnlockView);
        }

        // Does nothing if already playing, so resuming while playing keeps the current page and
        // countdown.
        play();
    }

    @Override
    public void onPause() {
        super.onPause();

        Logger.i(TAG, "onPause");

        // Clears the playing flag, so the next play() builds a new countdown and goes back to the
        // home page.
        stop();
    }

    public void setLockOverlayView(LockOverlayView view) {
        mLockOverlayView = view;

        // A null view leaves no listener. play() then attaches its own touch listener to the page
        // instead, but only when it next runs.
        if (mLockOverlayView != null) {
            mLockOverlayView.setActionListener(new LockOverlayView.ActionListener() {
                @Override
                public void onDispatchTouchEvent(MotionEvent event) {
                    // Each forwarded touch counts as activity and restarts the countdown before
                    // the container receives the event.
                    startTimer();

                    if (mViewContainer != null) {
                        mViewContainer.dispatchTouchEvent(event);
                    }
                }
            });
        }
    }

    @Override
    public void play() {
        Logger.d(TAG, "play() called with: " + isPlaying());

        if (!isPlaying()) {
            setPlaying(true);

            // Cancelling the old countdown before replacing it stops its onFinish from firing
            // later.
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }

            int timeInSeconds;

            // For example, a device timeout of 30 gives CountDownTimer(30000, 1000). With no
            // device the value is 5, which gives CountDownTimer(5000, 1000).
            if (getDevice() != null) {
                timeInSeconds = getDevice().interactionTimeout;
            } else {
                timeInSeconds = 5;
            }

            mCountDownTimer = new CountDownTimer(timeInSeconds * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Logger.d(TAG, "Hide interaction in " + millisUntilFinished / 1000 + " seconds");
                }

                @Override
                public void onFinish() {
                    if (mTimeOutListener != null) {
                        mTimeOutListener.onTimeout();
                    }
                }
            };

            // With an overlay, keyboard input goes through the overlay's dummy edit text. Without
            // one, a touch listener restarts the countdown and returns false so the page still
            // handles the touch.
            if (mLockOverlayView != null) {
                mInteractiveView.setDummyEditText(mLockOverlayView.getDummyEditText());
            } else {
                ((View) mInteractiveView).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        startTimer();
                        return false;
                    }
                });
            }

            String homePage = "";
            // If the device, its interactive website or its attachable is null, the exception is
            // caught and the home page keeps its initial value.
            try {
                homePage = ((Website) getDevice().interactiveWebsite.attachable).url;
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            mInteractiveView.setHomePage(homePage);
            mInteractiveView.goToHomePage();

            // The countdown starts only after the home page load is requested.
            startTimer();
        }
    }

    @Override
    public void stop() {
        Logger.d(TAG, "stop() called with: " + isPlaying());

        // The flag is cleared even when not playing, so repeated calls only cancel the timer
        // again.
        setPlaying(false);

        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    private void setProgress(int progressInPercent) {
        Logger.i(TAG, "loading: " + progressInPercent + "%");

        // For example, 45 shows the bar at 45 and 100 hides it.
        if (progressInPercent < 100) {
            mLoadingBar.setVisibility(View.VISIBLE);
        } else {
            mLoadingBar.setVisibility(View.GONE);
        }

        mLoadingBar.setProgress(progressInPercent);
    }

    /**
     * Restarts the full duration from now. Before the first play() the timer is null and this does
     * nothing.
     */
    private void startTimer() {

        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer.start();
        }
    }

    public void setTimeoutListener(TimeOutListener timeOutListener) {
        mTimeOutListener = timeOutListener;
    }

    private void unlock() {
        if (mLockOverlayView != null) {
            mLockOverlayView.onUnlockClicked();
        } else {
            Activity activity = getActivity();

            // Without an overlay, the hosting activity is cast to PlayerActivity, so it must be
            // one.
            if (activity != null) {
                ((PlayerActivity) activity).onUnlock();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Any click counts as activity, including the unlock view.
        startTimer();

        switch (view.getId()) {
            case R.id.interactive_navigation_home_button:
                mInteractiveView.goToHomePage();
                break;
            case R.id.interactive_navigation_next_button:
                mInteractiveView.goToNextPage();
                break;
            case R.id.interactive_navigation_previous_button:
                mInteractiveView.goToPreviousPage();
                break;
            case R.id.player_fragment_unlock_view:
                unlock();
                break;
        }
    }

    /**
     * ACTION_DOWN starts a three-second timer that unlocks when it runs out. ACTION_UP cancels it
     * and performs a normal click, so releasing after an unlock still goes to the home page.
     * Returning true on ACTION_UP means the button does not click a second time, and all other
     * actions return false.
     */
    private final View.OnTouchListener mOnHomeButtonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mHomeButtonTouchTimer.start();
                    break;
                case MotionEvent.ACTION_UP:
                    mHomeButtonTouchTimer.cancel();
                    // The button's own release handling is skipped, so its pressed look is cleared
                    // here.
                    view.setPressed(false);
                    view.performClick();
                    return true;
            }
            return false;
        }
    };

    /**
     * 3000 ms hold; the 1000 ms ticks are ignored.
     */
    private final CountDownTimer mHomeButtonTouchTimer = new CountDownTimer(3000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            // do nothing on tick
        }

        @Override
        public void onFinish() {
            unlock();
        }
    };
}
