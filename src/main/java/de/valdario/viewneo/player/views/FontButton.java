/*
 * Each constructor calls setCustomFont once the Button is built, which resolves the font path from
 * the XML attributes and loads it from the app's assets, with one retry on the default font.
 */
package de.valdario.viewneo.player.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import de.valdario.viewneo.player.R;

/**
 * Button drawn in an asset font. The font path comes from the FontTextView attribute `font`
 * (index 0); without it, or if it fails to load, Lato-Regular is used.
 */
public class FontButton extends Button {

    private static final String DEFAULT_FONT = "fonts/Lato-Regular.ttf";

    public FontButton(Context context) {
        super(context);
        // Font loading is skipped when the view is drawn by a layout editor, so the preview keeps
        // the platform font.
        if (!isInEditMode()) {
            setCustomFont(context, null);
        }
    }

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            setCustomFont(context, attrs);
        }
    }

    public FontButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            setCustomFont(context, attrs);
        }
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        String fontName = null;
        if (attrs != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FontTextView, 0, 0);
            try {
                fontName = typedArray.getString(0);
            } finally {
                // Recycled in finally so the TypedArray is released even if reading the string
                // throws.
                typedArray.recycle();
            }
        }
        try {
            setTypeface(Typeface.createFromAsset(context.getAssets(), fontName != null ? fontName : DEFAULT_FONT));
        } catch (Exception e) {
            e.printStackTrace();
            // A retry only makes sense when a custom path failed; if the default itself failed,
            // loading it again would fail the same way, and the button keeps its current typeface.
            if (fontName != null) {
                try {
                    setTypeface(Typeface.createFromAsset(context.getAssets(), DEFAULT_FONT));
                } catch (Exception fallbackError) {
                    fallbackError.printStackTrace();
                }
            }
        }
    }
}
