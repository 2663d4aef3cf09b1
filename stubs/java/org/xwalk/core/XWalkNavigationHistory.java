// Stand-in for Crosswalk (org.xwalk.core), written from the project's call sites.
package org.xwalk.core;

import android.webkit.WebView;

/**
 * The back/forward history of an XWalkView, handed on to its WebView.
 */
public class XWalkNavigationHistory {

    public enum Direction {
        BACKWARD, FORWARD
    }

    private final WebView mWebView;

    XWalkNavigationHistory(WebView webView) {
        mWebView = webView;
    }

    public boolean canGoBack() {
        return mWebView.canGoBack();
    }

    public boolean canGoForward() {
        return mWebView.canGoForward();
    }

    public void navigate(Direction direction, int steps) {
        mWebView.goBackOrForward(direction == Direction.BACKWARD ? -steps : steps);
    }

    public void clear() {
        mWebView.clearHistory();
    }
}
