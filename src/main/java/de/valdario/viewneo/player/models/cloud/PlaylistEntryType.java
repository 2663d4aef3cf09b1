/*
 * Integer codes 0 to 7 for what a playlist entry shows, as returned by PlaylistEntry.getType. The
 * Value annotation has source retention: it only marks int parameters and results meant to hold
 * one of these codes and leaves nothing at run time.
 */
package de.valdario.viewneo.player.models.cloud;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PlaylistEntryType {
    public static final int Image = 0;
    public static final int Video = 1;
    public static final int Website = 2;
    public static final int Content = 3;
    public static final int NestedPlaylist = 4;
    public static final int SocialMediaVideo = 5;
    public static final int StreamVideo = 6;
    public static final int ImageBlack = 7;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Value {}

}
