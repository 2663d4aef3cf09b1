/*
 * Callback run once a show animation ends, passing an int visibility value.
 */
package de.valdario.viewneo.player.interfaces.view;

public interface ShowAnimationListener {
    void onShowAnimationFinished(int visibility);
}
