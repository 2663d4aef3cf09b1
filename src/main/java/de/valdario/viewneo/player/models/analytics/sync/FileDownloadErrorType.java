/*
 * Analytics event "player-file-download-error" that carries the media file that could not be
 * downloaded.
 */
package de.valdario.viewneo.player.models.analytics.sync;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.cloud.MediaFile;

public class FileDownloadErrorType extends AnalyticsInfo {

    @Expose
    @SerializedName("mediaFile")
    final public MediaFile mediaFile;

    public FileDownloadErrorType(MediaFile mediaFile) {
        super("file-download-error");
        // The media file is kept by reference, so later changes to it before serialization appear
        // in the event.
        this.mediaFile = mediaFile;
    }
}
