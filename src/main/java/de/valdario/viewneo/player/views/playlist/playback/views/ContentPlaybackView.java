/*
 * Plays a downloaded content file in the inherited web view. prepareForPlayback finds the file and
 * loads it as a local URL, or reports to the parent's listener why it can't. stop runs a page
 * script before the inherited stop.
 */
package de.valdario.viewneo.player.views.playlist.playback.views;

import android.content.Context;
import android.util.AttributeSet;

import de.valdario.viewneo.player.events.PlayErrors;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.services.FileSystemService;

import java.io.File;

public class ContentPlaybackView extends WebsitePlaybackView {
    private static final String TAG = ContentPlaybackView.class.getSimpleName();

    public ContentPlaybackView(Context context) {
        super(context);
    }

    public ContentPlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentPlaybackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public float getWeight() {
        return 1F;
    }

    @Override
    public void prepareForPlayback() {
        resetState();

        // The file is named by the media file's MD5 sum and sits in the download directory for the
        // file's storage type.
        File contentFile = new File(FileSystemService.getDownloadDir(getContext(),
                getPlaylistEntry().mediaFile.storageType), getPlaylistEntry().mediaFile.getMD5Sum());

        if (FileSystemService.fileExists(contentFile)) {
            if (getPlaylistEntry().duration > 0) {
                loadUrl("file://" + contentFile.getAbsolutePath() +
                        "?animate=" + getPlaylistEntry().duration);
                // The volume is set from the entry's isSoundPlayed flag, and only when loading
                // actually starts.
                DeviceService.getInstance().setDeviceVolume(getContext(), getPlaylistEntry().isSoundPlayed);
            } else if (mPlaybackListener != null) {
                mPlaybackListener.onPlayBackViewUnableToPlay(this, getPlaylistEntry(), PlayErrors.ERROR_DURATION);
            }
        } else {
            if (mPlaybackListener != null) {
                mPlaybackListener.onPlayBackViewUnableToPlay(this, getPlaylistEntry(), PlayErrors.ERROR_FILE_NOT_FOUND);
            }
        }
    }

    @Override
    void stop(boolean forPlaybackUpdate) {
        // The page's own stopVideos() function runs before the parent's stop logic.
        loadUrl("javascript: stopVideos();", null);
        super.stop(forPlaybackUpdate);
    }

    @Override
    String getTypeString() {
        return "Content";
    }

}
