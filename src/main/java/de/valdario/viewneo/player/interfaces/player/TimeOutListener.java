/*
 * Single-method callback through which an implementer is told of a timeout.
 */
package de.valdario.viewneo.player.interfaces.player;

public interface TimeOutListener {
    void onTimeout();
}
