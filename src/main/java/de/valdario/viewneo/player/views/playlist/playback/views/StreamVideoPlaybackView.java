/*
 * Video view for a network stream whose URL comes from the entry's Website attachment. It keeps
 * the parent's play, timeout timer, stop and error handling and replaces only the preparation
 * step. When a network is connected, preparation sets the device volume, a black background and
 * the stream URI, then reports ready. Without a network it reports ERROR_NO_INTERNET.
 */
package de.valdario.viewneo.player.views.playlist.playback.views;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.events.PlayErrors;
import de.valdario.viewneo.player.models.cloud.Website;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.services.NetworkService;

public class StreamVideoPlaybackView extends VideoPlaybackView {
    private static final String TAG = StreamVideoPlaybackView.class.getSimpleName();

    public StreamVideoPlaybackView(Context context) {
        super(context);
    }

    public StreamVideoPlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StreamVideoPlaybackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public float getWeight() {
        // Highest weight among these views; the others return 0.1 or 1.
        return 4f;
    }

    @Override
    public void prepareForPlayback() {
        // As for a local video, a stop() from an earlier entry must not cancel this entry's timer.
        mIsCanceled = false;

        if (NetworkService.getInstance(getContext()).isNetworkConnected()) {
            // Assumes the media file's attachable is a Website; any other type throws a
            // ClassCastException here.
            String url = ((Website) getPlaylistEntry().mediaFile.attachable).url;

            if (url.contains("rtsp")) {
                url = url.replace("http://", "").replace("https://", "");
            }

            DeviceService.getInstance().setDeviceVolume(getContext(), getPlaylistEntry().isSoundPlayed);
            setBackgroundResource(R.drawable.black_image);
            setVideoURI(Uri.parse(url));
            // Unlike a local file, no width and height comparison is made; a stream is always laid
            // out full width and centered vertically.
            centerVertical();

            // Ready is reported right after the URI is set, before the stream has buffered and
            // without checking the cancel flag.
            if (getPlayBackListener() != null) {
                getPlayBackListener().onPlayBackViewReady(this, getPlaylistEntry());
            }
        } else {
            if (getPlayBackListener() != null) {
                getPlayBackListener().onPlayBackViewUnableToPlay(this, getPlaylistEntry(), PlayErrors.ERROR_NO_INTERNET);
            }
        }
    }

    @Override
    String getTypeString() {
        return "StreamVideo";
    }

}
