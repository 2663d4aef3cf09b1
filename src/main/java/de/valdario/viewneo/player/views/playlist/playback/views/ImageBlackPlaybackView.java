/*
 * Shows a fixed black drawable as a playlist entry for about a tenth of a second, then reports the
 * entry finished. prepareForPlayback clears the cancel flag and reports ready at once, since there
 * is nothing to load. play shows the view and starts a 100 ms CountDownTimer; its onFinish hides
 * the view through stop and then notifies the listener. stop sets the shared cancel flag, hides
 * the view and cancels the timer, and a tick that still arrives after that cancels the timer as
 * well.
 */
package de.valdario.viewneo.player.views.playlist.playback.views;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.models.cloud.PlaylistEntry;
import de.valdario.viewneo.player.utilities.Logger;
import de.valdario.viewneo.player.views.playlist.PlaybackListener;

public class ImageBlackPlaybackView extends ImageView implements PlaybackView {
    private static final String TAG = ImageBlackPlaybackView.class.getSimpleName();

    private PlaylistEntry mPlaylistEntry;
    private PlaybackListener mPlaybackListener;
    private CountDownTimer mCountDownTimer;

    private boolean mIsCanceled;

    public ImageBlackPlaybackView(Context context) {
        super(context);
        // The drawable is only set outside edit mode, so the layout editor preview skips it.
        if (!isInEditMode()) {
            init();
        }
    }

    public ImageBlackPlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }
    }

    public ImageBlackPlaybackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            init();
        }
    }

    private void init() {
        setImageResource(R.drawable.black_image);
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        // Returning false without calling super means this view never handles touch events.
        return false;
    }

    @Override
    public float getWeight() {
        // Same weight as the plain image and local video views; the stream view returns 4 and the
        // web image view 1.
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
        // Cleared here so that a stop() left over from an earlier entry does not cancel this
        // entry's timer.
        mIsCanceled = false;

        if (mPlaybackListener != null) {
            mPlaybackListener.onPlayBackViewReady(this, mPlaylistEntry);
        }
    }

    @Override
    public void play() {
        // Assumes an entry with a media file has been set; with a null entry or media file this
        // line throws.
        Logger.i(TAG, getTypeString() + ": " + mPlaylistEntry.mediaFile.name);

        // Any earlier timer is cancelled so that one view never has two timers that could both
        // report finished.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        setVisibility(VISIBLE);

        // Both the total time and the tick interval are 100 ms, so the entry lasts about a tenth
        // of a second whatever duration the entry carries.
        mCountDownTimer = new CountDownTimer(100, 100) {
            public void onTick(long millisUntilFinished) {
                Logger.d(TAG, getTypeString() + ": Next entry in " + millisUntilFinished + " milli seconds");
                if (mIsCanceled) {
                    cancel();
                }
            }

            public void onFinish() {
                // stop runs before the listener is notified, so the view is already hidden and
                // flagged when the playlist moves on.
                stop();
                if (mPlaybackListener != null) {
                    mPlaybackListener.onPlayBackViewFinished(ImageBlackPlaybackView.this, mPlaylistEntry);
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

    }

    @Override
    public void stop() {
        // The flag is set before cancelling, so a tick already queued also cancels the timer.
        mIsCanceled = true;
        setVisibility(GONE);
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    /**
     * Label used only in log lines.
     */
    String getTypeString() {
        return "ImageBlack";
    }

}
