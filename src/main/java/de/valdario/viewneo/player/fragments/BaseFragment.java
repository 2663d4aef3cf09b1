/*
 * Base fragment that gives subclasses one shared hover listener, which swaps a view's background
 * between the focused and the normal button drawable as the pointer enters and leaves it.
 * Subclasses obtain it through getDefaultOnHoverListener and attach it to their own views.
 */
package de.valdario.viewneo.player.fragments;

import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import de.valdario.viewneo.player.R;

/**
 * This is the BaseFragment for main screen fragments.
 *
 */
public class BaseFragment extends Fragment {

    /**
     * ******************************************************
     * CLASS VARIABLES
     * ******************************************************
     */
    private final static String TAG = BaseFragment.class.getSimpleName();   // TAG for logging


    /**
     * Basic on hover event
     */
    private final View.OnHoverListener mOnHoverListener = new View.OnHoverListener(){

        public boolean onHover(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_HOVER_ENTER:
                    // The background only changes while the fragment is attached to an activity;
                    // hover events arriving after it is detached leave the view as it is.
                    if(isAdded()){
                        v.setBackgroundResource(R.drawable.style_button_focused);
                    }
                    break;
                case MotionEvent.ACTION_HOVER_EXIT:
                    if(isAdded()){
                        v.setBackgroundResource(R.drawable.style_button);
                    }
                    break;
            }
            // Returning false leaves the hover event unconsumed, so the view's own handling still
            // runs.
            return false;
        }
    };

    protected View.OnHoverListener getDefaultOnHoverListener() {
        return mOnHoverListener;
    }
}
