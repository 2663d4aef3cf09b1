/*
 * Image view that decodes the entry's downloaded file with Picasso. prepareForPlayback first runs
 * the base checks and returns early when they fail. It then builds the file path from the download
 * directory for the storage type and the media file's MD5 sum. Depending on the file and duration,
 * it asks Picasso to load the image scaled to fit, or reports a missing file or a non-positive
 * duration. The Picasso callback sends success to readyToPlay and failure to unableToPlay with a
 * decode error.
 */
package de.valdario.viewneo.player.views.playlist.playback.views;

import android.content.Context;
import android.util.AttributeSet;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.valdario.viewneo.player.events.PlayErrors;
import de.valdario.viewneo.player.services.FileSystemService;
import de.valdario.viewneo.player.utilities.Logger;

import java.io.File;

public class PicassoImagePlaybackView extends ImagePlaybackView {
    private static final String TAG = PicassoImagePlaybackView.class.getSimpleName();
    private Callback mPicassoCallback;

    public PicassoImagePlaybackView(Context context) {
        super(context);
        if (!isInEditMode()) {
            init();
        }
    }

    public PicassoImagePlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }
    }

    public PicassoImagePlaybackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            init();
        }
    }

    /**
     * Runs super.init() first so the base layout params and background are set before the callback
     * is created.
     */
    void init() {
        super.init();
        mPicassoCallback = new Callback() {
            @Override
            public void onSuccess() {
                Logger.d(TAG, "PicassoCallback onSuccess() called");
                readyToPlay();
            }

            @Override
            public void onError() {
                Logger.d(TAG, "PicassoCallback onError() called");
                unableToPlay(PlayErrors.ERROR_DECODE);
            }
        };
    }

    @Override
    public void prepareForPlayback() {
        super.prepareForPlayback();
        // The base class has already reported the error in this case; returning here avoids
        // dereferencing a null entry.
        if (getPlaylistEntry() == null || getPlaylistEntry().mediaFile == null) {
            return;
        }

        // Downloaded files are stored under their MD5 sum inside the directory for their storage
        // type.
        File sourceFile = new File(FileSystemService.getDownloadDir(getContext(), getPlaylistEntry().mediaFile.storageType), getPlaylistEntry().mediaFile.getMD5Sum());

        if (FileSystemService.fileExists(sourceFile)) {
            // A zero or negative duration is rejected with ERROR_DURATION before any decoding
            // happens.
            if (getPlaylistEntry().duration > 0) {
                // fit() scales to the view's measured size, centerInside keeps the aspect ratio
                // without cropping, and noFade shows the image without a fade-in.
                Picasso.with(getContext()).load(sourceFile).fit().centerInside().noFade().into(this, mPicassoCallback);

                // a image which is already loaded and in cache will display instantly, triggering success() immediately
                if (getVisibility() != VISIBLE) {
                    readyToPlay();
                }
            } else {
                unableToPlay(PlayErrors.ERROR_DURATION);
            }
        } else {
            unableToPlay(PlayErrors.ERROR_FILE_NOT_FOUND);
        }
    }
}
