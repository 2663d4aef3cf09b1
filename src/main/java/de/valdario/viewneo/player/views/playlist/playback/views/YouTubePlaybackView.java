/*
 * Plays a playlist entry's video inside a YouTube player fragment and reports the outcome to a
 * PlaybackListener. The expected order is setPlaylistEntry and setPlayBackListener, then
 * prepareForPlayback, which checks the duration and sets the volume, then play, which inflates the
 * layout and starts player initialization. Once the player is ready, a timeout timer starts, the
 * chromeless player is configured and the video is loaded. Playback ends in one of three ways: the
 * video ends, the timer finishes, or an error occurs. In every case stop releases the player
 * before the listener is notified.
 */
package de.valdario.viewneo.player.views.playlist.playback.views;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.events.PlayErrors;
import de.valdario.viewneo.player.models.cloud.PlaylistEntry;
import de.valdario.viewneo.player.models.cloud.Website;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.utilities.Logger;
import de.valdario.viewneo.player.views.playlist.PlaybackListener;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.MalformedURLException;
import java.net.URL;

public class YouTubePlaybackView extends RelativeLayout implements YouTubePlayer.OnInitializedListener, YouTubePlayer.PlayerStateChangeListener, YouTubePlayer.PlaybackEventListener, PlaybackView {


	private static final String TAG = YouTubePlaybackView.class.getSimpleName();

	public static final String KEY_YOUTUBE_METHOD = "KEY_YOUTUBE_METHOD";

	public static final int CROSSWALK = 0;
	public static final int YOUTUBE_API = 1;
	public static final int WEB_VIEW = 2;
	private static YouTubePlaybackView sInstance;

	public YouTubePlaybackView(Context context) {
		super(context);
	}

	public YouTubePlaybackView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public YouTubePlaybackView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * One shared view per context; a new view is created when a different context is passed.
	 */
	public static YouTubePlaybackView getInstance(Context context) {
		if (sInstance == null || sInstance.getContext() != context)
			sInstance = new YouTubePlaybackView(context);
		return sInstance;
	}

	private static final String YOUTUBE_KEY = "YOUR_YOUTUBE_API_KEY";

	private YouTubePlayer mPlayer;
	private PlaylistEntry mPlaylistEntry;
	private CountDownTimer mTimeoutCountDownTimer;
	private PlaybackListener mPlaybackListener;
	private YouTubePlayerFragment mFragment;
	private boolean mIsCanceled;

	/**
	 * Takes the last path segment of the website URL as the id. For example, path "/embed/abc"
	 * splits into "", "embed" and "abc", which yields "abc". A path of just "/" splits into an
	 * empty array, and the index then throws, which the caller catches.
	 */
	private String getVideoId() throws MalformedURLException {
		// Throws ClassCastException if the entry's attachable is not a Website.
		Website website = (Website) mPlaylistEntry.mediaFile.attachable;

		URL youtubeURL = new URL(website.url);

		String[] segments = youtubeURL.getPath().split(File.separator);
		String videoId = segments[segments.length - 1];

		Logger.d(TAG, "getVideoId() returned: " + videoId);

		return videoId;
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
		// Starts the timer before loadVideo, so the entry still finishes after the timeout even if
		// no end event ever arrives.
		startTimeoutTimer();


		mPlayer = youTubePlayer;
		mPlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
		mPlayer.setPlayerStateChangeListener(this);
		mPlayer.setPlaybackEventListener(this);


		// Any failure here, including a bad URL or an out-of-range segment index, releases the
		// player and reports error code 0.
		try {
			mPlayer.loadVideo(getVideoId());
		} catch (Exception e) {
			e.printStackTrace();
			stop();
			if(mPlaybackListener != null) {
				mPlaybackListener.onPlayBackViewUnableToPlay(this, mPlaylistEntry, 0);
			}
		}
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
		stop();

		if(mPlaybackListener != null) {
			mPlaybackListener.onPlayBackViewUnableToPlay(this, mPlaylistEntry, 0);
		}
	}

	@Override
	public void onLoading() {
		Logger.d(TAG, "onLoading() called");
	}

	@Override
	public void onLoaded(String s) {
		Logger.d(TAG, "onLoaded() called with: " + "s = [" + s + "]");
	}

	@Override
	public void onAdStarted() {
		Logger.d(TAG, "onAdStarted() called");
	}

	@Override
	public void onVideoStarted() {
		Logger.d(TAG, "onVideoStarted() called");
	}

	@Override
	public void onVideoEnded() {
		// Stops first, so the timeout timer cannot fire a second finish after this one.
		stop();

		if(mPlaybackListener != null)
			mPlaybackListener.onPlayBackViewFinished(this, mPlaylistEntry);
	}

	@Override
	public void onError(YouTubePlayer.ErrorReason errorReason) {
		stop();

		if(mPlaybackListener != null) {
			mPlaybackListener.onPlayBackViewUnableToPlay(this, mPlaylistEntry, 0);
		}
	}

	@Override
	public float getWeight() {
		return 4;
	}

	@Override
	public PlaylistEntry getPlaylistEntry() {
		return mPlaylistEntry;
	}

	@Override
	public void setPlaylistEntry(PlaylistEntry playlistEntry) {
		mPlaylistEntry = playlistEntry;
	}

