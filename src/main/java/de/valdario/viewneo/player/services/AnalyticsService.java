/*
 * Lazily created singleton, replaceable through setInstance, that posts analytics events over
 * HTTP. The target URL comes from a string resource unless the analytics-server flag in
 * LocalStorageService is set, in which case a saved URL takes over.
 */
package de.valdario.viewneo.player.services;

import android.annotation.SuppressLint;
import android.content.Context;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.models.analytics.AnalyticsInfo;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.services.http.ViewneoRequestFuture;
import de.valdario.viewneo.player.services.volley.requests.AnalyticsRequest;

/**
 * Service to handle analytics functionality
 */
public class AnalyticsService {
    public static final String KEY_BASE_URL = "AnalyticsService.BASE_URL";
    public static final String KEY_ANALYTICS_SERVER_ACTIVATED = "KEY_ANALYTICS_SERVER_ACTIVATED";

    private static final String TAG = AnalyticsService.class.getSimpleName();

    @SuppressLint("all")
    private static AnalyticsService sInstance;


    private AnalyticsService() {
        // singleton constructor
    }

    public static AnalyticsService getInstance() {
        if (sInstance == null) {
            sInstance = new AnalyticsService();
        }
        return sInstance;
    }

    public static void setInstance(AnalyticsService instance) {
        sInstance = instance;
    }

    /**
     * Null or empty URLs are ignored, so a previously saved URL stays in place.
     */
    public void saveBaseUrl(String url) {
        if (url != null && !url.isEmpty()) {
            LocalStorageService.getInstance().put(KEY_BASE_URL, url);
        }
    }

    public String loadBaseUrl(Context context) {
        String baseUrl = context.getString(R.string.url_analytics_server);

        // A saved URL is used only while the flag is set; otherwise the resource URL wins even if
        // one was saved.
        if (LocalStorageService.getInstance().get(KEY_ANALYTICS_SERVER_ACTIVATED, false)) {
            baseUrl = LocalStorageService.getInstance().get(KEY_BASE_URL, baseUrl);
        }

        return baseUrl;
    }

    public void sendEvent(Context context, AnalyticsInfo analyticsInfo) {
        Device device = DeviceService.getInstance().getDevice();

        // The flag alone is enough to send, even when no device is known.
        if ((device != null && device.isAnalyticsEnabled) || LocalStorageService.getInstance().get(KEY_ANALYTICS_SERVER_ACTIVATED, false)) {
            // The same future serves as success and error listener; this method does not wait on
            // it, so the result is not read here.
            ViewneoRequestFuture<AnalyticsInfo> future = ViewneoRequestFuture.newFuture();
            AnalyticsRequest request = new AnalyticsRequest(loadBaseUrl(context), analyticsInfo, future, future);
            HttpService.getInstance().makeRequest(context, request);
        }
    }
}
