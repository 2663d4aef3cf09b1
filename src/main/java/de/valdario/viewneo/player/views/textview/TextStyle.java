/*
 * Plain holder that pairs a text part with an asset font path and a color resource id.
 */
package de.valdario.viewneo.player.views.textview;

@SuppressWarnings("unused")
public class TextStyle {

    public static final String LATO_BLACK = "fonts/Lato-Black.ttf";

    public String textPart;
    public String fontFromAssets;
    public int colorResId;

}
