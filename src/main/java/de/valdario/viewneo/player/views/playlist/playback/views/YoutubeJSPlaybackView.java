/*
 * Plays a social-media video entry in a WebView by loading the entry's website URL and driving the
 * page's player through injected JavaScript. prepareForPlayback resets the shared flags, loads the
 * page and starts a load timeout. play cancels that timeout and, unless the entry plays until its
 * end, starts a display timer that reports the entry as finished. The page reports back through
 * the "android" JavaScript bridge (onStateChange, onVideoError), which posts listener calls to the
 * UI thread. setPlaylistEntry must come before prepareForPlayback or play, since both dereference
 * the entry.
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
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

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

/**
 * This PlaybackView plays social media videos.
 */
public class YoutubeJSPlaybackView extends WebView implements PlaybackView {
  private static final String TAG = YoutubeJSPlaybackView.class.getSimpleName();
  private PlaybackListener mPlaybackListener;
  private PlaylistEntry mPlaylistEntry;
  /**
   * Last negative WebView error code for the main frame. prepareForPlayback resets it to 0, and
   * while it is negative onPageFinished does nothing.
   */
  private int mErrorCode;
  /**
   * Set by the first onPageFinished after prepareForPlayback, so repeated finish callbacks don't
   * inject the listeners or ready() a second time.
   */
  private boolean mIsPageLoaded;
  /**
   * Cleared only in init, so the double load of a "contboxx" URL happens once per view instance,
   * not once per entry.
   */
  private boolean mIsContboxxOnceLoaded;
  /**
   * Set by stop and cleared by prepareForPlayback. Both timers check it on each tick and cancel
   * themselves, and the "playing" state is not reported while it is set.
   */
  private boolean mIsCanceled;
  /**
   * Set together with a negative mErrorCode when a main-frame error arrives. onPageFinished clears
   * it and reports ERROR_UNKNOWN if it reaches that check with the flag set.
   */
  private boolean isWebViewClientCanceled;
  /**
   * Display-duration timer started by play when the entry does not play until its end.
   */
  private CountDownTimer mCountDownTimer;
  /**
   * Load timeout started by prepareForPlayback and cancelled by play or stop.
   */
  private CountDownTimer mTimeoutCountDownTimer;

