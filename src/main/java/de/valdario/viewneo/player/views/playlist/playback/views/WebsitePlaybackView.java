/*
 * Plays a website playlist entry inside a WebView whose touch input is blocked and whose
 * JavaScript dialogs are cancelled. prepareForPlayback resets state, loads the entry's URL with
 * its headers, and starts a load timeout of the entry duration plus one minute. onPageFinished
 * reports the view ready to the PlaybackListener. play then replaces the timeout with a countdown
 * of the entry duration that ends in onPlayBackViewFinished. Negative WebView error codes, a
 * missing network, a non-positive duration or an expired timeout are reported through
 * onPlayBackViewUnableToPlay. The WebViewClient callbacks and both timers share the loaded,
 * canceled and error flags, so prepareForPlayback must run before play for every entry.
 */
package de.valdario.viewneo.player.views.playlist.playback.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.events.PlayErrors;
import de.valdario.viewneo.player.models.cloud.PlaylistEntry;
import de.valdario.viewneo.player.models.cloud.Website;
import de.valdario.viewneo.player.models.exception.KeyValue;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.services.NetworkService;
import de.valdario.viewneo.player.utilities.DeveloperPreferences;
import de.valdario.viewneo.player.utilities.Logger;
import de.valdario.viewneo.player.views.playlist.PlaybackListener;

public class WebsitePlaybackView extends WebView implements PlaybackView {

    private static final String TAG = WebsitePlaybackView.class.getSimpleName();

    /**
     * Package-private and possibly unset, so every notification below checks it for null first.
     */
    PlaybackListener mPlaybackListener;
    private PlaylistEntry mPlaylistEntry;
    /**
     * Runs for the entry's display duration once play is called.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * Load watchdog created in prepareForPlayback; it is cancelled only by play or stop.
     */
    private CountDownTimer mTimeoutCountDownTimer;

    /**
     * Makes onPageFinished report ready at most once per entry, even if the page fires several
     * finish callbacks, for example after the second contboxx load.
     */
    private boolean mIsPageLoaded;
    /**
     * Set by stop; the pending ready runnable and both timers' ticks check it so that nothing is
     * reported after a stop.
     */
    private boolean mIsCanceled;
    /**
     * Becomes negative once an error callback has reported a failure; onPageFinished then ignores
     * the page.
     */
    private int mErrorCode;
    /**
     * Set alongside a negative mErrorCode by both error callbacks and cleared in
     * prepareForPlayback and onPageFinished.
     */
    private boolean isWebViewClientCanceled;

    public static final String KEY_WEB_USER_AGENT = "KEY_WEB_USER_AGENT";
    public static final String KEY_ENABLE_CUSTOM_WEB_USER_AGENT = "KEY_ENABLE_CUSTOM_WEB_USER_AGENT";

    public static final String KEY_ENABLE_DESKTOP_WEB_USER_AGENT = "KEY_ENABLE_DESKTOP_WEB_USER_AGENT";

    /**
     * Set to false only in init and never reset per entry, so the extra contboxx load happens once
     * in this view's lifetime.
     */
    private boolean mIsContboxxOnceLoaded;

    /**
     * Every constructor skips init in the layout editor, where WebView settings and preferences
     * are unavailable.
     */
    public WebsitePlaybackView(Context context) {
        super(context);
        if (!isInEditMode()) {
            init();
        }
    }

