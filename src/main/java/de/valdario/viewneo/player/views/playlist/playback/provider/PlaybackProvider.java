package de.valdario.viewneo.player.views.playlist.playback.provider;

import de.valdario.viewneo.player.events.playlist.PlaylistEntrySkippedEvent;
import de.valdario.viewneo.player.events.playlist.PlaylistEntryStartEvent;
import de.valdario.viewneo.player.events.playlist.PlaylistEntrySuccessfullyPlayedEvent;
import de.valdario.viewneo.player.events.playlist.PlaylistEntryUnableToPlayEvent;
import de.valdario.viewneo.player.events.playlist.PlaylistPlaybackCompleteEvent;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.cloud.Playlist;
import de.valdario.viewneo.player.models.cloud.PlaylistEntry;
import de.valdario.viewneo.player.models.playback.PlaybackState;
import de.valdario.viewneo.player.services.LocalStorageService;
import de.valdario.viewneo.player.utilities.Logger;
import de.valdario.viewneo.player.views.playlist.PlaylistView;
import de.valdario.viewneo.player.views.playlist.playback.provider.playlistStates.PlaylistState;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the playback providers: holds the device's playlist, hands out its entries (subclasses)
 * and posts the playback events on the given bus. The index of the events counts the entries of
 * the current pass, starting at 1.
 * <p>
 * A pass in which no entry played to its end (all skipped by their schedule or failing at once)
 * leaves the playlist with nothing to play: getPlaylistSize() is 0 from then on until the next
 * setUp, so PlaylistView reports the playlist as not valid instead of starting the next pass at
 * once, again and again.
 */
public abstract class PlaybackProvider {

    private static final String TAG = PlaybackProvider.class.getSimpleName();

    public static final String KEY_LAST_PLAYBACK_STATE = "KEY_LAST_PLAYBACK_STATE";

    private final EventBus mBus;

    private Device mDevice;
    private Playlist mPlaylist;

    private int mEntryIndex;
    private int mSuccessfulPlayedEntriesCount;
    private int mPlaylistEndCount;
    private boolean mIsPlaylistEndReached;
    private boolean mHasNothingToPlay;

    public PlaybackProvider(EventBus bus) {
        mBus = bus;
    }

    public void setUp(Device device) {
        mDevice = device;
        mPlaylist = (device != null ? device.playlist : null);
        mEntryIndex = 0;
        mSuccessfulPlayedEntriesCount = 0;
        mPlaylistEndCount = 0;
        mIsPlaylistEndReached = false;
        mHasNothingToPlay = false;
    }

    protected Playlist getPlaylist() {
        return mPlaylist;
    }

    public int getPlaylistSize() {
        if (mHasNothingToPlay) {
            return 0;
        }
        return (mPlaylist != null && mPlaylist.playlistEntries != null) ? mPlaylist.playlistEntries.size() : 0;
    }

    public abstract PlaylistEntry getNextPlaylistEntry();

    public abstract void reset();

    public abstract boolean isPlaylistCompleted();

    /**
     * Called by the subclasses whenever the entries ran out; notifyPlaylistEnd() counts the end.
     */
    protected void playlistEndReached() {
        mIsPlaylistEndReached = true;
    }

    /**
     * The stored state, or null if there is none or it no longer fits the device's playlists.
     * Without a device the one given to setUp is used.
     */
    protected PlaybackState getLastPlaybackState(Device device) {
        if (device == null) {
            device = mDevice;
        }

        String json = LocalStorageService.getInstance().get(KEY_LAST_PLAYBACK_STATE, "");
        if (json.isEmpty()) {
            return null;
        }

        try {
            PlaybackState state = new PlaybackState().fromJSON(json);
            if (state != null && state.playlistStates != null && state.isUpToDate(device)) {
                return state;
            }
        } catch (Exception e) {
            Logger.e(TAG, "stored playback state unreadable: " + e.getMessage());
        }
        return null;
    }

    protected void setLastPlaybackState(HashMap<String, PlaylistState> playlistStates) {
        PlaybackState state = new PlaybackState();
        state.playlistStates = playlistStates;
        LocalStorageService.getInstance().put(KEY_LAST_PLAYBACK_STATE, state.toJSON());
    }

    public void notifyStartPlaying(PlaylistEntry playlistEntry) {
        mEntryIndex++;
        mBus.post(new PlaylistEntryStartEvent(mEntryIndex, playlistEntry));
    }

    public void notifySkipPlaying(PlaylistEntry playlistEntry) {
        if (playlistEntry == null) {
            return;
        }
        mEntryIndex++;
        mBus.post(new PlaylistEntrySkippedEvent(mEntryIndex, playlistEntry));
    }

    public void notifyErrorPlaying(PlaylistEntry playlistEntry, int reason) {
        mBus.post(new PlaylistEntryUnableToPlayEvent(mEntryIndex, playlistEntry, reason));
    }

    public void notifyFinishPlaying(PlaylistEntry playlistEntry) {
        mSuccessfulPlayedEntriesCount++;
        mBus.post(new PlaylistEntrySuccessfullyPlayedEvent(mEntryIndex, playlistEntry));
    }

    /**
     * Posts the end of a pass with the entries played successfully in it, the ends since setUp and
     * the ends ever counted (stored under PlaylistView.KEY_PLAYLIST_END), then starts a new pass.
     */
    public void notifyPlaylistEnd() {
        if (!mIsPlaylistEndReached) {
            return;
        }
        mIsPlaylistEndReached = false;

        LocalStorageService storage = LocalStorageService.getInstance();
        int totalPlaylistEndCount = storage.get(PlaylistView.KEY_PLAYLIST_END, 0) + 1;
        storage.put(PlaylistView.KEY_PLAYLIST_END, totalPlaylistEndCount);
        mPlaylistEndCount++;
        mHasNothingToPlay = (mSuccessfulPlayedEntriesCount == 0);

        Logger.d(TAG, "playlist end " + mPlaylistEndCount + " (total " + totalPlaylistEndCount + ")");
        mBus.post(new PlaylistPlaybackCompleteEvent(
                mPlaylist, mSuccessfulPlayedEntriesCount, mPlaylistEndCount, totalPlaylistEndCount));

        mEntryIndex = 0;
        mSuccessfulPlayedEntriesCount = 0;
    }
}
