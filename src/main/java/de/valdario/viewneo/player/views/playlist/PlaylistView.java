/*
 * Keeps every playback view from PlaylistViewProvider as a hidden child of one layout and runs a
 * looping playlist through them. play() takes the next entry from the PlaybackProvider, picks the
 * view mapped to that entry's type and prepares it. The view answers through the PlaybackListener
 * methods here, which show and start it and, on finish or error, move on to the next entry. When
 * the provider runs out and reports completion, the listener is told and play() is posted again,
 * so playback repeats. setPlaylist must be called before play(), and the mIsPlaying and
 * mWasEntryPlayed flags decide whether play() may start.
 */
package de.valdario.viewneo.player.views.playlist;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import de.valdario.viewneo.player.events.UiBus;
import de.valdario.viewneo.player.events.playlist.YoutubeApiHideEvent;
import de.valdario.viewneo.player.events.playlist.YoutubeApiShowEvent;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.cloud.PlaylistEntry;
import de.valdario.viewneo.player.models.cloud.PlaylistEntryType;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.utilities.Logger;
import de.valdario.viewneo.player.views.playlist.playback.provider.DefaultPlaybackProvider;
import de.valdario.viewneo.player.views.playlist.playback.provider.PlaybackProvider;
import de.valdario.viewneo.player.views.playlist.playback.provider.SmartPlaybackProvider;
import de.valdario.viewneo.player.views.playlist.playback.views.PlaybackView;
import de.valdario.viewneo.player.views.playlist.playback.views.YouTubePlaybackView;

public class PlaylistView extends RelativeLayout implements PlaybackListener
{
    private static final String TAG = PlaylistView.class.getSimpleName();
    /**
     * Replay is posted here rather than called directly, so a restart runs after the current
     * callback chain returns instead of nesting inside it.
     */
    private final Handler mHandler = new Handler();
    private PlaybackProvider mPlaybackProvider;

    /**
     * The view currently shown; it changes only in onPlayBackViewReady, once a prepared view
     * reports ready.
     */
    private PlaybackView mActivePlaybackView;
    private PlaylistViewProvider mViewProvider;

    private PlaylistListener mPlaylistListener;

    /**
     * True from the moment a view starts playing until it finishes or stop() runs; while true,
     * setPlaylist is ignored and play() stops first.
     */
    private boolean mIsPlaying;
    /**
     * Starts true and is cleared by play(). Trace: play() sets it false; a second play() before
     * the view is ready finds both flags false and reports the playlist as not valid. A finished
     * entry or stop() sets it true again.
     */
    private boolean mWasEntryPlayed;

    public static final String KEY_YOUTUBE_PLAYER = "KEY_DEVELOPMENT_YOUTUBE_PLAYER";
    public static final String KEY_IGNORE_SSL = "KEY_IGNORE_SSL";
    public static final String KEY_CROSSWALK = "KEY_CROSSWALK";
    public static final String KEY_CROSSWALK_SOCIAL = "KEY_CROSSWALK_SOCIAL";
    public static final String KEY_PLAYLIST_END = "KEY_PLAYLIST_END";

    /**
     * Records whether the most recently chosen view is the YouTube API view; read through
     * isYouTubeOnTop().
     */
    private boolean mIsYouTubeApiOnTop;

    public PlaylistView(Context context)
    {
        super(context);

        // Layout editor previews skip init(), which needs the storage and device services.
        if (!isInEditMode())
        {
            init();
        }
    }

