/*
 * Receives load progress in percent and back/forward availability after each finished load.
 */
package de.valdario.viewneo.player.views.interactivity;

public interface NavigationListener {

    void onPageFinished(boolean canGoBack, boolean canGoForward);

    void onProgressChanged(int newProgress);
}
