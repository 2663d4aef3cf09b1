/*
 * Returns the network settings last passed to setNetworkSettings as a JSON array produced by Gson,
 * or "[]" while none have been set.
 */
package de.valdario.viewneo.player.services.webApp.routeControllers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.valdario.viewneo.player.models.network.NetworkSetting;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;

public class GetWifiNetworksRouteController extends RouteController {

    private ArrayList<NetworkSetting> mNetworkSettings = new ArrayList<>();

    public void setNetworkSettings(ArrayList<NetworkSetting> networkSettings) {
        // Stores the caller's list by reference, so later changes the caller makes to it show up
        // in the next response.
        mNetworkSettings = networkSettings;
    }

    @Override
    public NanoHTTPD.Response execute(NanoHTTPD.IHTTPSession session) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        return NanoHTTPD.newFixedLengthResponse(gson.toJson(mNetworkSettings));
    }
}
