/*
 * String markers written into MediaFile.storageType when Playlist assigns each download to
 * internal or external space.
 */
package de.valdario.viewneo.player.models.cloud;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Storage {

    public static final String INTERNAL = "Internal";

    public static final String EXTERNAL = "External";

    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {}

}
