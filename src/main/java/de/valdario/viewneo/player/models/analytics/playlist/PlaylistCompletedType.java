/*
 * Analytics event "player-playlist-completed" that carries a copy of the finished playlist.
 */
package de.valdario.viewneo.player.models.analytics.playlist;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.cloud.Playlist;

public class PlaylistCompletedType extends AnalyticsInfo {

    @Expose
    @SerializedName("playlist")
    public Playlist playlist;

    public PlaylistCompletedType(Playlist playlist) {
        super("playlist-completed");

        // The playlist is copied with cloneObject instead of being shared; a null playlist leaves
        // the field null.
        if (playlist != null)
            this.playlist = (Playlist) playlist.cloneObject();
    }
}
