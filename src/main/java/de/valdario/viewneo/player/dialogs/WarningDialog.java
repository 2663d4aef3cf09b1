/*
 * Shows a non-cancelable warning with a header and a countdown text, then closes itself when the
 * countdown ends. setUp stores the header id and builds a CountDownTimer. onCreateView binds the
 * text view the timer writes to, onResume starts the countdown and onPause cancels it. When the
 * countdown ends, the listener is told before the dialog is dismissed.
 */
package de.valdario.viewneo.player.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.views.FontTextView;

public class WarningDialog extends BaseDialog {
    private static final String TAG = QuestionDialog.class.getSimpleName();

    private int mHeaderResId;
    private FontTextView mQuestionTextView;
    private CountDownTimer mDismissTimer;

    /**
     * Must be called before onResume for the countdown to run at all; without it the timer is null
     * and the dialog stays open until closed another way. The warning string is formatted with the
     * remaining seconds as its one argument.
     */
    public void setUp(final WarningDialogListener listener,
                      int headerResId,
                      final int warningResId,
                      int dismissInSec) {
        mHeaderResId = headerResId;
        mDismissTimer = new CountDownTimer(dismissInSec * 1000, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (warningResId > 0) {
                    String text = String.format(getString(warningResId),
                            (int) millisUntilFinished / 1000);
                    mQuestionTextView.setText(text);
                }
            }

            @Override
            public void onFinish() {
                if (listener != null) {
                    listener.onDismiss();
                }
                // Listener first, then dismiss, so the callback runs while the dialog is still
                // showing.
                dismiss();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_warning, container);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);

        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        FontTextView headerTextView = (FontTextView) view.findViewById(R.id.dialog_warning_header_text);
        mQuestionTextView = (FontTextView) view.findViewById(R.id.dialog_warning_question_text);

        if (mHeaderResId > 0) {
            headerTextView.setText(mHeaderResId);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mDismissTimer != null) {
            // CountDownTimer.start counts from the full duration each time, so returning from a
            // pause restarts the whole countdown rather than resuming it.
            mDismissTimer.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mDismissTimer != null) {
            mDismissTimer.cancel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null) {
            int width = (int) getResources().getDimension(R.dimen.dialog_layout_width);
            int height = (int) getResources().getDimension(R.dimen.dialog_warning_layout_height);
            if (d.getWindow() != null) {
                d.getWindow().setLayout(width, height);
            }
        }
    }

    public interface WarningDialogListener {

        void onDismiss();

    }
}
