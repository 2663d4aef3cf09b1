/*
 * Orders playlist entries by the totalSize of their media file for sorting. An entry counts as
 * missing when either the entry or its media file is null. The first branch handles two present
 * entries, and the second branch handles any pair with at least one missing entry.
 */
package de.valdario.viewneo.player.services.playlist;

import de.valdario.viewneo.player.models.cloud.PlaylistEntry;

import java.util.Comparator;

/**
 * Sorts entries by their media file's totalSize, largest first. Entries that are null or have a null
 * media file are placed last.
 */
public class PlaylistEntryComparator implements Comparator<PlaylistEntry> {
    @Override
    public int compare(de.valdario.viewneo.player.models.cloud.PlaylistEntry lhs, de.valdario.viewneo.player.models.cloud.PlaylistEntry rhs) {
        // The default of 1 is kept only when lhs is missing and rhs is present, so lhs sorts after
        // rhs.
        int result = 1;
        if (lhs != null && rhs != null
                && lhs.mediaFile != null
                && rhs.mediaFile != null) {
            if (lhs.mediaFile.totalSize > rhs.mediaFile.totalSize) {
                return -1;
            } else if (lhs.mediaFile.totalSize < rhs.mediaFile.totalSize) {
                return 1;
            } else {
                return 0;
            }
        } else {
            boolean lhsMissing = lhs == null || lhs.mediaFile == null;
            boolean rhsMissing = rhs == null || rhs.mediaFile == null;
            // Both flags can only be true here, because two present entries are handled by the
            // first branch, so two missing entries compare as equal.
            if (lhsMissing == rhsMissing) {
                result = 0;
            } else if (rhsMissing) {
                result = -1;
            }
            return result;
        }
    }
}
