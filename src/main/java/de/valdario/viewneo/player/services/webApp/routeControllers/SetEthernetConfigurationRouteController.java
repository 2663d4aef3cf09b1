/*
 * Accepts a POST whose body is a JSON NetworkSetting and passes it to the WebAppService listener
 * as an Ethernet configuration. The reply is "ok" once the body parses. A missing body or a parse
 * failure gets a 400.
 */
package de.valdario.viewneo.player.services.webApp.routeControllers;

import android.os.Handler;

import de.valdario.viewneo.player.models.network.NetworkSetting;
import de.valdario.viewneo.player.services.WebAppService;

import fi.iki.elonen.NanoHTTPD;

public class SetEthernetConfigurationRouteController extends RouteController {

    /**
     * Bound to the looper of the thread that creates this controller, which is where the listener
     * callback runs.
     */
    private final Handler mHandler = new Handler();
    private WebAppService.WebAppServiceListener mWebAppServiceListener;

    @Override
    public NanoHTTPD.Response execute(NanoHTTPD.IHTTPSession session) {

        try {

            String postData = getRequestBody(session);

            if (postData == null) {
                return getBadResponse();
            }

            final NetworkSetting networkSetting = new NetworkSetting().fromJSON(postData);

            if (mWebAppServiceListener != null) {
                // The callback runs about 500 ms later on the handler's thread, so execute returns
                // "ok" without waiting for the configuration; without a listener, the parsed
                // setting is simply discarded.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mWebAppServiceListener.onEthernetConfigured(networkSetting);
                    }
                }, 500);

            }

        } catch (Exception e) {
            e.printStackTrace();
            return getBadResponse();
        }

        return NanoHTTPD.newFixedLengthResponse("ok");
    }

    @Override
    public NanoHTTPD.Method getMethod() {
        return NanoHTTPD.Method.POST;
    }

    public void setWebAppServiceListener(WebAppService.WebAppServiceListener webAppServiceListener) {
        mWebAppServiceListener = webAppServiceListener;
    }
}
