package de.valdario.viewneo.player.views.playlist.playback.provider.playlistStates;

import de.valdario.viewneo.player.models.cloud.PlaylistEntry;

/**
 * Picks unplayed entries in random order, at most playbackEntryCount per iteration. Example: with
 * 5 entries and playbackEntryCount 2, two picks bring the budget to 0 and the playlist ends. The
 * next iteration refills the budget to 2.
 */
public class RandomPlaylistState extends PlaylistState {

    @Override
    public int getPlaybackRuleOfThisState() {
        return PlaylistEntry.PLAYBACK_RULE_RANDOM;
    }

    @Override
    public PlaylistEntry getCurrentPlaylistEntry() {

        PlaylistEntry currentEntry = null;

        if (playlist != null && playlist.playlistEntries != null) {

            if (getCountOfAlreadyPlayedEntries() < playlist.playlistEntries.size()) {

                int currentItemIndex;

                // Pick a random entry that has not been played yet
                do {
                    // The index runs from 0 to size-1. The loop relies on count < size meaning an
                    // unplayed entry still exists.
                    currentItemIndex = (int) (Math.random() * playlist.playlistEntries.size());
                } while (isAlreadyPlayed(playlist.playlistEntries.get(currentItemIndex)));

                // Each pick uses one unit of the budget.
                setAsAlreadyPlayed();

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
                // Every entry has been shown. Starting over lets picks repeat and sets the
                // iteration count back to 1.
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

        } else {
            isReachedPlaylistEnd = true;
            // The budget is used up, so clear the played ids and let the next iteration pick from
            // all entries.
            deleteAlreadyPlayedEntries();
        }

        return isReachedPlaylistEnd;
    }
}
