package de.valdario.viewneo.player.views.overlay;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.interfaces.player.TimeOutListener;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.utilities.Logger;

/**
 * The overlay view responsible for handling the screen lock of the player
 */
public class LockOverlayView extends OverlayView implements PinInputView.PinInputListener {

    public static final String KEY_LOCK_SCREEN_ENABLED = "KEY_LOCK_SCREEN_ENABLED";
    public static final String KEY_NAVIGATION_BAR_ENABLED = "KEY_NAVIGATION_BAR_ENABLED";
    private static final String TAG = LockOverlayView.class.getSimpleName();

    private boolean mIsInteractiveModeEnabled;

    private ImageButton mUnlockButton;
    private PinInputView mPinInputView;

    private EditText mDummyEditText;

    private Device mDevice;

    private TimeOutListener mTimeOutListener;
    private LockListener mLockListener;
    private ActionListener mActionListener;

    private boolean mIsLocked;

    /**
     * The standard constructor, needed for this views layout usage
     *
     * @param context Context needed for view creation
     */
    public LockOverlayView(Context context) {
        super(context);

        if (!isInEditMode()) {
            init(context);
        }
    }

    /**
     * The standard constructor, needed for this views layout usage
     *
     * @param context Context needed for view creation
     * @param attrs   Attributes needed for view creation
     */
    public LockOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            init(context);
        }
    }

    /**
     * The standard constructor, needed for this views layout usage
     *
     * @param context  Context needed for view creation
     * @param attrs    Attributes needed for view creation
     * @param defStyle The default style
     */
    public LockOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            init(context);
        }
    }

    /**
     * Allows to setup the view as a whole
     */
    private void init(Context context) {
        // Set the content view
        setContentView(R.layout.view_lock_screen);

        mUnlockButton = (ImageButton) findViewById(R.id.lock_unlock_button);
        mUnlockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onUnlockClicked();
            }
        });

        mDummyEditText = (EditText) findViewById(R.id.lock_keyboard_edit);
        // Add the pin input view to the overlay
        mPinInputView = new PinInputView(context);
        mPinInputView.setPinInputListener(this);
        mPinInputView.setTag("pin");
        addView(mPinInputView);

        mPinInputView.setVisibility(GONE);

        setOnTouchListener(mOnTouchListener);
    }

    /**
     * Sizes the dot row to the device pin, so entry completes after exactly that many digits. With
     * pin "1234", four dots are shown and the fourth digit triggers onNewPin.
     */
    public void setUp(Device device) {
        mDevice = device;

        if (mDevice != null) {
            if (mDevice.isPinEnabled) {
                mPinInputView.setPinLengthToDisplay(mDevice.pin.length());
                Logger.d(TAG, "pin length: " + mDevice.pin.length());
            }
        }

    }

    /**
     * Resets the visibility changes done to the overlay view except showing / hiding it
     */
    private void resetView() {
        // Hide the pin input field, if it was shown
        mDummyEditText.setVisibility(GONE);
        // Restores the idle state, with only the unlock button visible. The interactive-mode flag
        // is left unchanged.
        mPinInputView.setVisibility(GONE);

        mUnlockButton.setEnabled(true);
        mUnlockButton.setVisibility(VISIBLE);
        mUnlockButton.setFocusable(true);
        mUnlockButton.setFocusableInTouchMode(true);
        // Gives the unlock button focus so key or D-pad input lands on it instead of a hidden
        // view.
        mUnlockButton.requestFocus();
    }

    /**
     * Only sets the flag read by isLocked(). The visible view does not change.
     */
    public void lock() {
        mIsLocked = true;
    }

    public void unlock() {
        mIsLocked = false;
    }

    private void showPinInputView() {

        mDummyEditText.setVisibility(GONE);
        mUnlockButton.setEnabled(false);
        mUnlockButton.setVisibility(GONE);

        // Clears digits and dots left over from an earlier attempt. Setting the view to VISIBLE
        // then focuses the middle digit button.
        mPinInputView.reset();
        mPinInputView.setVisibility(VISIBLE);

        // In interactive mode the pin entry has its own 5 s timeout. Otherwise the general hide
        // timer is restarted, which onUnlockClicked cancelled.
        if (mIsInteractiveModeEnabled) {
            mHidePinInputTimer.start();
        } else {
            startHideTimer();
        }
    }

    private void hidePinInputView() {
        mUnlockButton.setEnabled(true);
        mUnlockButton.setVisibility(VISIBLE);

        mPinInputView.setVisibility(GONE);
    }

    /**
     * Enables the interactive mode, hides the user interface and gets ready to grab the key input
     */
    public void enableInteractiveMode() {

        // Guarded so repeated calls are no-ops and the dummy field's focus is not requested again.
        if (!mIsInteractiveModeEnabled) {
            mIsInteractiveModeEnabled = true;

            // Hide the pin input field, if it was shown
            mUnlockButton.setEnabled(false);
            mUnlockButton.setVisibility(GONE);
            mPinInputView.setVisibility(GONE);
            // The dummy edit text takes focus so key input goes to it while all controls are
            // hidden.
            mDummyEditText.setVisibility(VISIBLE);
            mDummyEditText.setFocusable(true);
            mDummyEditText.setFocusableInTouchMode(true);
            mDummyEditText.requestFocus();
        }
    }

    /**
     * Disables the interactive mode and resets the view
     */
    public void disableInteractiveMode() {
        if (mIsInteractiveModeEnabled) {
            mIsInteractiveModeEnabled = false;
            resetView();
        }
    }

    @Override
    public void hide() {
        super.hide();

        // Cancelled so the timeout listener cannot fire after the overlay is removed.
        mHideCountDownTimer.cancel();
        // Also resets the controls, so the next show() starts with the unlock button.
        disableInteractiveMode();
    }

    /**
     * Allows to intercept the pointer events used for user interactions
     */
    private final View.OnTouchListener mOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consumed = false;

            // Only in interactive mode are touches consumed and forwarded. Otherwise returning
            // false lets the child views handle them.
            if (mIsInteractiveModeEnabled) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Reports the click on ACTION_UP, because consuming the event here keeps the
                    // view's own click handling from running.
                    v.performClick();
                }

                if (mActionListener != null) {
                    mActionListener.onDispatchTouchEvent(event);
                }
                consumed = true;
            }

            return consumed;
        }
    };

    /**
     * Allows to start the time out for hiding the editors
     */
    private final CountDownTimer mHideCountDownTimer = new CountDownTimer(5000, 1000) {
        // Runs for 5000 ms with a tick every 1000 ms. The integer division truncates, so 4999 ms
        // remaining logs as 4.
        @Override
        public void onTick(long tick) {
            Logger.d(TAG, "Hide UI in " + tick / 1000 + " seconds");
        }

        @Override
        public void onFinish() {
            if (mTimeOutListener != null) {
                mTimeOutListener.onTimeout();
            }
        }
    };

    /**
     * Allows to start a time out for hiding the pin code editor
     */
    private final CountDownTimer mHidePinInputTimer = new CountDownTimer(5000, 1000) {
        @Override
        public void onTick(long tick) {
            Logger.d(TAG, "Hide pin input in " + tick / 1000 + " seconds");
        }

        @Override
        public void onFinish() {
            // Clears the flag first so the guard in enableInteractiveMode passes. The pin entry
            // then closes and focus returns to the dummy field.
            if (mIsInteractiveModeEnabled) {
                mIsInteractiveModeEnabled = false;
                enableInteractiveMode();
            }
        }
    };

    /**
     * Starts or restarts the hide UI timer
     */
    public void startHideTimer() {
        // Cancelled before starting so an already running countdown restarts from the full 5 s.
        mHideCountDownTimer.cancel();
        mHideCountDownTimer.start();
    }

    public void setTimeoutListener(TimeOutListener listener) {
        mTimeOutListener = listener;
    }

    public void setLockListener(LockListener listener) {
        mLockListener = listener;
    }

    public void setActionListener(ActionListener listener) {
        mActionListener = listener;
    }

    @Override
    public void onTyping() {

        // Reset the hide timer
        startHideTimer();

        // Outside interactive mode the pin timer was never started, so it is not restarted here.
        if (mIsInteractiveModeEnabled) {
            mHidePinInputTimer.cancel();
            mHidePinInputTimer.start();
        }
    }

    @Override
    public void onNewPin(String pin) {

        // The input closes whether or not the pin matches. A wrong pin returns to the unlock
        // button with no retry count.
        hidePinInputView();

        // Compared against the stored device pin. A null device never unlocks.
        if (mDevice != null && pin.equals(mDevice.pin)) {
            unlock();
            if (mLockListener != null) {
                mLockListener.onUnlock();
            }
        }
    }

    @Override
    public void onPinCancel() {
        hidePinInputView();
    }

    public void onUnlockClicked() {

        // disable the button and stop the countdown
        mUnlockButton.setEnabled(false);
        // Stops the timeout while the user decides. Only the pin path restarts a timer.
        mHideCountDownTimer.cancel();

        // Without a pin requirement the screen unlocks at once and the view returns to its idle
        // state.
        if (mDevice != null && mDevice.isPinEnabled) {
            showPinInputView();
        } else {
            unlock();
            if (mLockListener != null) {
                mLockListener.onUnlock();
            }
            resetView();
        }
    }

    public EditText getDummyEditText() {
        return mDummyEditText;
    }

    public boolean isLocked() {
        return mIsLocked;
    }

    public interface ActionListener {
        void onDispatchTouchEvent(MotionEvent event);
    }

    /**
     * The listener informing about the unlocking of the screen
     */
    public interface LockListener {
        void onUnlock();
    }
}
