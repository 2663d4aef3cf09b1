/*
 * Plays a downloaded content file in the Crosswalk website view. prepareForPlayback replaces the
 * parent's network load with a local file URL. The parent's play timer, ready callback and stop
 * handling stay in use. Unlike the parent's prepare, it does no network check, no cache clear and
 * starts no load-timeout timer.
 */
package de.valdario.viewneo.player.views.playlist.playback.views;

import android.content.Context;

import de.valdario.viewneo.player.events.PlayErrors;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.services.FileSystemService;

import java.io.File;

public class CrosswalkContentPlaybackView extends CrosswalkWebsitePlaybackView {
    private static final String TAG = CrosswalkContentPlaybackView.class.getSimpleName();

    public CrosswalkContentPlaybackView(Context context) {
        super(context);
        // Wide viewport plus overview mode lays the page out at its viewport width and zooms out
        // so it fits the view.
        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
    }

    @Override
    public float getWeight() {
        return 1F;
    }

    @Override
    public void prepareForPlayback() {
        // This clears the parent's cancel, page-loaded and error flags, so the ready callback for
        // this load is not blocked by a previous run.
        resetState();

        File contentFile = new File(FileSystemService.getDownloadDir(getContext(),
                getPlaylistEntry().mediaFile.storageType), getPlaylistEntry().mediaFile.getMD5Sum());

        if (FileSystemService.fileExists(contentFile)) {
            if (getPlaylistEntry().duration > 0) {
                loadUrl("file://" + contentFile.getAbsolutePath() +
                        "?animate=" + getPlaylistEntry().duration);
                DeviceService.getInstance().setDeviceVolume(getContext(), getPlaylistEntry().isSoundPlayed);
            } else if (getPlayBackListener() != null) {
                getPlayBackListener().onPlayBackViewUnableToPlay(this, getPlaylistEntry(), PlayErrors.ERROR_DURATION);
            }
        } else {
            if (getPlayBackListener() != null) {
                getPlayBackListener().onPlayBackViewUnableToPlay(this, getPlaylistEntry(), PlayErrors.ERROR_FILE_NOT_FOUND);
            }
        }
    }

    @Override
    public void stop() {
        // The page's stopVideos() function is called before the parent cancels its timers.
        loadUrl("javascript: stopVideos();");
        super.stop();
    }

    @Override
    String getTypeString() {
        return "Content";
    }
}
