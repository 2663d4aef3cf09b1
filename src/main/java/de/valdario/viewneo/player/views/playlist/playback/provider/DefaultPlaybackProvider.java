/*
 * Hands out the playlist's entries one per call in list order, keeping an index between calls.
 * Rejected entries are skipped by recursing to the next index. Passing the last entry rewinds the
 * index to zero, returns null and sets the flag that isPlaylistCompleted reports.
 */
package de.valdario.viewneo.player.views.playlist.playback.provider;

import de.valdario.viewneo.player.models.cloud.PlaylistEntry;
import de.valdario.viewneo.player.services.PlaylistService;

import org.greenrobot.eventbus.EventBus;

public class DefaultPlaybackProvider extends PlaybackProvider {

	private int mCurrentEntryIndex;
    private boolean mIsPlaylistCompleted;

	public DefaultPlaybackProvider(EventBus bus) {
		super(bus);
	}

	@Override
	public PlaylistEntry getNextPlaylistEntry() {

        // Cleared on every call, so the flag is true only right after the call that ran off the
        // end.
        mIsPlaylistCompleted = false;
        PlaylistEntry entry = null;

        if (getPlaylist() != null && getPlaylist().playlistEntries != null) {

            if (getPlaylist().playlistEntries.size() > 0
                    && mCurrentEntryIndex < getPlaylist().playlistEntries.size()) {

                entry = getPlaylist().playlistEntries.get(mCurrentEntryIndex);
                mCurrentEntryIndex++;

                if (!PlaylistService.shouldPlaylistEntryBePlayed(entry)) {
                    // If every remaining entry is rejected, the recursion reaches the else branch
                    // and yields null.
                    entry = getNextPlaylistEntry();
                }

            } else {
                mCurrentEntryIndex = 0;
                mIsPlaylistCompleted = true;
            }
        }

        return entry;
	}

	@Override
	public void reset() {
		mCurrentEntryIndex = 0;
        mIsPlaylistCompleted = false;
	}

	@Override
	public boolean isPlaylistCompleted() {

        super.playlistEndReached();

		return mIsPlaylistCompleted;
	}
}
