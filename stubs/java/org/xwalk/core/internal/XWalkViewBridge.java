// Stand-in for Crosswalk (org.xwalk.core.internal), written from the project's call sites.
package org.xwalk.core.internal;

import android.webkit.WebSettings;

/**
 * What XWalkView.getBridge() returns; only its settings are used.
 */
public class XWalkViewBridge {

    private final XWalkSettingsInternal mSettings;

    public XWalkViewBridge(WebSettings settings) {
        mSettings = new XWalkSettingsInternal(settings);
    }

    public XWalkSettingsInternal getSettings() {
        return mSettings;
    }
}
