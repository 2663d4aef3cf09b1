/*
 * Shows a non-cancelable, untitled progress dialog with a text and a frame animation on a
 * transparent window. The Builder collects the two resource ids and passes them through setUp
 * before the dialog is shown. onCreateView resolves each id, falling back to a default text or
 * animation when it is zero or negative, and keeps the AnimationDrawable so that onResume can
 * start it and onPause can stop it.
 */
package de.valdario.viewneo.player.dialogs;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.views.FontTextView;

public class ProgressDialog extends BaseDialog {
    private static final String TAG = ProgressDialog.class.getSimpleName();

    private int mTextResId;
    private int mAnimationResId;
    private AnimationDrawable mFrameAnimation;

    /**
     * Starts the animation only when it is not already running; it dereferences mFrameAnimation,
     * so it relies on onCreateView having run first.
     */
    private final Runnable mFrameAnimationRunnable = () -> {
        if (!mFrameAnimation.isRunning()) {
            mFrameAnimation.start();
        }
    };

    private void setUp(int textResId, int animationResId) {
        mTextResId = textResId;
        mAnimationResId = animationResId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_progress, container);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);

        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        FontTextView questionTextView = (FontTextView) view.findViewById(R.id.dialog_progress_text);
        // A Builder that never called setText leaves the id at 0, so the default string is shown.
        questionTextView.setText(mTextResId > 0 ? mTextResId : R.string.setup_start_white);

        ImageView iv = (ImageView) view.findViewById(R.id.dialog_progress_image);
        iv.setBackgroundResource(mAnimationResId > 0 ? mAnimationResId : R.drawable.anim_viewneo_loading);
        // The cast holds only if the chosen drawable resource is a frame animation; this reference
        // is what onResume and onPause later start and stop.
        mFrameAnimation = (AnimationDrawable) iv.getBackground();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mFrameAnimationRunnable.run();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mFrameAnimation != null) {
            mFrameAnimation.stop();
        }
    }

    public static class Builder {
        private int mTextResId;
        private int mAnimationResId;

        public Builder setText(@StringRes int titleId) {
            mTextResId = titleId;
            return this;
        }

        public Builder setAnimation(@DrawableRes int animationResId) {
            mAnimationResId = animationResId;
            return this;
        }

        public ProgressDialog build() {
            ProgressDialog pd = new ProgressDialog();
            pd.setUp(mTextResId, mAnimationResId);
            return pd;
        }
    }
}
