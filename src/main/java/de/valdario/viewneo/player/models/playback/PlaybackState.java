/*
 * Records where playback stands: a timestamp and a map of PlaylistState objects keyed by ids from
 * calculateStateId. isUpToDate checks those stored states against a device's current playlist and
 * its nested playlists by comparing update times. JSON conversion goes through the shared Gson
 * from GsonFactory.
 */
package de.valdario.viewneo.player.models.playback;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.Model;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.cloud.Playlist;
import de.valdario.viewneo.player.models.cloud.PlaylistEntry;
import de.valdario.viewneo.player.models.gson.GsonFactory;
import de.valdario.viewneo.player.services.TimeService;
import de.valdario.viewneo.player.views.playlist.playback.provider.playlistStates.PlaylistState;

import java.util.HashMap;

import org.joda.time.LocalDateTime;

public class PlaybackState extends Model {

    @Expose
    @SerializedName("updated_at")
    public LocalDateTime updatedAt;

    /**
     * Keys are built by calculateStateId; the root playlist's state sits under "<playlistId>_0_0".
     */
    @Expose
    @SerializedName("playlist_states")
    public HashMap<String, PlaylistState> playlistStates;


    /**
     * Starts with no states and stamps the current time from TimeService.
     */
    public PlaybackState() {
        this.playlistStates = new HashMap<String, PlaylistState>();
        this.updatedAt = TimeService.getCurrentDateTime();
    }


    /**
     * Joins playlist id, entry id and parent id with underscores, turning null objects into 0 and
     * a null or empty parent into "0", e.g. playlist 7 with no entry and no parent gives "7_0_0".
     */
    public static String calculateStateId(Playlist playlist, PlaylistEntry entry, String parentId) {
        long playlistId = (playlist != null ? playlist.id : 0);
        long playlistEntryId = (entry != null ? entry.id : 0);
        String playlistEntryParentId = (parentId == null || parentId.isEmpty() ? "0" : parentId);

        String result = String.valueOf(playlistId) + "_" +
                String.valueOf(playlistEntryId) + "_" +
                playlistEntryParentId;

        return result;
    }

    @Override
    public String toJSON() {
        Gson gson = GsonFactory.getGson();
        return gson.toJson(this);
    }

    @Override
    public PlaybackState fromJSON(final String jsonString) {
        Gson gson = GsonFactory.getGson();
        return gson.fromJson(jsonString, PlaybackState.class);
    }

    /**
     * True only if a device and its playlist exist, a root state is stored for that playlist, its
     * update time matches, and every other stored playlist's time matches its counterpart among
     * the device's nested playlists; any missing piece gives false.
     */
    public boolean isUpToDate(Device device) {
        boolean result = false;

        if (device != null && device.playlist != null) {
            String stateId = PlaybackState.calculateStateId(device.playlist, null, null);
            PlaylistState rootState = this.playlistStates.get(stateId);
            if (rootState != null) {
                if (!isPlaylistUpdated(rootState.playlist, device.playlist)) {
                    result = true;

                    for (PlaylistState state : this.playlistStates.values()) {
                        // States of the root playlist are skipped; for the rest, a playlist absent
                        // from nestedPlaylists is compared as time 0, so it only matches a stored
                        // playlist whose time is also 0.
                        if (state != null && state.playlist != null && state.playlist.id != device.playlist.id) {
                            Playlist playlist = device.nestedPlaylists.get(state.playlist.id);

                            if (isPlaylistUpdated(state.playlist, playlist)) {
                                result = false;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Any difference in update time counts as an update, older as well as newer; a null playlist
     * is taken as time 0.
     */
    private boolean isPlaylistUpdated(Playlist oldPlaylist, Playlist newPlaylist) {
        long playlistUpdatedAt = (oldPlaylist != null ? TimeService.getTimeMillis(oldPlaylist.updatedAt) : 0);
        long currentPlaylistUpdatedAt = (newPlaylist != null ? TimeService.getTimeMillis(newPlaylist.updatedAt) : 0);

        return playlistUpdatedAt != currentPlaylistUpdatedAt;
    }
}
