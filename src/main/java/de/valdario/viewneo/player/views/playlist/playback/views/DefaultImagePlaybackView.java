/*
 * Shows a downloaded image entry, scaled to fit and centered. prepareForPlayback looks for the
 * file named by the media file's MD5 sum in the download directory for its storage type. It hands
 * that file, together with the screen size, to BitmapDecoderTask. A decoded bitmap leads to
 * readyToPlay, while a missing file or a decode failure leads to unableToPlay with an error code.
 */
package de.valdario.viewneo.player.views.playlist.playback.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import de.valdario.viewneo.player.events.PlayErrors;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.FileSystemService;
import de.valdario.viewneo.player.utilities.BitmapDecoderTask;

import java.io.File;

public class DefaultImagePlaybackView extends ImagePlaybackView implements BitmapDecoderTask.BitmapDecoderListener {

    private static final String TAG = DefaultImagePlaybackView.class.getSimpleName();

    public DefaultImagePlaybackView(Context context) {
        super(context);
        if (!isInEditMode()) {
            init();
        }
    }

    public DefaultImagePlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }
    }

    public DefaultImagePlaybackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init();
        }
    }

    @Override
    void init() {
        super.init();
        setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    @Override
    public void prepareForPlayback() {
        super.prepareForPlayback();

        // With no entry or no media file, the method returns without decoding and without
        // reporting an error.
        if (getPlaylistEntry() == null || getPlaylistEntry().mediaFile == null) {
            return;
        }

        File media = new File(FileSystemService.getDownloadDir(getContext(), getPlaylistEntry().mediaFile.storageType), getPlaylistEntry().mediaFile.getMD5Sum());

        if (FileSystemService.fileExists(media)) {

            DeviceInfoService deviceInfoService = DeviceInfoService.getInstance(getContext());

            int width = deviceInfoService.getScreenWidth();
            int height = deviceInfoService.getScreenHeight();
            // The screen width and height are passed to the decoder together with this view as its
            // listener.
            BitmapDecoderTask bitmapDecoderTask = new BitmapDecoderTask(DefaultImagePlaybackView.this, width, height);
            bitmapDecoderTask.execute(media);
        } else {
            unableToPlay(PlayErrors.ERROR_FILE_NOT_FOUND);
        }
    }

    @Override
    public void onBitmapDecoded(Bitmap bitmap) {
        // The bitmap is set before readyToPlay, so the image is in place when the listener is
        // told.
        setImageBitmap(bitmap);
        readyToPlay();
    }

    @Override
    public void onBitmapDecodeError() {
        unableToPlay(PlayErrors.ERROR_DECODE);
    }

}
