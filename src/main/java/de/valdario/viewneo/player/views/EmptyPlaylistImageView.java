/*
 * Shows a fixed image for an empty playlist, rotated on request. The bitmap is decoded once at
 * construction, using the white-label drawable when the device is white-labelled. rotate builds a
 * rotated copy of a region of that bitmap sized to the screen, and falls back to the unrotated
 * drawable if the copy fails.
 */
package de.valdario.viewneo.player.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.utilities.Logger;

public class EmptyPlaylistImageView extends ImageView {

    private static final String TAG = EmptyPlaylistImageView.class.getSimpleName();

    private final Matrix mRotationMatrix = new Matrix();
    private Bitmap mOriginalBitmap;
    /**
     * -1 means no rotation has been applied yet, so the first call with any non-negative degree
     * always builds a bitmap.
     */
    private int mRotation = -1;

    public EmptyPlaylistImageView(Context context) {
        super(context);
        if (!isInEditMode()) {
            init();
        }
    }

    public EmptyPlaylistImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }
    }

    public EmptyPlaylistImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            init();
        }
    }

    private void init() {
        mOriginalBitmap = BitmapFactory.decodeResource(
                getResources(),
                DeviceInfoService.isWhiteLabeled() ? R.drawable.cubes_white : R.drawable.cubes);
    }

    public void rotate(int degree) {
        Logger.d(TAG, "rotate: " + degree);
        // Negative degrees are ignored, and repeating the current degree does nothing.
        if (degree >= 0 && mRotation != degree) {
            // The degree is recorded before the bitmap is built, so after a failure a repeat call
            // with the same degree does not retry.
            mRotation = degree;

            int bitmapWidth = DeviceInfoService.getInstance(getContext()).getScreenWidth();
            int bitmapHigh = DeviceInfoService.getInstance(getContext()).getScreenHeight();

            Logger.d(TAG, "width: " + bitmapWidth);
            Logger.d(TAG, "height: " + bitmapHigh);

            // setRotate replaces the earlier rotation, so the matrix holds only the requested degree.
            mRotationMatrix.setRotate(degree);
            try {
                // Takes a region at (0,0) of the decoded bitmap with the screen's width and
                // height, e.g. 1920x1080 rotated 90 degrees gives a 1080x1920 result. If the
                // region exceeds the bitmap's size, createBitmap throws and the fallback runs.
                Bitmap rotatedBitmap = Bitmap.createBitmap(mOriginalBitmap, 0, 0, bitmapWidth, bitmapHigh, mRotationMatrix, true);
                setImageBitmap(rotatedBitmap);
            } catch (Exception e) {
                e.printStackTrace();
                // The fallback is the drawable chosen as in init, unrotated.
                setImageResource(DeviceInfoService.isWhiteLabeled() ? R.drawable.cubes_white : R.drawable.cubes);
            }
        }
    }
}
