package de.valdario.viewneo.player.views.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

/**
 * The OverlayView is used to allow displaying content over the whole screen
 *
 */
public class OverlayView extends RelativeLayout {

    private static final String TAG = OverlayView.class.getSimpleName();

    private WindowManager.LayoutParams mLayoutParams;
    private WindowManager mWindowManager;

    /**
     * The standard constructor, needed for this views layout usage
     *
     * @param context Context needed for view creation
     */
    public OverlayView(Context context) {
        super(context);

        if (!isInEditMode()) {
            init();
        }
    }

    /**
     * The standard constructor, needed for this views layout usage
     *
     * @param context Context needed for view creation
     * @param attrs   Attributes needed for view creation
     */
    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            init();
        }
    }

    /**
     * The standard constructor, needed for this views layout usage
     *
     * @param context      Context needed for view creation
     * @param attrs        Attributes needed for view creation
     * @param defStyleAttr The default style
     */
    public OverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (!isInEditMode()) {
            init();
        }
    }

    /**
     * Allows to setup the view as a whole
     */
    private void init() {
        mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        createLayoutParams();

        // Only the low-profile flag is applied here, which dims the system bars but does not hide
        // them.
        setSystemUiVisibility(SystemUiHider.SHOW_FLAGS);
    }

    /**
     * Creates the layout parameters needed for correct showing the overlay
     */
    private void createLayoutParams() {
        mLayoutParams = new WindowManager.LayoutParams();
        mLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        mLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        mLayoutParams.x = 0;
        mLayoutParams.y = 0;

        // A system window type, so the overlay is drawn above ordinary application windows.
        mLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

        // hide the status bar while the overlay is shown
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;

        mLayoutParams.gravity = Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK | Gravity.VERTICAL_GRAVITY_MASK;

        // Areas the content does not paint stay see-through.
        mLayoutParams.format = PixelFormat.TRANSPARENT;
    }

    /**
     * Shows the view on top of the window
     */
    public void show() {
        // Guarded because adding an already attached view to the window manager throws.
        if (!isShown()) {

            // Reapplied on every show, not only at construction.
            setSystemUiVisibility(SystemUiHider.SHOW_FLAGS);
            try {
                mWindowManager.addView(this, mLayoutParams);

            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public void hide() {
        // Removing a view that is not attached throws, so removal happens only while it is attached.
        if (getParent() != null) {
            try {
                mWindowManager.removeView(this);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isShown() {
        return super.isShown();
    }

    void setContentView(int layoutId) {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layoutId, null);
        addView(view);
    }
}
