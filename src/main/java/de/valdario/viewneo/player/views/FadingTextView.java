/*
 * Extends FontTextView to play show and hide animations whose resource IDs come from XML
 * attributes. When built with attributes, it starts the show animation right away. At each
 * animation's end it sets the view's visibility and tells the matching listener the view's ID.
 * startShowAnimation and startHideAnimation replay the stored animations.
 */
package de.valdario.viewneo.player.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.interfaces.view.HideAnimationListener;
import de.valdario.viewneo.player.interfaces.view.ShowAnimationListener;

public class FadingTextView extends FontTextView{

    private static final String TAG = FadingTextView.class.getSimpleName();
    private ShowAnimationListener mShowListener;
    private HideAnimationListener mHideListener;
    /**
     * A resource ID of 0 means no animation is set; startCustomAnimation then does nothing and no
     * listener is called.
     */
    private int mShowResourceId;
    private int mHideResourceId;

    public FadingTextView(Context context) {
        // This constructor reads no attributes, so both IDs stay 0 and the start methods have no
        // effect.
        super(context);
    }

    public FadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    public FadingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    private void init(Context context, AttributeSet attrs) {
        startAnimationOnCreate(context, attrs);
    }

    private void startAnimationOnCreate(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FadingTextView, 0, 0);
        try {
            // Index 0 is the show animation and index 1 the hide animation, in the FadingTextView
            // styleable's declaration order.
            mShowResourceId = typedArray.getResourceId(0, 0);
            mHideResourceId = typedArray.getResourceId(1, 0);

            // Starts while the view is still being constructed, before any show listener can be
            // registered, so the first end callback normally finds no listener.
            startCustomAnimation(mShowResourceId);

        } finally {
            typedArray.recycle();
        }
    }

    private void startCustomAnimation(final int animationId) {
        if (animationId != 0) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), animationId);
            Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The check compares against the hide ID at end time, so if the show and hide
                    // IDs are equal, every animation ends as a hide and leaves the view INVISIBLE.
                    if (animationId == mHideResourceId) {
                        setVisibility(View.INVISIBLE);
                        if (mHideListener != null) {
                            mHideListener.onHideAnimationFinished(getId());
                        }
                    } else {
                        setVisibility(View.VISIBLE);
                        if (mShowListener != null) {
                            mShowListener.onShowAnimationFinished(getId());
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            };
            animation.setAnimationListener(animationListener);
            startAnimation(animation);
        }
    }

    public void startShowAnimation() {
        startCustomAnimation(mShowResourceId);
    }

    public void startHideAnimation() {
        startCustomAnimation(mHideResourceId);
    }

    public void setHideAnimationListener(HideAnimationListener listener) {
        mHideListener = listener;
    }

    public void setShowAnimationListener(ShowAnimationListener listener) {
        mShowListener = listener;
    }
}
