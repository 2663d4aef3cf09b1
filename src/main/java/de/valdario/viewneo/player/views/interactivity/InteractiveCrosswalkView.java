/*
 * Hosts an interactive web page in a Crosswalk view and bridges Android keyboard input into it.
 * init reads the viewneo.js addon from assets, installs the resource and UI clients, and registers
 * this object as the page's JavaScript callback target. The addon is injected into each loaded
 * page. When the page reports a focused input element, text typed into a separate dummy EditText
 * is forwarded to the page on every change. When focus leaves, forwarding stops and the keyboard
 * is hidden. Load progress and back/forward state go to the optional NavigationListener.
 */
package de.valdario.viewneo.player.views.interactivity;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import de.valdario.viewneo.player.BuildConfig;
import de.valdario.viewneo.player.services.FileSystemService;
import de.valdario.viewneo.player.utilities.DeveloperPreferences;
import de.valdario.viewneo.player.utilities.Logger;

import java.lang.reflect.Method;

import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.internal.XWalkSettingsInternal;
import org.xwalk.core.internal.XWalkViewBridge;

public class InteractiveCrosswalkView extends XWalkView implements TextWatcher, InteractiveView {

    /*
     * Constants.
     */

    private static final String TAG = InteractiveCrosswalkView.class.getSimpleName();

    /**
     * Prefix that makes loadUrl run the following text as script in the current page instead of
     * navigating.
     */
    private static final String SCHEME_JAVASCRIPT = "javascript:";

    private static final String NAME_JS_INTERFACE = "viewneoCallbacks";

    /**
     * Asset whose content is read into mJsAddon and injected into each page.
     */
    private static final String FILENAME_JAVASCRIPT = "viewneo.js";


    /*
     * Members.
     */

    private EditText mDummyEditText;

    /**
     * Optional; every call through it is null-checked, so progress and finish events are dropped
     * while it is unset.
     */
    private NavigationListener mListener;

    /**
     * A null or empty value is replaced by about:blank on the first goToHomePage.
     */
    private String mHomePage;

    /**
     * True once the progress callback has injected the addon during the current load; it is reset
     * when the load stops, so the next page gets the addon again.
     */
    private boolean mWasLoaded;

    private String mJsAddon;

    private InputMethodManager mInputMethodManager;


    /*
     * Construction.
     */

    public InteractiveCrosswalkView(Context context) {
        super(context);

        // In edit mode (layout preview) init is skipped, so no assets, clients or preferences are
        // touched there.
        if (!isInEditMode()) {
            init();
        }
    }

