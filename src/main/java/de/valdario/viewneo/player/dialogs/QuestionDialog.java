/*
 * Asks a yes/no question in a non-cancelable, untitled dialog with a fixed window size and reports
 * the answer through QuestionDialogListener. Callers pass the listener and the header and question
 * string ids to setUp before the view is built. onCreateView applies the ids and wires both
 * buttons to onClick, which dismisses the dialog and then calls the matching listener method.
 */
package de.valdario.viewneo.player.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.views.FontButton;
import de.valdario.viewneo.player.views.FontTextView;

public class QuestionDialog extends BaseDialog implements View.OnClickListener {
    private static final String TAG = QuestionDialog.class.getSimpleName();

    private int mHeaderResId;
    private int mQuestionResId;
    private QuestionDialogListener mListener;

    /**
     * Must run before onCreateView, because the ids are only read there; a null listener means a
     * click just dismisses the dialog.
     */
    public void setUp(QuestionDialogListener listener,
                      int headerResId,
                      int questionResId) {
        mListener = listener;
        mHeaderResId = headerResId;
        mQuestionResId = questionResId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_question, container);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);

        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        FontTextView headerTextView = (FontTextView) view.findViewById(R.id.dialog_question_header_text);
        FontTextView questionTextView = (FontTextView) view.findViewById(R.id.dialog_question_text);

        // An id of 0 or less keeps whatever text the layout defines for that view.
        if (mHeaderResId > 0) {
            headerTextView.setText(mHeaderResId);
        }
        if (mQuestionResId > 0) {
            questionTextView.setText(mQuestionResId);
        }

        FontButton noButton = (FontButton) view.findViewById(R.id.dialog_question_no_button);
        FontButton yesButton = (FontButton) view.findViewById(R.id.dialog_question_yes_button);
        noButton.setOnClickListener(this);
        yesButton.setOnClickListener(this);
        noButton.setOnHoverListener(getDefaultOnHoverListener());
        yesButton.setOnHoverListener(getDefaultOnHoverListener());

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null) {
            // The window size is applied in onStart, after the dialog window exists, and is taken
            // from dimension resources truncated to whole pixels.
            int width = (int) getResources().getDimension(R.dimen.dialog_layout_width);
            int height = (int) getResources().getDimension(R.dimen.dialog_question_layout_height);
            if (d.getWindow() != null) {
                d.getWindow().setLayout(width, height);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Any click closes the dialog first, and the listener learns which button was pressed
        // afterwards; a view id matching neither button only dismisses.
        dismiss();
        if (mListener != null) {
            switch (v.getId()) {
                case R.id.dialog_question_no_button:
                    mListener.onNoClicked();
                    break;
                case R.id.dialog_question_yes_button:
                    mListener.onYesClicked();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Callback for the two answer buttons; one method is called for each click on one of them.
     */
    public interface QuestionDialogListener {

        void onYesClicked();

        void onNoClicked();
    }
}
