/*
 * Three int codes ordered by how far a playlist moved: 0 unchanged, 1 same entries with changed
 * fields, 2 a different entry layout.
 */
package de.valdario.viewneo.player.models.cloud;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Results of Playlist.compare.
 */
public class PlaylistState {

    public static final int EQUAL = 0;
    public static final int UPDATED = 1;
    public static final int DIFFERENT = 2;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Value {}

}
