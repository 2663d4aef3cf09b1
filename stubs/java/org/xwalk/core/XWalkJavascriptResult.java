// Stand-in for Crosswalk (org.xwalk.core), written from the project's call sites.
package org.xwalk.core;

import android.webkit.JsResult;

/**
 * The answer to a JavaScript dialog, handed on to the WebView's JsResult.
 */
public class XWalkJavascriptResult {

    private final JsResult mResult;

    XWalkJavascriptResult(JsResult result) {
        mResult = result;
    }

    public void cancel() {
        mResult.cancel();
    }
}
