/*
 * Answers each NanoHTTPD request in a fixed order. Routes known to the UrlRouter are handled
 * first. Any other GET is mapped to a file under files/httpd. Everything else, and any file that
 * cannot be served, gets a plain-text 404.
 */
package de.valdario.viewneo.player.services.webApp;

import android.content.Context;

import de.valdario.viewneo.player.utilities.Logger;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Serves the setup page copied to files/httpd and hands the routes to the UrlRouter.
 */
public class WebServer extends NanoHTTPD {

    private static final String TAG = WebServer.class.getSimpleName();
    private static final String HTTPD_DIR = "httpd";

    private final File mRootDir;
    private final UrlRouter mUrlRouter;

    public WebServer(Context context, int port, UrlRouter urlRouter) {
        super(port);
        mRootDir = new File(context.getFilesDir(), HTTPD_DIR);
        mUrlRouter = urlRouter;
    }

    String getHomePage() {
        return "index.html";
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        Logger.d(TAG, session.getMethod() + " " + uri);

        // Routes are checked before files, so a route shadows a file at the same path.
        if (mUrlRouter.canRequestBeServed(session)) {
            return mUrlRouter.executeRouteBySession(session);
        }

        if (Method.GET.equals(session.getMethod())) {
            // The root URI maps to the home page, and every other URI is resolved under mRootDir,
            // so "/css/a.css" becomes httpd/css/a.css.
            File file = new File(mRootDir, "/".equals(uri) ? getHomePage() : uri);

            // Canonical paths resolve ".." and symlinks. The separator added to the root prefix
            // keeps a sibling folder such as "httpdx" from matching. An IOException here falls
            // through to the 404.
            try {
                // Only files inside the httpd folder are served.
                if (file.isFile() && file.getCanonicalPath().startsWith(mRootDir.getCanonicalPath() + File.separator)) {
                    return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()), new FileInputStream(file), file.length());
                }
            } catch (IOException e) {
                Logger.e(TAG, "Could not serve " + uri + ": " + e.toString());
            }
        }

        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }
}
