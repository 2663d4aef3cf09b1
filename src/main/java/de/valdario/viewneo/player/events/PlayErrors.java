/*
 * Turns numeric playback error codes into string resource ids for the service log. The codes come
 * from MediaPlayer, WebViewClient, the app's own negative ERROR_ constants and the YouTube player.
 * A single instance, created on the first getInstance call, fills one SparseIntArray in its
 * constructor, and getErrorResId reads from it afterwards. Codes with no entry fall back to the
 * ERROR_UNKNOWN message, so callers always get a resource id to show.
 */
package de.valdario.viewneo.player.events;

import android.media.MediaPlayer;
import android.util.SparseIntArray;
import android.webkit.WebViewClient;

import de.valdario.viewneo.player.R;

/**
 * Play Errors
 * <p>
 * Get Resources for Play Errors
 */

public class PlayErrors {
    /**
     * Maps error code to string resource id. SparseIntArray.get returns 0 for a missing key, and
     * getErrorResId relies on that as its "not found" signal.
     */
    private final SparseIntArray mIntArray = new SparseIntArray();

    /**
     * The app's own codes are negative, which keeps them apart from the positive YouTube codes
     * below.
     */
    public static final int ERROR_UNKNOWN = -1;
    public static final int ERROR_FILE_NOT_FOUND = -14;
    public static final int ERROR_DECODE = -16;
    public static final int ERROR_CODEC = -17;
    public static final int ERROR_NO_INTERNET = -18;
    public static final int ERROR_LOAD_TIMEOUT = -19;
    public static final int ERROR_DURATION = -20;

    private static final int YOUTUBE_ERROR_WRONG_PARAMETERS = 2;
    private static final int YOUTUBE_ERROR_VIDEO_NOT_FOUND = 100;
    private static final int YOUTUBE_ERROR_PLAYBACK_RIGHTS = 101;
    private static final int YOUTUBE_ERROR_PLAYBACK_PRIVATE = 150;

    private static PlayErrors sInstance = null;

    /**
     * Keys arrive out of order. SparseIntArray.append falls back to a sorted put for such keys,
     * and a put on a key that already exists replaces its message.
     */
    private PlayErrors() {
        mIntArray.append(MediaPlayer.MEDIA_ERROR_UNKNOWN, R.string.menu_service_log_play_error_media_unknown);
        mIntArray.append(MediaPlayer.MEDIA_ERROR_SERVER_DIED, R.string.menu_service_log_play_error_media_server_died);
        mIntArray.append(MediaPlayer.MEDIA_ERROR_IO, R.string.menu_service_log_play_error_media_io);
        mIntArray.append(MediaPlayer.MEDIA_ERROR_MALFORMED, R.string.menu_service_log_play_error_media_malformed);
        mIntArray.append(MediaPlayer.MEDIA_ERROR_UNSUPPORTED, R.string.menu_service_log_play_error_media_unsupported);
        mIntArray.append(MediaPlayer.MEDIA_ERROR_TIMED_OUT, R.string.menu_service_log_play_error_media_timeout);

        // This entry must exist, because getErrorResId returns it for every unknown code.
        mIntArray.append(ERROR_UNKNOWN, R.string.menu_service_log_play_error_unknown);
        mIntArray.append(WebViewClient.ERROR_HOST_LOOKUP, R.string.menu_service_log_play_error_lookup);
        mIntArray.append(WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME, R.string.menu_service_log_play_error_unsupported_scheme);
        mIntArray.append(WebViewClient.ERROR_AUTHENTICATION, R.string.menu_service_log_play_error_authentication_server);
        mIntArray.append(WebViewClient.ERROR_PROXY_AUTHENTICATION, R.string.menu_service_log_play_error_authentication_proxy);
        mIntArray.append(WebViewClient.ERROR_CONNECT, R.string.menu_service_log_play_error_connect);
        mIntArray.append(WebViewClient.ERROR_IO, R.string.menu_service_log_play_error_io);
        mIntArray.append(WebViewClient.ERROR_TIMEOUT, R.string.menu_service_log_play_error_timeout);
        mIntArray.append(WebViewClient.ERROR_REDIRECT_LOOP, R.string.menu_service_log_play_error_redirect_loop);
        mIntArray.append(WebViewClient.ERROR_UNSUPPORTED_SCHEME, R.string.menu_service_log_play_error_unsupported_uri_scheme);
        mIntArray.append(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, R.string.menu_service_log_play_error_ssl_handshake);
        mIntArray.append(WebViewClient.ERROR_BAD_URL, R.string.menu_service_log_play_error_bad_url);
        mIntArray.append(WebViewClient.ERROR_FILE, R.string.menu_service_log_play_error_file);
        mIntArray.append(ERROR_FILE_NOT_FOUND, R.string.menu_service_log_play_error_file_not_found);
        mIntArray.append(WebViewClient.ERROR_TOO_MANY_REQUESTS, R.string.menu_service_log_play_error_too_many_requests);

        mIntArray.append(ERROR_DECODE, R.string.menu_service_log_play_error_decode);
        mIntArray.append(ERROR_CODEC, R.string.menu_service_log_play_error_codec);
        mIntArray.append(ERROR_NO_INTERNET, R.string.menu_service_log_play_error_no_internet);
        mIntArray.append(ERROR_LOAD_TIMEOUT, R.string.menu_service_log_play_error_load_timeout);
        mIntArray.append(ERROR_DURATION, R.string.menu_service_log_play_error_duration);

        // YouTube player errors
        mIntArray.append(YOUTUBE_ERROR_WRONG_PARAMETERS, R.string.menu_service_log_play_error_youtube_missing_playback_rights);

        // YouTube codes share one message; code 100 keeps the MediaPlayer server-died entry.
        if (mIntArray.indexOfKey(YOUTUBE_ERROR_VIDEO_NOT_FOUND) < 0) {
            mIntArray.append(YOUTUBE_ERROR_VIDEO_NOT_FOUND, R.string.menu_service_log_play_error_youtube_missing_playback_rights);
        }
        mIntArray.append(YOUTUBE_ERROR_PLAYBACK_RIGHTS, R.string.menu_service_log_play_error_youtube_missing_playback_rights);
        mIntArray.append(YOUTUBE_ERROR_PLAYBACK_PRIVATE, R.string.menu_service_log_play_error_youtube_missing_playback_rights);
    }

    /**
     * Builds the table on the first call and returns that same instance on every later call.
     */
    public static PlayErrors getInstance() {
        if (sInstance == null) {
            sInstance = new PlayErrors();
        }

        return sInstance;
    }

    public int getErrorResId(int errorKey) {
        // get unboxes to 0 when the key is absent. For example, key 101 yields the YouTube
        // message, while an unlisted key such as 12345 yields 0 and so gets the ERROR_UNKNOWN
        // message.
        Integer resId = mIntArray.get(errorKey);

        if (resId == 0) {
            return mIntArray.get(ERROR_UNKNOWN);
        } else {
            return resId;
        }
    }
}
