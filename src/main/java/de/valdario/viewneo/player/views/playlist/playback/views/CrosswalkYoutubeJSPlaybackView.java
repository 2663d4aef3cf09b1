/*
 * Plays a web video entry, either a YouTube page or a vimeo show page, in a Crosswalk web view and
 * reports its progress to a PlaybackListener. setPlaylistEntry must come before
 * prepareForPlayback, which checks the network and the duration, loads the URL and starts a load
 * timeout. When the page stops loading, the UI client reports ready once and injects script that
 * routes the page player's events back to onStateChange and onVideoError through the android
 * JavaScript interface. play() then replaces the timeout with a display timer, unless the entry
 * plays until its end. Each way a loaded entry ends (player end, player error, load error or timer
 * expiry) calls stop() before the listener, and the flags mIsCanceled, mIsPageLoaded and
 * mErrorCode link these paths.
 */
package de.valdario.viewneo.player.views.playlist.playback.views;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import de.valdario.viewneo.player.BuildConfig;
import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.events.PlayErrors;
import de.valdario.viewneo.player.models.cloud.PlaylistEntry;
import de.valdario.viewneo.player.models.cloud.PlaylistEntryType;
import de.valdario.viewneo.player.models.cloud.Website;
import de.valdario.viewneo.player.models.exception.KeyValue;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.services.NetworkService;
import de.valdario.viewneo.player.utilities.DeveloperPreferences;
import de.valdario.viewneo.player.utilities.Logger;
import de.valdario.viewneo.player.views.playlist.PlaybackListener;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.internal.XWalkSettingsInternal;
import org.xwalk.core.internal.XWalkViewBridge;

public class CrosswalkYoutubeJSPlaybackView extends XWalkView implements PlaybackView {

    private static final String TAG = CrosswalkYoutubeJSPlaybackView.class.getSimpleName();
    private PlaylistEntry mPlaylistEntry;
    private PlaybackListener mPlaybackListener;
    /**
     * mCountDownTimer limits how long the entry is shown and is started in play().
     * mTimeoutCountDownTimer limits how long loading may take and is started in
     * prepareForPlayback.
     */
    private CountDownTimer mCountDownTimer, mTimeoutCountDownTimer;
    /**
     * mIsPageLoaded lets onPageLoadStopped act once per prepare. mIsCanceled is set by stop(); it
     * makes running timers cancel on their next tick and suppresses ready reports.
     */
    private boolean mIsPageLoaded, mIsCanceled;
    /**
     * This is 0 after prepareForPlayback. A negative load error code stored here keeps
     * onPageLoadStopped from reporting ready or injecting script.
     */
    private int mErrorCode;

    public CrosswalkYoutubeJSPlaybackView(Context context) {
        super(context);
        // init is skipped when the view is rendered in the layout editor.
        if (!isInEditMode()) {
            init();
        }
    }

    private void init() {

        // Remote debugging of the page follows the build's debug flag.
        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, BuildConfig.DEBUG_MODE);
        centerInParent();

        setResourceClient(new CrosswalkResourceClient(this));
        setUIClient(new CrosswalkUIClient(this));

        DeveloperPreferences developerPreferences = DeveloperPreferences.getInstance();

        // The user agent is replaced only when this developer setting is on. A null or empty
        // custom value falls back to the default string resource.
        if (developerPreferences.isDesktopWebUserAgentEnabled()) {
            String customUserAgent = developerPreferences.getCustomWebUserAgent(getContext());
            if (customUserAgent != null && !customUserAgent.isEmpty()) {
                setUserAgent(this, customUserAgent);
            } else {
                setUserAgent(this, getContext().getString(R.string.developer_menu_player_default_web_user_agent));
            }
        }

        setVerticalScrollBarEnabled(Boolean.FALSE);
        setHorizontalScrollBarEnabled(Boolean.FALSE);

