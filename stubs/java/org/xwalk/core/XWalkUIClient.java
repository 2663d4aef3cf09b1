// Stand-in for Crosswalk (org.xwalk.core), written from the project's call sites.
package org.xwalk.core;

/**
 * Page and dialog callbacks of an XWalkView; the default bodies do nothing.
 */
public class XWalkUIClient {

    public enum LoadStatus {
        FINISHED, FAILED, CANCELLED
    }

    public enum JavascriptMessageType {
        JAVASCRIPT_ALERT, JAVASCRIPT_CONFIRM, JAVASCRIPT_PROMPT, JAVASCRIPT_BEFOREUNLOAD
    }

    public enum ConsoleMessageType {
        DEBUG, ERROR, LOG, INFO, WARNING
    }

    public XWalkUIClient(XWalkView view) {
    }

    /**
     * Returning false leaves the dialog to the WebView.
     */
    public boolean onJavascriptModalDialog(XWalkView view, JavascriptMessageType type, String url, String message,
                                           String defaultValue, XWalkJavascriptResult result) {
        return false;
    }

    public boolean onConsoleMessage(XWalkView view, String message, int lineNumber, String sourceId,
                                    ConsoleMessageType messageType) {
        return false;
    }

    public void onPageLoadStarted(XWalkView view, String url) {
    }

    public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
    }

    public void onFullscreenToggled(XWalkView view, boolean enterFullscreen) {
    }
}
