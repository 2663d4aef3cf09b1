/*
 * Holds the state of a playlist download: the files still to fetch, the file in progress, its
 * position and an overall progress figure, all as public fields that callers write directly.
 */
package de.valdario.viewneo.player.services.playlist;

import de.valdario.viewneo.player.models.cloud.MediaFile;

import java.util.ArrayList;

public class PlaylistDownloadProgress {
    public ArrayList<MediaFile> mediaFilesToDownload;
    public MediaFile currentMediaFile;

    /**
     * Both counters start at -1 until a caller assigns them.
     */
    public int currentIndex = -1;
    public int totalProgress = -1;

    public PlaylistDownloadProgress() {

    }

    @Override
    public String toString() {
        // Each part after the first starts with "; ", so with no list or file set the result is
        // just "; totalProgress: -1".
        String result = "";

        if (this.mediaFilesToDownload != null) {
            result += "mediaFilesToDownload: " + this.mediaFilesToDownload.size();
        }

        if (this.currentMediaFile != null) {
            result += "; currentMediaFile: " + this.currentMediaFile.name;
        }

        result += "; totalProgress: " + this.totalProgress;

        return result;
    }
}
