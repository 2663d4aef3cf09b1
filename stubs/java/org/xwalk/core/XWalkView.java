// Stand-in for Crosswalk (org.xwalk.core), written from the project's call sites.
package org.xwalk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.xwalk.core.internal.XWalkViewBridge;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A FrameLayout holding a platform WebView that fills it; every call is handed on to that WebView.
 */
public class XWalkView extends FrameLayout {

    /**
     * The WebView only exposes methods annotated with android.webkit.JavascriptInterface, so each
     * object is registered under this prefix as a Bridge, and a small script defines window.<name>
     * with the object's @org.xwalk.core.JavascriptInterface methods calling into the bridge.
     */
    private static final String BRIDGE_PREFIX = "__xwalk_";

    /**
     * Pages are drawn by the platform WebView, so their behaviour follows the device's WebView,
     * unlike the real XWalkView, which renders with the Chromium engine bundled with Crosswalk.
     */
    private final WebView mWebView;
    private final XWalkNavigationHistory mNavigationHistory;
    private final XWalkSettings mSettings;
    private final XWalkViewBridge mBridge;
    private final Map<String, Bridge> mJsInterfaces = new LinkedHashMap<String, Bridge>();
    private String mJsInterfaceScript;

    private XWalkUIClient mUIClient;
    private XWalkResourceClient mResourceClient;

    public XWalkView(Context context) {
        this(context, null);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mWebView = new WebView(context);

        // Crosswalk defaults: scripts, DOM storage, file URLs and media without a user gesture.
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);

        mWebView.setWebViewClient(new Client());
        mWebView.setWebChromeClient(new ChromeClient());
        addView(mWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        mNavigationHistory = new XWalkNavigationHistory(mWebView);
        mSettings = new XWalkSettings(settings);
        mBridge = new XWalkViewBridge(settings);
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (additionalHttpHeaders == null) {
            mWebView.loadUrl(url);
        } else {
            mWebView.loadUrl(url, additionalHttpHeaders);
        }
    }

    /**
     * Pages also see the bridge object itself as window.__xwalk_<name>, a global that the real
     * XWalkView does not add; the window.<name> wrapper exists only once the generated script has
     * been injected.
     */
    public void addJavascriptInterface(Object object, String name) {
        Bridge bridge = new Bridge(object);
        mJsInterfaces.put(name, bridge);
        mJsInterfaceScript = jsInterfaceScript(mJsInterfaces);
        mWebView.addJavascriptInterface(bridge, BRIDGE_PREFIX + name);
    }

    public void setResourceClient(XWalkResourceClient client) {
        mResourceClient = client;
    }

    public void setUIClient(XWalkUIClient client) {
        mUIClient = client;
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return mNavigationHistory;
    }

    public void clearCache(boolean includeDiskFiles) {
        mWebView.clearCache(includeDiskFiles);
    }

    public XWalkSettings getSettings() {
        return mSettings;
    }

    /**
     * Reached by the project through reflection to set the user agent.
     */
    protected Object getBridge() {
        return mBridge;
    }

    @Override
    public void setVerticalScrollBarEnabled(boolean enabled) {
        super.setVerticalScrollBarEnabled(enabled);
        // The scroll bars belong to the WebView; it is null while the super constructor runs.
        if (mWebView != null) mWebView.setVerticalScrollBarEnabled(enabled);
    }

    @Override
    public void setHorizontalScrollBarEnabled(boolean enabled) {
        super.setHorizontalScrollBarEnabled(enabled);
        if (mWebView != null) mWebView.setHorizontalScrollBarEnabled(enabled);
    }

    /**
     * Defines window.<name> for every registered object in the current page.
     */
    private void injectJsInterfaces() {
        if (mJsInterfaceScript != null) mWebView.evaluateJavascript(mJsInterfaceScript, null);
    }

    private static String jsInterfaceScript(Map<String, Bridge> interfaces) {
        StringBuilder script = new StringBuilder("(function(){var b;");
        for (Map.Entry<String, Bridge> entry : interfaces.entrySet()) {
            String name = entry.getKey();
            script.append("b=window.").append(BRIDGE_PREFIX).append(name).append(";");
            script.append("if(b){window.").append(name).append("=(function(b){return{");
            boolean first = true;
            for (Method method : entry.getValue().mMethods) {
                if (!first) script.append(",");
                first = false;
                script.append(method.getName()).append(":function(){return b.call('")
                        .append(method.getName())
                        .append("',JSON.stringify(Array.prototype.slice.call(arguments)));}");
            }
            script.append("};})(b);}");
        }
        return script.append("})();").toString();
    }

