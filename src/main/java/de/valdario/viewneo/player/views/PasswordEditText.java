/*
 * Wraps an inflated EditText with two image buttons that switch its content between masked and
 * plain password. mIsShown records the chosen mode and is reapplied whenever text is set or focus
 * changes. At most one button is visible while focused, and both are hidden when the field loses
 * focus. Focus changes are also forwarded to the listener held by the parent class.
 */
package de.valdario.viewneo.player.views;

import android.content.Context;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import de.valdario.viewneo.player.R;

public class PasswordEditText extends CustomEditText {
    private ImageButton mHideButton;
    private ImageButton mShowButton;

    /**
     * False by default, so the password starts masked.
     */
    private boolean mIsShown;

    public PasswordEditText(Context context) {
        super(context);
    }

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PasswordEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context) {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the layout directly to this view, so the ids below are found among its own
        // children.
        inflater.inflate(R.layout.view_password_edit_text, this, true);

        EditText editText = (EditText) findViewById(R.id.view_password_edit_text);
        setEditText(editText);
        mHideButton = (ImageButton) findViewById(R.id.view_password_hide_button);
        mShowButton = (ImageButton) findViewById(R.id.view_password_show_button);

        // Replaces the edit text's focus handling; an outside listener is still reached through
        // getOnTextFocusChangeListener.
        getEditText().setOnFocusChangeListener(getOnEditTextFocusChangeListener());

        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both buttons and picks the action by view id;
                // selectLastPosition runs after either.
                if (v.getId() == mHideButton.getId()) {
                    hidePassword();
                } else if (v.getId() == mShowButton.getId()) {
                    showPassword();
                }
                selectLastPosition();
            }
        };

        mShowButton.setOnClickListener(onClickListener);
        mHideButton.setOnClickListener(onClickListener);
    }

    @Override
    public void setText(CharSequence text) {
        super.setText(text);
        // Null or empty text leaves the buttons and mode untouched; otherwise the current mode is
        // reapplied, and the buttons stay hidden unless the field has focus.
        if (text != null && text.length() > 0) {
            if (mIsShown) {
                showPassword();
            } else {
                hidePassword();
            }
            if (!getEditText().isFocused()) {
                mShowButton.setVisibility(View.GONE);
                mHideButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Input type and transformation change together, and only the show button is left visible.
     */
    private void hidePassword() {
        getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        getEditText().setTransformationMethod(PasswordTransformationMethod.getInstance());
        mShowButton.setVisibility(View.VISIBLE);
        mHideButton.setVisibility(View.GONE);
        mIsShown = false;
    }

    /**
     * Mirror of hidePassword: plain text, with only the hide button visible.
     */
    private void showPassword() {
        getEditText().setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        getEditText().setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        mShowButton.setVisibility(View.GONE);
        mHideButton.setVisibility(View.VISIBLE);
        mIsShown = true;
    }

    private OnFocusChangeListener getOnEditTextFocusChangeListener() {
        return new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On gaining focus the stored mode restores its button; on losing focus both
                // buttons disappear after the mode is reapplied.
                if (hasFocus) {
                    selectLastPosition();
                }
                if (mIsShown) {
                    showPassword();
                } else {
                    hidePassword();
                }
                if (!hasFocus) {
                    mShowButton.setVisibility(View.GONE);
                    mHideButton.setVisibility(View.GONE);
                }

                if (getOnTextFocusChangeListener() != null) {
                    getOnTextFocusChangeListener().onFocusChange(v, hasFocus);
                }
            }
        };
    }
}
