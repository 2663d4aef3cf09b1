/*
 * Marker interface with no members; MediaFile implements it.
 */
package de.valdario.viewneo.player.models.cloud;

public interface Drawable {
}
