/*
 * Holds a playlist received as JSON and works out two things from it: how it changed against a
 * previously stored playlist, and which media files it needs downloaded. compare walks both entry
 * lists position by position and yields a PlaylistState code. getAllRequiredMediaFiles first gives
 * each downloadable entry a storage place, budgeted from the free space that FileSystemService
 * reports. It then sorts those entries and gathers their MediaFiles, expanding Content entries
 * into the files they require.
 */
package de.valdario.viewneo.player.models.cloud;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.valdario.viewneo.player.models.Model;
import de.valdario.viewneo.player.models.gson.GsonFactory;
import de.valdario.viewneo.player.services.FileSystemService;
import de.valdario.viewneo.player.services.file.DownloadPlaces;
import de.valdario.viewneo.player.services.playlist.PlaylistEntryComparator;

import java.util.ArrayList;
import java.util.Collections;

import org.joda.time.LocalDateTime;

@SuppressWarnings("WeakerAccess")
public class Playlist extends Model {

    @Expose
    @SerializedName("id")
    public int id;

    @Expose
    @SerializedName("name")
    public String name;

    @Expose
    @SerializedName("updated_at")
    public LocalDateTime updatedAt;

    /**
     * Starts empty rather than null, but JSON that carries an explicit null for this key still
     * leaves it null, a case compare handles.
     */
    @Expose
    @SerializedName("playlist_entries")
    public ArrayList<PlaylistEntry> playlistEntries = new ArrayList<>();

    @Override
    public String toJSON() {
        return GsonFactory.getGson().toJson(this);
    }

    @Override
    public Playlist fromJSON(String jsonString) {
        return GsonFactory.getGson().fromJson(jsonString, Playlist.class);
    }

    @Override
    public Model cloneObject() {
        // Copies id, name and updatedAt but gives the clone a new empty entry list, so a clone
        // never carries the original's entries.
        Playlist p = new Playlist();
        p.id = this.id;
        p.name = this.name;
        p.updatedAt = this.updatedAt;
        p.playlistEntries = new ArrayList<>();

        return p;
    }

    /**
     * Compares this playlist with the given one entry by entry.
     *
     * @return 0: EQUAL, 1: UPDATED, 2: DIFFERENT
     */
    @PlaylistState.Value
    public int compare(Playlist oldPlaylist) {

        // Entries are compared by position. DIFFERENT is returned if the old playlist is null,
        // only one list is null, the sizes differ, or the ids at a position differ. Otherwise
        // UPDATED is returned if the fields of any entry differ.
        if (oldPlaylist == null) {
            return PlaylistState.DIFFERENT;
        }

        // The XOR is true when exactly one list is null. Past it, both are null or neither is, so
        // the size check below cannot dereference a null list.
        if (this.playlistEntries == null ^ oldPlaylist.playlistEntries == null) {
            return PlaylistState.DIFFERENT;
        }

        // Two null lists skip the block and give EQUAL. Example: ids [1, 2] against [1, 2], where
        // entry 2 differs only in duration, give UPDATED. Ids [1, 2] against [1, 3] give DIFFERENT
        // even after an earlier position set UPDATED, which is why the loop keeps scanning after
        // setting state.
        int state = PlaylistState.EQUAL;
        if (this.playlistEntries != null) {
            if (this.playlistEntries.size() != oldPlaylist.playlistEntries.size()) {
                return PlaylistState.DIFFERENT;
            }

            for (int i = 0 ; i < this.playlistEntries.size() ; i++) {
                // Going by the code, oldEntry comes from this playlist and newEntry from the
                // argument.
                PlaylistEntry oldEntry = this.playlistEntries.get(i);
                PlaylistEntry newEntry = oldPlaylist.playlistEntries.get(i);

                if (oldEntry == null ^ newEntry == null) {
                    return PlaylistState.DIFFERENT;
                }

                if (oldEntry != null && oldEntry.id != newEntry.id) {
                    return PlaylistState.DIFFERENT;
                }

                // isEquals also fails on an id mismatch, but that case has already returned
                // DIFFERENT above.
                if (oldEntry != null && !oldEntry.isEquals(newEntry)) {
                    state = PlaylistState.UPDATED;
                }
            }

        }

        return state;
    }

    /**
     * Returns each distinct MediaFile to download, in comparator order. As a side effect it writes
     * storageType onto the MediaFile objects held by this playlist's entries.
     */
    public ArrayList<MediaFile> getAllRequiredMediaFiles(Context context) {

        ArrayList<MediaFile> mfList = new ArrayList<>();

        DownloadPlaces dp = FileSystemService.getDownloadPlaces(context);

        // Running budgets compared directly against getSize values; each assigned file is
        // subtracted, so later files see only what earlier ones left. Example: internal 100 and
        // external 500 with files of 80, 50 and 80 go internal (20 left), then external (450
        // left), then external (370 left).
        double INTERNAL = dp.internalStorage.free;
        double EXTERNAL = dp.externalStorage.free;

        ArrayList<PlaylistEntry> tempList = new ArrayList<>();

        // Assign internal or external storage to each entry that needs a download, skipping duplicates
        ArrayList<String> duplicatedPlaylistEntry = new ArrayList<>();
        for (PlaylistEntry playlistEntry : this.playlistEntries) {
            if (playlistEntry == null) {continue;}
            if (!playlistEntry.requiresDownload()) {continue;}
            if (playlistEntry.mediaFile == null) {continue;}


            // The first entry seen for an MD5 sum claims the space. Later entries with the same
            // sum are neither counted nor added to tempList, so their storageType is not touched
            // here.
            if (!duplicatedPlaylistEntry.contains(playlistEntry.mediaFile.getMD5Sum())) {
                long playlistSize = playlistEntry.mediaFile.getSize();
                if (INTERNAL >= playlistEntry.mediaFile.getSize()) {
                    playlistEntry.mediaFile.storageType = Storage.INTERNAL;
                    INTERNAL -= playlistSize;
                } else if (EXTERNAL >= playlistEntry.mediaFile.getSize()) {
                    playlistEntry.mediaFile.storageType = Storage.EXTERNAL;
                    EXTERNAL -= playlistSize;
                }
                // An entry that fits neither budget is still added, keeping whatever storageType
                // its MediaFile already had.
                tempList.add(playlistEntry);
                duplicatedPlaylistEntry.add(playlistEntry.mediaFile.getMD5Sum());
            }
        }

        // With the storage types assigned, collect the MediaFiles to download.

        // order the Temp-List
        Collections.sort(tempList, new PlaylistEntryComparator());

        for (PlaylistEntry playlistEntry : tempList) {
            if (playlistEntry.mediaFile == null) {
                continue;
            }

            // containsIn stops a file from being added twice, including files already added by an
            // earlier Content expansion.
            if (!playlistEntry.mediaFile.containsIn(mfList)) {
                mfList.add(playlistEntry.mediaFile);

                // if it is a content, search the MediaFiles from the Content
                if (playlistEntry.getType() == PlaylistEntryType.Content) {
                    Content c = (Content)playlistEntry.mediaFile.attachable;
                    if (c != null) {
                        // The Content receives the storage type chosen for its own MediaFile and
                        // the list gathered so far. A copy of its result replaces mfList outright,
                        // so earlier files remain only if that result includes them. A null result
                        // leaves mfList unchanged.
                        ArrayList<MediaFile> files = c.getAllRequiredMediaFiles(playlistEntry.mediaFile.storageType, mfList);
                        if (files != null) {
                            mfList = new ArrayList<>(files);
                        }
                    }
                }
            }
        }

        return mfList;
    }
}
