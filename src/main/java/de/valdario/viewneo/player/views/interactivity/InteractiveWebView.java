/*
 * Hosts an interactive page in the platform WebView with the same keyboard bridge as the Crosswalk
 * view. init registers this object as the page's callback target and installs the chrome and view
 * clients. It configures JavaScript, DOM storage, no zoom, media playback without a gesture, and a
 * viewport and user agent taken from preferences. The viewneo.js addon is injected partway through
 * a load and again when each page finishes. Focus reports from the addon attach a watcher to the
 * dummy EditText, whose text is then sent to the page as script. Links open inside this view, page
 * dialogs are cancelled, and progress and history state go to the optional NavigationListener.
 */
package de.valdario.viewneo.player.views.interactivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import de.valdario.viewneo.player.services.FileSystemService;
import de.valdario.viewneo.player.utilities.DeveloperPreferences;

public class InteractiveWebView extends WebView implements TextWatcher, InteractiveView {

    /*
     * Constants.
     */

    private static final String TAG = InteractiveWebView.class.getSimpleName();

    /**
     * Prefix that makes loadUrl run the following text as script in the current page.
     */
    private static final String SCHEME_JAVASCRIPT = "javascript:";

    private static final String NAME_JS_INTERFACE = "viewneoCallbacks";

    private static final String FILENAME_JAVASCRIPT = "viewneo.js";

    public static final String KEY_DEVELOPMENT_DEFAULT_WEB_VIEW_USE_WIDE_PORT = "KEY_DEVELOPMENT_DEFAULT_WEB_VIEW_USE_WIDE_PORT";

    public static final String KEY_DEVELOPMENT_DEFAULT_WEB_VIEW = "KEY_DEVELOPMENT_DEFAULT_WEB_VIEW";


    /*
     * Members.
     */

    private EditText mDummyEditText;

    /**
     * Optional; every call through it is null-checked.
     */
    private NavigationListener mListener;

    private String mHomePage;

    /**
     * True once the addon has been injected by the progress callback during the current load; it
     * is reset in onPageFinished.
     */
    private boolean mWasLoaded;

    /**
     * Content of the viewneo.js asset, read once in init and injected on every load.
     */
    private String mJsAddon;

    private InputMethodManager mInputMethodManager;


    /*
     * Construction.
     */

    public InteractiveWebView(Context context) {
        super(context);

        // In edit mode (layout preview) init is skipped, so no assets, clients or preferences are
        // touched.
        if (!isInEditMode()) {
            init();
        }
    }

