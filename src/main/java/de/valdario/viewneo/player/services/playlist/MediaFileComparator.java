/*
 * Orders media files by getSize() in descending order, with null files pushed to the end, so it
 * can be passed straight to a list sort.
 */
package de.valdario.viewneo.player.services.playlist;

import de.valdario.viewneo.player.models.cloud.MediaFile;

import java.util.Comparator;

/**
 * Sorts media files by size, largest first. Null media files are placed last.
 */
public class MediaFileComparator implements Comparator<MediaFile> {
    @Override
    public int compare(MediaFile lhs, MediaFile rhs) {
        // The starting value of 1 covers the one null case left unhandled below, where only lhs is
        // null, so lhs sorts after rhs.
        int result = 1;
        if (lhs != null && rhs != null) {
            if (lhs.getSize() > rhs.getSize()) {
                return -1;
            } else if (lhs.getSize() < rhs.getSize()) {
                return 1;
            } else {
                return 0;
            }
        } else {
            if (lhs == null && rhs == null) {
                result = 0;
            } else if (rhs == null) {
                // Only rhs is null, so lhs goes first.
                result = -1;
            }
            return result;
        }
    }
}
