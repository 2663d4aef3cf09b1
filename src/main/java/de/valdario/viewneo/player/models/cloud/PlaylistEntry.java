/*
 * Models one playlist slot: what to show (a MediaFile, or a nested playlist when none is set), for
 * how long, and rules for when and how it plays, limited by dates, times and weekdays. The entry's
 * type comes from its MediaFile, and together with the play rule it decides what requiresDownload
 * reports. isEquals compares every scalar and schedule field and is how Playlist.compare spots an
 * UPDATED entry. getBlackImage builds a synthetic entry that shows a black placeholder.
 */
package de.valdario.viewneo.player.models.cloud;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.Model;
import de.valdario.viewneo.player.models.gson.GsonFactory;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

@SuppressWarnings("WeakerAccess")
public class PlaylistEntry extends Model {

    /**
     * Package-private strings. getBlackImage uses CONST_PHYSICAL_FILE as attachableType and
     * CONST_PHYSICAL_FILE_IMAGE_BLACK as both mime type and name.
     */
    static final String CONST_CONTENT = "Content";
    static final String CONST_PHYSICAL_FILE = "PhysicalFile";
    static final String CONST_PHYSICAL_FILE_IMAGE = "image";
    static final String CONST_PHYSICAL_FILE_IMAGE_BLACK = "black";
    static final String CONST_PHYSICAL_FILE_VIDEO = "video";
    static final String CONST_WEBSITE = "Website";
    static final String CONST_WEBSITE_VIMEO = "vimeo";
    static final String CONST_WEBSITE_YOUTUBE = "youtube";
    static final String CONST_WEBSITE_STREAM = "stream";

    public static final int PLAYBACK_ORDER_ASCENDING = 0;
    public static final int PLAYBACK_ORDER_DESCENDING = 1;

    public static final int PLAYBACK_RULE_DEFAULT = 0;
    public static final int PLAYBACK_RULE_SEQUENTIAL = 1;
    public static final int PLAYBACK_RULE_RANDOM = 2;

    /**
     * Values of playRule. PLAY_RULE_NEVER makes requiresDownload return false whatever the type.
     */
    public static final int PLAY_RULE_SCHEDULE = 0;
    public static final int PLAY_RULE_ALWAYS = 1;
    public static final int PLAY_RULE_NEVER = 2;

    @Expose
    @SerializedName("id")
    public int id;

    @Expose
    @SerializedName("index")
    public int index;

    @Expose
    @SerializedName("duration")
    public int duration;

    @Expose
    @SerializedName("is_sound_played")
    public boolean isSoundPlayed;

    @Expose
    @SerializedName("play_rule")
    public int playRule;

    @Expose
    @SerializedName("playback_order")
    public int playbackOrder;

    @Expose
    @SerializedName("playback_rule")
    public int playbackRule;

    @Expose
    @SerializedName("playback_entry_count")
    public int playbackEntryCount;

    /**
     * Gson builds the object through the no-arg constructor, so -1 stays when the JSON lacks this
     * key.
     */
    @Expose
    @SerializedName("playlist_id_as_nested_playlist")
    public int playlistIdAsNestedPlaylist = -1;

    @Expose
    @SerializedName("play_until_end")
    public boolean playUntilEnd = false;

    @Expose
    @SerializedName("start_date")
    public LocalDate startDate;

    @Expose
    @SerializedName("end_date")
    public LocalDate endDate;

    @Expose
    @SerializedName("start_time")
    public LocalTime startTime;

    @Expose
    @SerializedName("end_time")
    public LocalTime endTime;

    /**
     * Compared only as a whole int in isEquals; this class does not read its bits.
     */
    @Expose
    @SerializedName("weekdays")
    public int weekdays;

    /**
     * When null, getType reports NestedPlaylist.
     */
    @Expose
    @SerializedName("media_file")
    public MediaFile mediaFile;

    @Expose
    @SerializedName("media_file_id")
    public int mediaFileId = -1;

    public PlaylistEntry() {}

    /**
     * Shallow copy: the source and the copy share mediaFile and the date and time values, so
     * changes to the MediaFile show through both. A null source yields default values, with -1 in
     * playlistIdAsNestedPlaylist and mediaFileId.
     */
    public PlaylistEntry(PlaylistEntry e) {
        if (e == null) {return;}

        this.id = e.id;
        this.index = e.index;
        this.duration = e.duration;
        this.isSoundPlayed = e.isSoundPlayed;
        this.playRule = e.playRule;
        this.playbackOrder = e.playbackOrder;
        this.playbackRule = e.playbackRule;
        this.playbackEntryCount = e.playbackEntryCount;
        this.playlistIdAsNestedPlaylist = e.playlistIdAsNestedPlaylist;
        this.playUntilEnd = e.playUntilEnd;
        this.startDate = e.startDate;
        this.endDate = e.endDate;
        this.startTime = e.startTime;
        this.endTime = e.endTime;
        this.weekdays = e.weekdays;
        this.mediaFile = e.mediaFile;
        this.mediaFileId = e.mediaFileId;
    }

