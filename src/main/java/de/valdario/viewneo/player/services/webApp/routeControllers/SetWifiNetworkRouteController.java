/*
 * Handles a POST with a JSON NetworkSetting for a Wi-Fi network. It stores the setting, notifies
 * its listener on the main thread, registers itself for Wi-Fi state changes, enables Wi-Fi and
 * stops the mobile hotspot, then replies "done". Once Wi-Fi reports enabled, it unregisters and
 * connects to the stored network. A missing body or a parse failure gets a 400.
 */
package de.valdario.viewneo.player.services.webApp.routeControllers;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import de.valdario.viewneo.player.models.network.NetworkSetting;
import de.valdario.viewneo.player.services.NetworkService;

import fi.iki.elonen.NanoHTTPD;

public class SetWifiNetworkRouteController extends RouteController implements NetworkService.WifiStateChangedListener {

    private final Context mContext;
    private final Handler mHandler;
    private final NetworkService mNetworkService;

    /**
     * Shared between execute and onWifiStateChanged; a second request before Wi-Fi reports enabled
     * overwrites it, so the connection uses the latest setting.
     */
    private NetworkSetting mNetworkSetting;
    private SetWifiNetworkRouteControllerListener mListener;

    public SetWifiNetworkRouteController(Context context) {
        mContext = context;
        mNetworkService = NetworkService.getInstance(context);
        // Uses the main looper explicitly, so listener callbacks run on the UI thread whatever
        // thread serves the request.
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public NanoHTTPD.Response execute(NanoHTTPD.IHTTPSession session) {

        try {

            String postData = getRequestBody(session);

            if (postData == null) {
                return getBadResponse();
            }

            mNetworkSetting = new NetworkSetting().fromJSON(postData);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onNetworkSettingReceived(mNetworkSetting);
                    }
                }
            });

            // Registered before enableWifi is called; the connection itself happens later in
            // onWifiStateChanged, not in this request.
            mNetworkService.addWifiStateChangedListener(mContext, this);
            mNetworkService.enableWifi();
            NetworkService.stopMobileHotspot(mContext);

        } catch (Exception e) {
            e.printStackTrace();
            return getBadResponse();
        }

        return NanoHTTPD.newFixedLengthResponse("done");
    }

    @Override
    public NanoHTTPD.Method getMethod() {
        return NanoHTTPD.Method.POST;
    }

    public void setListener(SetWifiNetworkRouteControllerListener setWifiNetworkRouteControllerListener) {
        mListener = setWifiNetworkRouteControllerListener;
    }

    @Override
    public void onWifiStateChanged(int state) {

        // Other states are ignored and the listener stays registered until ENABLED arrives; it is
        // removed first so later state changes do not start another connection.
        if (state == WifiManager.WIFI_STATE_ENABLED) {
            mNetworkService.removeWifiStateChangedListener(mContext, this);
            mNetworkService.connectToWifiNetwork(mNetworkSetting);
        }
    }

    public interface SetWifiNetworkRouteControllerListener {
        void onNetworkSettingReceived(NetworkSetting networkSetting);
    }
}
