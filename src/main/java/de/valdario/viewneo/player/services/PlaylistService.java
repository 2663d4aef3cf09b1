/*
 * Decides whether playlist entries may play, downloads the fonts and media files a device needs,
 * and deletes downloaded files that are no longer referenced from the internal and external
 * download directories. Media files are stored under their MD5 sum and fonts under their file
 * hash, so existence checks and cleanup compare file names against those values.
 * downloadAllMediaFiles runs the fonts loop first, then the media loop; each loop reuses a valid
 * local copy or fetches through HttpService and posts start, progress, result and found-locally
 * events on the UI bus. A volatile stop flag, shared by both loops, is cleared when the fonts loop
 * starts and set by stopDownload. Whether the device has the current version decides between the
 * device's own media file map and the media files its playlist requires.
 */
package de.valdario.viewneo.player.services;

import android.content.Context;

import de.valdario.viewneo.player.events.UiBus;
import de.valdario.viewneo.player.events.playlist.FontDownloadCompleteEvent;
import de.valdario.viewneo.player.events.playlist.FontDownloadErrorEvent;
import de.valdario.viewneo.player.events.playlist.FontDownloadProgressEvent;
import de.valdario.viewneo.player.events.playlist.FontDownloadStartEvent;
import de.valdario.viewneo.player.events.playlist.FontFoundLocallyEvent;
import de.valdario.viewneo.player.events.playlist.MediaFileDownloadCompleteEvent;
import de.valdario.viewneo.player.events.playlist.MediaFileDownloadErrorEvent;
import de.valdario.viewneo.player.events.playlist.MediaFileDownloadProgressEvent;
import de.valdario.viewneo.player.events.playlist.MediaFileDownloadStartEvent;
import de.valdario.viewneo.player.events.playlist.MediaFileFoundLocallyEvent;
import de.valdario.viewneo.player.events.playlist.PlaylistDownloadProgressEvent;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.cloud.Font;
import de.valdario.viewneo.player.models.cloud.MediaFile;
import de.valdario.viewneo.player.models.cloud.PhysicalFile;
import de.valdario.viewneo.player.models.cloud.PlaylistEntry;
import de.valdario.viewneo.player.models.cloud.PlaylistEntryType;
import de.valdario.viewneo.player.services.file.DownloadPlaces;
import de.valdario.viewneo.player.services.playlist.MediaFileComparator;
import de.valdario.viewneo.player.services.playlist.PlaylistDownloadProgress;
import de.valdario.viewneo.player.services.shell.commands.SystemCommands;
import de.valdario.viewneo.player.utilities.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;

public class PlaylistService {
    private static final String TAG = PlaylistService.class.getSimpleName();
    /**
     * Shared instance; setInstance can replace it with any other instance, including null, which
     * makes the next getInstance create a fresh one.
     */
    private static PlaylistService sInstance;
    /**
     * Stop flag shared by downloadFonts and downloadMediaFiles; volatile so a stopDownload call
     * from another thread is seen by the running loop at its next per-file check.
     */
    private volatile boolean mDownloadLock;

    private PlaylistService() {
        // Private CTOR
    }

    /**
     * Created on first call and returned unchanged afterwards until setInstance replaces it.
     */
    public static PlaylistService getInstance() {
        if (sInstance == null) {
            sInstance = new PlaylistService();
        }
        return sInstance;
    }

    public static void setInstance(PlaylistService instance) {
        sInstance = instance;
    }

    /**
     * A null entry never plays; PLAY_RULE_NEVER never plays; PLAY_RULE_ALWAYS always plays;
     * PLAY_RULE_SCHEDULE plays only if weekday, date range and time range all pass; any other
     * playRule value leaves the result true.
     */
    public static boolean shouldPlaylistEntryBePlayed(PlaylistEntry playlistEntry) {
        boolean shouldBePlayed = true;

        if (playlistEntry != null) {
            switch (playlistEntry.playRule) {
                case PlaylistEntry.PLAY_RULE_SCHEDULE:
                    // weekdays is used as a bit set: the entry fails when none of its bits overlap
                    // the value TimeService returns for today, and the date and time checks are
                    // then skipped.
                    if ((playlistEntry.weekdays & TimeService.getCurrentWeekday()) == 0) {
                        shouldBePlayed = false;
                    } else if (!TimeService.isCurrentDateInRange(playlistEntry.startDate, playlistEntry.endDate)) {
                        shouldBePlayed = false;
                    } else if (!TimeService.isCurrentTimeInRange(playlistEntry.startTime, playlistEntry.endTime)) {
                        shouldBePlayed = false;
                    }
                    break;
                case PlaylistEntry.PLAY_RULE_ALWAYS:
                    shouldBePlayed = true;
                    break;
                case PlaylistEntry.PLAY_RULE_NEVER:
                    shouldBePlayed = false;
                    break;
            }
        } else {
            shouldBePlayed = false;
        }

        return shouldBePlayed;
    }

