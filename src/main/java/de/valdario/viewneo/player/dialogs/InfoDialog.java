/*
 * Header text and page path are stored by setUp before show() and read only when the view is
 * built. onCreateView prepares the dialog window and loads the page, onStart sets the window size,
 * and onDismiss passes the close on to the listener. The close button calls BaseDialog.dismiss,
 * which moves itself to the main thread and returns early when the dialog is no longer attached.
 */
package de.valdario.viewneo.player.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.services.FileSystemService;
import de.valdario.viewneo.player.views.FontButton;
import de.valdario.viewneo.player.views.FontTextView;

/**
 * Shows a header and one HTML page from the assets in a WebView, in the same fixed-size window
 * as the licence dialog. The listener is told when the dialog closes.
 */
public class InfoDialog extends BaseDialog {

    private final static String TAG = InfoDialog.class.getSimpleName();

    /**
     * Used when setUp is never called; the page path then stays null and the WebView shows an
     * empty page.
     */
    private int mHeaderResId = R.string.dialog_info_header;
    private String mAssetHtmlPath;
    private OnDismissListener mOnDismissListener;

    /**
     * Must be called before show(). The path is relative to the assets folder, e.g.
     * "docs/menu_eula_en.html".
     */
    public void setUp(int headerResId, String assetHtmlPath) {
        mHeaderResId = headerResId;
        mAssetHtmlPath = assetHtmlPath;
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_info, container);

        // Back closes the dialog but a touch outside does not; the transparent window background
        // leaves only the inflated layout visible.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(true);
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        FontTextView headerText = (FontTextView) view.findViewById(R.id.dialog_info_header_text);
        headerText.setText(mHeaderResId);

        // A missing page reads as "" and shows an empty WebView rather than failing.
        String html = mAssetHtmlPath == null ? "" : FileSystemService.readFileContentFromAssets(getContext(), mAssetHtmlPath);
        WebView contentView = (WebView) view.findViewById(R.id.dialog_info_content_text);
        // With this base URL, relative links and images in the page resolve against the assets
        // folder root.
        contentView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);

        FontButton closeButton = (FontButton) view.findViewById(R.id.dialog_info_close_button);
        closeButton.setOnHoverListener(getDefaultOnHoverListener());
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoDialog.this.dismiss();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // getDimension returns pixels as a float and the cast truncates, so 600.7 becomes 600;
            // the size is applied in onStart, once the dialog and its window exist.
            int width = (int) getResources().getDimension(R.dimen.dialog_info_layout_width);
            int height = (int) getResources().getDimension(R.dimen.dialog_info_layout_height);
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base class runs first and clears its show flag, so a listener that shows the same
        // dialog again is not turned away by that flag.
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss();
        }
    }

    public interface OnDismissListener {
        void onDismiss();
    }
}
