package de.valdario.viewneo.player.views.playlist.playback.provider.playlistStates;

import de.valdario.viewneo.player.models.cloud.PlaylistEntry;

/**
 * Plays entries in list order, at most playbackEntryCount per iteration, under the same end
 * conditions as RandomPlaylistState.
 */
public class SequentialPlaylistState extends PlaylistState {

    @Override
    public int getPlaybackRuleOfThisState() {
        return PlaylistEntry.PLAYBACK_RULE_SEQUENTIAL;
    }

    @Override
    public PlaylistEntry getCurrentPlaylistEntry() {

        PlaylistEntry currentEntry = null;

        if (playlist != null && playlist.playlistEntries != null) {

            if (getCountOfAlreadyPlayedEntries() < playlist.playlistEntries.size()) {
                // Uses one unit of the budget.
                setAsAlreadyPlayed();
                // The index equals the number of ids recorded since the last clear, taken before
                // this entry is added.
                int currentItemIndex = getCountOfAlreadyPlayedEntries();
                PlaylistEntry playlistEntryToCopy = playlist.playlistEntries.get(currentItemIndex);
                addToAlreadyPlayed(playlistEntryToCopy);
                currentEntry = new PlaylistEntry(playlistEntryToCopy);
            }
        }

        return currentEntry;
    }

    @Override
    public boolean isOnPlaylistEnd() {

        boolean isReachedPlaylistEnd = true;

        if (playlistEntry != null
                && (getCountOfAlreadyPlayedEntries() < (playlistEntry.playbackEntryCount * getIterationCount()))
                && getCountOfShouldPlayedEntries() > 0) {

            //Check if count of already played entries is greater of equal to
            //count of entries in our playlist. If so reset our entry list...
            if (playlist != null && playlist.playlistEntries != null
                    && getCountOfAlreadyPlayedEntries() >= playlist.playlistEntries.size()) {
                // All entries have been played, so start again from entry 0 and iteration 1.
                reset();
            }

            // Playlist and its entries must exist
            if (playlist != null && playlist.playlistEntries != null) {

                //If there are already played less entries as in our plalist do not
                //finish the current playlist!
                if (getCountOfAlreadyPlayedEntries() < playlist.playlistEntries.size()) {
                    isReachedPlaylistEnd = false;
                }
            }

            if (isReachedPlaylistEnd) {
                deleteAlreadyPlayedEntries();
            }

        }

        return isReachedPlaylistEnd;
    }
}
