/*
 * Plays a downloaded video file from the entry in a VideoView and reports ready, finished or
 * unable-to-play to the listener. prepareForPlayback finds the file by its MD5 sum, sets the
 * device volume, points the view at the file and lays it out by orientation. play starts playback
 * together with a timeout timer of the duration plus one minute. Whichever ends first, the
 * player's completion or the timer, stops playback and reports finished. Player errors, a
 * non-positive duration or an exception while starting all end in unable-to-play.
 */
package de.valdario.viewneo.player.views.playlist.playback.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.events.PlayErrors;
import de.valdario.viewneo.player.models.cloud.PhysicalFile;
import de.valdario.viewneo.player.models.cloud.PlaylistEntry;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.services.FileSystemService;
import de.valdario.viewneo.player.utilities.Logger;
import de.valdario.viewneo.player.views.playlist.PlaybackListener;

import java.io.File;

public class VideoPlaybackView extends VideoView implements PlaybackView, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = VideoPlaybackView.class.getSimpleName();
    private PlaylistEntry mPlaylistEntry;
    private PlaybackListener mPlaybackListener;
    /**
     * A safety timeout, not the normal end: the player's completion callback usually finishes the
     * entry first.
     */
    private CountDownTimer mTimeoutCountDownTimer;

    /**
     * Package-private so the stream subclass can clear it in its own preparation; stop sets it and
     * stale timer ticks check it.
     */
    boolean mIsCanceled;

    public VideoPlaybackView(Context context) {
        super(context);
        if (!isInEditMode()) {
            init();
        }
    }

    public VideoPlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }
    }

    public VideoPlaybackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            init();
        }
    }

    private void init() {
        // The view is its own completion and error listener, registered once at construction.
        setOnCompletionListener(this);
        setOnErrorListener(this);
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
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
        mIsCanceled = false;

        // Assumes an entry with a media file is set; the file is named by its MD5 sum inside the
        // storage type's download directory.
        File sourceFile = new File(FileSystemService.getDownloadDir(getContext(), mPlaylistEntry.mediaFile.storageType), mPlaylistEntry.mediaFile.getMD5Sum());

        // The volume is set before the existence check, so it changes even when the file turns out
        // to be missing.
        DeviceService.getInstance().setDeviceVolume(getContext(), mPlaylistEntry.isSoundPlayed);

        boolean sourceFileExists = FileSystemService.fileExists(sourceFile);

        if (sourceFileExists) {
            // The black background covers the view until playback starts; play removes it.
            setBackgroundResource(R.drawable.black_image);
            setVideoPath(sourceFile.getAbsolutePath());

            // Assumes the attachable is a PhysicalFile; any other type throws a
            // ClassCastException.
            PhysicalFile physicalFile = (PhysicalFile) mPlaylistEntry.mediaFile.attachable;
            // Landscape, for example 1920×1080, gets full width and is centered vertically;
            // portrait and square sizes, for example 1080×1920 or 1080×1080, get full height
            // instead.
            if (physicalFile.width > physicalFile.height) {
                centerVertical();
            } else {
                centerHorizontal();
            }

            if (mPlaybackListener != null && !mIsCanceled) {
                mPlaybackListener.onPlayBackViewReady(this, mPlaylistEntry);
            }
        } else {
            if (mPlaybackListener != null) {
                mPlaybackListener.onPlayBackViewUnableToPlay(this, mPlaylistEntry, PlayErrors.ERROR_FILE_NOT_FOUND);
            }
        }
    }

    @Override
    public void play() {
        Logger.i(TAG, getTypeString() + ": " + mPlaylistEntry.mediaFile.name);

        try {
            // The view is shown before the duration check, so it is already visible when
            // ERROR_DURATION is reported.
            setVisibility(VISIBLE);

            // Any earlier timeout is cancelled so that only one timer can report finished.
            if (mTimeoutCountDownTimer != null) {
                mTimeoutCountDownTimer.cancel();
            }

            if (mPlaylistEntry.duration > 0) {
                // A duration of 30 gives 30,000 + 60,000 = 90,000 ms, so the timer only fires if
                // the video has not completed a minute after its expected end.
                mTimeoutCountDownTimer = new CountDownTimer(mPlaylistEntry.duration * 1000 + DELAY_COUNT_DOWN_TIMER, 1000) {
                    public void onTick(long millisUntilFinished) {
                        // The logged value counts down to the expected end, not the timeout, and
                        // goes negative during the grace minute: 45,000 ms left shows as (45,000 −
                        // 60,000) / 1000 = −15.
                        Logger.d(TAG, getTypeString() + " - " + mPlaylistEntry.mediaFile.name + ": Next entry in " + (millisUntilFinished - DELAY_COUNT_DOWN_TIMER) / 1000 + " seconds");
                        if (mIsCanceled) {
                            cancel();
                        }
                    }

                    public void onFinish() {
                        // Ending by timeout hides the view, unlike the plain stop().
                        stop(true);
                        if (mPlaybackListener != null) {
                            mPlaybackListener.onPlayBackViewFinished(VideoPlaybackView.this, mPlaylistEntry);
                        }
                    }
                }.start();

                start();

                // Clearing the background after start() stops the black drawable from covering the
                // video.
                setBackgroundResource(0);
            } else {
                if (mPlaybackListener != null) {
                    mPlaybackListener.onPlayBackViewUnableToPlay(this, mPlaylistEntry, PlayErrors.ERROR_DURATION);
                }
            }
        } catch (Exception e) {
            // Any exception while starting is reported as ERROR_CODEC after the new timer is
            // cancelled.
            e.printStackTrace();

            if (mTimeoutCountDownTimer != null) {
                mTimeoutCountDownTimer.cancel();
            }

            Logger.d(TAG, "PlaylistView onPlayBackViewUnableToPlay() called");
            if (mPlaybackListener != null) {
                mPlaybackListener.onPlayBackViewUnableToPlay(this, mPlaylistEntry, PlayErrors.ERROR_CODEC);
            }
        }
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
        // Only hides the view; playback and the timer are left as they are.
        setVisibility(GONE);
    }

    @Override
    public void stop() {
        // The public stop leaves the view visible; only the timeout and error paths hide it.
        stop(false);
    }

    private void stop(boolean isHide) {
        Logger.d(TAG, "stop() called with: hide = [" + isHide + "]");
        // Set first so that a tick already queued cancels its own timer.
        mIsCanceled = true;

        if (mTimeoutCountDownTimer != null) {
            mTimeoutCountDownTimer.cancel();
        }

        // stopPlayback stops and releases the underlying media player.
        stopPlayback();

        if (isHide) {
            setVisibility(GONE);
        }
    }

    String getTypeString() {
        return "Video";
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // stop cancels the timeout timer, so when the video completes normally only this callback
        // reports finished.
        stop();

        if (mPlaybackListener != null) {
            mPlaybackListener.onPlayBackViewFinished(this, mPlaylistEntry);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        stop(true);
        Logger.d(TAG, "onError: " + what + ", " + extra);

        if (mTimeoutCountDownTimer != null) {
            mTimeoutCountDownTimer.cancel();
        }

        Logger.d(TAG, "PlaylistView onPlayBackViewUnableToPlay() called");
        if (mPlaybackListener != null) {
            // Passes the media player's own "what" code as the error code, not a PlayErrors
            // constant.
            mPlaybackListener.onPlayBackViewUnableToPlay(this, mPlaylistEntry, what);
        }

        // Returning true tells VideoView the error is handled, so it neither shows its own error
        // dialog nor calls onCompletion afterwards.
        return true;
    }

    /**
     * Full width, height wrapping the video, centered; like centerHorizontal it only takes effect
     * inside a RelativeLayout.
     */
    void centerVertical() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(layoutParams);
    }

    /**
     * Full height, width wrapping the video, centered, for portrait or square files.
     */
    void centerHorizontal() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(layoutParams);
    }
}
