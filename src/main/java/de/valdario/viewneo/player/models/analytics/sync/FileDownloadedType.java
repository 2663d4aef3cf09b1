/*
 * Analytics event "player-file-downloaded" that carries the media file that was downloaded.
 */
package de.valdario.viewneo.player.models.analytics.sync;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.cloud.MediaFile;

public class FileDownloadedType extends AnalyticsInfo {

    @Expose
    @SerializedName("mediaFile")
    final public MediaFile mediaFile;

    public FileDownloadedType(MediaFile mediaFile) {
        super("file-downloaded");
        // The media file is kept by reference, so later changes to it before serialization appear
        // in the event.
        this.mediaFile = mediaFile;
    }
}