    /**
     * Calls the @org.xwalk.core.JavascriptInterface method of the same name and argument count,
     * with the arguments given as a JSON array; numbers and booleans reach String parameters as
     * text. Called from JavaScript on the WebView's bridge thread.
     */
    private static class Bridge {
        private final Object mTarget;
        private final List<Method> mMethods = new ArrayList<Method>();

        Bridge(Object target) {
            mTarget = target;
            for (Method method : target.getClass().getMethods()) {
                if (method.isAnnotationPresent(JavascriptInterface.class)) {
                    method.setAccessible(true);
                    mMethods.add(method);
                }
            }
        }

        @android.webkit.JavascriptInterface
        public String call(String methodName, String jsonArguments) {
            try {
                JSONArray arguments = new JSONArray(jsonArguments == null ? "[]" : jsonArguments);
                for (Method method : mMethods) {
                    Class<?>[] types = method.getParameterTypes();
                    if (!method.getName().equals(methodName) || types.length != arguments.length()) continue;

                    Object[] values = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        Object value = arguments.isNull(i) ? null : arguments.get(i);
                        values[i] = (types[i] == String.class && value != null) ? String.valueOf(value) : value;
                    }

                    Object result = method.invoke(mTarget, values);
                    // Every result reaches the page as a string or null, so a method returning the
                    // int 5 gives the text "5" here, where Crosswalk's Java bridge hands the page
                    // the number 5.
                    return result == null ? null : String.valueOf(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    private class Client extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            injectJsInterfaces();
            if (mUIClient != null) mUIClient.onPageLoadStarted(XWalkView.this, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Also called after a failed load (already reported as FAILED); the project's clients
            // handle a repeated stop.
            injectJsInterfaces();
            if (mUIClient != null)
                mUIClient.onPageLoadStopped(XWalkView.this, url, XWalkUIClient.LoadStatus.FINISHED);
        }

        /**
         * Main frame errors only; the WebView codes are the same negative ERROR_* values as
         * Crosswalk's.
         */
        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (mResourceClient != null)
                mResourceClient.onReceivedLoadError(XWalkView.this, errorCode, description, failingUrl);
            if (mUIClient != null)
                mUIClient.onPageLoadStopped(XWalkView.this, failingUrl, XWalkUIClient.LoadStatus.FAILED);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            XWalkHttpAuthHandler authHandler = new XWalkHttpAuthHandler(handler);
            if (mResourceClient != null) {
                mResourceClient.onReceivedHttpAuthRequest(XWalkView.this, authHandler, host, realm);
            } else {
                authHandler.cancel();
            }
        }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            injectJsInterfaces();
            if (mResourceClient != null) mResourceClient.onProgressChanged(XWalkView.this, newProgress);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if (mUIClient == null) return false;

            XWalkUIClient.ConsoleMessageType type;
            switch (consoleMessage.messageLevel()) {
                case DEBUG:
                    type = XWalkUIClient.ConsoleMessageType.DEBUG;
                    break;
                case ERROR:
                    type = XWalkUIClient.ConsoleMessageType.ERROR;
                    break;
                case WARNING:
                    type = XWalkUIClient.ConsoleMessageType.WARNING;
                    break;
                case TIP:
                    type = XWalkUIClient.ConsoleMessageType.INFO;
                    break;
                default:
                    type = XWalkUIClient.ConsoleMessageType.LOG;
                    break;
            }
            return mUIClient.onConsoleMessage(XWalkView.this, consoleMessage.message(),
                    consoleMessage.lineNumber(), consoleMessage.sourceId(), type);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return dialog(XWalkUIClient.JavascriptMessageType.JAVASCRIPT_ALERT, url, message, "", result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return dialog(XWalkUIClient.JavascriptMessageType.JAVASCRIPT_CONFIRM, url, message, "", result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return dialog(XWalkUIClient.JavascriptMessageType.JAVASCRIPT_PROMPT, url, message, defaultValue, result);
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            return dialog(XWalkUIClient.JavascriptMessageType.JAVASCRIPT_BEFOREUNLOAD, url, message, "", result);
        }

        private boolean dialog(XWalkUIClient.JavascriptMessageType type, String url, String message,
                               String defaultValue, JsResult result) {
            if (mUIClient == null) return false;
            return mUIClient.onJavascriptModalDialog(XWalkView.this, type, url, message, defaultValue,
                    new XWalkJavascriptResult(result));
        }
    }
}
