package de.valdario.viewneo.player.models.cloud;

/**
 * Marker interface with no methods. Content and ContentValue implement it.
 */
public interface Attachable {
}
