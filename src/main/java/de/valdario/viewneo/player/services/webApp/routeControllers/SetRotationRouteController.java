/*
 * Handles a POST whose body is an integer rotation. If DeviceService reports that the system
 * rotation already equals it, judged against the device config's native default, the reply is
 * {"status":0}. Otherwise it posts DisplayRotationChangingEvent on UiBus, schedules the system
 * rotation and replies {"status":1}. Missing or non-integer bodies get a 400.
 */
package de.valdario.viewneo.player.services.webApp.routeControllers;

import android.app.Activity;
import android.os.Handler;

import de.valdario.viewneo.player.events.UiBus;
import de.valdario.viewneo.player.events.display.DisplayRotationChangingEvent;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.services.WebAppService;

import fi.iki.elonen.NanoHTTPD;

public class SetRotationRouteController extends RouteController {

    private final Activity mActivity;
    private final Handler mHandler;
    private final DeviceService mDeviceService;
    private WebAppService.WebAppServiceListener mWebAppServiceListener;

    public SetRotationRouteController(Activity activity) {
        mActivity = activity;
        // The handler is bound to the looper of the thread that constructs this controller.
        mHandler = new Handler();
        mDeviceService = DeviceService.getInstance();
    }


    @Override
    public NanoHTTPD.Response execute(NanoHTTPD.IHTTPSession session) {

        try {

            String postData = getRequestBody(session);

            if (postData == null) {
                return getBadResponse();
            }

            // Integer.valueOf throws NumberFormatException for text such as "90deg", which the
            // catch turns into a 400.
            final int rotation = Integer.valueOf(postData);

            // Native default rotation from the device config, passed along so DeviceService can
            // compare the requested value against it.
            int defaultRotation = DeviceInfoService.getDeviceConfig().display.rotationDefaultNativeValue;

            if (mDeviceService.isSystemRotationEqualTo(rotation, defaultRotation)) {
                return NanoHTTPD.newFixedLengthResponse("{\"status\":0}");
            } else {
                // Send an event to notify the app stuff that should be done before the rotation
                UiBus.getInstance().post(new DisplayRotationChangingEvent(rotation));

                if (mWebAppServiceListener != null) {
                    // After 500 ms on the handler's thread, rotateSystem runs on a new background
                    // thread, so neither the HTTP thread nor the handler's looper waits for it;
                    // the response has already been returned by then.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new Thread() {
                                public void run() {
                                    mDeviceService.rotateSystem(mActivity, rotation, false);
                                }
                            }.start();
                        }
                    }, 500);
                }

                return NanoHTTPD.newFixedLengthResponse("{\"status\":1}");
            }

        } catch (Exception e) {

            e.printStackTrace();
            return getBadResponse();
        }
    }

    @Override
    public NanoHTTPD.Method getMethod() {
        return NanoHTTPD.Method.POST;
    }

    public void setWebAppServiceListener(WebAppService.WebAppServiceListener webAppServiceListener) {
        mWebAppServiceListener = webAppServiceListener;
    }

}
