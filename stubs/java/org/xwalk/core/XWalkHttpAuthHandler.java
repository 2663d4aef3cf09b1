// Stand-in for Crosswalk (org.xwalk.core), written from the project's call sites.
package org.xwalk.core;

import android.webkit.HttpAuthHandler;

/**
 * The answer to an HTTP auth request, handed on to the WebView's HttpAuthHandler.
 */
public class XWalkHttpAuthHandler {

    private final HttpAuthHandler mHandler;

    XWalkHttpAuthHandler(HttpAuthHandler handler) {
        mHandler = handler;
    }

    public void proceed(String username, String password) {
        mHandler.proceed(username, password);
    }

    public void cancel() {
        mHandler.cancel();
    }
}
