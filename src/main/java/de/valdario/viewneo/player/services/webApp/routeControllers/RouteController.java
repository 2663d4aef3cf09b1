/*
 * Base for web-app route handlers. Subclasses implement execute and may override the HTTP method,
 * which is GET by default. They share helpers to read a POST body and to build a 400 response.
 */
package de.valdario.viewneo.player.services.webApp.routeControllers;

import fi.iki.elonen.NanoHTTPD;

import java.util.HashMap;
import java.util.Map;

public abstract class RouteController {

    private static final String TAG = RouteController.class.getSimpleName();

    public abstract NanoHTTPD.Response execute(NanoHTTPD.IHTTPSession session);

    public NanoHTTPD.Method getMethod() {
        return NanoHTTPD.Method.GET;
    }

    String getRequestBody(NanoHTTPD.IHTTPSession session) {

        String result = null;
        Map<String, String> files = new HashMap<>();

        try {
            session.parseBody(files);
            result = files.get("postData");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    NanoHTTPD.Response getBadResponse() {
        // Body {"status":0} sent with status 400 Bad Request.
        NanoHTTPD.Response badRequest = NanoHTTPD.newFixedLengthResponse("{\"status\":0}");
        badRequest.setStatus(NanoHTTPD.Response.Status.BAD_REQUEST);
        return badRequest;
    }
}