    public InteractiveWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode())
            init();
    }

    public InteractiveWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (!isInEditMode())
            init();
    }


    /*
     * LifeCycle.
     */

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        mInputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        mJsAddon = FileSystemService.readFileContentFromAssets(getContext(), FILENAME_JAVASCRIPT);

        DeveloperPreferences preferences = DeveloperPreferences.getInstance();

        // Registers this view itself, so the page can call onNewActiveElement and
        // onNoInputElementSelected as viewneoCallbacks.
        addJavascriptInterface(this, NAME_JS_INTERFACE);

        // Renders the view in software instead of through a hardware layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setWebChromeClient(mWebChromeClient);
        setWebViewClient(mWebViewClient);

        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setSupportZoom(false);
        // The wide viewport follows a developer preference and is off unless that preference is
        // enabled.
        webSettings.setUseWideViewPort(preferences.isWidePortForInteractionOnDefaultWebViewEnabled());
        // The custom agent is applied only when the desktop option is on and the value is
        // non-empty; otherwise the WebView keeps its default agent.
        if (preferences.isDesktopWebUserAgentEnabled()) {
            String customUserAgent = preferences.getCustomWebUserAgent(getContext());
            if (customUserAgent != null && !customUserAgent.isEmpty())
                webSettings.setUserAgentString(customUserAgent);
        }
    }


    /*
     * Implementation.
     */

    @Override
    public void setDummyEditText(EditText dummyEditText) {
        mDummyEditText = dummyEditText;

        // The argument must not be null. The watcher is attached later, only when the page reports
        // an active element.
        mDummyEditText.setText("");
    }

    @Override
    public void setNavigationListener(NavigationListener listener) {
        mListener = listener;
    }

    @Override
    public void setHomePage(final String homePage) {
        mHomePage = homePage;
    }

    @Override
    public void goToPreviousPage() {
        if (canGoBack())
			goBack();
    }

    @Override
    public void goToNextPage() {
        if (canGoForward())
			goForward();
    }

    @Override
    public void goToHomePage() {
        // The fallback is stored, so later calls keep loading about:blank until setHomePage is
        // called again.
        if (mHomePage == null || mHomePage.isEmpty())
            mHomePage = "about:blank";

        loadUrl(mHomePage);
    }

    @Override
    public void cleanUp() {
        loadUrl("file:///android_asset/www/blank.html");
        // The blank page has not committed yet at this point; onPageFinished clears the history
        // again for that URL.
        clearHistory();
    }


    /*
     * JavaScriptInterface.
     */

    @JavascriptInterface
    public void onNewActiveElement(String hint) {
        // Called from the page's script when an input element gains focus. The watcher reset is
        // posted to the edit text's queue, and the soft keyboard is requested for the dummy field
        // so typed text lands there.
        if (mDummyEditText != null) {
            mDummyEditText.post(mWatchNewElementRunnable);

            try {
                mInputMethodManager.showSoftInput(mDummyEditText, InputMethodManager.SHOW_IMPLICIT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @JavascriptInterface
    public void onNoInputElementSelected() {
        if (mDummyEditText != null) {
            // The watcher is detached before the clear is posted, so the clear sends nothing to
            // the page.
            mDummyEditText.removeTextChangedListener(this);
            mDummyEditText.post(mUnsetTextRunnable);

            try {
                mInputMethodManager.hideSoftInputFromWindow(mDummyEditText.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /*
     * TextWatcher.
     */

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        // Not implemented.
    }

    /**
     * Sends the whole current text on each change, overwriting the page element. Backslashes are
     * escaped first so later escapes are not doubled. For example, a'b becomes a\'b, and 5%
     * becomes 5\x25, so the percent sign is not read as a URL escape.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Escape the text so it stays inside the single-quoted JS string.
        String text = charSequence.toString()
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("%", "\\x25");
        loadUrl("javascript:ViewneoWebView.setActiveElementText('" + text + "');");
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Not implemented.
    }


    /*
     * Helper.
     */

    private final Runnable mUnsetTextRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                mDummyEditText.setText("");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private final Runnable mWatchNewElementRunnable = new Runnable() {
        @Override
        public void run() {
            // The listener is attached only after the clear, so clearing doesn't send an empty
            // string to the page, and removed first, so a field reported twice has it once.
            mDummyEditText.removeTextChangedListener(InteractiveWebView.this);
            mUnsetTextRunnable.run();
            mDummyEditText.addTextChangedListener(InteractiveWebView.this);
        }
    };

    /**
     * Injects the addon partway through a load, passes progress on, and suppresses page dialogs.
     */
    private final WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // Injects once per load when progress first passes 50. For example, 40 does nothing,
            // 70 injects and sets the flag, and 95 is skipped.
            if (newProgress > 50 && !mWasLoaded) {
                view.loadUrl("javascript:" + mJsAddon);
                mWasLoaded = true;
            }

            if (mListener != null) {
                mListener.onProgressChanged(newProgress);
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Cancels the dialog and reports it handled, so nothing is shown; confirm, prompt and
            // before-unload below do the same.
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            result.cancel();
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }
    };

    private final WebViewClient mWebViewClient = new WebViewClient() {
        // Loads every requested URL in this same view and returns true, so link navigation never
        // leaves it.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Inject the script addon into the loaded page.
            view.loadUrl("javascript:" + mJsAddon);
            // Resetting the flag lets the progress callback inject again during the next load.
            mWasLoaded = false;

            // The blank page from cleanUp has committed now, so the history before it can go.
            if ("file:///android_asset/www/blank.html".equals(url))
                view.clearHistory();

            // The listener always gets 100, then whether this view can currently go back and
            // forward.
            if (mListener != null) {
                mListener.onProgressChanged(100);
                mListener.onPageFinished(canGoBack(), canGoForward());
            }
        }
    };
}