    public InteractiveCrosswalkView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode())
            init();
    }


    /*
     * LifeCycle.
     */

    private void init() {
        // Remote debugging of page content follows the build's debug flag.
        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, BuildConfig.DEBUG_MODE);

        mInputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Read once here and reused for every page load.
        mJsAddon = FileSystemService.readFileContentFromAssets(getContext(), FILENAME_JAVASCRIPT);

        setResourceClient(new CrosswalkResourceClient(this));
        setUIClient(new CrosswalkUIClient(this));

        DeveloperPreferences preferences = DeveloperPreferences.getInstance();

        // With the desktop option on, only a non-empty custom agent is applied; null or empty
        // leaves the view's default agent. Otherwise a fixed mobile agent that includes the
        // device's Android release is set.
        if (preferences.isDesktopWebUserAgentEnabled()) {
            String customUserAgent = preferences.getCustomWebUserAgent(getContext());
            if (customUserAgent != null && !customUserAgent.isEmpty())
                setUserAgent(this, customUserAgent);
        } else {
            setUserAgent(this, "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30");
        }

        // Registers this view itself, so onNewActiveElement and onNoInputElementSelected become
        // callable from the page as viewneoCallbacks.
        addJavascriptInterface(this, NAME_JS_INTERFACE);
    }


    /*
     * Implementation.
     */

    /*
     * InteractiveView.
     */

    @Override
    public void setDummyEditText(EditText dummyEditText) {
        // The argument must not be null, since it is dereferenced at once. No text watcher is
        // attached here; that happens only when the page reports an active element.
        mDummyEditText = dummyEditText;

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
        // Moves one entry through the Crosswalk history, and only when such an entry exists, so a
        // call at either end does nothing.
        if (getNavigationHistory().canGoBack())
            getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
    }

    @Override
    public void goToNextPage() {
        if (getNavigationHistory().canGoForward())
            getNavigationHistory().navigate(XWalkNavigationHistory.Direction.FORWARD, 1);
    }

    @Override
    public void goToHomePage() {
        // The fallback is stored, so later calls also load about:blank until setHomePage is called
        // again.
        if (mHomePage == null || mHomePage.isEmpty())
            mHomePage = "about:blank";

        loadUrl(mHomePage);
    }

    @Override
    public void cleanUp() {
        loadUrl("file:///android_asset/www/blank.html");
        // The load is asynchronous, so this clear can run before the blank page commits;
        // onPageLoadStopped clears again for that URL.
        getNavigationHistory().clear();
    }


    /*
     * JavaScriptInterface.
     */

    @JavascriptInterface
    public void onNewActiveElement(String hint) {
        // Called from the page's script when an input element gains focus. The watcher reset is
        // posted to the edit text's queue rather than run here. The soft keyboard is then
        // requested for the dummy field, so typed text lands there.
        Logger.d(TAG, "onNewActiveElement: " + hint);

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
        Logger.d(TAG, "onNoInputElementSelected");

        if (mDummyEditText != null) {
            // The watcher is detached before the clear is posted, so the clear does not push an
            // empty string into the page.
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
     * Sends the whole current text, not just the change, so the page element is overwritten on
     * each keystroke. Backslashes are escaped first so that those added by later steps are not
     * doubled again. For example, it's 5% becomes it\'s 5\x25. The percent sign becomes a hex
     * escape so it is not read as an escape in the javascript: URL.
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
        loadUrl(SCHEME_JAVASCRIPT + "ViewneoWebView.setActiveElementText('" + text + "');");
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Not implemented.
    }


    /*
     * WebUtils.
     */

    private void setUserAgent(XWalkView xwalkView, String ua) {
        // Sets the agent through Crosswalk's internal settings, which are reached by calling the
        // non-public getBridge method via reflection. Any exception is caught and ignored, and the
        // agent stays as it was.
        try {
            XWalkViewBridge bridge;
            Method getBridgeMethod = XWalkView.class.getDeclaredMethod("getBridge");
            getBridgeMethod.setAccessible(true);
            bridge = (XWalkViewBridge) getBridgeMethod.invoke(xwalkView);

            XWalkSettingsInternal settings = bridge.getSettings();
            settings.setUserAgentString(ua);
        } catch (final Exception e) {

        }
    }


    /*
     * Helper.
     */

    private final Runnable mUnsetTextRunnable = new Runnable() {
        // Shared by both JavaScript callbacks; an exception from clearing is only printed.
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
            mDummyEditText.removeTextChangedListener(InteractiveCrosswalkView.this);
            mUnsetTextRunnable.run();
            mDummyEditText.addTextChangedListener(InteractiveCrosswalkView.this);
        }
    };


    /**
     * Injects the addon partway through a load and passes each progress value to the listener.
     */
    private class CrosswalkResourceClient extends XWalkResourceClient {

        CrosswalkResourceClient(XWalkView xwalkView) {
            super(xwalkView);
        }


        @Override
        public void onProgressChanged(XWalkView view, int progressInPercent) {
            super.onProgressChanged(view, progressInPercent);

            // Injects once per load, as soon as progress passes 50 percent. For example, progress
            // 30 does nothing, 60 injects and sets the flag, and 90 does nothing.
            if (progressInPercent > 50 && !mWasLoaded) {
                view.loadUrl(SCHEME_JAVASCRIPT + mJsAddon);
                mWasLoaded = true;
            }

            if (mListener != null) {
                mListener.onProgressChanged(progressInPercent);
            }
        }


        /**
         * Load errors are not passed on; the listener hears only progress and finish.
         */
        @Override
        public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
        }
    }

    private class CrosswalkUIClient extends XWalkUIClient {

        CrosswalkUIClient(XWalkView xwalkView) {
            super(xwalkView);
        }


        @Override
        public boolean onJavascriptModalDialog(XWalkView view, JavascriptMessageType type, String url, String message, String defaultValue, XWalkJavascriptResult result) {
            // Every JavaScript dialog is cancelled and reported as handled, so no dialog appears
            // and the page receives the cancel result.
            result.cancel();

            return true;
        }


        @Override
        public boolean onConsoleMessage(XWalkView view, String message, int lineNumber, String sourceId, ConsoleMessageType level) {
            // Page console output goes to the app log at info level; returning true marks the
            // message as handled.
            Logger.i(TAG, "onConsoleMessage: " + message);

            return true;
        }


        @Override
        public void onPageLoadStarted(XWalkView view, String url) {
            super.onPageLoadStarted(view, url);
        }


        @Override
        public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
            super.onPageLoadStopped(view, url, status);

            // Inject the script addon into the loaded page.
            view.loadUrl(SCHEME_JAVASCRIPT + mJsAddon);
            // Resetting the flag lets the progress callback inject the addon again during the next
            // load.
            mWasLoaded = false;

            // The blank page from cleanUp has committed now, so the history before it can go.
            if ("file:///android_asset/www/blank.html".equals(url))
                view.getNavigationHistory().clear();

            // The listener always gets 100 before the finish event, which carries whether the
            // history currently allows going back and forward.
            if (mListener != null) {
                mListener.onProgressChanged(100);
                mListener.onPageFinished(view.getNavigationHistory().canGoBack(), view.getNavigationHistory().canGoForward());
            }
        }
    }
}
