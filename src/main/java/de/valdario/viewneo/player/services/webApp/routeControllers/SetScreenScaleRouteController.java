/*
 * Handles a POST with an integer percentage. It clamps the value to 90–100, stores it through
 * DisplayService, shows a confirmation toast and returns the applied value as text. Missing or
 * non-numeric bodies get a 400.
 */
package de.valdario.viewneo.player.services.webApp.routeControllers;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.services.DisplayService;

import fi.iki.elonen.NanoHTTPD;

public class SetScreenScaleRouteController extends RouteController {

    private final Context mContext;
    private final Handler mHandler;

    public SetScreenScaleRouteController(Context context) {
        mContext = context;
        // Bound to the looper of the constructing thread; the toast is shown there, not on the
        // HTTP thread.
        mHandler = new Handler();
    }

    @Override
    public NanoHTTPD.Response execute(NanoHTTPD.IHTTPSession session) {

        try {

            final String postData = getRequestBody(session);

            if (postData == null) {
                return getBadResponse();
            }

            int percentage = Integer.valueOf(postData);
            // Clamps to the range 90..100: "85" becomes 90, "120" becomes 100, and "95" stays 95.
            percentage = percentage < 90 ? 90 : percentage;
            percentage = percentage > 100 ? 100 : percentage;

            DisplayService.setScreenScale(percentage);
            final String appliedScale = String.valueOf(percentage);

            // Add confirmation toast
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    String message = mContext.getString(R.string.setup_start_toast_screen_scale, appliedScale);
                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                }
            });

            // Returns the clamped value, so a caller that sent 120 reads back "100".
            return NanoHTTPD.newFixedLengthResponse(appliedScale);

        } catch (Exception e) {
            e.printStackTrace();
            return getBadResponse();
        }
    }

    @Override
    public NanoHTTPD.Method getMethod() {
        return NanoHTTPD.Method.POST;
    }
}
