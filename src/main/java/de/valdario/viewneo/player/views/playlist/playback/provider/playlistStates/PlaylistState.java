package de.valdario.viewneo.player.views.playlist.playback.provider.playlistStates;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.Model;
import de.valdario.viewneo.player.models.cloud.Playlist;
import de.valdario.viewneo.player.models.cloud.PlaylistEntry;
import de.valdario.viewneo.player.models.gson.GsonFactory;
import de.valdario.viewneo.player.models.playback.PlaybackState;

import java.util.ArrayList;

public abstract class PlaylistState extends Model {

    public static class Builder {
        private Playlist playlist;
        private PlaylistEntry playlistEntry;
        private String parentId;

        public Builder(Playlist playlist, PlaylistEntry playlistEntry, String parentId) {
            this.playlist = playlist;
            this.playlistEntry = playlistEntry;
            this.parentId = parentId;
        }

        public PlaylistState create() {

            PlaylistState ps = null;

            if (playlistEntry != null) {
                // The three playback rules map to default, sequential and random. Any other value leaves
                // ps null, and create() returns null.
                switch (playlistEntry.playbackRule) {
                    case PlaylistEntry.PLAYBACK_RULE_DEFAULT:
                        ps = new DefaultPlaylistState();
                        break;
                    case PlaylistEntry.PLAYBACK_RULE_SEQUENTIAL:
                        ps = new SequentialPlaylistState();
                        break;
                    case PlaylistEntry.PLAYBACK_RULE_RANDOM:
                        ps = new RandomPlaylistState();
                        break;

                    default:
                        break;
                }
            } else {
                //State for initial playlist
                ps = new DefaultPlaylistState();
            }

            if (ps != null) {

                if (playlist == null) {
                    //For being able to add playlist states of top level playlists to the
                    //hash map we must take an empty playlist, instead of leaving it null!
                    playlist = new Playlist();
                    playlist.id = 0;
                }

                if (playlistEntry == null) {
                    //For being able to add playlist states of top level playlists to the
                    //hash map we must take an empty playlist entry, instead of leaving it null!
                    playlistEntry = new PlaylistEntry();
                    playlistEntry.id = 0;
                }

                ps.playlist = playlist;
                ps.playlistEntry = playlistEntry;
                //If no parent is given, just take 0 to have always a non null parent id
                ps.parentId = (parentId != null) ? parentId : "0";
                // The per-iteration budget comes from the entry that leads into this playlist.
                ps.shouldPlayedEntries = ps.playlistEntry.playbackEntryCount;
            }

            return ps;
        }
    }

    @Expose
    @SerializedName("playlist")
    public Playlist playlist;

    @Expose
    @SerializedName("playlist_entry")
    public PlaylistEntry playlistEntry;

    @Expose
    @SerializedName("parent_id")
    public String parentId;

    @Expose
    @SerializedName("should_played_entries")
    private int shouldPlayedEntries;

    @Expose
    @SerializedName("already_played_entries")
    private final ArrayList<Integer> alreadyPlayedEntries = new ArrayList<>();

    @Expose
    @SerializedName("iteration_count")
    private int iterationCount = 1;

    @Override
    public String toJSON() {
        return GsonFactory.getGson().toJson(this);
    }

    @Override
    public PlaylistState fromJSON(String json) {
        return GsonFactory.getGson().fromJson(json, PlaylistState.class);
    }

    public String getId() {
        // Computed from the current fields on every call, so changing playlist, entry or parentId
        // after storing changes the key.
        return PlaybackState.calculateStateId(playlist, playlistEntry, parentId);
    }

    public void notifyForNewIteration() {
        // Played ids are not cleared here; isOnPlaylistEnd does that.
        iterationCount++;
        //Reset entries that should played to overall playback count
        shouldPlayedEntries = playlistEntry.playbackEntryCount;
    }

    int getIterationCount() {
        return iterationCount;
    }

    void addToAlreadyPlayed(PlaylistEntry entry) {
        if (entry != null) {
            // A null entry is ignored and does not count as played.
            alreadyPlayedEntries.add(entry.id);
        }
    }

    boolean isAlreadyPlayed(PlaylistEntry entry) {
        return alreadyPlayedEntries.contains(entry.id);
    }

    int getCountOfAlreadyPlayedEntries() {
        return alreadyPlayedEntries.size();
    }

    void deleteAlreadyPlayedEntries() {
        alreadyPlayedEntries.clear();
    }

    void setAsAlreadyPlayed() {
        //Subtract current entry from entries that should played
        shouldPlayedEntries--;
    }

    int getCountOfShouldPlayedEntries() {
        return shouldPlayedEntries;
    }

    public void reset() {
        // Leaves the budget untouched.
        iterationCount = 1;
        deleteAlreadyPlayedEntries();
    }

    public abstract PlaylistEntry getCurrentPlaylistEntry();
    public abstract boolean isOnPlaylistEnd();
    public abstract int getPlaybackRuleOfThisState();
}
