/*
 * Web server variant that serves "index_white.html" as its home page and inherits everything else
 * from WebServer.
 */
package de.valdario.viewneo.player.services.webApp;

import android.content.Context;

public class WebServerWhiteLabel extends WebServer {

    public WebServerWhiteLabel(Context context, int port, UrlRouter urlRouter) {
        super(context, port, urlRouter);
    }

    @Override
    String getHomePage() {
        return "index_white.html";
    }
}
