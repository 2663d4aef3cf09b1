/*
 * Callback run once a hide animation ends, passing an int visibility value.
 */
package de.valdario.viewneo.player.interfaces.view;

public interface HideAnimationListener {
    void onHideAnimationFinished(int visibility);
}
