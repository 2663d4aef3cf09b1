/*
 * Immutable pair of storage descriptions, one for internal and one for external storage.
 */
package de.valdario.viewneo.player.services.file;

public final class DownloadPlaces {
    public final DownloadStorageInfo internalStorage;
    public final DownloadStorageInfo externalStorage;


    public DownloadPlaces(DownloadStorageInfo internalStorage, DownloadStorageInfo externalStorage) {
        this.internalStorage = internalStorage;
        this.externalStorage = externalStorage;
    }

}
