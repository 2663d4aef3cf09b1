/*
 * Tracks which navigation button is selected and restyles the whole button group on each click. A
 * subclass first calls setUp for the buttons, text colors and listener, then optionally
 * setUpLayout and setUpBackground. Clicks reach the NavigationListener only when they hit a button
 * other than the current one. The current and previous ids let a caller later switch back to the
 * previous button or repaint the current one.
 */
package de.valdario.viewneo.player.listeners;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.LinearLayout;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.views.FontButton;

import java.util.ArrayList;

public class NavigationOnClickListener implements View.OnClickListener {
    private static final String TAG = NavigationOnClickListener.class.getSimpleName();

    private NavigationListener mListener;
    private int mCurrentButtonId;
    private int mLastButtonId;
    private ArrayList<FontButton> mNavigationButtons;
    private ColorStateList mActiveState;
    private ColorStateList mInactiveState;
    private LinearLayout.LayoutParams mLayoutParams;
    private int mPaddingTop;
    private int mActiveDrawableId;
    private int mInactiveDrawableId;

    void setUp(Context context, ArrayList<FontButton> navigationButtons, NavigationListener listener) {
        mNavigationButtons = navigationButtons;
        mActiveState = context.getResources().getColorStateList(R.color.text_button_active_text_color);
        mInactiveState = context.getResources().getColorStateList(R.color.text_button_inactive_text_color);

        mListener = listener;
    }

    void setUpLayout(LinearLayout.LayoutParams layoutParams, int paddingTop) {
        mLayoutParams = layoutParams;
        mPaddingTop = paddingTop;
    }

    void setUpBackground(int activeDrawableId, int inactiveDrawableId) {
        mActiveDrawableId = activeDrawableId;
        mInactiveDrawableId = inactiveDrawableId;
    }

    /**
     * Set text color for pressed button
     * Execute listener code
     *
     * @param element Pressed button
     */
    @Override
    public void onClick(View element) {

        // Clicking the already selected button skips the listener but still runs the id and color
        // steps below.
        if (element.getId() != mCurrentButtonId) {
            if (mListener != null) {
                mListener.onClick(element);
            }
        }

        updateSavedIds(element.getId());
        setButtonsColor(element.getId());
    }

    /**
     * Without both color lists, i.e. before setUp, nothing is styled. A drawable id of 0 leaves
     * the existing background; layout params, when set, also reset left, right and bottom padding
     * to 0.
     */
    private void setButtonsColor(int id) {
        if (mNavigationButtons != null) {
            if (mActiveState != null && mInactiveState != null) {
                for (FontButton buttonElement : mNavigationButtons) {
                    if (id == buttonElement.getId()) {
                        if (mActiveDrawableId > 0) {
                            buttonElement.setBackgroundResource(mActiveDrawableId);
                        }
                        buttonElement.setTextColor(mActiveState);
                    } else {
                        if (mInactiveDrawableId > 0) {
                            buttonElement.setBackgroundResource(mInactiveDrawableId);
                        }
                        buttonElement.setTextColor(mInactiveState);
                    }

                    if (mLayoutParams != null) {
                        buttonElement.setLayoutParams(mLayoutParams);
                        buttonElement.setPadding(0, mPaddingTop, 0, 0);
                    }
                }
            }
        }
    }

    /**
     * Switches the selection back to the previous button. E.g. after clicking ids 5 then 7,
     * current is 7 and last is 5; this paints 5 as active and leaves current 5, last 7.
     */
    public void updateButtonsColor() {
        setButtonsColor(mLastButtonId);
        updateSavedIds(mLastButtonId);
    }

    public void restoreButtonsColor() {
        setButtonsColor(mCurrentButtonId);
    }

    /**
     * An id of 0 means nothing was selected yet, so the first click leaves the last id at 0.
     * Clicking the current id again makes last equal to current.
     */
    private void updateSavedIds(int id) {
        if (mCurrentButtonId > 0) {
            mLastButtonId = mCurrentButtonId;
        }

        mCurrentButtonId = id;
    }

    public interface NavigationListener {
        void onClick(View element);
    }
}