    public WebsitePlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }
    }

    public WebsitePlaybackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        mIsContboxxOnceLoaded = false;
        centerInParent();
        final WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Lets pages start audio and video without a tap, which never comes because touches are
        // swallowed.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        setWebChromeClient(mWebChromeClient);

        // Allow mixed content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setMixedContentMode exists only from API 21, so older devices keep the WebView
            // default.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // When the desktop agent is enabled, a non-empty custom agent from the preferences wins;
        // otherwise the bundled default string is used.
        if (DeveloperPreferences.getInstance().isDesktopWebUserAgentEnabled()) {

            final String webUserAgent = DeveloperPreferences.getInstance().getCustomWebUserAgent(getContext());

            if (webUserAgent != null && !webUserAgent.isEmpty()) {
                settings.setUserAgentString(webUserAgent);
            } else {
                settings.setUserAgentString(getContext().getString(R.string.developer_menu_player_default_web_user_agent));
            }
        }

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        // The client is installed last, after all settings, so every load goes through its error,
        // auth and finish handling.
        setWebViewClient(mWebViewClient);
    }

    /**
     * Returns false without calling super, so no touch ever reaches the page and playback cannot
     * be disturbed on screen.
     */
    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        return false;
    }

    private final WebChromeClient mWebChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(final WebView view, final int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
            // Returning true after cancel marks the dialog as handled, so nothing is shown and the
            // script continues as if the user dismissed it; the three handlers below do the same.
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsConfirm(final WebView view, final String url, final String message, final JsResult result) {
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsPrompt(final WebView view, final String url, final String message, final String defaultValue, final JsPromptResult result) {
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsBeforeUnload(final WebView view, final String url, final String message, final JsResult result) {
            result.cancel();
            return true;
        }

        @Override
        public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }
    };

    private final WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(final WebView view, final String url) {
            // Skips pages after a reported error and every finish callback after the first
            // successful one for this entry.
            if (mErrorCode >= 0 && !mIsPageLoaded) {
                if (isWebViewClientCanceled) {
                    isWebViewClientCanceled = false;
                    if (mPlaybackListener != null) {
                        mPlaybackListener.onPlayBackViewUnableToPlay(WebsitePlaybackView.this, mPlaylistEntry, PlayErrors.ERROR_UNKNOWN);
                    }
                } else {
                    // Set before posting so that a finish callback arriving meanwhile cannot post
                    // a second ready event.
                    mIsPageLoaded = true;
                    // Posted rather than called directly, so mIsCanceled is read when the runnable
                    // runs and a stop in between suppresses the ready event.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (mPlaybackListener != null && !mIsCanceled) {
                                mPlaybackListener.onPlayBackViewReady(WebsitePlaybackView.this, mPlaylistEntry);
                            }
                        }
                    });

                    final WebView webView = view;

                    // For YouTube embeds, one second after load, calls playVideo on the first
                    // html5-video-player element to start playback.
                    if (url.contains("youtube.com/embed")) {
                        Runnable autoPlay = new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl("javascript: document.getElementsByClassName('html5-video-player')[0].playVideo();", null);
                            }
                        };
                        postDelayed(autoPlay, 1000);
                    } else if (url.contains("/social/vimeo/show?q")) {
                        Runnable onPlay = new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl("javascript: ready();", null);
                            }
                        };
                        postDelayed(onPlay, 1000);
                    }
                }
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        // Pre-API-23 callback. Negative codes are WebViewClient ERROR_* values and abort the
        // entry; non-negative codes are only logged.
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.w(TAG, errorCode + ": " + description + ": " + failingUrl);

            if (errorCode < 0) {
                isWebViewClientCanceled = true;
                // The timers are stopped before the listener is told, so no timeout or finish
                // event follows the failure report.
                stop();
                mErrorCode = errorCode;
                if (mPlaybackListener != null) {
                    mPlaybackListener.onPlayBackViewUnableToPlay(WebsitePlaybackView.this, mPlaylistEntry, mErrorCode);
                }
            }
        }

        @TargetApi(23)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Logger.w(TAG, error.toString());

            if (request.isForMainFrame() && error.getErrorCode() < 0) {
                isWebViewClientCanceled = true;
                stop();
                mErrorCode = error.getErrorCode();
                if (mPlaybackListener != null) {
                    mPlaybackListener.onPlayBackViewUnableToPlay(WebsitePlaybackView.this, mPlaylistEntry, mErrorCode);
                }
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {

            // The cast assumes the entry's attachable is a Website, as prepareForPlayback also
            // does.
            final Website website = (Website) mPlaylistEntry.mediaFile.attachable;
            if (website.header.containsKey(Website.HEADER_AUTH)) {
                try {
                    // Parses the Website's auth header of the form "Basic <base64>". The text
                    // after the prefix is Base64-decoded as UTF-8 and split at the first colon
                    // only, so decoded "user:pa:ss" gives user "user" and password "pa:ss".
                    String basicAuthorization = website.header.get(Website.HEADER_AUTH).split("Basic ")[1];

                    final String[] split = new String(Base64.decode(basicAuthorization, Base64.NO_WRAP), "UTF-8").split(":", 2);
                    handler.proceed(split[0], split[1]);
                    return;
                } catch (Exception exception) {
                    // A missing prefix, invalid Base64 or a missing colon throws here and falls
                    // through to the developer credentials or cancel below.
                    exception.printStackTrace();
                }
            }

            // if development server is enabled, use the credentials from the developer preferences
            final DeveloperPreferences developerPreferences = DeveloperPreferences.getInstance();

            if (developerPreferences.isDevelopmentServerEnabled()) {
                final KeyValue<String, String> httpAuth = developerPreferences.getHttpAuth();
                handler.proceed(httpAuth.getKey(), httpAuth.getValue());
            } else {
                handler.cancel();
            }
        }
    };

    @Override
    public float getWeight() {
        return 4;
    }

    @Override
    public PlaylistEntry getPlaylistEntry() {
        return mPlaylistEntry;
    }

    @Override
    public void setPlaylistEntry(PlaylistEntry entry) {
        mPlaylistEntry = entry;
    }

    @Override
    public void prepareForPlayback() {
        resetState();
        isWebViewClientCanceled = false;
        // Passing true also deletes disk-cached files, so the page is fetched fresh for each
        // entry.
        clearCache(true);

        boolean isNetworkAvailable = NetworkService.getInstance(getContext()).isNetworkConnected();
        // With black images between videos enabled, Vimeo pages are refused and reported as
        // ERROR_NO_INTERNET, the same error used for a missing network.
        boolean hasBlackImagesBetweenVideos = DeviceInfoService.getDeviceConfig().playback.addBlackImageBetweenVideos;

        Website website = (Website) mPlaylistEntry.mediaFile.attachable;

        // Without network, or for Vimeo streams while black images are inserted between videos, report an error
        if (!isNetworkAvailable ||
                (website.url.contains("/social/vimeo/show?q") && hasBlackImagesBetweenVideos)
        ) {
            if (mPlaybackListener != null) {
                mPlaybackListener.onPlayBackViewUnableToPlay(this, mPlaylistEntry, PlayErrors.ERROR_NO_INTERNET);
            }
        } else {
            // Duration is in seconds and must be positive; otherwise ERROR_DURATION is reported
            // and nothing loads.
            if (mPlaylistEntry.duration > 0) {
                loadUrl(website.url, website.header);
                // Load 'contboxx' URLs a second time, only once per view
                if (!mIsContboxxOnceLoaded && website.url.contains("contboxx")) {
                    mIsContboxxOnceLoaded = true;
                    // Second load without the entry's headers, guarded by mIsContboxxOnceLoaded.
                    loadUrl(website.url);
                }

                DeviceService.getInstance().setDeviceVolume(getContext(), mPlaylistEntry.isSoundPlayed);

                // Timeout: entry duration plus one minute
                final long timeOutInMilliseconds = mPlaylistEntry.duration * 1000 + 60000;
                mTimeoutCountDownTimer = new CountDownTimer(timeOutInMilliseconds, 1000) {
                    @Override
                    public void onTick(final long millisUntilFinished) {
                        Logger.d(TAG, getTypeString() + "-Web - " + mPlaylistEntry.mediaFile.name + ": Timeout in " + millisUntilFinished / 1000 + " seconds");
                        // Stops the countdown after a stop, so onFinish does not report a timeout.
                        if (mIsCanceled) {
                            cancel();
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Hides the view before reporting ERROR_LOAD_TIMEOUT; the timeout fires if
                        // play is not called within the window, even when the page has loaded.
                        stop(true);
                        if (mPlaybackListener != null) {
                            mPlaybackListener.onPlayBackViewUnableToPlay(WebsitePlaybackView.this, mPlaylistEntry, PlayErrors.ERROR_LOAD_TIMEOUT);
                        }
                    }
                };
                mTimeoutCountDownTimer.start();
            } else {
                if (mPlaybackListener != null) {
                    mPlaybackListener.onPlayBackViewUnableToPlay(this, mPlaylistEntry, PlayErrors.ERROR_DURATION);
                }
            }
        }
    }

    @Override
    public void play() {
        Logger.i(TAG, getTypeString() + ": " + mPlaylistEntry.mediaFile.name);

        setVisibility(VISIBLE);

        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        if (mTimeoutCountDownTimer != null) {
            mTimeoutCountDownTimer.cancel();
        }

        mCountDownTimer = new CountDownTimer(mPlaylistEntry.duration * 1000, 1000) {

            @Override
            public void onTick(final long millisUntilFinished) {
                Logger.d(TAG, getTypeString() + "-Web - " + mPlaylistEntry.mediaFile.name + ": Next entry in " + millisUntilFinished / 1000 + " seconds");
                if (mIsCanceled) {
                    cancel();
                }
            }

            @Override
            public void onFinish() {
                // Stops without hiding, so the page stays visible while the listener moves on.
                stop(false);
                if (mPlaybackListener != null) {
                    mPlaybackListener.onPlayBackViewFinished(WebsitePlaybackView.this, mPlaylistEntry);
                }
            }
        };

        mCountDownTimer.start();
    }

    @Override
    public PlaybackListener getPlayBackListener() {
        return mPlaybackListener;
    }

    @Override
    public void setPlayBackListener(PlaybackListener listener) {
        mPlaybackListener = listener;
    }

    @Override
    public void cleanUp() {
        loadUrl("file:///android_asset/www/blank.html");
        clearHistory();
    }

    @Override
    public void stop() {
        stop(false);
    }

    /**
     * mIsCanceled is set first so a ready runnable already posted and any timer tick see the stop.
     */
    void stop(boolean hide) {
        Logger.d(TAG, "stop() called with: hide = [" + hide + "]");
        mIsCanceled = true;
        if (hide) {
            setVisibility(GONE);
        }
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        if (mTimeoutCountDownTimer != null) {
            mTimeoutCountDownTimer.cancel();
        }
    }

    /**
     * Leaves isWebViewClientCanceled and mIsContboxxOnceLoaded untouched; prepareForPlayback
     * clears the former itself.
     */
    void resetState() {
        mErrorCode = 0;
        mIsPageLoaded = false;
        mIsCanceled = false;
    }

    /**
     * Fills the parent and centers in it; these RelativeLayout parameters assume the view is
     * placed in a RelativeLayout.
     */
    private void centerInParent() {
        final RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(layoutParams);
    }

    /**
     * Label used only in log lines; non-private, so a subclass can change it.
     */
    String getTypeString() {
        return "SocialMediaVideo";
    }
}
