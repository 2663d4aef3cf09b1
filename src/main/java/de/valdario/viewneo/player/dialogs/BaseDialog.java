package de.valdario.viewneo.player.dialogs;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.utilities.Logger;

/**
 * Base of the app's dialogs. One instance may be shown again after it was dismissed; show() on a
 * dialog that is already shown does nothing; dismiss() may be called on a dialog that was never
 * shown and from any thread.
 */
public class BaseDialog extends DialogFragment {

    private static final String TAG = BaseDialog.class.getSimpleName();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * True from show() until the dialog is dismissed: covers the time in which the add
     * transaction is still pending and isAdded() is false.
     */
    private boolean mShowRequested;

    /**
     * Switches the background between style_button_focused and style_button while hovered.
     */
    private final View.OnHoverListener mOnHoverListener = new View.OnHoverListener() {
        @Override
        public boolean onHover(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_HOVER_ENTER:
                    if (isAdded()) {
                        v.setBackgroundResource(R.drawable.style_button_focused);
                    }
                    break;
                case MotionEvent.ACTION_HOVER_EXIT:
                    if (isAdded()) {
                        v.setBackgroundResource(R.drawable.style_button);
                    }
                    break;
            }
            return false;
        }
    };

    protected View.OnHoverListener getDefaultOnHoverListener() {
        return mOnHoverListener;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        if ((mShowRequested && getFragmentManager() != null) || isAdded() || manager == null || manager.isStateSaved()) {
            Logger.d(TAG, "show skipped: " + getClass().getSimpleName());
            return;
        }
        mShowRequested = true;
        super.show(manager, tag);
    }

    @Override
    public void dismiss() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(this::dismiss);
            return;
        }
        mShowRequested = false;
        // Never shown, or already removed: there is nothing to dismiss.
        if (getFragmentManager() == null) {
            return;
        }
        super.dismissAllowingStateLoss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        mShowRequested = false;
        super.onDismiss(dialog);
    }
}
