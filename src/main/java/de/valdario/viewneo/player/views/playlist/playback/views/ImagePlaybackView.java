/*
 * Abstract base for still-image entries that stay on screen for the entry's duration in seconds.
 * Subclasses load the image after prepareForPlayback and then call readyToPlay on success or
 * unableToPlay on failure. readyToPlay applies full-size centered layout params and reports ready
 * unless the view has been stopped. play starts a CountDownTimer of duration times 1000 ms whose
 * onFinish stops the view and reports finished. The mIsCanceled flag ties these together:
 * prepareForPlayback clears it, stop sets it, and both readyToPlay and the timer ticks check it.
 */
package de.valdario.viewneo.player.views.playlist.playback.views;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.valdario.viewneo.player.events.PlayErrors;
import de.valdario.viewneo.player.models.cloud.PlaylistEntry;
import de.valdario.viewneo.player.utilities.Logger;
import de.valdario.viewneo.player.views.playlist.PlaybackListener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class ImagePlaybackView extends ImageView implements PlaybackView {
    public static final int PICASSO = 0;
    public static final int GLIDE = 1;
    public static final int WEB_VIEW = 2;
    public static final int DEFAULT = 3;

    public static final String KEY_IMAGE_METHOD = "KEY_IMAGE_METHOD";
    private static final String TAG = ImagePlaybackView.class.getSimpleName();
    private PlaylistEntry mPlaylistEntry;
    private PlaybackListener mPlaybackListener;
    private CountDownTimer mCountDownTimer;
    /**
     * Built once in init and applied in readyToPlay, so the view only takes its full size once an
     * image is ready.
     */
    private RelativeLayout.LayoutParams mLayoutParams;
    private boolean mIsCanceled;

    public ImagePlaybackView(Context context) {
        super(context);
        if (!isInEditMode()) {
            init();
        }
    }

    public ImagePlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }
    }

    public ImagePlaybackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            init();
        }
    }

    /**
     * Package-private so subclasses can override it; the Picasso subclass calls super.init()
     * first.
     */
    void init() {
        // MATCH_PARENT in both directions with CENTER_IN_PARENT fills a RelativeLayout parent;
        // these params only take effect inside a RelativeLayout.
        mLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // The black background fills whatever part of the view the scaled image leaves uncovered.
        setBackgroundColor(Color.BLACK);
    }

    /**
     * Source-retention annotation, discarded at compile time; it declares no members.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ShowMethod {
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        // Returning false without calling super means this view never handles touch events.
        return false;
    }

    @Override
    public float getWeight() {
        return 0.1f;
    }

    @Override
    public PlaylistEntry getPlaylistEntry() {
        return mPlaylistEntry;
    }

    @Override
    public void setPlaylistEntry(PlaylistEntry playlistEntry) {
        this.mPlaylistEntry = playlistEntry;
    }

    @Override
    public void prepareForPlayback() {
        // The cancel flag is only cleared for a usable entry; otherwise unableToPlay calls stop,
        // leaving the flag set, and reports ERROR_UNKNOWN.
        if (mPlaylistEntry != null && mPlaylistEntry.mediaFile != null) {
            mIsCanceled = false;
        } else {
            unableToPlay(PlayErrors.ERROR_UNKNOWN);
        }
    }

    @Override
    public void play() {
        // Assumes prepareForPlayback succeeded; with a null entry or media file this line throws.
        Logger.i(TAG, getTypeString() + ": " + mPlaylistEntry.mediaFile.name);

        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        setVisibility(VISIBLE);

        // duration is in seconds: a duration of 8 gives an 8000 ms timer that ticks every second.
        mCountDownTimer = new CountDownTimer(mPlaylistEntry.duration * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Remaining time is logged in whole seconds, so 7999 ms shows as 7.
                Logger.d(TAG, getTypeString() + " - " + mPlaylistEntry.mediaFile.name + ": Next entry in " + millisUntilFinished / 1000 + " seconds");
                if (mIsCanceled) {
                    cancel();
                }
            }

            public void onFinish() {
                // stop runs first so the timer and flag are settled before the listener moves on.
                stop();
                if (mPlaybackListener != null) {
                    mPlaybackListener.onPlayBackViewFinished(ImagePlaybackView.this, mPlaylistEntry);
                }
            }
        }.start();
    }

    @Override
    public PlaybackListener getPlayBackListener() {
        return mPlaybackListener;
    }

    @Override
    public void setPlayBackListener(PlaybackListener playbackListener) {
        this.mPlaybackListener = playbackListener;
    }

    @Override
    public void cleanUp() {
        // Clears the displayed bitmap so the view no longer holds the image.
        setImageBitmap(null);
    }

    @Override
    public void stop() {
        // Unlike the black view, stop here leaves the visibility unchanged.
        Logger.d(TAG, "stop() called");
        mIsCanceled = true;
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    void readyToPlay() {
        // Layout params are applied only now, once the image has loaded.
        setLayoutParams(mLayoutParams);

        // A load that completes after stop() has run stays silent, so a stopped entry never
        // reports ready late.
        if (mPlaybackListener != null && !mIsCanceled) {
            mPlaybackListener.onPlayBackViewReady(this, mPlaylistEntry);
        }
    }

    void unableToPlay(int errorCode) {
        // stop runs first: it cancels any timer and sets the flag, which also suppresses a later
        // readyToPlay.
        stop();

        if (mPlaybackListener != null) {
            mPlaybackListener.onPlayBackViewUnableToPlay(this, mPlaylistEntry, errorCode);
        }
    }

    /**
     * Label used in log lines; subclasses may override it.
     */
    String getTypeString() {
        return "Image";
    }
}
