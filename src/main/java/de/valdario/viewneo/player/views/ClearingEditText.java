/*
 * Composes a text field from an inflated layout holding an inner EditText, a clear button and a
 * load spinner, and keeps the two controls in step with the text and focus. The base constructor
 * calls init, which wires a text watcher, a focus listener and an editor-action listener to the
 * inner field. When the field has focus and holds text, the clear button is shown and the spinner
 * is hidden. When the field is empty, the spinner is shown only if showLoadButton enabled it, and
 * losing focus hides both controls. The suggestion-list setters fill the spinner, and a user's
 * choice writes the chosen label into the field. The map variant also reports the label and its
 * value through OnResultListener, and Enter or Done reports the current text.
 */
package de.valdario.viewneo.player.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import de.valdario.viewneo.player.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ClearingEditText extends CustomEditText {

    /**
     * onItemSelected is called only by the map-based suggestion list; onDoneButtonClicked receives
     * the live Editable of the inner field, not a copy.
     */
    public interface OnResultListener {
        void onItemSelected(String actualLabel, String actualValue);

        void onDoneButtonClicked(Editable editable);
    }

    private OnResultListener mOnResultListener;
    /**
     * Read only when setButtonsVisibility hides the clear button, so changing it has no visible
     * effect until the next text or focus change.
     */
    private boolean mShouldLoadButtonShown;
    private ImageButton mClearTextButton;
    private SelectionSpinner mLoadSpinner;

    public ClearingEditText(Context context) {
        super(context);
    }

    public ClearingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClearingEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs from the CustomEditText constructor, so mShouldLoadButtonShown is still false here and
     * any initial spinner visibility ignores later showLoadButton calls.
     */
    @Override
    protected void init(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_clearing_edit_text, this, true);
        // Must come before any getEditText call: setEditText stores the inflated field and
        // installs the emoji filter, while getEditText with nothing stored would create a separate
        // EditText.
        setEditText((EditText) findViewById(R.id.view_clearing_edit));
        mClearTextButton = (ImageButton) findViewById(R.id.view_clearing_clear_button);
        mLoadSpinner = (SelectionSpinner) findViewById(R.id.view_clearing_load_spinner);
        // isFocused here asks about this layout, not the inner EditText.
        if (isFocused()) {
            setButtonsVisibility(false);
        }
        // These wrappers update the controls first and then forward to whatever listeners callers
        // registered on CustomEditText.
        getEditText().addTextChangedListener(getTextWatcher());
        getEditText().setOnFocusChangeListener(getOnEditTextFocusChangeListener());
        getEditText().setOnEditorActionListener(getOnEditorActionListener());
        mClearTextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Emptying the text fires the text watcher, which hides the clear button and shows
                // the spinner if it is enabled.
                getEditText().setText("");
            }
        });
    }

    /**
     * Focus is checked on the inner EditText, not on this layout. Non-empty text shows the clear
     * button only while focused; otherwise both controls are hidden. Null or empty text leaves
     * visibility as the text watcher set it.
     */
    @Override
    public void setText(CharSequence text) {
        super.setText(text);
        // During super.setText the text watcher has already shown the clear button, because it
        // ignores focus; this branch hides it again when the field is unfocused.
        if (text != null && text.length() > 0) {
            if (getEditText().isFocused()) {
                setButtonsVisibility(true);
            } else {
                mLoadSpinner.setVisibility(GONE);
                mClearTextButton.setVisibility(GONE);
            }
        }
    }

    public void showLoadButton(boolean shouldLoadButtonShown) {
        mShouldLoadButtonShown = shouldLoadButtonShown;
    }

    public void setSuggestionList(int labelResId) {
        // A resource ID of 0 or a negative ID is skipped, leaving any earlier spinner content
        // unchanged.
        if (labelResId > 0) {
            setSuggestionList(getResources().getStringArray(labelResId));
        }
    }

    public void setSuggestionList(final String[] labels) {
        if (labels != null) {
            setSuggestionList(new ArrayList<String>(Arrays.asList(labels)));
        }
    }

    /**
     * Null or empty lists are ignored. The listener indexes the caller's list as it is at
     * selection time, so later changes shift which label is written. The spinner's report of its
     * initial selection is ignored, so only a user choice writes a label into the field.
     */
    public void setSuggestionList(final ArrayList<String> labels) {
        if (labels != null && !labels.isEmpty()) {
            // The adapter and the listener share the caller's list, so both see later changes to
            // it.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, labels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mLoadSpinner.setAdapter(adapter);
            mLoadSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                private boolean mInitialSelection = true;

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                    if (mInitialSelection) {
                        mInitialSelection = false;
                        return;
                    }
                    getEditText().setText(labels.get(pos));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }
    }

    /**
     * Unlike the list variant, an empty map is not rejected and installs an empty adapter.
     */
    public void setSuggestionList(final HashMap<String, String> labels) {
        if (labels != null) {
            // Keys are copied once, in HashMap iteration order, so the spinner order is
            // unspecified and later keys are not shown; the value is still read from the live map
            // when an item is selected.
            final ArrayList<String> keyList = new ArrayList<>(labels.keySet());
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, keyList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mLoadSpinner.setAdapter(adapter);
            mLoadSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                private boolean mInitialSelection = true;

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                    if (mInitialSelection) {
                        mInitialSelection = false;
                        return;
                    }
                    String actualLabel = keyList.get(pos);
                    // Setting the inner field fires the text watcher before the listener hears of
                    // the selection.
                    getEditText().setText(actualLabel);
                    if (mOnResultListener != null) {
                        // A key removed from the map after this call yields a null value here.
                        mOnResultListener.onItemSelected(actualLabel, labels.get(actualLabel));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }
    }

    private TextWatcher getTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (getTextChangedListener() != null) {
                    getTextChangedListener().beforeTextChanged(s, start, count, after);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (getTextChangedListener() != null) {
                    getTextChangedListener().onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (getTextChangedListener() != null) {
                    getTextChangedListener().afterTextChanged(s);
                }
                // Visibility follows text length only; focus is handled by the focus listener and
                // by setText.
                if (getEditText().getText().toString().length() > 0) {
                    setButtonsVisibility(true);
                } else {
                    setButtonsVisibility(false);
                }
            }
        };
    }

    private OnFocusChangeListener getOnEditTextFocusChangeListener() {
        return new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // On gaining focus the controls are set from the current text, e.g. "abc" shows
                // the clear button and an empty field shows the spinner if enabled.
                if (hasFocus) {
                    if (getEditText().getText().toString().length() > 0) {
                        setButtonsVisibility(true);
                    } else {
                        setButtonsVisibility(false);
                    }
                } else {
                    mLoadSpinner.setVisibility(GONE);
                    mClearTextButton.setVisibility(GONE);
                }
                if (getOnTextFocusChangeListener() != null) {
                    getOnTextFocusChangeListener().onFocusChange(view, hasFocus);
                }
            }
        };
    }

    private TextView.OnEditorActionListener getOnEditorActionListener() {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Fires for a hardware Enter key event or the IME Done action; other actions only
                // fall through.
                if (((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE)) {
                    if (mOnResultListener != null) {
                        mOnResultListener.onDoneButtonClicked(getText());
                    }
                }
                // Returning false leaves the event unconsumed, so the platform's default handling
                // for the action still runs.
                return false;
            }
        };
    }

    public void setOnResultListener(OnResultListener onResultListener) {
        mOnResultListener = onResultListener;
    }

    /**
     * editing true means the clear button is shown and the spinner hidden; false hides the clear
     * button and shows the spinner only when enabled.
     */
    private void setButtonsVisibility(boolean editing) {
        if (editing) {
            mLoadSpinner.setVisibility(GONE);
            mClearTextButton.setVisibility(VISIBLE);
        } else {
            mLoadSpinner.setVisibility(mShouldLoadButtonShown ? VISIBLE : GONE);
            mClearTextButton.setVisibility(GONE);
        }
    }
}
