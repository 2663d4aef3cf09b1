package de.valdario.viewneo.player.views.overlay;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.utilities.Logger;

/**
 * The Pin input view is responsible for showing the PinInputField
 */
public class PinInputView extends RelativeLayout {

    private static final String TAG = PinInputView.class.getSimpleName();

    private String mPin = "";

    private Context mContext;

    /**
     * The standard constructor, needed for this views layout usage
     *
     * @param context Context needed for view creation
     */
    public PinInputView(Context context) {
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
    public PinInputView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            init(context);
        }
    }

    /**
     * The standard constructor, needed for this views layout usage
     *
     * @param context      Context needed for view creation
     * @param attrs        Attributes needed for view creation
     * @param defStyleAttr The default style
     */
    public PinInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (!isInEditMode()) {
            init(context);
        }
    }

    /**
     * Allows to setup the view as a whole
     */
    private void init(Context context) {
        mContext = context;

        // Wrap the content and center it in the parent
        RelativeLayout.LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(CENTER_IN_PARENT);
        // Apply the parameters
        setLayoutParams(layoutParams);

        // Create an inflater needed for inflating the pin input view content into this view
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the new layout, but do not attach it yet
        View layout = inflater.inflate(R.layout.view_pin_input, PinInputView.this, false);

        // Assign the views
        mImageContainer = (LinearLayout) layout.findViewById(R.id.pin_container);

        mDeleteButton = (Button) layout.findViewById(R.id.pin_delete_button);
        mDeleteButton.setOnClickListener(mDeleteButtonClickListener);

        // Exactly ten digit buttons, 0 to 9. Their ids are looked up by name as
        // "pin_button_<index>".
        Button[] buttons = new Button[10];

        // Set up the numerical buttons
        for (int index = 0; index < buttons.length; index++) {

            // Get the resource id for the button
            int buttonId =
                    context.getResources().getIdentifier("pin_button_" + index, "id", context.getPackageName());


            // The layout must define every pin_button_0..9 id, otherwise the lookup yields no
            // button and setting the listener fails.
            buttons[index] = (Button) layout.findViewById(buttonId);

            buttons[index].setOnClickListener(mNumericalButtonClickListener);
            // The key listener on each digit button lets BACK act as delete while a digit has
            // focus.
            buttons[index].setOnKeyListener(mKeyListener);

            // The Button used to set the focus
            if (index == 5) {
                mFocusedButton = buttons[index];
            }
        }

        // Add the layout to the overlay view
        addView(layout);
    }

    public void setPinInputListener(PinInputListener listener) {
        // Replaces the default no-op listener, which exists so callbacks need no null checks.
        mListener = listener;
    }

    /**
     * Defines the pin input complexity, will be shown to the user as dots / colored dots
     *
     * @param length The length of the string
     */
    public void setPinLengthToDisplay(final int length) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Old dots are removed so repeated calls do not add to the previous row.
        if (mImageContainer.getChildCount() > 0) {
            mImageContainer.removeAllViews();
        }

        // A length of 0 leaves no dots, and any digit press then cancels the entry.
        for (int index = 0; index < length; index++) {

            ImageView circle = new ImageView(mContext);
            circle.setLayoutParams(layoutParams);
            // Padding is in pixels: 8 px on each side of every dot.
            circle.setPadding(8, 0, 8, 0);
            circle.setImageResource(R.drawable.style_player_pin_circle_not_activated);

            mImageContainer.addView(circle);
        }
    }

    /**
     * The View holding the images describing the design
     */
    private LinearLayout mImageContainer;

    /**
     * The standard delete button, used for delete one position of the pin, or finish the enter mode
     */
    private Button mDeleteButton;

    // Allows to manually set the focus to a button
    private Button mFocusedButton;

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // mFocusedButton is set only in init. This override must therefore not run on an instance
        // whose init was skipped, such as in edit mode.
        mFocusedButton.setFocusable(visibility == View.VISIBLE);
        mFocusedButton.setFocusableInTouchMode(visibility == View.VISIBLE);
        mFocusedButton.requestFocus();
    }

    /**
     * Resets the editor
     */
    public void reset() {

        // The count of dots, which equals the pin length set by setPinLengthToDisplay.
        int height = mImageContainer.getChildCount();
        for (int index = 0; index < height; index++) {
            ImageView circle = (ImageView) mImageContainer.getChildAt(index);
            circle.setImageResource(R.drawable.style_player_pin_circle_not_activated);
        }
        mPin = "";
    }

    private final View.OnKeyListener mKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    // BACK behaves like the delete button. It removes the last digit, or cancels
                    // when nothing is entered.
                    case KeyEvent.KEYCODE_BACK:
                        mDeleteButton.performClick();
                        break;
                }
            }

            // Returning false leaves the event unconsumed, so other handlers still receive it.
            return false;
        }
    };

    /**
     * The listener informing about the user interactions with the keyboard
     */
    private PinInputListener mListener = new PinInputListener() {
        @Override
        public void onTyping() {
            // do nothing
        }

        @Override
        public void onNewPin(String pin) {
            // do nothing
        }

        @Override
        public void onPinCancel() {
            // do nothing
        }
    };

    /**
     * The click listener called by the delete button
     */
    private final OnClickListener mDeleteButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.d(TAG, "onClick() called with: v = [" + v + "]");
            Logger.d(TAG, "onClick() called with: pin = [" + mPin + "]");

            int length = mPin.length();
            // Example: "12" becomes "1" and the dot at index 1 is switched back to inactive.
            if (length > 0) {
                mPin = mPin.substring(0, length - 1);
                ImageView circle = (ImageView) mImageContainer.getChildAt(length - 1);
                circle.setImageResource(R.drawable.style_player_pin_circle_not_activated);
            } else {
                // Delete on an empty pin means the user wants to leave pin entry.
                mListener.onPinCancel();
            }

            // Called on every delete press, including the one that cancels.
            mListener.onTyping();
        }
    };

    /**
     * The click listener called by all numerical buttons
     */
    private final OnClickListener mNumericalButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int displayed = mPin.length();
            int maximum = mImageContainer.getChildCount();

            // Reported before any check, so every digit press restarts the listener's timers, even
            // when ignored.
            mListener.onTyping();

            if (maximum == 0) {
                mListener.onPinCancel();
            }

            // Once all dots are filled, further digits are ignored until reset() clears the pin.
            if (maximum > displayed) {
                ImageView circle = (ImageView) mImageContainer.getChildAt(displayed);
                circle.setImageResource(R.drawable.style_player_pin_circle_activated);
                // The button's label text is appended as the digit.
                mPin += ((Button) v).getText();

                if (maximum == mPin.length()) {
                    Handler handler = new Handler();
                    // Posted instead of called directly, so onNewPin runs after this click handler
                    // has finished.
                    handler.post(mNewPinRunnable);
                }
            }
        }
    };

    /**
     * The runnable called for notifying about the completely entered pin
     */
    private final Runnable mNewPinRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads mPin when it runs, not when it was posted.
            mListener.onNewPin(mPin);
        }
    };

    /**
     * The listener notifying about the key presses
     */
    public interface PinInputListener {

        /**
         * Called, when the user presses any key
         */
        void onTyping();

        /**
         * Called when the user finished typing of the pin code
         *
         * @param pin The pin code as a string
         */
        void onNewPin(String pin);

        /**
         * Called when the user wants to cancel the editing mode
         */
        void onPinCancel();
    }
}
