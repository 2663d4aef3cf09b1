/*
 * Analytics event "player-playlist-empty" that carries a copy of the playlist that had nothing to
 * play.
 */
package de.valdario.viewneo.player.models.analytics.playlist;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.cloud.Playlist;

public class PlaylistEmptyType extends AnalyticsInfo {

    @Expose
    @SerializedName("playlist")
    public Playlist playlist;

    public PlaylistEmptyType(Playlist playlist) {
        super("playlist-empty");

        // The playlist is copied with cloneObject instead of being shared; a null playlist leaves
        // the field null.
        if (playlist != null)
            this.playlist = (Playlist) playlist.cloneObject();
    }
}
