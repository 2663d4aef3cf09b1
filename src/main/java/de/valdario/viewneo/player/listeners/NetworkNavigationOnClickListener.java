/*
 * Navigation listener for network buttons that sets up only buttons, colors and listener, so
 * clicks change text colors but not backgrounds or layout.
 */
package de.valdario.viewneo.player.listeners;

import android.content.Context;

import de.valdario.viewneo.player.views.FontButton;

import java.util.ArrayList;

public class NetworkNavigationOnClickListener extends NavigationOnClickListener {
    private static final String TAG = NetworkNavigationOnClickListener.class.getSimpleName();

    @Override
    public void setUp(Context context, ArrayList<FontButton> navigationButtons, NavigationListener listener) {
        super.setUp(context, navigationButtons, listener);
    }
}
