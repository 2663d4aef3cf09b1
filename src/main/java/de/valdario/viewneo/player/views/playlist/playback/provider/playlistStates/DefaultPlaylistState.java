/*
 * Walks a playlist's entries in list order, using the size of the played-id list as the position.
 * getCurrentPlaylistEntry records each entry's id and returns a new PlaylistEntry built from it.
 * isOnPlaylistEnd is true once all entries are recorded, or when there is no playlist or entry
 * list, and it clears the list so the next pass starts at index zero.
 */
package de.valdario.viewneo.player.views.playlist.playback.provider.playlistStates;

import de.valdario.viewneo.player.models.cloud.PlaylistEntry;

public class DefaultPlaylistState extends PlaylistState {

    @Override
    public int getPlaybackRuleOfThisState() {
        return PlaylistEntry.PLAYBACK_RULE_DEFAULT;
    }

    @Override
    public PlaylistEntry getCurrentPlaylistEntry() {

        PlaylistEntry currentEntry = null;

        if (playlist != null && playlist.playlistEntries != null) {

            // Example: with 3 entries and 2 ids recorded, index 2 is returned and the count
            // becomes 3. Later calls return null until isOnPlaylistEnd clears the list.
            if (getCountOfAlreadyPlayedEntries() < playlist.playlistEntries.size()) {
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

        if (playlist != null && playlist.playlistEntries != null) {

            if (getCountOfAlreadyPlayedEntries() < playlist.playlistEntries.size()) {
                isReachedPlaylistEnd = false;
            }
        }

        if (isReachedPlaylistEnd) {
            deleteAlreadyPlayedEntries();
        }

        return isReachedPlaylistEnd;
    }
}
