// Stand-in for Crosswalk (org.xwalk.core.internal), written from the project's call sites.
package org.xwalk.core.internal;

import android.webkit.WebSettings;

/**
 * Internal settings of an XWalkView, handed on to its WebView's settings.
 */
public class XWalkSettingsInternal {

    private final WebSettings mSettings;

    public XWalkSettingsInternal(WebSettings settings) {
        mSettings = settings;
    }

    public void setUserAgentString(String userAgent) {
        mSettings.setUserAgentString(userAgent);
    }
}
