/*
 * Shows a website playlist entry in a Crosswalk view for the entry's duration. The caller sets the
 * entry and listener, then calls prepareForPlayback. That call loads the URL and starts a
 * load-timeout timer. When the page stops loading, the UI client reports the view as ready. play()
 * then replaces the timeout with the duration timer, which calls stop and reports the entry as
 * finished. Load errors with negative codes stop the view and are reported instead. The flags
 * mIsCanceled, mIsPageLoaded and mErrorCode are shared by the timers and both clients, and
 * resetState clears them for each new preparation.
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

import org.xwalk.core.XWalkHttpAuthHandler;
import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.internal.XWalkSettingsInternal;
import org.xwalk.core.internal.XWalkViewBridge;

public class CrosswalkWebsitePlaybackView extends XWalkView implements PlaybackView {
    private static final String TAG = CrosswalkWebsitePlaybackView.class.getSimpleName();

    private PlaybackListener mPlaybackListener;
    private PlaylistEntry mPlaylistEntry;
    private CountDownTimer mCountDownTimer;
    private CountDownTimer mTimeoutCountDownTimer;
    private int mErrorCode;
    private boolean mIsPageLoaded;
    private boolean mIsCanceled;

    public CrosswalkWebsitePlaybackView(final Context context) {
        super(context);
        // isInEditMode is true in the layout editor, so Crosswalk setup is skipped there.
        if (!isInEditMode()) init();
    }

    private void init() {
        // XWalkPreferences is a process-wide setting, so this turns remote debugging on or off for
        // every Crosswalk view according to the build flag.
        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, BuildConfig.DEBUG_MODE);

        centerInParent();

        setResourceClient(new CrosswalkResourceClient(this));
        setUIClient(new CrosswalkUIClient(this));

        final DeveloperPreferences developerPreferences = DeveloperPreferences.getInstance();

        // The user agent changes only when the desktop option is on. A non-empty custom agent
        // wins, otherwise the default string resource is used.
        if (developerPreferences.isDesktopWebUserAgentEnabled()) {
            String customUserAgent = developerPreferences.getCustomWebUserAgent(getContext());
            if (customUserAgent != null && !customUserAgent.isEmpty()) {
                setUserAgent(this, customUserAgent);
            } else {
                setUserAgent(this, getContext()
                        .getString(R.string.developer_menu_player_default_web_user_agent));
            }
        }
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
    }

    // The settings are only reachable through the hidden bridge, so it is fetched via reflection
    private void setUserAgent(XWalkView xWalkView, String customUserAgent) {
        try {
            Method getBridgeMethod = XWalkView.class.getDeclaredMethod("getBridge");
            getBridgeMethod.setAccessible(true);

            XWalkViewBridge xWalkViewBridge = (XWalkViewBridge) getBridgeMethod.invoke(xWalkView);
            XWalkSettingsInternal xWalkSettings = xWalkViewBridge.getSettings();
            // If any reflective step throws, the view keeps its default user agent.
            xWalkSettings.setUserAgentString(customUserAgent);

        } catch (Exception e) {
            // silent catch
        }
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        // Returning false drops every touch event, so viewers can't interact with the displayed
        // page.
        return false;
    }

    @Override
    public float getWeight() {
        // The content subclasses override this with 1.
        return 4F;
    }

    @Override
    public PlaylistEntry getPlaylistEntry() {
        return mPlaylistEntry;
    }

    @Override
    public void setPlaylistEntry(final PlaylistEntry playlistEntry) {
        mPlaylistEntry = playlistEntry;
    }

    @Override
    public void prepareForPlayback() {
        // Clearing the flags first lets this load report ready again after an earlier stop or
        // error.
        resetState();
        // Passing true also removes disk-cached files, so the page is fetched anew on each
        // preparation.
        clearCache(true);

        boolean hasNetwork = NetworkService.getInstance(getContext()).isNetworkConnected();
        boolean addBlackImageBetweenVideos = DeviceInfoService.getDeviceConfig().playback.addBlackImageBetweenVideos;

        // The entry's attachable must be a Website, otherwise this cast throws.
        Website website = ((Website) mPlaylistEntry.mediaFile.attachable);

        // Nothing plays without network; vimeo pages are skipped when black images are added between videos
        if (hasNetwork && (!website.url.contains("/social/vimeo/show?q") || !addBlackImageBetweenVideos)) {
            if (mPlaylistEntry.duration > 0) {
                loadUrl(website.url, website.header);
                DeviceService.getInstance().setDeviceVolume(getContext(), mPlaylistEntry.isSoundPlayed);

                // The timeout allows the entry's duration plus one minute, e.g. a duration of 10
                // gives 10 * 1000 + 60000 = 70000 ms. play() cancels it, so it only fires when the
                // page never became playable in time.
                mTimeoutCountDownTimer = new CountDownTimer((mPlaylistEntry.duration * 1000) + 60000,
                        1000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        Logger.d(TAG, getTypeString() + "-XWalk - " + mPlaylistEntry.mediaFile.name + ": Timeout in " +
                                (millisUntilFinished / 1000) + " seconds");
                        // Once stop() has set mIsCanceled, the next tick cancels this timer too.
                        if (mIsCanceled) cancel();
                    }

                    @Override
                    public void onFinish() {
                        // Stopping first cancels both timers before the timeout failure is
                        // reported.
                        stop();
                        if (mPlaybackListener != null)
                            mPlaybackListener.onPlayBackViewUnableToPlay(CrosswalkWebsitePlaybackView.this,
                                    mPlaylistEntry, PlayErrors.ERROR_LOAD_TIMEOUT);
                    }
                }.start();

            } else {
                // This branch means the duration is zero or negative.
                if (mPlaybackListener != null)
                    mPlaybackListener.onPlayBackViewUnableToPlay(this, mPlaylistEntry, PlayErrors.ERROR_DURATION);
            }
        } else {
            if (mPlaybackListener != null) {
                mPlaybackListener.onPlayBackViewUnableToPlay(this, mPlaylistEntry, PlayErrors.ERROR_NO_INTERNET);
            }
        }
    }

    @Override
    public void play() {
        Logger.i(TAG,  getTypeString() + ": " + mPlaylistEntry.mediaFile.name);

        setVisibility(View.VISIBLE);

        // The timers are replaced here, so a repeated play() restarts the countdown and the load
        // timeout no longer applies.
        if (mCountDownTimer != null) mCountDownTimer.cancel();
        if (mTimeoutCountDownTimer != null) mTimeoutCountDownTimer.cancel();

        int uiPlaybackDuration = mPlaylistEntry.duration;
        // Social media videos get one extra second, e.g. a duration of 10 runs the timer for 11000
        // ms.
        if (mPlaylistEntry.getType() == PlaylistEntryType.SocialMediaVideo) uiPlaybackDuration++;

        mCountDownTimer = new CountDownTimer(uiPlaybackDuration * 1000, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                Logger.d(TAG, getTypeString() + "-XWalk - " + mPlaylistEntry.mediaFile.name + ": Next entry in " +
                        (millisUntilFinished / 1000) + " seconds");
                if (mIsCanceled) cancel();
            }

            @Override
            public void onFinish() {
                // The timers are cancelled before the listener hears that the entry finished.
                stop();
                if (mPlaybackListener != null)
                    mPlaybackListener.onPlayBackViewFinished(CrosswalkWebsitePlaybackView.this, mPlaylistEntry);
            }
        }.start();
    }

    @Override
    public PlaybackListener getPlayBackListener() {
        return mPlaybackListener;
    }

    @Override
    public void setPlayBackListener(final PlaybackListener listener) {
        mPlaybackListener = listener;
    }

    @Override
    public void cleanUp() {
        // Loads a blank page bundled in the app assets to replace the displayed site.
        loadUrl("file:///android_asset/www/blank.html");
    }

    @Override
    public void stop() {
        Logger.d(TAG, "stop() called");
        // This flag is also read by the timers' onTick and by the ready runnable, so a ready
        // report posted before stop is dropped.
        mIsCanceled = true;

        if (mCountDownTimer != null) mCountDownTimer.cancel();
        if (mTimeoutCountDownTimer != null) mTimeoutCountDownTimer.cancel();
    }


    // Util Methods
    void resetState() {
        // 0 means no error. onReceivedLoadError stores negative codes here, and these block the
        // ready report.
        mErrorCode = 0;
        mIsPageLoaded = false;
        mIsCanceled = false;
    }

    private void centerInParent() {
        // These params fill the parent and center the view. They only take effect when the parent
        // is a RelativeLayout.
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(layoutParams);
    }

    /**
     * This label is used in log lines, and the content subclasses return "Content".
     */
    String getTypeString() {
        return "Website";
    }

    /**
     * Reports the page as ready from the onPageLoadStopped callback of XWalkUIClient.
     */
    private class CrosswalkUIClient extends XWalkUIClient {
        /**
         * The Handler binds to the looper of the thread that builds the view, and ready reports
         * are posted there.
         */
        private final Handler mHandler = new Handler();

        CrosswalkUIClient(final XWalkView view) {
            super(view);
        }

        @Override
        public boolean onJavascriptModalDialog(XWalkView view, JavascriptMessageType type, String url, String message,
                                               String defaultValue, XWalkJavascriptResult result) {
            result.cancel(); // We won't support popups on site
            return true;
        }

        @Override
        public void onFullscreenToggled(XWalkView view, boolean enterFullscreen) {
            super.onFullscreenToggled(view, enterFullscreen);
        }

        @Override
        public boolean onConsoleMessage(XWalkView view, String message, int lineNumber, String sourceId,
                                        ConsoleMessageType messageType) {
            return super.onConsoleMessage(view, message, lineNumber, sourceId, messageType);
        }

        @Override
        public void onPageLoadStarted(XWalkView view, String url) {
            super.onPageLoadStarted(view, url);
        }

        @Override
        public void onPageLoadStopped(final XWalkView view, String url, LoadStatus status) {
            super.onPageLoadStopped(view, url, status);

            // The callback can fire several times per load. mIsPageLoaded makes ready happen once,
            // and a stored negative error code prevents it.
            if (mErrorCode >= 0 && !mIsPageLoaded) {
                mIsPageLoaded = true;

                // Posting defers the listener call until this callback has returned.
                mHandler.post(mPageFinishedRunnable);

                // For YouTube embeds, playVideo() is called on the first html5-video-player
                // element 100 ms after load. Vimeo pages get the page's ready() after 1000 ms.
                if (url.contains("youtube.com/embed")) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.loadUrl("javascript: document.getElementsByClassName('html5-video-player')[0].playVideo();");
                        }
                    }, 100);
                } else if (url.contains("/social/vimeo/show?q")) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.loadUrl("javascript: ready();");
                        }
                    }, 1000);
                }
            }
        }

        private final Runnable mPageFinishedRunnable = new Runnable() {
            @Override
            public void run() {
                // mIsCanceled is checked when the runnable runs, not when it is posted.
                if (mPlaybackListener != null && !mIsCanceled) {
                    mPlaybackListener.onPlayBackViewReady(CrosswalkWebsitePlaybackView.this, mPlaylistEntry);
                }
            }
        };
    }

    private class CrosswalkResourceClient extends XWalkResourceClient {
        CrosswalkResourceClient(final XWalkView view) {
            super(view);
        }

        @Override
        public void onProgressChanged(XWalkView view, int progressInPercent) {
            super.onProgressChanged(view, progressInPercent);
        }

        @Override
        public void onReceivedLoadError(final XWalkView view, final int errorCode, final String description, final String failingUrl) {
            Logger.w(TAG, errorCode + ": " + description + ": " + failingUrl);

            // Only negative codes count as failures. Other codes are just logged.
            if (errorCode < 0) {
                mIsCanceled = true;
                stop();

                // The code is stored so a later onPageLoadStopped for this load does not report
                // ready, and the raw code is passed to the listener as the error.
                mErrorCode = errorCode;
                if (mPlaybackListener != null) {
                    mPlaybackListener.onPlayBackViewUnableToPlay(CrosswalkWebsitePlaybackView.this, mPlaylistEntry,
                            errorCode);
                }
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(final XWalkView view, final XWalkHttpAuthHandler handler, final String host,
                                              final String realm) {
            Website website = ((Website) mPlaylistEntry.mediaFile.attachable);

            // Credentials come from the entry's Basic header: the text after "Basic " is
            // base64-decoded as UTF-8 and split at the first ':', e.g. "user:pass" gives user "user",
            // password "pass". A malformed header is logged and skipped.
            if (website.header.containsKey(Website.HEADER_AUTH)) {
                try {
                    String unparsedCredentials = website.header.get(Website.HEADER_AUTH).split("Basic ")[1];
                    byte[] unparsedCredentialsBytes = Base64.decode(unparsedCredentials, Base64.NO_WRAP);
                    String credentialsString = new String(unparsedCredentialsBytes, "UTF-8");
                    String[] credentials = credentialsString.split(":", 2);

                    handler.proceed(credentials[0], credentials[1]);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            final DeveloperPreferences developerPreferences = DeveloperPreferences.getInstance();

            // With the development server enabled, the developer credentials are offered when the
            // header gave none.
            if (developerPreferences.isDevelopmentServerEnabled()) {
                KeyValue<String, String> httpAuth = developerPreferences.getHttpAuth();
                handler.proceed(httpAuth.getKey(), httpAuth.getValue());
            } else {
                // With no credentials from the header or the developer settings, the challenge is
                // refused.
                handler.cancel();
            }
        }
    }
}
