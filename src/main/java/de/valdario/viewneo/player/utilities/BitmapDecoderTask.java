package de.valdario.viewneo.player.utilities;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;

/**
 * {@link BitmapDecoderTask} decodes an image file and returns the result via an interface given in
 * the constructor. The loading of the {@link android.graphics.Bitmap} happens
 * in a separate thread.
 */
public class BitmapDecoderTask extends AsyncTask<File, Object, Bitmap> {

  private static final String TAG = BitmapDecoderTask.class.getSimpleName();

  private final BitmapDecoderListener mListener;

  private final int mReqHeight;

  private final int mReqWidth;

  /**
   * The constructor accepts an implementation of {@link BitmapDecoderListener}, which will
   * receive the decoded {@link android.graphics.Bitmap}. The two values for width and height are
   * used for sampling down the image and for scaling the decoded image.
   *
   * @param listener       The {@link BitmapDecoderListener} which will
   *                       receive the decoded {@link android.graphics.Bitmap}.
   * @param requiredWidth  the width for sampling down the image.
   * @param requiredHeight the height for sampling down the image.
   */
  public BitmapDecoderTask(final BitmapDecoderListener listener, final int requiredWidth,
                           final int requiredHeight) {
    super();

    mListener = listener;
    mReqWidth = requiredWidth;
    mReqHeight = requiredHeight;
  }

  @Override
  protected Bitmap doInBackground(final File... params) {
    if (params != null && params.length > 0) {
      final String filePath = params[0].getAbsolutePath();

      // the image is sampled down to the required values
      final Bitmap bitmap = BitmapHelper.decodeSampledBitmapFromFile(filePath, mReqWidth,
          mReqHeight);

      // if an image was decoded
      if (bitmap != null) {
        // the decoded bitmap gets scaled according to the required size
        final float bmpHeight = bitmap.getHeight();
        final float bmpWidth = bitmap.getWidth();
        final float factor;
        // The longer side is scaled to its requested value and the other side keeps the aspect
        // ratio. For example, 800x600 with width 400 gives factor 0.5 and 400x300, and 600x800
        // with height 400 gives 300x400. A square image follows the width.
        if (bmpWidth >= bmpHeight) {
          factor = (float) mReqWidth / bmpWidth;
        } else {
          factor = (float) mReqHeight / bmpHeight;
        }

        // The cast truncates, so a very small factor can make a side 0.
        final int width = (int) (bmpWidth * factor);
        final int height = (int) (bmpHeight * factor);

        // otherwise no bitmap is returned
        if (width > 0 && height > 0) {
          return Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
      }
    }

    return null;
  }

  @Override
  protected void onPostExecute(final Bitmap decodedBitmap) {
    if (decodedBitmap != null) {
      mListener.onBitmapDecoded(decodedBitmap);
    } else {
      mListener.onBitmapDecodeError();
    }
  }

  /**
   * {@link BitmapDecoderListener} will receive the decoded {@link Bitmap}.
   */
  @SuppressWarnings("UnusedDeclaration")
  public interface BitmapDecoderListener {
    /**
     * Called if the image could not be decoded.
     */
    void onBitmapDecodeError();

    /**
     * Notifies the {@link BitmapDecoderListener} about the decoded {@link Bitmap}.
     *
     * @param bitmapDecoded The decoded {@link Bitmap}.
     */
    void onBitmapDecoded(final Bitmap bitmapDecoded);
  }
}
