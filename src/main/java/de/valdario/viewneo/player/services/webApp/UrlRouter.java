/*
 * Maps exact request paths to route controllers for the embedded NanoHTTPD server. A request can
 * be served only if its URI has a registered controller whose declared HTTP method matches the
 * session's method. Callers check canRequestBeServed before calling executeRouteBySession.
 */
package de.valdario.viewneo.player.services.webApp;

import de.valdario.viewneo.player.services.webApp.routeControllers.RouteController;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;
import java.util.TreeMap;

public class UrlRouter {

    /**
     * Adding the same path twice replaces the earlier controller.
     */
    private final Map<String, RouteController> mRoutes = new TreeMap<>();

    public void addRoute(String path, RouteController routeController) {
        mRoutes.put(path, routeController);
    }

    private RouteController getRouteBySession(NanoHTTPD.IHTTPSession session) {
        return mRoutes.get(session.getUri());
    }

    NanoHTTPD.Response executeRouteBySession(NanoHTTPD.IHTTPSession session) {
        // Throws NullPointerException when no controller is registered for the URI, hence the
        // check in canRequestBeServed.
        RouteController routeController = getRouteBySession(session);
        return routeController.execute(session);
    }

    boolean canRequestBeServed(NanoHTTPD.IHTTPSession session) {
        RouteController routeController = mRoutes.get(session.getUri());
        return routeController != null && routeController.getMethod().equals(session.getMethod());
    }
}
