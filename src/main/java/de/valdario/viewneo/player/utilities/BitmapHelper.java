package de.valdario.viewneo.player.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files sampled down to about the size they are shown in, so that large images do
 * not take more memory than the screen needs.
 */
public class BitmapHelper {

    /**
     * @return the decoded bitmap, at least reqWidth x reqHeight where the image allows it, or null
     * if the file cannot be decoded
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        // First pass reads only the bounds
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The largest power of two that keeps both sides at or above the requested size.
     */
    private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        if (reqWidth > 0 && reqHeight > 0) {
            while ((height / (inSampleSize * 2)) >= reqHeight && (width / (inSampleSize * 2)) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