    /**
     * Keeps each file in the font download directory whose name equals some font's fileHash and
     * deletes everything else recursively; if device.fonts is null, every file there is deleted,
     * and a null device deletes nothing.
     */
    public static void deleteUnusedFonts(Context context, Device device) {
        if (device != null) {
            FileSystemService fileSystemService = FileSystemService.getInstance();
            File downloadDir;

            // Internal
            downloadDir = FileSystemService.getFontDownloadDir(context, "Internal");
            if (downloadDir != null) {
                // Delete fonts in internal download dir
                for (File file : downloadDir.listFiles()) {
                    boolean keepFile = false;
                    if (device.fonts != null) {
                        for (Font font : device.fonts) {
                            if (font.fileHash.equals(file.getName())) {
                                keepFile = true;
                                break;
                            }
                        }
                    }
                    if (!keepFile) {
                        fileSystemService.deleteRecursive(file);
                    }
                }

                // External
                String externalSdCardPath = DeviceInfoService.getDeviceConfig().system.externalSdCardPath;
                // The external font directory is only cleaned when the internal font directory
                // exists and an external SD card path is configured, non-empty and mounted.
                if (externalSdCardPath != null && !externalSdCardPath.isEmpty() && SystemCommands.isExternalStorageMounted(externalSdCardPath)) {
                    downloadDir = FileSystemService.getFontDownloadDir(context, "External");
                    if (downloadDir != null) {
                        // Delete fonts in external download dir
                        for (File file : downloadDir.listFiles()) {
                            boolean keepFile = false;
                            if (device.fonts != null) {
                                for (Font font : device.fonts) {
                                    if (font.fileHash.equals(file.getName())) {
                                        keepFile = true;
                                        break;
                                    }
                                }
                            }
                            if (!keepFile) {
                                fileSystemService.deleteRecursive(file);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * With the current version, the device's media file map is the keep list, and a null or empty
     * map skips cleanup entirely instead of deleting everything; otherwise the playlist's required
     * media files are used.
     */
    public static void deleteUnusedMediaFiles(Context context, Device device) {
        if (device != null) {
            if (device.hasCurrentVersion()) {
                if (device.mediaFiles != null && device.mediaFiles.size() > 0) {
                    deleteUnusedMediaFiles(context, new ArrayList<>(device.mediaFiles.values()));
                }
            } else if (device.playlist != null) {
                deleteUnusedMediaFiles(context, device.playlist.getAllRequiredMediaFiles(context));
            }
        }
    }

    /**
     * Keeps each file whose name equals some media file's MD5 sum and deletes the rest, first in
     * the internal download directory, then in the external one if the SD card path is set and
     * mounted; a null list deletes every file found.
     */
    private static void deleteUnusedMediaFiles(Context context, ArrayList<MediaFile> mediaFiles) {
        FileSystemService fileSystemService = FileSystemService.getInstance();
        File downloadDir;

        // Internal
        downloadDir = FileSystemService.getDownloadDir(context, "Internal");
        if (downloadDir != null) {
            // Delete normal files in internal download dir
            for (File file : downloadDir.listFiles()) {
                boolean keepFile = false;
                if (mediaFiles != null) {
                    for (MediaFile mediaFile : mediaFiles) {
                        if (mediaFile.getMD5Sum().equals(file.getName())) {
                            keepFile = true;
                            break;
                        }
                    }
                }
                if (!keepFile) {
                    fileSystemService.deleteRecursive(file, "fonts");
                }
            }

            // External
            String externalSdCardPath = DeviceInfoService.getDeviceConfig().system.externalSdCardPath;
            if (externalSdCardPath != null && !externalSdCardPath.isEmpty() && SystemCommands.isExternalStorageMounted(externalSdCardPath)) {
                downloadDir = FileSystemService.getDownloadDir(context, "External");
                if (downloadDir != null) {
                    // Delete normal files in external download dir
                    for (File file : downloadDir.listFiles()) {
                        boolean keepFile = false;
                        if (mediaFiles != null) {
                            for (MediaFile mediaFile : mediaFiles) {
                                if (mediaFile.getMD5Sum().equals(file.getName())) {
                                    keepFile = true;
                                    break;
                                }
                            }
                        }
                        if (!keepFile) {
                            fileSystemService.deleteRecursive(file, "fonts");
                        }
                    }
                }
            }
        }
    }

    /**
     * True for a null device, a null playlist, null entries or an empty entry list.
     */
    public static boolean isPlaylistEmpty(Device device) {
        return (device == null || device.playlist == null || device.playlist.playlistEntries == null || device.playlist.playlistEntries.isEmpty());
    }

    /**
     * Playable means at least one needed media file already exists locally, or website-like
     * entries can be shown; the media file source follows the same version split as downloading.
     */
    public static boolean hasPlayableEntries(Context context, Device device) {
        boolean hasEntries = false;

        if (!isPlaylistEmpty(device)) {
            NetworkService networkService = NetworkService.getInstance(context);

            // Check for media files in playlist
            if (!device.hasCurrentVersion()) {
                // Older versions: the first required media file found under its MD5 sum in the
                // directory for its storageType makes the playlist playable.
                for (MediaFile mediaFile : device.playlist.getAllRequiredMediaFiles(context)) {
                    File dir = FileSystemService.getDownloadDir(context, mediaFile.storageType);
                    if (dir != null) {
                        File file = new File(dir, mediaFile.getMD5Sum());
                        if (FileSystemService.fileExists(file)) {
                            hasEntries = true;
                            break;
                        }
                    }
                }
            } else if (device.mediaFiles != null && !device.mediaFiles.isEmpty()) {
                for (MediaFile mediaFile : device.mediaFiles.values()) {
                    File dir = FileSystemService.getDownloadDir(context, mediaFile.storageType);
                    if (dir != null) {
                        File file = new File(dir, mediaFile.getMD5Sum());
                        if (FileSystemService.fileExists(file)) {
                            hasEntries = true;
                            break;
                        }
                    }
                }
            } else {
                // A current-version device without any media files counts as playable without
                // checking local files.
                hasEntries = true;
            }

            // Check for website-like entries: playable when the network is connected or when the playlist consists only of them
            if (!hasEntries) {
                int websites = 0;
                for (PlaylistEntry playlistEntry : device.playlist.playlistEntries) {
                    // Entries without a media file are skipped and not counted, so even one such
                    // entry keeps the all-website case below from matching.
                    if (playlistEntry.mediaFile == null) {
                        continue;
                    }
                    int mediaFileType = playlistEntry.mediaFile.getType();
                    if (mediaFileType == PlaylistEntryType.Website || mediaFileType == PlaylistEntryType.SocialMediaVideo || mediaFileType == PlaylistEntryType.StreamVideo) {
                        websites++;
                        if (networkService.isNetworkConnected()) {
                            hasEntries = true;
                            break;
                        }
                    }
                }
                // Example: three entries, all Website, network down: websites ends at 3, equal to
                // the entry count, so the result is true; with one undownloaded Image entry
                // instead, 2 differs from 3 and the result stays false.
                if (!hasEntries && websites == device.playlist.playlistEntries.size()) {
                    hasEntries = true;
                }
            }
        }

        return hasEntries;
    }

    /**
     * Fonts are processed first, then media files. The fonts loop resets the stop flag when it
     * starts, so a stop during the fonts also skips the media files.
     */
    public void downloadAllMediaFiles(Context context, Device device) {
        // A null device does nothing, and the stop flag is then not reset either.
        if (device != null) {
            downloadFonts(context, device.fonts);
            if (device.hasCurrentVersion()) {
                if (device.mediaFiles != null && device.mediaFiles.size() > 0) {
                    // Current version: only downloadable types are kept, sorted and given a
                    // storage place before download; otherwise the playlist's required list is
                    // downloaded as returned.
                    downloadMediaFiles(context, getSizeSortedMediaFilesForDownload(context, device.mediaFiles.values()));
                }
            } else if (device.playlist != null) {
                downloadMediaFiles(context, device.playlist.getAllRequiredMediaFiles(context));
            }
        }
    }

    private void downloadMediaFiles(Context context, final ArrayList<MediaFile> mediaFilesToDownload) {
        // The stop flag is only checked between files. The file in progress is interrupted through
        // HttpService.stopDownload.
        if (mediaFilesToDownload != null) {

            final EventBus bus = UiBus.getInstance();
            FileSystemService fileSystemService = FileSystemService.getInstance();
            HttpService httpService = HttpService.getInstance();

            // The progress object and both progress events are created once and reused for every
            // file, so subscribers receive the same event instances again and again with updated
            // contents.
            final DownloadPlaces downloadPlaces = FileSystemService.getDownloadPlaces(context);
            final PlaylistDownloadProgress downloadProgress = new PlaylistDownloadProgress();
            final PlaylistDownloadProgressEvent downloadProgressEvent = new PlaylistDownloadProgressEvent();
            final MediaFileDownloadProgressEvent mediaFileDownloadEvent = new MediaFileDownloadProgressEvent();

            Logger.d(TAG, "Downloading mediaFiles");

            for (int i = 0; i < mediaFilesToDownload.size(); i++) {
                final MediaFile mediaFile = mediaFilesToDownload.get(i);
                final int currentIndex = i;

                // Checked before each file, so a stop leaves the remaining files untouched.
                if (mDownloadLock) {
                    break;
                }

                // Returns the existing file only when it exists and passes validation; null means
                // the file must be fetched.
                File existingValidFile = isDownloadNeeded(downloadPlaces, mediaFile);
                if (existingValidFile == null) {
                    bus.post(new MediaFileDownloadStartEvent(mediaFile));
                    Logger.d(TAG, "Downloading: " + mediaFile.name);
                    // Removes any copy under this name from the download places before fetching,
                    // so an invalid leftover does not remain next to the new download.
                    fileSystemService.deleteRecursive(downloadPlaces, mediaFile.getMD5Sum(), "");
                    String downloadUrl = getMediaFileDownloadUrl(context, mediaFile.id);
                    HttpService.DownloadProgressListener progressListener = new HttpService.DownloadProgressListener() {
                        // Per-file listener state; progress values equal to or below the last one
                        // are ignored.
                        private int lastProgress = -1;

                        @Override
                        public void onDownloadProgress(int progress) {
                            if (this.lastProgress < progress) {
                                this.lastProgress = progress;

                                // Each file gets an equal share of 100. Example: 4 files,
                                // currentIndex 2, progress 50: 100/4*2 = 50, plus 50/4 = 12 in
                                // integer division, giving 62.
                                int totalProgress = (int) (100.0F / mediaFilesToDownload.size() * currentIndex);
                                totalProgress += progress / mediaFilesToDownload.size();

                                // Overall progress is posted only when it rises or a later file
                                // has started, so it never goes backwards for subscribers.
                                if (totalProgress > downloadProgress.totalProgress || currentIndex > downloadProgress.currentIndex) {
                                    if (downloadProgress.mediaFilesToDownload == null) {
                                        downloadProgress.mediaFilesToDownload = mediaFilesToDownload;
                                    }
                                    downloadProgress.currentIndex = currentIndex;
                                    downloadProgress.currentMediaFile = mediaFile;
                                    downloadProgress.totalProgress = totalProgress;
                                    downloadProgressEvent.setProgress(downloadProgress);
                                    bus.post(downloadProgressEvent);
                                }

                                Logger.d(TAG, mediaFile.name + " download: " + progress + "%");
                                mediaFileDownloadEvent.update(mediaFile, progress);
                                bus.post(mediaFileDownloadEvent);
                            }
                        }
                    };
                    // The target directory follows storageType, which the size-sorting step sets
                    // for current-version devices.
                    File targetFile = new File(FileSystemService.getDownloadDir(context, mediaFile.storageType), mediaFile.getMD5Sum());
                    // A failed or stopped download and a downloaded but invalid file both post an
                    // error event; the loop then continues with the next file unless the stop flag
                    // is set.
                    if (httpService.downloadFile(downloadUrl, targetFile, progressListener)) {
                        if (isFileValid(mediaFile, targetFile)) {
                            Logger.d(TAG, "Downloaded: " + mediaFile.name);
                            bus.post(new MediaFileDownloadCompleteEvent(mediaFile));
                        } else {
                            Logger.d(TAG, "Download error (File broken): " + mediaFile.name);
                            bus.post(new MediaFileDownloadErrorEvent(mediaFile));
                        }
                    } else {
                        Logger.d(TAG, "Download error (Download canceled): " + mediaFile.name);
                        bus.post(new MediaFileDownloadErrorEvent(mediaFile));
                    }
                } else {
                    // On a local hit, storageType is updated to where the file actually lies, so
                    // later lookups use that directory.
                    mediaFile.storageType = FileSystemService.getStorageType(context, existingValidFile);
                    Logger.d(TAG, "Found Locally: " + mediaFile.name);
                    bus.post(new MediaFileFoundLocallyEvent(mediaFile));
                }
            }
        }
    }

    private void downloadFonts(Context context, final ArrayList<Font> fonts) {
        // Clearing here means a stopDownload issued before this run has no effect on it; a stop
        // during fonts still skips the media loop, which never resets the flag.
        mDownloadLock = false;

        if (fonts != null) {

            final EventBus bus = UiBus.getInstance();
            FileSystemService fileSystemService = FileSystemService.getInstance();
            HttpService httpService = HttpService.getInstance();

            final DownloadPlaces downloadPlaces = FileSystemService.getDownloadPlacesForFonts(context);
            final FontDownloadProgressEvent fontDownloadProgressEvent = new FontDownloadProgressEvent();

            for (int i = 0; i < fonts.size(); i++) {
                final Font font = fonts.get(i);

                if (mDownloadLock) {
                    break;
                }

                // DeviceService must hold a device here, because getDevice() is dereferenced for
                // every font.
                String downloadUrl = font.downloadUrl + "?secret_key=" + DeviceService.getInstance().getDevice().secretKey;
                // Same rule as for media files: a non-null result is a valid local copy to reuse.
                File existingValidFile = isFontDownloadNeeded(downloadPlaces, font);
                if (existingValidFile == null) {
                    bus.post(new FontDownloadStartEvent(font));
                    Logger.d(TAG, "Downloading: " + font.name);
                    fileSystemService.deleteRecursive(downloadPlaces, font.fileHash, "");
                    HttpService.DownloadProgressListener progressListener = new HttpService.DownloadProgressListener() {
                        private int lastProgress = -1;

                        @Override
                        public void onDownloadProgress(int progress) {
                            if (this.lastProgress < progress) {
                                this.lastProgress = progress;
                                Logger.d(TAG, font.name + " download: " + progress + "%");
                                fontDownloadProgressEvent.update(font, progress);
                                bus.post(fontDownloadProgressEvent);
                            }
                        }
                    };
                    // The target directory comes from font.storageType, which the found-locally
                    // branch below may have updated on an earlier run.
                    File targetFile = new File(FileSystemService.getFontDownloadDir(context, font.storageType), font.fileHash);
                    if (httpService.downloadFile(downloadUrl, targetFile, progressListener)) {
                        if (isFontValid(font, targetFile)) {
                            Logger.d(TAG, "Downloaded: " + font.name);
                            bus.post(new FontDownloadCompleteEvent(font));
                        } else {
                            Logger.d(TAG, "Download error (File broken): " + font.name);
                            bus.post(new FontDownloadErrorEvent(font));
                        }
                    } else {
                        Logger.d(TAG, "Download error (Download canceled): " + font.name);
                        bus.post(new FontDownloadErrorEvent(font));
                    }
                } else {
                    // Records the storage place of the existing font file.
                    font.storageType = FileSystemService.getStorageType(context, existingValidFile);
                    Logger.d(TAG, "Found Locally: " + font.name);
                    bus.post(new FontFoundLocallyEvent(font));
                }
            }
        }
    }

    /**
     * Only Content, Image and Video media types are kept. Other types are dropped from the download list.
     */
    private ArrayList<MediaFile> getSizeSortedMediaFilesForDownload(Context context, Collection<MediaFile> mediaFiles) {
        ArrayList<MediaFile> sizeSortedList = new ArrayList<>();

        if (mediaFiles != null) {
            DownloadPlaces downloadPlaces = FileSystemService.getDownloadPlaces(context);
            double internalFreeSpace = downloadPlaces.internalStorage.free;
            double externalFreeSpace = downloadPlaces.externalStorage.free;

            for (MediaFile mediaFile : mediaFiles) {
                int mediaFileType = mediaFile.getType();
                if (mediaFileType == PlaylistEntryType.Content || mediaFileType == PlaylistEntryType.Image || mediaFileType == PlaylistEntryType.Video) {
                    sizeSortedList.add(mediaFile);
                }
            }
            Collections.sort(sizeSortedList, new MediaFileComparator());

            for (MediaFile mediaFile : sizeSortedList) {
                long size = mediaFile.getSize();
                if ((internalFreeSpace - size) >= 0.0F) {
                    mediaFile.storageType = "Internal";
                    internalFreeSpace -= size;
                } else if ((externalFreeSpace - size) >= 0.0F) {
                    mediaFile.storageType = "External";
                    externalFreeSpace -= size;
                }
            }
        }

        return sizeSortedList;
    }

    /**
     * Builds base URL + "/player/download-mediafile/" + id, with the device's secret_key as a
     * query parameter; requires a device in DeviceService.
     */
    private String getMediaFileDownloadUrl(Context context, int mediaFileId) {
        String url = HttpService.getInstance().loadBaseUrl(context);
        url += "/player/download-mediafile/";
        url += mediaFileId;
        url += "?secret_key=" + DeviceService.getInstance().getDevice().secretKey;
        return url;
    }

    /**
     * Looks the MD5-sum name up across all download places and validates it; the file is returned
     * only if valid, otherwise null.
     */
    private File isDownloadNeeded(DownloadPlaces downloadPlaces, MediaFile mediaFile) {
        boolean needed = false;
        File fileExists = null;

        if (downloadPlaces != null && mediaFile != null) {
            fileExists = FileSystemService.fileExists(downloadPlaces, mediaFile.getMD5Sum());
            if (fileExists != null) {
                needed = isFileValid(mediaFile, fileExists);
            }
        }

        Logger.d(TAG, "Download " + (needed ? "needed" : "doesn't needed"));

        return needed ? fileExists : null;
    }

    /**
     * Font counterpart of isDownloadNeeded, looking up the file hash and validating with
     * isFontValid.
     */
    private File isFontDownloadNeeded(DownloadPlaces downloadPlaces, Font font) {
        boolean needed = false;
        File fileExists = null;

        if (downloadPlaces != null && font != null) {
            fileExists = FileSystemService.fileExists(downloadPlaces, font.fileHash);
            if (fileExists != null) {
                needed = isFontValid(font, fileExists);
            }
        }

        Logger.d(TAG, "Download " + (needed ? "needed" : "doesn't needed"));

        return needed ? fileExists : null;
    }

    /**
     * Content needs only an existing file; any other type needs a PhysicalFile attachable and is
     * checked by checksum or, when checkMd5Sum is off in the device config, by comparing the file
     * size with the attachable's fileSize.
     */
    private boolean isFileValid(MediaFile mediaFile, File file) {
        FileSystemService fileSystemService = FileSystemService.getInstance();
        boolean valid = false;

        if (file != null && FileSystemService.fileExists(file)) {
            // Content is valid whenever the file exists. Other types need a PhysicalFile attachable
            // and are invalid otherwise.
            if (mediaFile.getType() == PlaylistEntryType.Content) {
                valid = true;
            } else if (mediaFile.attachable instanceof PhysicalFile) {
                boolean checkMd5Sum = DeviceInfoService.getDeviceConfig().system.checkMd5Sum;
                if (checkMd5Sum) {
                    valid = fileSystemService.verifyChecksumForFile(mediaFile, file);
                } else {
                    long fileSize = ((PhysicalFile) mediaFile.attachable).fileSize;
                    valid = FileSystemService.verifyFileSize(file, fileSize);
                }
            }
        }

        return valid;
    }

    /**
     * Unlike media files, every font is checked, by checksum or file size depending on
     * checkMd5Sum.
     */
    private boolean isFontValid(Font font, File file) {
        FileSystemService fileSystemService = FileSystemService.getInstance();
        boolean valid = false;

        if (file != null && FileSystemService.fileExists(file)) {
            boolean checkMd5Sum = DeviceInfoService.getDeviceConfig().system.checkMd5Sum;
            if (checkMd5Sum) {
                valid = fileSystemService.verifyChecksumForFile(font, file);
            } else {
                valid = FileSystemService.verifyFileSize(file, font.fileSize);
            }
        }

        return valid;
    }

    /**
     * Sets the stop flag and interrupts the file currently downloading; the flag stays set until
     * the next downloadFonts run clears it.
     */
    public void stopDownload() {
        this.mDownloadLock = true;
        HttpService.getInstance().stopDownload();
    }
}
