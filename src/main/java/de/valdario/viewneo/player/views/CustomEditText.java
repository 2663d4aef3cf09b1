/*
 * Provides an abstract RelativeLayout that wraps a single EditText and applies XML attributes to
 * it. Each constructor calls the subclass's init, which must supply the field through setEditText,
 * and then applies hint, text and text size from the CustomEditText styleable. Any field passed to
 * setEditText gets a filter that rejects input containing emoji-like characters. Callers register
 * at most one text-change listener and one focus listener; subclasses read them back through the
 * getters and forward events to them.
 */
package de.valdario.viewneo.player.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.RelativeLayout;

import de.valdario.viewneo.player.R;

public abstract class CustomEditText extends RelativeLayout {

    private TextChangedListener mTextChangedListener;
    private OnTextFocusChangeListener mOnTextFocusChangeListener;
    private EditText mEditText;
    private InputFilter[] mEmojiExcludeFilter;

    public CustomEditText(Context context) {
        super(context);
        // Skipped in the layout editor, where init and attributes are not applied and the wrapped
        // field stays unset.
        if (!isInEditMode()) {
            init(context);
            // init runs first because setAttributeSet dereferences mEditText, which init is
            // expected to set.
            setAttributeSet(context, null);
        }
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context);
            setAttributeSet(context, attrs);
        }
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            init(context);
            setAttributeSet(context, attrs);
        }
    }

    protected abstract void init(Context context);

    private void setAttributeSet(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomEditText, 0, 0);
            try {
                // Attributes are read by index 0, 1 and 2, so they must match the declaration
                // order in the CustomEditText styleable.
                int hintResId = typedArray.getResourceId(0, 0);
                String editTextText = typedArray.getString(1);
                // The default is 12sp converted to pixels, which is why the size is applied in
                // COMPLEX_UNIT_PX below.
                float textSize = typedArray.getDimension(2, TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));

                if (hintResId > 0) {
                    mEditText.setHint(hintResId);
                }
                if (editTextText != null) {
                    // Calls the EditText directly, so the cursor is not moved to the end as
                    // setText in this class would do, but subclass text watchers still fire.
                    mEditText.setText(editTextText);
                }
                if (textSize > 0) {
                    mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                typedArray.recycle();
            }
        }
    }

    public Editable getText() {
        if (mEditText != null) {
            return mEditText.getText();
        } else {
            return null;
        }
    }

    public void setText(CharSequence text) {
        // Null text is ignored rather than clearing the field; after a change the cursor moves to
        // the end.
        if (mEditText != null && text != null) {
            mEditText.setText(text);
            selectLastPosition();
        }
    }

    public EditText getEditText() {
        // With no field set, this creates and keeps a new EditText that is not added to this
        // layout and has no emoji filter.
        if (mEditText == null) {
            mEditText = new EditText(getContext());
        }
        return mEditText;
    }

    public void setEditText(EditText editText) {
        mEditText = editText;
        if (mEditText != null) {
            // setFilters replaces every filter already on the field with the emoji filter alone.
            mEditText.setFilters(getEmojiExcludeFilter());
        }
    }

    protected void selectLastPosition() {
        if (mEditText != null) {
            mEditText.setSelection(mEditText.getText().length());
        }
    }

    private InputFilter[] getEmojiExcludeFilter() {
        if (mEmojiExcludeFilter == null) {
            mEmojiExcludeFilter = new InputFilter[]{new EmojiExcludeFilter()};
        }
        return mEmojiExcludeFilter;
    }

    public void addTextChangedListener(TextChangedListener textChangedListener) {
        // Keeps a single listener, and each call replaces the previous one.
        mTextChangedListener = textChangedListener;
    }

    public void setOnFocusChangeListener(OnTextFocusChangeListener onTextFocusChangeListener) {
        mOnTextFocusChangeListener = onTextFocusChangeListener;
    }

    public TextChangedListener getTextChangedListener() {
        return mTextChangedListener;
    }

    public OnTextFocusChangeListener getOnTextFocusChangeListener() {
        return mOnTextFocusChangeListener;
    }

    public interface TextChangedListener extends TextWatcher {
    }

    public interface OnTextFocusChangeListener extends OnFocusChangeListener {
    }

    /**
     * Returning "" drops the whole inserted range if any character is a surrogate or of type
     * OTHER_SYMBOL; returning null accepts the input unchanged. Typing "a" is accepted, but
     * pasting "a©" inserts nothing, because © is OTHER_SYMBOL.
     */
    private class EmojiExcludeFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int index = start; index < end; index++) {
                int type = Character.getType(source.charAt(index));

                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    return "";
                }
            }
            return null;
        }
    }
}
