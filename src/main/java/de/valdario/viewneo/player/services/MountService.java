package de.valdario.viewneo.player.services;

/**
 * Access to mounting, unmounting and querying the state of volumes.
 */
public interface MountService {
    /**
     * unmount a specific volume
     *
     * @param mountPoint the mount point to unmount
     * @param force      force detach
     * @param remove     remove after unmount
     */
    void unmountVolume(String mountPoint, boolean force, boolean remove);

    /**
     * get specific volume state
     *
     * @return The state of the specified file system
     */
    String getVolumeState(String mountPoint);

    /**
     * mount a specific volume
     *
     * @return status integer
     */
    int mountVolume(String mountPoint);
}
