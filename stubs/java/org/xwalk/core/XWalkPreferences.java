// Stand-in for Crosswalk (org.xwalk.core), written from the project's call sites.
package org.xwalk.core;

import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * Global preferences; the values are kept, and remote debugging is handed on to the WebView.
 */
public class XWalkPreferences {

    public static final String REMOTE_DEBUGGING = "remote-debugging";

    private static final Map<String, Boolean> sValues = new HashMap<String, Boolean>();

    public static synchronized void setValue(String key, boolean enabled) {
        sValues.put(key, enabled);

        if (REMOTE_DEBUGGING.equals(key)) {
            WebView.setWebContentsDebuggingEnabled(enabled);
        }
    }
}
