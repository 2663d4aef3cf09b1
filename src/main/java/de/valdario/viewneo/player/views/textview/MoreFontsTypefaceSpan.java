/*
 * Both the draw pass and the measure pass set the span's typeface on the paint, so text width and
 * rendering agree; any style the inherited paint asked for but the given font lacks is faked.
 */
package de.valdario.viewneo.player.views.textview;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * TypefaceSpan that draws its range in a given Typeface (for example an asset font) instead of a
 * font family name.
 */
public class MoreFontsTypefaceSpan extends TypefaceSpan {

    private final Typeface mTypeface;

    public MoreFontsTypefaceSpan(String family, Typeface typeface) {
        super(family);
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        applyTypeface(textPaint);
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        applyTypeface(textPaint);
    }

    private void applyTypeface(Paint paint) {
        Typeface oldTypeface = paint.getTypeface();
        int oldStyle = oldTypeface != null ? oldTypeface.getStyle() : 0;
        // Example: a bold paint (style 1) over a regular typeface (0) gives 1 & ~0 = 1, so bold is
        // faked; over a bold typeface it gives 0.
        int fakeStyle = oldStyle & ~mTypeface.getStyle();
        if ((fakeStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fakeStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(mTypeface);
    }
}
