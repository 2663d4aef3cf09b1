/*
 * Analytics event "player-playlist-entry-start" that carries the playlist entry whose playback
 * began.
 */
package de.valdario.viewneo.player.models.analytics.playlist;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.cloud.PlaylistEntry;

public class PlaylistEntryStartType extends AnalyticsInfo {

    @Expose
    @SerializedName("playlistEntry")
    final public PlaylistEntry playlistEntry;

    public PlaylistEntryStartType(PlaylistEntry playlistEntry) {
        super("playlist-entry-start");
        // The entry is kept by reference, not copied, so changes made to it before serialization
        // appear in the event.
        this.playlistEntry = playlistEntry;
    }
}
