/*
 * Shows a downloaded image entry by loading its file through Glide into this view, fit-centered
 * and without animation. prepareForPlayback locates the file named by the media file's MD5 sum in
 * the download directory for its storage type. It checks that the file exists and that the
 * duration is positive, then starts the load with the listener built in init(). A Glide success
 * reports readyToPlay. A Glide failure falls back to BitmapDecoderTask at screen size, whose
 * callbacks report ready or ERROR_DECODE.
 */
package de.valdario.viewneo.player.views.playlist.playback.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import de.valdario.viewneo.player.events.PlayErrors;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.FileSystemService;
import de.valdario.viewneo.player.utilities.BitmapDecoderTask;
import de.valdario.viewneo.player.utilities.Logger;

import java.io.File;

public class GlideImagePlaybackView extends ImagePlaybackView implements BitmapDecoderTask.BitmapDecoderListener {

    private static final String TAG = GlideImagePlaybackView.class.getSimpleName();
    /**
     * This listener is built in init(), so a load started in prepareForPlayback needs init to have
     * run first.
     */
    private RequestListener<File, GlideDrawable> mDrawableRequestListener;

    public GlideImagePlaybackView(Context context) {
        super(context);
    }

    public GlideImagePlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GlideImagePlaybackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    void init() {
        super.init();

        mDrawableRequestListener = new RequestListener<File, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {

                e.printStackTrace();

                Logger.e(TAG, "onException() called with: model = [" + ((model != null) ? model.getName() : "Unknown") + "], isFirstResource = [" + isFirstResource + "]");

                // Fall back to decoding the bitmap ourselves
                DeviceInfoService deviceInfoService = DeviceInfoService.getInstance(getContext());

                int width = deviceInfoService.getScreenWidth();
                int height = deviceInfoService.getScreenHeight();
                // Retries the same file with the app's own decoder. The result comes back through
                // onBitmapDecoded or onBitmapDecodeError.
                BitmapDecoderTask bitmapDecoderTask = new BitmapDecoderTask(GlideImagePlaybackView.this, width, height);
                bitmapDecoderTask.execute(model);

                // Returning false lets Glide also run the target's own failure handling. The
                // fallback bitmap is set later, when decoding finishes.
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                Logger.i(TAG, "onResourceReady() called with: model = [" + ((model != null) ? model.getName() : "Unknown") + "], isFromMemoryCache = [" + isFromMemoryCache + "], isFirstResource = [" + isFirstResource + "]");

                // Glide calls the listener before the target, so ready is reported just before the
                // drawable is shown. Returning false lets Glide then set the drawable on this
                // view.
                readyToPlay();

                return false;
            }
        };

    }

    @Override
    public void prepareForPlayback() {
        super.prepareForPlayback();

        if (getPlaylistEntry() == null || getPlaylistEntry().mediaFile == null) {
            // With no entry or no media file, no load starts and no error is reported.
            return;
        }

        File media = new File(FileSystemService.getDownloadDir(getContext(), getPlaylistEntry().mediaFile.storageType), getPlaylistEntry().mediaFile.getMD5Sum());

        if (FileSystemService.fileExists(media)) {

            // A duration of zero or less is reported as ERROR_DURATION, and nothing is loaded.
            if (getPlaylistEntry().duration > 0) {

                Glide.with(getContext())
                        .load(media)
                        .fitCenter()
                        .dontAnimate()
                        .listener(mDrawableRequestListener)
                        .into(GlideImagePlaybackView.this);

            } else {
                unableToPlay(PlayErrors.ERROR_DURATION);
            }

        } else {
            unableToPlay(PlayErrors.ERROR_FILE_NOT_FOUND);
        }
    }

    @Override
    public void onBitmapDecoded(Bitmap bitmap) {
        // Reached only through the fallback decoder after a Glide failure. The bitmap replaces
        // whatever Glide left in the view before ready is reported.
        setImageBitmap(bitmap);
        readyToPlay();
    }

    @Override
    public void onBitmapDecodeError() {
        // Only the fallback decode can fail here, so ERROR_DECODE means both Glide and the decoder
        // could not read the file.
        unableToPlay(PlayErrors.ERROR_DECODE);
    }

}
