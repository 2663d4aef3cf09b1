/*
 * Sets a TextView's typeface from a font file in the app's assets. A view built in code gets a
 * fixed regular font; one inflated from XML uses the asset path in its FontTextView attribute.
 * setSpannableTextBold gives selected substrings their own color and typeface through spans, and
 * falls back to plain text if any style fails.
 */
package de.valdario.viewneo.player.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.views.textview.MoreFontsTypefaceSpan;
import de.valdario.viewneo.player.views.textview.TextStyle;

public class FontTextView extends TextView {

    private static final String TAG = FontTextView.class.getSimpleName();
    private ForegroundColorSpan mForegroundColorSpan;

    public FontTextView(Context context) {
        super(context);
        if (!isInEditMode()) {
            setCustomFont(context);
        }
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            setCustomFont(context, attrs);
        }
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            setCustomFont(context, attrs);
        }
    }

    private void setCustomFont(Context context) {
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
        setTypeface(myTypeface);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        // If reading the path or loading the font throws, the error is logged and the inherited
        // typeface stays.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FontTextView, 0, 0);
        try {
            String fontName = typedArray.getString(0);
            Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), fontName);
            setTypeface(myTypeface);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            typedArray.recycle();
        }
    }

    public void setSpannableTextBold(String inputText, TextStyle... textStyles) {
        SpannableString spannableString = new SpannableString(inputText);
        try {
            for (TextStyle textStyle : textStyles) {
                Typeface textStyleFont = Typeface.createFromAsset(getContext().getAssets(), textStyle.fontFromAssets);
                int colorId = getResources().getColor(textStyle.colorResId);
                // Only the first occurrence is styled, e.g. "now" in "Play now" spans 5 to 8. A
                // missing part gives -1, setSpan throws, and the catch shows the text unstyled.
                int spanStart = inputText.indexOf(textStyle.textPart);
                int spanEnd = spanStart + textStyle.textPart.length();
                // A span object can hold only one range per Spannable, so with several styles each
                // needs a new span; with a single style the last span is reused while its color
                // matches.
                if (mForegroundColorSpan == null || textStyles.length > 1) {
                    mForegroundColorSpan = new ForegroundColorSpan(colorId);
                } else {
                    if (mForegroundColorSpan.getForegroundColor() != colorId) {
                        mForegroundColorSpan = new ForegroundColorSpan(colorId);
                    }
                }
                // EXCLUSIVE_INCLUSIVE extends the span over text inserted at its end but not at
                // its start.
                spannableString.setSpan(mForegroundColorSpan, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                MoreFontsTypefaceSpan moreFontsTypefaceSpan = new MoreFontsTypefaceSpan("", textStyleFont);
                spannableString.setSpan(moreFontsTypefaceSpan, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }

            setText(spannableString, BufferType.SPANNABLE);
        } catch (Exception e) {
            e.printStackTrace();
            setText(inputText);
        }
    }
}