    public static PlaylistEntry getBlackImage() {
        // The PhysicalFile only carries the black mime type. The MediaFile takes the same text as
        // its name and wraps the PhysicalFile as its attachable.
        PhysicalFile pf = new PhysicalFile();
        pf.mimeType = PlaylistEntry.CONST_PHYSICAL_FILE_IMAGE_BLACK;

        PlaylistEntry playlistEntry = new PlaylistEntry();
        // No dates, times or weekdays are set; only the play rule is.
        playlistEntry.playRule = PLAY_RULE_ALWAYS;

        playlistEntry.mediaFile = new MediaFile();
        playlistEntry.mediaFile.name = pf.mimeType;
        playlistEntry.mediaFile.attachable = pf;
        playlistEntry.mediaFile.attachableType = PlaylistEntry.CONST_PHYSICAL_FILE;

        return playlistEntry;
    }

    @Override
    public String toJSON() {
        return GsonFactory.getGson().toJson(this);
    }

    @Override
    public PlaylistEntry fromJSON(String jsonString) {
        return GsonFactory.getGson().fromJson(jsonString, PlaylistEntry.class);
    }

    /**
     * Get the type of the PlaylistEntry
     *
     * @return the media file's type, or NestedPlaylist if there is no media file
     */
    @PlaylistEntryType.Value
    public int getType() {
        // The MediaFile decides the concrete type; without one the entry counts as a nested
        // playlist.
        if (this.mediaFile != null) {
            return this.mediaFile.getType();
        }
        return PlaylistEntryType.NestedPlaylist;
    }

    /**
     * check if the entry requires downloading
     *
     * @return true if the entry's media has to be downloaded
     */
    boolean requiresDownload() {

        if (this.playRule == PLAY_RULE_NEVER) {
            return false;
        }

        // ImageBlack, SocialMediaVideo, StreamVideo and Website return false. Every other type,
        // including NestedPlaylist when mediaFile is null, returns true;
        // Playlist.getAllRequiredMediaFiles separately skips entries without a MediaFile.
        switch (this.getType()) {
            case PlaylistEntryType.ImageBlack:
            case PlaylistEntryType.SocialMediaVideo:
            case PlaylistEntryType.StreamVideo:
            case PlaylistEntryType.Website:
                return false;
            default:
                return true;
        }
    }

    /**
     * Field-by-field equality used by Playlist.compare. It returns false on null input and at the
     * first field that differs.
     */
    boolean isEquals(PlaylistEntry e) {

        if (e == null) {
            return false;
        }
        if (this.id != e.id) {
            return false;
        }
        if (this.index != e.index) {
            return false;
        }
        if (this.duration != e.duration) {
            return false;
        }
        if (this.isSoundPlayed != e.isSoundPlayed) {
            return false;
        }
        if (this.playRule != e.playRule) {
            return false;
        }
        if (this.playbackOrder != e.playbackOrder) {
            return false;
        }
        if (this.playbackRule != e.playbackRule) {
            return false;
        }
        if (this.playbackEntryCount != e.playbackEntryCount) {
            return false;
        }
        if (this.playlistIdAsNestedPlaylist != e.playlistIdAsNestedPlaylist) {
            return false;
        }
        if (this.playUntilEnd != e.playUntilEnd) {
            return false;
        }

        // Dates and times are compared through their text form, with null mapped to the empty
        // string. Two nulls therefore match, while null against any set value does not.
        String ls = (this.startDate != null ? this.startDate.toString() : "");
        String rs = (e.startDate != null ? e.startDate.toString() : "");
        if (!ls.equals(rs)) {
            return false;
        }

        ls = (this.endDate != null ? this.endDate.toString() : "");
        rs = (e.endDate != null ? e.endDate.toString() : "");
        if (!ls.equals(rs)) {
            return false;
        }

        ls = (this.startTime != null ? this.startTime.toString() : "");
        rs = (e.startTime != null ? e.startTime.toString() : "");
        if (!ls.equals(rs)) {
            return false;
        }

        ls = (this.endTime != null ? this.endTime.toString() : "");
        rs = (e.endTime != null ? e.endTime.toString() : "");
        if (!ls.equals(rs)) {
            return false;
        }

        if (this.weekdays != e.weekdays) {
            return false;
        }

        // Only the id is compared, not the mediaFile object, so a changed MediaFile with the same
        // id does not count as an update.
        if (this.mediaFileId != e.mediaFileId) {
            return false;
        }

        return true;
    }

}