	@Override
	public void prepareForPlayback() {
		// Clears the flag left by a previous stop, so the timer of a new playback is not cancelled
		// on its first tick.
		mIsCanceled = false;

		// A duration of zero or less is rejected because the timeout timer is derived from it.
		if(mPlaylistEntry.duration > 0) {
			DeviceService.getInstance().setDeviceVolume(getContext(), mPlaylistEntry.isSoundPlayed);

			if(mPlaybackListener != null && !mIsCanceled) {
				mPlaybackListener.onPlayBackViewReady(this, mPlaylistEntry);
			}
		} else {
			if(mPlaybackListener != null) {
				mPlaybackListener.onPlayBackViewUnableToPlay(this, mPlaylistEntry, PlayErrors.ERROR_DURATION);
			}
		}
	}

	@Override
	public void play() {
		Logger.i(TAG, getTypeString() + ": " + mPlaylistEntry.mediaFile.name);

		// Inflates only on first use; later calls reuse the existing child and its fragment.
		if (getChildCount() == 0) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			try {
				// Uses attachToRoot false, so the view is attached once through addView.
				View view = inflater.inflate(R.layout.view_youtube, this, false);
				addView(view);
			} catch (InflateException e) {
				e.printStackTrace();
			}
		}

		// Requires the view's context to be an Activity; otherwise this cast throws.
		Activity activity = (Activity) getContext();
		// Relies on the fragment declared in the inflated layout. If inflation failed above, this
		// lookup can return null and initialize throws.
		mFragment = (YouTubePlayerFragment) activity.getFragmentManager().findFragmentById(R.id.youtube_fragment);

		mFragment.initialize(YOUTUBE_KEY, this);
	}

	@Override
	public PlaybackListener getPlayBackListener() {
		return mPlaybackListener;
	}

	@Override
	public void setPlayBackListener(PlaybackListener playbackListener) {
		mPlaybackListener = playbackListener;
	}

	@Override
	public void cleanUp() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	public void stop() {
		Logger.d(TAG, "stop() called");

		// The timer's onTick reads this flag, so a running timer also cancels itself on its next
		// tick.
		mIsCanceled = true;
		if (mTimeoutCountDownTimer != null)
			mTimeoutCountDownTimer.cancel();
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	public void onPlaying() {
		Logger.d(TAG, "onPlaying() called");
	}

	@Override
	public void onPaused() {
		Logger.d(TAG, "onPaused() called");
	}

	@Override
	public void onStopped() {
		Logger.d(TAG, "onStopped() called");
	}

	@Override
	public void onBuffering(boolean b) {
		// Uses the fragment stored by play, so buffering events must arrive only after play has
		// run.
		ViewGroup frameLayout = (ViewGroup) mFragment.getView();
		ProgressBar spinner = null;

		if (frameLayout != null) {
			// try the spinner's usual position in the player's view tree first, then search for it
			try {
				ViewGroup main = (ViewGroup) frameLayout.getChildAt(0);
				ViewGroup sub = (ViewGroup) main.getChildAt(3);
				spinner = (ProgressBar) sub.getChildAt(2);
			} catch (Exception e) {
				spinner = findProgressBar(frameLayout);
			}
		}

		final int visible = b ? View.VISIBLE : View.INVISIBLE;
		if (spinner != null) {
			spinner.setVisibility(visible);
		}
	}

	@Override
	public void onSeekTo(int i) {
		Logger.d(TAG, "onSeekTo() called with: " + "i = [" + i + "]");
	}

	/**
	 * Searches depth-first in child order and returns the first ProgressBar found, or null if the
	 * subtree has none.
	 */
	private ProgressBar findProgressBar(View view) {
		if (view instanceof ProgressBar) {
			return (ProgressBar) view;
		} else if (!(view instanceof ViewGroup)) {
			return null;
		} else {
			ViewGroup root = (ViewGroup) view;
			final int childCount = root.getChildCount();
			for (int index = 0; index < childCount; index++) {
				ProgressBar bar = findProgressBar(root.getChildAt(index));
				if (bar != null) {
					return bar;
				}
			}
		}
		return null;
	}

	private void startTimeoutTimer() {
		// The timeout is the duration plus one minute, ticking each second. For a 30-second entry
		// that is 90000 ms.
		mTimeoutCountDownTimer = new CountDownTimer((mPlaylistEntry.duration * 1000) + 60000, 1000) {
			public void onTick(long millisUntilFinished) {
				// Subtracting the minute shows the time left in the entry itself. At 90000 ms this
				// logs 30 seconds, and during the final grace minute the value goes negative.
				Logger.d(TAG, getTypeString() + "-Youtube-API - " + mPlaylistEntry.mediaFile.name + ": Next entry in " + (millisUntilFinished - 60000L) / 1000 + " seconds");

				if(mIsCanceled)
					cancel();
			}

			// Reports the entry as finished rather than failed, even when the video never ended on
			// its own.
			public void onFinish() {
				stop();

				if(mPlaybackListener != null)
					mPlaybackListener.onPlayBackViewFinished(YouTubePlaybackView.this, mPlaylistEntry);
			}
		}.start();
	}

	String getTypeString() {
		return "SocialMediaVideo";
	}

	@Retention(RetentionPolicy.SOURCE)
	public @interface ShowMethod {
	}



}
