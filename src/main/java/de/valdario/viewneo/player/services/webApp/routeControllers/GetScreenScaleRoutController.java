/*
 * Handles a GET request by returning DisplayService's current screen scale, converted with
 * String.valueOf, as the plain-text response body; it reads no request data.
 */
package de.valdario.viewneo.player.services.webApp.routeControllers;

import de.valdario.viewneo.player.services.DisplayService;

import fi.iki.elonen.NanoHTTPD;

public class GetScreenScaleRoutController extends RouteController {

    @Override
    public NanoHTTPD.Response execute(NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response response = NanoHTTPD.newFixedLengthResponse(String.valueOf(DisplayService.getScreenScale()));
        return response;
    }

    @Override
    public NanoHTTPD.Method getMethod() {
        return NanoHTTPD.Method.GET;
    }
}
