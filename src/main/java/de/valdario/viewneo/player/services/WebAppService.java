package de.valdario.viewneo.player.services;

import android.app.Activity;
import android.content.Context;

import de.valdario.viewneo.player.models.network.NetworkSetting;
import de.valdario.viewneo.player.services.webApp.UrlRouter;
import de.valdario.viewneo.player.services.webApp.WebServer;
import de.valdario.viewneo.player.services.webApp.WebServerWhiteLabel;
import de.valdario.viewneo.player.services.webApp.routeControllers.GetScreenScaleRoutController;
import de.valdario.viewneo.player.services.webApp.routeControllers.GetWifiNetworksRouteController;
import de.valdario.viewneo.player.services.webApp.routeControllers.SetEthernetConfigurationRouteController;
import de.valdario.viewneo.player.services.webApp.routeControllers.SetRotationRouteController;
import de.valdario.viewneo.player.services.webApp.routeControllers.SetScreenScaleRouteController;
import de.valdario.viewneo.player.services.webApp.routeControllers.SetWifiNetworkRouteController;
import de.valdario.viewneo.player.utilities.Logger;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Local web server for the setup from a phone on the device's hotspot. It copies the web page
 * from the assets into the files dir and serves it together with the routes of the route
 * controllers, which hand what the phone sends to the listener (the setup start screen).
 */
public class WebAppService {

    private static final String TAG = WebAppService.class.getSimpleName();

    /**
     * Android does not let an app bind a port below 1024, so the page is served on 8080.
     */
    static final int PORT = 8080;

    public static final String ROUTE_GET_WIFI_NETWORKS = "/getWifiNetworks";
    public static final String ROUTE_SET_WIFI_NETWORK = "/setWifiNetwork";
    public static final String ROUTE_SET_ETHERNET_CONFIGURATION = "/setEthernetConfiguration";
    public static final String ROUTE_SET_ROTATION = "/setRotation";
    public static final String ROUTE_GET_SCREEN_SCALE = "/getScreenScale";
    public static final String ROUTE_SET_SCREEN_SCALE = "/setScreenScale";

    private static WebAppService sInstance;
    private static int sPort = PORT;

    private Activity mActivity;
    private ArrayList<NetworkSetting> mNetworkSettings = new ArrayList<>();
    private WebAppServiceListener mWebAppServiceListener;

    private WebServer mWebServer;
    private GetWifiNetworksRouteController mGetWifiNetworksRouteController;
    private SetWifiNetworkRouteController mSetWifiNetworkRouteController;
    private SetEthernetConfigurationRouteController mSetEthernetConfigurationRouteController;
    private SetRotationRouteController mSetRotationRouteController;

    private WebAppService() {
    }

    /**
     * The activity is kept for the rotation route, and the latest one given replaces the former.
     */
    public static WebAppService getInstance(Activity activity) {
        if (sInstance == null) {
            sInstance = new WebAppService();
        }

        if (activity != null) {
            sInstance.mActivity = activity;
        }

        return sInstance;
    }

    /**
     * The Wi-Fi scan that the phone gets from the Wi-Fi networks route.
     */
    public void setNetworkSettings(ArrayList<NetworkSetting> networkSettings) {
        mNetworkSettings = networkSettings != null ? networkSettings : new ArrayList<NetworkSetting>();

        if (mGetWifiNetworksRouteController != null) {
            mGetWifiNetworksRouteController.setNetworkSettings(mNetworkSettings);
        }
    }

    public void setWebAppServiceListener(WebAppServiceListener webAppServiceListener) {
        mWebAppServiceListener = webAppServiceListener;

        if (mSetWifiNetworkRouteController != null) {
            mSetWifiNetworkRouteController.setListener(webAppServiceListener);
            mSetEthernetConfigurationRouteController.setWebAppServiceListener(webAppServiceListener);
            mSetRotationRouteController.setWebAppServiceListener(webAppServiceListener);
        }
    }

    /**
     * Copies the page of the device's httpd folder to files/httpd and starts the server with all
     * routes. A running server is kept.
     */
    public void startWebServer(Context context) {
        if (mWebServer != null && mWebServer.isAlive()) {
            return;
        }

        String destination = context.getFilesDir().getAbsolutePath();
        FileSystemService.copyFileFromAssetsDirectory(context, DeviceInfoService.getDeviceConfig().setup.httpdFolderName, destination);

        UrlRouter urlRouter = new UrlRouter();

        mGetWifiNetworksRouteController = new GetWifiNetworksRouteController();
        mSetWifiNetworkRouteController = new SetWifiNetworkRouteController(context);
        mSetEthernetConfigurationRouteController = new SetEthernetConfigurationRouteController();
        mSetRotationRouteController = new SetRotationRouteController(mActivity);

        setNetworkSettings(mNetworkSettings);
        setWebAppServiceListener(mWebAppServiceListener);

        urlRouter.addRoute(ROUTE_GET_WIFI_NETWORKS, mGetWifiNetworksRouteController);
        urlRouter.addRoute(ROUTE_SET_WIFI_NETWORK, mSetWifiNetworkRouteController);
        urlRouter.addRoute(ROUTE_SET_ETHERNET_CONFIGURATION, mSetEthernetConfigurationRouteController);
        urlRouter.addRoute(ROUTE_SET_ROTATION, mSetRotationRouteController);
        urlRouter.addRoute(ROUTE_GET_SCREEN_SCALE, new GetScreenScaleRoutController());
        urlRouter.addRoute(ROUTE_SET_SCREEN_SCALE, new SetScreenScaleRouteController(context));

        mWebServer = DeviceInfoService.isWhiteLabeled()
                ? new WebServerWhiteLabel(context, sPort, urlRouter)
                : new WebServer(context, sPort, urlRouter);

        try {
            mWebServer.start();
            Logger.i(TAG, "Web server started on port " + sPort);
        } catch (IOException e) {
            Logger.e(TAG, "Web server could not start: " + e.toString());
            mWebServer = null;
        }
    }

    public void stopWebServer() {
        if (mWebServer != null) {
            mWebServer.stop();
            mWebServer = null;
            Logger.i(TAG, "Web server stopped");
        }
    }

    /**
     * Receives what the phone sends. The Wi-Fi route calls onNetworkSettingReceived on the main
     * thread; the rotation route only rotates while a listener is set.
     */
    public interface WebAppServiceListener extends SetWifiNetworkRouteController.SetWifiNetworkRouteControllerListener {
        @Override
        void onNetworkSettingReceived(NetworkSetting networkSetting);

        void onEthernetConfigured(NetworkSetting networkSetting);
    }
}
