package de.valdario.viewneo.player.fragments.provider;

import android.content.Context;

import de.valdario.viewneo.player.services.LocalStorageService;
import de.valdario.viewneo.player.views.interactivity.InteractiveCrosswalkView;
import de.valdario.viewneo.player.views.interactivity.InteractiveView;
import de.valdario.viewneo.player.views.interactivity.InteractiveWebView;

public class InteractiveProvider {

    private static final String TAG = InteractiveProvider.class.getSimpleName();

    /**
     * Each provider holds one view, created in the constructor.
     */
    private final InteractiveView mInteractiveView;

    /**
     * The interactive provider class create the interactive view instance.
     * Returns the webview or crosswalk view based on the development setting in local storage.
     * @param context The context of the current activity
     */
    public InteractiveProvider(Context context) {

        // The flag defaults to false, so InteractiveCrosswalkView is used unless the flag is
        // stored as true. It is read only when a provider is built.
        if (LocalStorageService.getInstance().get("KEY_DEVELOPMENT_DEFAULT_WEB_VIEW", false)) {
            mInteractiveView = new InteractiveWebView(context);
        } else {
            mInteractiveView = new InteractiveCrosswalkView(context);
        }
    }

    public InteractiveView getInteractiveView() {
        return mInteractiveView;
    }
}
