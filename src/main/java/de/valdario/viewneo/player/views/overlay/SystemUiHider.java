package de.valdario.viewneo.player.views.overlay;

import android.annotation.SuppressLint;
import android.view.View;

import de.valdario.viewneo.player.utilities.Logger;

public class SystemUiHider implements View.OnSystemUiVisibilityChangeListener {

    private static final String TAG = SystemUiHider.class.getSimpleName();
    /**
     * The flags to pass to {@link View#setSystemUiVisibility(int)}.
     */
    static final int SHOW_FLAGS = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    /**
     * HIDE_FLAGS also hides the navigation and status bars. SHOW_FLAGS above only dims them.
     */
    private static final int HIDE_FLAGS = View.SYSTEM_UI_FLAG_LOW_PROFILE
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN;


    @SuppressLint("StaticFieldLeak")
    private static SystemUiHider mInstance;
    /**
     * The view on which {@link View#setSystemUiVisibility(int)} is
     * called.
     */
    private final View mAnchorView;
    /**
     * The current visibility callback.
     */
    private OnVisibilityChangeListener mOnVisibilityChangeListener;

    private SystemUiHider(View anchorView) {
        mAnchorView = anchorView;
    }

    public static SystemUiHider getInstance(View anchorView) {
        // The first anchor view is kept. Later calls return that instance even when a different
        // view is passed.
        if (mInstance == null) {
            mInstance = new SystemUiHider(anchorView);
        }
        return mInstance;
    }

    public void setup() {
        // Visibility changes are delivered only after this is called.
        mAnchorView.setOnSystemUiVisibilityChangeListener(this);
    }

    public void hide() {
        Logger.d(TAG, "hide() called");
        mAnchorView.setSystemUiVisibility(HIDE_FLAGS);
    }

    private void show() {
        Logger.d(TAG, "show() called");
        mAnchorView.setSystemUiVisibility(SHOW_FLAGS);
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        mOnVisibilityChangeListener = listener;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {

        // Any reported value below the combined HIDE_FLAGS value, such as 0 once the bars
        // reappear, restores the low-profile flags and forwards the value.
        if (visibility < HIDE_FLAGS) {
            show();

            if (mOnVisibilityChangeListener != null) {
                mOnVisibilityChangeListener.onVisibilityChange(visibility);
            }
        }
    }

    /**
     * A callback interface that allows classes to listen for visibility changes
     * of the navigation or status bar.
     */
    public interface OnVisibilityChangeListener {
        /**
         * Called when the navigation or status bar's visibility changes.
         *
         * @param visibility {@link View#getSystemUiVisibility()}
         */
        void onVisibilityChange(int visibility);
    }
}