  /**
   * Suppresses page dialogs: each dialog callback cancels the result and returns true, so no
   * dialog appears and the page sees "cancel". Progress and console messages go to the default
   * handling.
   */
  private final WebChromeClient mWebChromeClient = new WebChromeClient() {
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
      // Pretend the user selected "cancel".
      result.cancel();
      return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
      // Pretend the user selected "cancel".
      result.cancel();
      return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
      // Pretend the user selected "cancel".
      result.cancel();
      return true;
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
      // Pretend the user selected "cancel".
      result.cancel();
      return true;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
      return super.onConsoleMessage(consoleMessage);
    }
  };

  /**
   * Starts the page's player once loading finishes, turns main-frame load errors into
   * unable-to-play reports, and answers HTTP authentication challenges.
   */
  private final WebViewClient mWebViewClient = new WebViewClient() {
    @Override
    public void onPageFinished(WebView view, final String url) {
      // Together with mIsPageLoaded, this limits the script setup below to at most one run per
      // prepareForPlayback.
      if (mErrorCode < 0 || mIsPageLoaded) return;
      // check, if error was triggered before onPageFinished
      if (isWebViewClientCanceled) {
        isWebViewClientCanceled = false;
        if (mPlaybackListener != null)
          mPlaybackListener.onPlayBackViewUnableToPlay(YoutubeJSPlaybackView.this, mPlaylistEntry, PlayErrors.ERROR_UNKNOWN);
        return;
      }

      // Marked before any script is scheduled, so a second finish callback, for example from the
      // repeated contboxx load, returns early at the check above.
      mIsPageLoaded = true;

      final WebView webView = view;
      // Vimeo pages are started via ready().
      if (url.contains("/social/vimeo/show?q")) {
        // The page must define a global ready() function; it is called 1000 ms after the finish
        // callback, not immediately.
        postDelayed(new Runnable() {
          @Override
          public void run() {
            webView.loadUrl("javascript: ready();", null);
          }
        }, 1000);
      }
      // In any other case the YouTube player is controlled directly
      else {
        // Set up listeners
        webView.loadUrl("javascript: var youtubePlayer = yt.player.getPlayerByElement('player')");
        // Forwards player state changes and errors to onStateChange and onVideoError through the
        // "android" object registered in init.
        webView.loadUrl("javascript: youtubePlayer.addEventListener('onStateChange', \n" +
            "    function(event) {\n" +
            "       android.onStateChange(event);\n" +
            "    }\n" +
            ");");
        webView.loadUrl("javascript: youtubePlayer.addEventListener('onError', \n" +
            "    function(errorCode) {\n" +
            "        android.onVideoError(errorCode);\n" +
            "    }\n" +
            ");");
        // Autoplay without a tap works because init turns off the user-gesture requirement for
        // media.
        loadUrl("javascript: youtubePlayer.playVideo();", null);
      }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // Every error is logged, but only negative codes (WebView's own ERROR_* constants) abort
      // playback.
      Logger.w(TAG, errorCode + ": " + description + ": " + failingUrl);
      if (errorCode < 0) {
        isWebViewClientCanceled = true;

        // The listener receives the raw negative WebView code, not a PlayErrors value.
        stop();
        mErrorCode = errorCode;
        if (mPlaybackListener != null)
          mPlaybackListener.onPlayBackViewUnableToPlay(YoutubeJSPlaybackView.this, mPlaylistEntry, mErrorCode);
      }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      Logger.w(TAG, error.toString());
      if (request.isForMainFrame() && error.getErrorCode() < 0) {
        isWebViewClientCanceled = true;

        stop();
        mErrorCode = error.getErrorCode();
        if (mPlaybackListener != null)
          mPlaybackListener.onPlayBackViewUnableToPlay(YoutubeJSPlaybackView.this, mPlaylistEntry, mErrorCode);
      }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
      // Assumes the entry's attachable is a Website; any other type throws ClassCastException
      // here.
      Website website = (Website) mPlaylistEntry.mediaFile.attachable;

      if (website.header.containsKey("Authorization")) {
        try {
          // Takes the text after "Basic ". If that prefix is missing, index 1 throws, the catch
          // logs it and control falls through to the development-server path.
          String credentials = website.header.get("Authorization").split("Basic ")[1];

          credentials = new String(
            Base64.decode(credentials, Base64.NO_WRAP),
            "UTF-8");
          String username = credentials.split(":")[0];
          // A limit of 2 keeps later colons in the password. For example, the decoded text
          // "user:pa:ss" gives username "user" and password "pa:ss".
          String password = credentials.split(":", 2)[1];
          handler.proceed(username, password);
          return;
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      // Inject development server authentication
      DeveloperPreferences developerPreferences = DeveloperPreferences.getInstance();
      // With no usable Authorization header and no development server, the challenge is cancelled.
      if (developerPreferences.isDevelopmentServerEnabled()) {
        KeyValue<String, String> httpAuth = developerPreferences.getHttpAuth();
        handler.proceed(httpAuth.getKey(), httpAuth.getValue());
      } else {
        handler.cancel();
      }
    }
  };

  public YoutubeJSPlaybackView(Context context) {
    super(context);

    // In the layout editor preview, construction stops before init touches WebSettings or the
    // singleton services.
    if (isInEditMode()) return;
    init();
  }

  public YoutubeJSPlaybackView(Context context, AttributeSet attrs) {
    super(context, attrs);

    if (isInEditMode()) return;
    init();
  }

  public YoutubeJSPlaybackView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    if (isInEditMode()) return;
    init();
  }


  @SuppressLint("SetJavaScriptEnabled")
  private void init() {
    mIsContboxxOnceLoaded = false;

    // Center the WebView inside the RelativeLayout.
    centerInParent();

    // enable javascript
    WebSettings webSettings = getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setUseWideViewPort(true);

    // allow autoplay without user interaction
    webSettings.setMediaPlaybackRequiresUserGesture(false);

    // Allow access from file:// urls
    webSettings.setAllowFileAccessFromFileURLs(true);
    webSettings.setAllowUniversalAccessFromFileURLs(true);

    setWebChromeClient(mWebChromeClient);

    // Mixed-content mode needs API 21. ALWAYS_ALLOW lets an https page load http media.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

    // Only apply custom Web user agent, if desktop web user agent is enabled
    DeveloperPreferences developerPreferences = DeveloperPreferences.getInstance();
    // When the desktop user agent is off, WebView keeps its default user agent. A null or empty
    // custom value falls back to the string resource.
    if (developerPreferences.isDesktopWebUserAgentEnabled()) {
      // If no custom Web user agent is specified, use the one from the Strings file
      String webUserAgent = developerPreferences.getCustomWebUserAgent(getContext());
      if (webUserAgent != null && !webUserAgent.isEmpty())
        webSettings.setUserAgentString(webUserAgent);
      else
        webSettings.setUserAgentString(getContext().getString(R.string.developer_menu_player_default_web_user_agent));
    }
    setVerticalScrollBarEnabled(false);
    setHorizontalScrollBarEnabled(false);
    setWebViewClient(mWebViewClient);

    // Exposes this object to page scripts as the global "android". Pages can call only the
    // @JavascriptInterface methods, onStateChange and onVideoError.
    addJavascriptInterface(this, "android");
  }

  @Override
  public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
    // Ignore all touch input
    return false;
  }

  @Override
  public float getWeight() {
    return 4f;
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
    mErrorCode = 0;
    mIsPageLoaded = false;
    mIsCanceled = false;

    isWebViewClientCanceled = false;

    // destroy the cache
    clearCache(true);

    boolean isNetworkConnected = NetworkService.getInstance(getContext()).isNetworkConnected();
    boolean addBlackImageBetweenVideos = DeviceInfoService.getDeviceConfig().playback.addBlackImageBetweenVideos;
    Website website = (Website) mPlaylistEntry.mediaFile.attachable;
    if (isNetworkConnected && (!website.url.contains("/social/vimeo/show?q") || !addBlackImageBetweenVideos)) {
      if (mPlaylistEntry.duration > 0) {
        loadUrl(website.url);
        // Check if already loaded and if website contains "contboxx".
        if (!mIsContboxxOnceLoaded && website.url.contains("contboxx")) {
          mIsContboxxOnceLoaded = true;
          loadUrl(website.url);
        }
        // Sets the device volume from the entry's isSoundPlayed flag before the video starts.
        DeviceService.getInstance().setDeviceVolume(getContext(), mPlaylistEntry.isSoundPlayed);

        // Example: a duration of 30 gives 30*1000+60000 = 90000 ms. If play has not run by then,
        // onFinish stops the view and reports ERROR_LOAD_TIMEOUT.
        mTimeoutCountDownTimer = new CountDownTimer((mPlaylistEntry.duration * 1000) + 60000, 1000) {
          public void onTick(long millisUntilFinished) {
            Logger.d(TAG, getTypeString() + "-WebJS - " + mPlaylistEntry.mediaFile.name + ": Timeout in " + millisUntilFinished / 1000 + " seconds");
            // The running timer stops itself on the first tick after stop sets mIsCanceled.
            if (mIsCanceled) this.cancel();
          }

          public void onFinish() {
            stop(true);
            if (mPlaybackListener != null)
              mPlaybackListener.onPlayBackViewUnableToPlay(YoutubeJSPlaybackView.this, mPlaylistEntry, PlayErrors.ERROR_LOAD_TIMEOUT);
          }
        }.start();
      } else if (mPlaybackListener != null)
        mPlaybackListener.onPlayBackViewUnableToPlay(this, mPlaylistEntry, PlayErrors.ERROR_DURATION);
    } else if (mPlaybackListener != null)
      mPlaybackListener.onPlayBackViewUnableToPlay(this, mPlaylistEntry, PlayErrors.ERROR_NO_INTERNET);
  }

  @Override
  public void play() {
    Logger.i(TAG, getTypeString() + ": " + mPlaylistEntry.mediaFile.name);

    if (null != mCountDownTimer)
      mCountDownTimer.cancel();

    if (null != mTimeoutCountDownTimer)
      mTimeoutCountDownTimer.cancel();

    setVisibility(VISIBLE);

    // When playUntilEnd is set, no timer starts, and the entry ends only through the "0" state or
    // an error.
    if (!mPlaylistEntry.playUntilEnd) {
      int duration = mPlaylistEntry.duration;

      // Example: a SocialMediaVideo entry with duration 20 gets a 21000 ms timer, one second
      // longer than configured.
      if (mPlaylistEntry.getType() == PlaylistEntryType.SocialMediaVideo)
        duration++;

      mCountDownTimer = new CountDownTimer(duration * 1000, 1000) {

        public void onTick(long millisUntilFinished) {
          Logger.d(TAG, getTypeString() + "-WebJS - " + mPlaylistEntry.mediaFile.name + ": Next entry in " + millisUntilFinished / 1000 + " seconds");
          if (mIsCanceled) this.cancel();
        }

        public void onFinish() {
          // stop hides the view and cancels both timers before the listener learns the entry
          // finished.
          stop();
          if (mPlaybackListener != null)
            mPlaybackListener.onPlayBackViewFinished(YoutubeJSPlaybackView.this, mPlaylistEntry);
        }
      }.start();
    }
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
    stop(true);
  }

  /**
   * Sets mIsCanceled so running timers end and later "playing" events are dropped. Both callers in
   * this class pass true, which sets the view to GONE.
   */
  private void stop(boolean hide) {
    Logger.d(TAG, "stop() called with: hide = [" + hide + "]");
    // Stop the video playback.
    loadUrl("javascript: player.stopVideo();", null);

    mIsCanceled = true;

    if (hide) setVisibility(GONE);

    if (null != mCountDownTimer) mCountDownTimer.cancel();

    if (null != mTimeoutCountDownTimer) mTimeoutCountDownTimer.cancel();
  }

  @JavascriptInterface
  public void onStateChange(String id) {
    Logger.d("onStateChange", "onStateChange: " + id);
    switch (id) {
      case "-1":
        break;

      case "0": // video ended
        Logger.i(TAG, "Video ended");
        post(new Runnable() {
          @Override
          public void run() {
            // Without a listener, the ended event is dropped and the view is not stopped.
            if (null == mPlaybackListener) return;
            stop();
            if (null != mPlaybackListener)
              mPlaybackListener.onPlayBackViewFinished(YoutubeJSPlaybackView.this, mPlaylistEntry);
          }
        });
        break;

      case "1": // state playing
        Logger.i(TAG, "Video starts playing");
        post(new Runnable() {
          @Override
          public void run() {
            // A "playing" event that arrives after stop is not reported as ready.
            if (null == mPlaybackListener || mIsCanceled) return;
            if (null != mPlaybackListener && !mIsCanceled)
              mPlaybackListener.onPlayBackViewReady(YoutubeJSPlaybackView.this, mPlaylistEntry);
          }
        });
        break;

      case "2": // state pause
        Logger.i(TAG, "Video was paused");
        break;

      case "3": // state buffering
        Logger.i(TAG, "Video is buffering");
        break;

      case "5": // state video cued
        Logger.i(TAG, "Video is placed");
        break;
    }
  }

  @JavascriptInterface
  public void onVideoError(String id) {
    Logger.d("onVideoError", "onVideoError: " + id);
    post(new Runnable() {
      @Override
      public void run() {
        stop(true);

        int errorCode = -1;
        try {
          errorCode = Integer.parseInt(id);
        } catch (Exception e) {
          e.printStackTrace();
        }

        if (mPlaybackListener != null)
          mPlaybackListener.onPlayBackViewUnableToPlay(YoutubeJSPlaybackView.this, mPlaylistEntry, errorCode);
      }
    });
  }

  private void centerInParent() {
    // Fills the parent in both directions and centres the view, using RelativeLayout parameters.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    params.addRule(RelativeLayout.CENTER_IN_PARENT);
    setLayoutParams(params);
  }

  /**
   * Label used only as a prefix in this class's log messages.
   */
  String getTypeString() {
    return "SocialMediaVideo";
  }
}