        // Exposes this object to page script as window.android, so the script injected in
        // onPageLoadStopped can call onStateChange and onVideoError.
        addJavascriptInterface(this, "android");
    }

    /**
     * Page script calls this with the player state as a string. Only "0" and "1" change playback;
     * the other states are only logged, and "-1" and unknown values do nothing.
     */
    @JavascriptInterface
    public void onStateChange(final String playerState) {

        Logger.d("onStateChange", "onStateChange: " + playerState);

        switch (playerState) {

            case "-1":
                // Video is not started

                break;

            case "0":
                // Video is ended

                Logger.i(TAG, "Video ended");

                // post runs the work on the view's UI thread. stop() cancels both timers and sets
                // mIsCanceled before the listener hears that the entry finished.
                post(new Runnable() {

                    public void run() {
                        if (null != mPlaybackListener) {

                            stop();

                            if (null != mPlaybackListener) {
                                mPlaybackListener.onPlayBackViewFinished(CrosswalkYoutubeJSPlaybackView.this, mPlaylistEntry);
                            }

                        }
                    }

                });

                break;

            case "1":
                // Video is playing

                Logger.i(TAG, "Video starts playing");

                // Ready is reported unless stop() has already run for this entry.
                post(new Runnable() {

                    public void run() {
                        if (mPlaybackListener != null && !mIsCanceled) {
                            mPlaybackListener.onPlayBackViewReady(CrosswalkYoutubeJSPlaybackView.this, mPlaylistEntry);
                        }
                    }

                });

                break;

            case "2":

                // Video is paused

                Logger.i(TAG, "Video was paused");

                break;

            case "3":

                // Video is currently buffering

                Logger.i(TAG, "Video is buffering");

                break;

            case "5":

                // Video is placed

                Logger.i(TAG, "Video is placed");

                break;

        }

    }

    /**
     * Page script calls this with the player's error code. A value that does not parse as an int
     * is reported as -1.
     */
    @JavascriptInterface
    public void onVideoError(final String errorCode) {

        Logger.d("onVideoError", "onVideoError: " + errorCode);

        post(new Runnable() {

            public void run() {

                // Stopping first cancels both timers, so neither can send a second report after
                // the error.
                stop();

                int code = -1;

                try {
                    code = Integer.parseInt(errorCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (null != mPlaybackListener) {
                    mPlaybackListener.onPlayBackViewUnableToPlay(CrosswalkYoutubeJSPlaybackView.this, mPlaylistEntry, code);
                }

            }

        });

    }


    /**
     * The settings are reached by calling the non-public getBridge method through reflection. Any
     * failure is swallowed, and the view keeps its default user agent.
     */
    private void setUserAgent(XWalkView xWalkView, String newUserAgent) {

        try {
            // The settings are only reachable through the hidden bridge
            Method getBridge = XWalkView.class.getDeclaredMethod("getBridge");
            getBridge.setAccessible(true);
            XWalkViewBridge bridge = (XWalkViewBridge) getBridge.invoke(xWalkView);
            XWalkSettingsInternal settings = bridge.getSettings();

            settings.setUserAgentString(newUserAgent);

        } catch (Exception ignored) {
        }
    }

    /**
     * Returning false without calling super drops every touch, so the page cannot be tapped or
     * scrolled.
     */
    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        // Touch events are not passed on
        return false;
    }


    @Override
    public float getWeight() {
        return 4;
    }

    @Override
    public PlaylistEntry getPlaylistEntry() {
        return mPlaylistEntry;
    }

    @Override
    public void setPlaylistEntry(PlaylistEntry playlistEntry) {
        mPlaylistEntry = playlistEntry;
    }

    @Override
    public void prepareForPlayback() {

        // Resets per-entry state so a reused view starts with no error, no page loaded and not
        // canceled.
        mErrorCode = 0;
        mIsPageLoaded = Boolean.FALSE;
        mIsCanceled = Boolean.FALSE;

        // Passing true also clears cached files on disk.
        clearCache(true);

        NetworkService networkService = NetworkService.getInstance(getContext());

        boolean isNetworkConnected = networkService.isNetworkConnected();

        boolean addBlackImageBetweenVideos = DeviceInfoService.getDeviceConfig().playback.addBlackImageBetweenVideos;

        Website website = (Website) mPlaylistEntry.mediaFile.attachable;

        // Loading needs a network connection. A URL with the vimeo show path is loaded only when
        // black images between videos are off; otherwise that case also ends in ERROR_NO_INTERNET.
        if (isNetworkConnected && (!website.url.contains("/social/vimeo/show?q") || !addBlackImageBetweenVideos)) {

            // A duration of zero or less is reported as ERROR_DURATION, and nothing is loaded.
            if (mPlaylistEntry.duration > 0) {

                DeveloperPreferences developerPreferences = DeveloperPreferences.getInstance();
                // With the development server enabled, the page gets a Basic auth header built
                // from the developer credentials instead of the entry's own headers.
                if (developerPreferences.isDevelopmentServerEnabled()) {
                    KeyValue<String, String> auth = developerPreferences.getHttpAuth();

                    String userpass = auth.getKey() + ":" + auth.getValue();
                    // Flag 2 is Base64.NO_WRAP, so the encoded credentials carry no line break
                    // into the header.
                    String authString = "Basic " + new String(Base64.encode(userpass.getBytes(), 2));

                    HashMap<String, String> extraHeaders = new HashMap<>();
                    extraHeaders.put("Authorization", authString);

                    loadUrl(website.url, extraHeaders);

                } else {
                    loadUrl(website.url, website.header);
                }

                // Device volume is set per entry from isSoundPlayed.
                DeviceService.getInstance().setDeviceVolume(getContext(), mPlaylistEntry.isSoundPlayed);

                // The load timeout is the entry duration plus one minute, ticking each second. For
                // a duration of 30 it runs 30*1000+60000 = 90000 ms. play() cancels it, so it
                // fires only if playback never starts.
                mTimeoutCountDownTimer = new CountDownTimer((mPlaylistEntry.duration * 1000) + 60000, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        Logger.d(TAG, getTypeString() + "-XWalkJS - " + mPlaylistEntry.mediaFile.name + ": Timeout in " + (millisUntilFinished / 1000) + " seconds");

                        // After stop(), the timer cancels itself on its next tick instead of
                        // reaching onFinish.
                        if (mIsCanceled) {
                            cancel();
                        }

                    }

                    @Override
                    public void onFinish() {

                        stop();

                        // Got a timeout, play next entry
                        if (null != mPlaybackListener) {
                            mPlaybackListener.onPlayBackViewUnableToPlay(CrosswalkYoutubeJSPlaybackView.this, mPlaylistEntry, PlayErrors.ERROR_LOAD_TIMEOUT);
                        }

                    }

                };

                mTimeoutCountDownTimer.start();

            } else {
                if (null != mPlaybackListener) {
                    mPlaybackListener.onPlayBackViewUnableToPlay(CrosswalkYoutubeJSPlaybackView.this, mPlaylistEntry, PlayErrors.ERROR_DURATION);
                }
            }

        } else {
            if (null != mPlaybackListener) {
                mPlaybackListener.onPlayBackViewUnableToPlay(CrosswalkYoutubeJSPlaybackView.this, mPlaylistEntry, PlayErrors.ERROR_NO_INTERNET);
            }
        }

    }

    /**
     * Shows the view and replaces the load timeout with the display timer. When playUntilEnd is
     * set, no timer runs, and the entry ends only through player state "0", a player error or
     * stop().
     */
    @Override
    public void play() {

        Logger.i(TAG, getTypeString() + ": " + mPlaylistEntry.mediaFile.name);

        setVisibility(View.VISIBLE);

        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        if (mTimeoutCountDownTimer != null) {
            mTimeoutCountDownTimer.cancel();
        }

        if (!mPlaylistEntry.playUntilEnd) {

            int duration = mPlaylistEntry.duration;

            // Social media videos get one extra second, so a duration of 30 gives a 31000 ms
            // timer.
            if (mPlaylistEntry.getType() == PlaylistEntryType.SocialMediaVideo) {
                duration += 1;
            }

            mCountDownTimer = new CountDownTimer(duration * 1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    Logger.d(TAG, getTypeString() + "-XWalkJS - " + mPlaylistEntry.mediaFile.name + ": Next entry in " + (millisUntilFinished / 1000) + " seconds");

                    if (mIsCanceled) {
                        cancel();
                    }

                }

                @Override
                public void onFinish() {

                    stop();

                    // Duration elapsed, play next entry
                    if (null != mPlaybackListener) {
                        mPlaybackListener.onPlayBackViewFinished(CrosswalkYoutubeJSPlaybackView.this, mPlaylistEntry);
                    }

                }

            };

            mCountDownTimer.start();

        }

    }

    @Override
    public PlaybackListener getPlayBackListener() {
        return mPlaybackListener;
    }

    @Override
    public void setPlayBackListener(PlaybackListener playBackListener) {
        mPlaybackListener = playBackListener;
    }

    @Override
    public void cleanUp() {
        // Loads the bundled blank page, which unloads the player page.
        loadUrl("file:///android_asset/www/blank.html");
    }

    /**
     * Asks the page's player to stop, marks the entry canceled and cancels both timers. It can run
     * more than once per entry, for example from a timer and then from an error, and a repeat call
     * just repeats these steps.
     */
    @Override
    public void stop() {
        Logger.d(TAG, "stop() called");
        loadUrl("javascript: player.stopVideo();");
        mIsCanceled = true;
        if (null != mCountDownTimer) {
            mCountDownTimer.cancel();
        }
        if (null != mTimeoutCountDownTimer) {
            mTimeoutCountDownTimer.cancel();
        }
    }

    private void centerInParent() {

        // Fills the parent on both axes and adds the center rule used by a RelativeLayout parent.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(layoutParams);

    }

    /**
     * In this file it only labels log lines.
     */
    String getTypeString() {
        return "SocialMediaVideo";
    }

    private class CrosswalkResourceClient extends XWalkResourceClient {

        CrosswalkResourceClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onProgressChanged(XWalkView view, int progressInPercent) {
            super.onProgressChanged(view, progressInPercent);
        }

        @Override
        public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {

            Logger.w(TAG, errorCode + ": " + description + ": " + failingUrl);

            // Only negative codes count as load failures; other codes are only logged.
            if (errorCode < 0) {

                mIsCanceled = Boolean.TRUE;
                stop();

                // Storing the code keeps onPageLoadStopped from reporting ready for this failed
                // load.
                mErrorCode = errorCode;

                // Loading failed, play next entry
                if (null != mPlaybackListener) {
                    mPlaybackListener.onPlayBackViewUnableToPlay(CrosswalkYoutubeJSPlaybackView.this, mPlaylistEntry, errorCode);
                }

            }

        }

    }

    private class CrosswalkUIClient extends XWalkUIClient {

        /**
         * This Handler is bound to the looper of the thread that creates the client.
         */
        private final Handler mHandler = new Handler();
        private final Runnable mPageFinishedRunnable = new Runnable() {

            @Override
            public void run() {
                if (mPlaybackListener != null && !mIsCanceled) {
                    mPlaybackListener.onPlayBackViewReady(CrosswalkYoutubeJSPlaybackView.this, mPlaylistEntry);
                }
            }

        };

        CrosswalkUIClient(XWalkView view) {
            super(view);
        }

        /**
         * Every alert, confirm or prompt from the page is canceled, so no dialog appears over
         * playback.
         */
        @Override
        public boolean onJavascriptModalDialog(XWalkView view, JavascriptMessageType type, String url,
                                               String message, String defaultValue, XWalkJavascriptResult result) {
            // Cancel to suppress the popup
            result.cancel();
            return true;
        }

        @Override
        public void onFullscreenToggled(XWalkView view, boolean enterFullscreen) {
            super.onFullscreenToggled(view, enterFullscreen);
        }

        @Override
        public boolean onConsoleMessage(XWalkView view, String message, int lineNumber, String sourceId, ConsoleMessageType messageType) {
            return super.onConsoleMessage(view, message, lineNumber, sourceId, messageType);
        }

        @Override
        public void onPageLoadStarted(XWalkView view, String url) {
            super.onPageLoadStarted(view, url);
        }

        @Override
        public void onPageLoadStopped(final XWalkView view, String url, LoadStatus status) {

            super.onPageLoadStopped(view, url, status);

            // Acts once per prepareForPlayback and not after a negative load error. Later
            // load-stopped events, such as the blank page from cleanUp, are ignored until the next
            // prepare resets the flag.
            if (mErrorCode >= 0 && !mIsPageLoaded) {

                mIsPageLoaded = true;

                // Ready goes out through the handler. For YouTube pages it can be reported again
                // when state "1" arrives.
                mHandler.post(mPageFinishedRunnable);

                // Vimeo show pages have their own ready() function, which is called one second
                // after the load stops.
                if (url.contains("/social/vimeo/show?q")) {

                    postDelayed(new Runnable() {
                        public void run() {
                            view.loadUrl("javascript: ready();");
                        }
                    }, 1000);

                } else {

                    // The player of the element with id 'player' is kept in a page global so the
                    // following calls can attach state and error listeners to it, which forward to
                    // the android interface before playback starts.
                    view.loadUrl("javascript: var youtubePlayer = yt.player.getPlayerByElement('player');");
                    view.loadUrl("javascript: youtubePlayer.addEventListener('onStateChange', \n" +
                            "    function(event) {\n" +
                            "       android.onStateChange(event);\n" +
                            "    }\n" +
                            ");");

                    view.loadUrl("javascript: youtubePlayer.addEventListener('onError', \n" +
                            "    function(errorCode) {\n" +
                            "        android.onVideoError(errorCode);\n" +
                            "    }\n" +
                            ");");


                    view.loadUrl("javascript: youtubePlayer.playVideo();");

                }

            }

        }

    }

}