    public PlaylistView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        if (!isInEditMode())
        {
            init();
        }
    }

    public PlaylistView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        if (!isInEditMode())
        {
            init();
        }
    }

    private void init()
    {
        Logger.d(TAG, "init()");
        mIsPlaying = false;
        mWasEntryPlayed = true;

        mViewProvider = new PlaylistViewProvider(getContext());

        // Add all views to the RelativeLayout
        for (PlaybackView playbackView : mViewProvider.getPlaybackViews())
        {
            View view = ((View) playbackView);
            ViewGroup parent = ((ViewGroup) view.getParent());
            // detach the view from a previous parent before adding it here
            if (parent != null) parent.removeView(view);
            // Every view starts hidden; onPlayBackViewReady makes exactly the active one visible.
            view.setVisibility(GONE);
            // ViewGroup.addView throws if the child already has a parent, which is why the detach
            // above must come first.
            addView(view);
        }
    }

    public void play()
    {
        Logger.d(TAG, "play()");
        if (mPlaybackProvider != null && mPlaybackProvider.getPlaylistSize() > 0)
        {
            // stop() resets the provider and sets mWasEntryPlayed to true, so a restart while
            // playing always reaches the branch below.
            if (mIsPlaying) stop();

            if (mWasEntryPlayed)
            {
                mWasEntryPlayed = false;
                playNextPlaylistEntry();
            } else
            {
                // Reached when play() already started an entry that has not yet become ready,
                // finished or been stopped.
                Logger.d(TAG, "onPlaylistNotValid");
                if (mPlaylistListener != null) mPlaylistListener.onPlaylistNotValid();
            }
        } else
        {
            Logger.d(TAG, "onPlaylistNotValid");
            if (mPlaylistListener != null) mPlaylistListener.onPlaylistNotValid();
        }
    }

    /**
     * A null entry means nothing is left, so playback restarts. An entry type with no mapped view
     * is skipped by recursing into playNextPlaylistEntry, one level for each unmapped entry in a
     * row.
     */
    private void playCurrentPlaylistEntry(PlaylistEntry playlistEntry)
    {
        Logger.d(TAG, "playCurrentPlaylistEntry() " + ((playlistEntry != null && playlistEntry.mediaFile != null) ? playlistEntry.mediaFile.name : "NONE"));

        if (playlistEntry != null)
        {
            PlaybackView nextPlaybackView = mViewProvider.getPlaybackViewByPlaylistEntry(playlistEntry);

            if (nextPlaybackView != null)
            {
                Logger.d(TAG, "playCurrentPlaylistEntry() prepare: " + ((playlistEntry.mediaFile != null) ? playlistEntry.mediaFile.name : "NONE"));
                // The listener is set before preparing, so the ready, error and finish callbacks
                // come back to this class.
                nextPlaybackView.setPlayBackListener(this);
                nextPlaybackView.setPlaylistEntry(playlistEntry);
                mPlaybackProvider.notifyStartPlaying(playlistEntry);
                nextPlaybackView.prepareForPlayback();
            } else
            {
                Logger.d(TAG, "playCurrentPlaylistEntry() skip: " + ((playlistEntry.mediaFile != null) ? playlistEntry.mediaFile.name : "NONE"));
                // no playback view -> skip entry
                mPlaybackProvider.notifySkipPlaying(playlistEntry);
                playNextPlaylistEntry();
            }
        } else
        {
            restartPlaying();
        }
    }

    private void playNextPlaylistEntry()
    {
        Logger.d(TAG, "playNextPlaylistEntry()");
        // Check if a black image needs to be inserted between videos
        if (DeviceInfoService.getDeviceConfig().playback.addBlackImageBetweenVideos)
        {
            // When the flag is on and the entry just shown was a SocialMediaVideo, a black image
            // is played instead. No entry is taken from the provider, so the real next entry
            // follows once the black image finishes.
            PlaylistEntry activePlaylistEntry = mActivePlaybackView != null ? mActivePlaybackView.getPlaylistEntry() : null;
            if (activePlaylistEntry != null && activePlaylistEntry.getType() == PlaylistEntryType.SocialMediaVideo)
            {
                // If the currently played entry was a YouTube video insert a short black image playlist entry
                if (mActivePlaybackView != null)
                {
                    mActivePlaybackView.stop();
                    mActivePlaybackView.cleanUp();
                }
                playCurrentPlaylistEntry(PlaylistEntry.getBlackImage());
                return;
            }
        }

        // A null result is ambiguous: the provider decides below whether it means completion or an
        // invalid playlist.
        PlaylistEntry nextPlaylistEntry = mPlaybackProvider.getNextPlaylistEntry();
        // try to receive the next playlist entry
        if (nextPlaylistEntry != null)
        {
            PlaybackView nextPlaybackView = mViewProvider.getPlaybackViewByPlaylistEntry(nextPlaylistEntry);
            if (mActivePlaybackView != null)
            {
                mActivePlaybackView.stop();
                // Consecutive entries of the same type share one view. For example, Video followed
                // by Video only stops the view and skips cleanUp, so it can be prepared again.
                if (mActivePlaybackView != nextPlaybackView) mActivePlaybackView.cleanUp();
            }

            // post whether the next playback view is the YouTubeApi view
            mIsYouTubeApiOnTop = nextPlaybackView instanceof YouTubePlaybackView;
            // An event is posted on every advance, so subscribers can track whether the YouTube
            // API view is in front.
            if (mIsYouTubeApiOnTop)
            {
                UiBus.getInstance().post(new YoutubeApiShowEvent());
            } else
            {
                UiBus.getInstance().post(new YoutubeApiHideEvent());
            }

            playCurrentPlaylistEntry(nextPlaylistEntry);
        } else if (mPlaybackProvider.isPlaylistCompleted())
        {
            // the playlist is completed
            Logger.d(TAG, "onPlaylistFinishes");
            // The provider hears about the end before the loop restarts.
            mPlaybackProvider.notifyPlaylistEnd();
            restartPlaying();
        } else
        {
            // something went wrong in the playlist
            Logger.d(TAG, "onPlaylistNotValid");
            if (mPlaylistListener != null) mPlaylistListener.onPlaylistNotValid();
        }
    }

    /**
     * The listener learns the playlist finished, then play() is queued on the handler to start it
     * over.
     */
    private void restartPlaying()
    {
        // the playlist is completed
        if (mPlaylistListener != null) mPlaylistListener.onPlaylistFinishes();

        // now restart playback
        mHandler.post(mReplayRunnable);
    }

    private final Runnable mReplayRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            Logger.d(TAG, "mReplayRunnable()");
            // Clearing the flag keeps play() from calling stop() and resetting the provider.
            // play() then continues only if mWasEntryPlayed is true; if no entry finished since
            // the last play(), the restart reports the playlist as not valid.
            mIsPlaying = false;
            play();
        }
    };

    /**
     * The call does nothing for a null device or while playing. Otherwise a new provider replaces
     * the old one, and the device's hasCurrentVersion() decides between the smart and the default
     * provider.
     */
    public void setPlaylist(Device device)
    {
        if (device != null && !mIsPlaying)
        {
            // Choose the playback provider depending on the device version
            if (device.hasCurrentVersion())
            {
                mPlaybackProvider = new SmartPlaybackProvider(UiBus.getInstance());
            } else
            {
                mPlaybackProvider = new DefaultPlaybackProvider(UiBus.getInstance());
            }

            // set playlist
            mPlaybackProvider.setUp(device);
        }
    }

    public void setPlaylistListener(PlaylistListener playlistListener)
    {
        mPlaylistListener = playlistListener;
    }

    /**
     * Stops the active view and every other view, resets the provider and clears both flags, so
     * the next play() starts a fresh entry.
     */
    public void stop()
    {
        Logger.d(TAG, "stop() called");
        if (mActivePlaybackView != null) mActivePlaybackView.stop();
        if (mPlaybackProvider != null) mPlaybackProvider.reset();

        for (PlaybackView playbackView : mViewProvider.getPlaybackViews()) playbackView.stop();

        mWasEntryPlayed = true;

        mIsPlaying = false;
    }

    public boolean isYouTubeOnTop()
    {
        return mIsYouTubeApiOnTop;
    }

    @Override
    public void onPlayBackViewReady(PlaybackView view, PlaylistEntry entry)
    {
        Logger.d(TAG, "onPlayBackViewReady(): " + view.getClass().getSimpleName() + " " + ((entry != null && entry.mediaFile != null) ? entry.mediaFile.name : "NONE"));
        try
        {
            // Swaps visibility only when a different view becomes active. bringToFront puts the
            // new view above its siblings in the layout.
            if (mActivePlaybackView != view)
            {
                if (mActivePlaybackView != null)
                {
                    ((View) mActivePlaybackView).setVisibility(View.GONE);
                }

                ((View) view).setVisibility(View.VISIBLE);
                ((View) view).bringToFront();

                mActivePlaybackView = view;
            }

            Logger.d(TAG, "onPlayBackViewReady(): Start playing");
            // Set before view.play(), so a finish reported during play() still resets it.
            mIsPlaying = true;
            view.play();
        } catch (Exception e)
        {
            e.printStackTrace();
            Logger.d(TAG, "onPlayBackViewReady(): Playing error");
            onPlayBackViewUnableToPlay(view, entry, 0);
        }
    }

    @Override
    public void onPlayBackViewUnableToPlay(PlaybackView view, PlaylistEntry entry, int playerError)
    {
        Logger.d(TAG, "onPlayBackViewUnableToPlay(): " + view.getClass().getSimpleName() + " " + ((entry != null && entry.mediaFile != null) ? entry.mediaFile.name : "NONE") + " " + playerError);
        // Unlike a finish, an error leaves mWasEntryPlayed and mIsPlaying unchanged; it only
        // informs the provider and advances.
        mPlaybackProvider.notifyErrorPlaying(entry, playerError);
        playNextPlaylistEntry();
    }

    @Override
    public void onPlayBackViewFinished(PlaybackView view, PlaylistEntry entry)
    {
        Logger.d(TAG, "onPlayBackViewFinished() with " + ((entry != null && entry.mediaFile != null) ? entry.mediaFile.name : "NONE"));
        // The provider is informed and both flags reset before the listener runs, so a play()
        // called from the listener can start again.
        mPlaybackProvider.notifyFinishPlaying(entry);

        // notify the listener that the current playlist entry finished
        mWasEntryPlayed = true;
        mIsPlaying = false;
        if (mPlaylistListener != null) mPlaylistListener.onPlaylistEntryFinishes(view);

        playNextPlaylistEntry();
    }

    /**
     * onPlaylistNotValid comes from play() and playNextPlaylistEntry; onPlaylistFinishes comes
     * just before each automatic restart.
     */
    public interface PlaylistListener
    {
        void onPlaylistEntryFinishes(PlaybackView view);

        void onPlaylistNotValid();

        void onPlaylistFinishes();
    }
}
