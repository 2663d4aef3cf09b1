/*
 * Shows a downloaded image through a web view instead of decoding it natively. The image goes into
 * a small HTML page whose inner div uses it as a background image, sized with contain and centered
 * over a black box. prepareForPlayback calls the inherited resetState, then checks that the file
 * exists and that the duration is positive before loading the generated page. Each failed check is
 * reported to the listener with its own error code.
 */
package de.valdario.viewneo.player.views.playlist.playback.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import de.valdario.viewneo.player.events.PlayErrors;
import de.valdario.viewneo.player.services.FileSystemService;

import java.io.File;

public class WebImagePlaybackView extends WebsitePlaybackView {
    private static final String TAG = WebImagePlaybackView.class.getSimpleName();
    /**
     * The inner div's background-size: contain keeps the whole image visible, with black bars on
     * the sides that it does not fill.
     */
    private static final String HTML =
            "<!DOCTYPE html>\n" +
                    "<html>\n" +
                    "<body>\n" +
                    "<div style=\"position: absolute; top: 0; left: 0; width: 100%%; height: 100%%; background-color: black;\">\n" +
                    "<div style=\"position: absolute; top: 0px;left: 0px; width: 100%%; height: 100%%; background-image: url('%s'); background-size: contain; background-position: center; background-repeat: no-repeat;\"></div>\n" +
                    "</div>\n" +
                    "</body>\n" +
                    "</html>";

    public WebImagePlaybackView(Context context) {
        super(context);
        // The black background shows until the page has drawn.
        setBackgroundColor(Color.BLACK);
    }

    public WebImagePlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public WebImagePlaybackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.BLACK);
    }

    @Override
    public float getWeight() {
        // Weight between the image views' 0.1 and the stream view's 4.
        return 1f;
    }

    @Override
    public void prepareForPlayback() {
        // Called first so that state from an earlier entry is cleared before any check runs.
        resetState();

        // Same naming as the other file-based views: the MD5 sum inside the storage type's
        // download directory.
        File sourceFile = new File(FileSystemService.getDownloadDir(getContext(), getPlaylistEntry().mediaFile.storageType), getPlaylistEntry().mediaFile.getMD5Sum());

        if (FileSystemService.fileExists(sourceFile)) {
            if (getPlaylistEntry().duration > 0) {
                // the template is not passed through String.format(), so its escaped percent signs are unescaped here
                String imageHtml = HTML.replace("%%", "%").replaceFirst("%s", "file://" + sourceFile.getAbsolutePath());
                loadDataWithBaseURL("file:///android_asset/", imageHtml, "text/html", "UTF-8", "");
            } else {
                // A zero or negative duration is rejected without loading the page.
                if (mPlaybackListener != null) {
                    mPlaybackListener.onPlayBackViewUnableToPlay(this, getPlaylistEntry(), PlayErrors.ERROR_DURATION);
                }
            }
        } else {
            if (mPlaybackListener != null) {
                mPlaybackListener.onPlayBackViewUnableToPlay(this, getPlaylistEntry(), PlayErrors.ERROR_FILE_NOT_FOUND);
            }
        }
    }

    @Override
    String getTypeString() {
        // Same label as ImagePlaybackView, so log lines from both views read "Image".
        return "Image";
    }
}
