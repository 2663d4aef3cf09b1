/*
 * Immutable record of one storage location: its download directory plus total and free space as
 * doubles.
 */
package de.valdario.viewneo.player.services.file;

import java.io.File;

public class DownloadStorageInfo {
    public final File downloadDir;
    public final double size;
    public final double free;


    public DownloadStorageInfo(File downloadDir, double size, double free) {
        this.downloadDir = downloadDir;
        this.size = size;
        this.free = free;
    }

}
