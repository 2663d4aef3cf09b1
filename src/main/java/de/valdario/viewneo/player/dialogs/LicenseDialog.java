/*
 * Dialog that shows the licenses of bundled libraries in a WebView. onCreateView makes the window
 * title-less and transparent, then builds one HTML fragment per library through the inner License
 * class. It joins those fragments, inserts them into an HTML template read from the assets, and
 * loads the result. onStart sizes the window from dimension resources, and the close button
 * dismisses the dialog.
 */
package de.valdario.viewneo.player.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import de.valdario.viewneo.player.BuildConfig;
import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.services.FileSystemService;
import de.valdario.viewneo.player.views.FontButton;
import de.valdario.viewneo.player.views.FontTextView;

import java.util.ArrayList;

public class LicenseDialog extends BaseDialog {

    private final static String TAG = LicenseDialog.class.getSimpleName();

    /**
     * addLicenses fills this list, and the entries are joined in list order, so the order of the
     * add calls is the order shown.
     */
    private final ArrayList<String> mLicenses = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_info, container);

        // Set transparent background without title for this dialog
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside does not close the dialog, but the back key still cancels it.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(true);
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Set header
        FontTextView headerText = (FontTextView) view.findViewById(R.id.dialog_info_header_text);
        headerText.setText(R.string.dialog_info_open_source_button);

        // Set licence text
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && BuildConfig.DEBUG_MODE) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        addLicenses();

        // The HTML fragments are concatenated in the order addLicenses added them.
        String licences = "";
        for (String license : mLicenses) {
            licences += license;
        }

        String htmlBase = FileSystemService.readFileContentFromAssets(getContext(), "docs/licenses_base.html");
        // The template is used as a format string: the joined license HTML replaces its first
        // placeholder, and any literal percent sign in it must be written as %%.
        String html = String.format(htmlBase, licences);

        // Fill license WebView
        WebView licenseTextView = (WebView) view.findViewById(R.id.dialog_info_content_text);
        // A null base URL and a null history URL are passed, and the string is loaded as UTF-8
        // HTML.
        licenseTextView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        // Set close button
        FontButton closeButton = (FontButton) view.findViewById(R.id.dialog_info_close_button);
        closeButton.setOnHoverListener(getDefaultOnHoverListener());
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                LicenseDialog.this.dismiss();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null) {

            // getDimension returns pixels as a float, and the cast drops the fraction. The size is
            // applied in onStart, once getDialog and its window are available.
            int width = (int) getResources().getDimension(R.dimen.dialog_info_layout_width);
            int height = (int) getResources().getDimension(R.dimen.dialog_info_layout_height);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setLayout(width, height);
            }
        }
    }

    // --------------------------------------------------------
    // Licenses
    // --------------------------------------------------------

    private void addLicenses() {
        // Each entry pairs a library name string with one or more raw text resources. Several
        // resources are joined in the order given.
        mLicenses.add(new License(getString(R.string.license_android_processes),
                R.raw.license_apache2)
                .toHtml());

        mLicenses.add(new License(getString(R.string.license_android_volley),
                R.raw.license_android_volley_copyright, R.raw.license_apache2)
                .toHtml());

        mLicenses.add(new License(getString(R.string.license_crosswalk),
                R.raw.license_crosswalk)
                .toHtml());

        mLicenses.add(new License(getString(R.string.license_glide),
                R.raw.license_bsd_glide)
                .toHtml());

        mLicenses.add(new License(getString(R.string.license_google_gson),
                R.raw.license_gson_copyright, R.raw.license_apache2)
                .toHtml());

        mLicenses.add(new License(getString(R.string.license_earl),
                R.raw.license_lgpl_3)
                .toHtml());

        mLicenses.add(new License(getString(R.string.license_event_bus),
                R.raw.license_event_bus_copyright, R.raw.license_apache2)
                .toHtml());

        mLicenses.add(new License(getString(R.string.license_joda_time),
                R.raw.license_apache2)
                .toHtml());

        mLicenses.add(new License(getString(R.string.license_hockey_sdk),
                R.raw.license_hockey_app, R.raw.license_apache2)
                .toHtml());

        mLicenses.add(new License(getString(R.string.license_nano_http),
                R.raw.license_nano_httpd)
                .toHtml());

        mLicenses.add(new License(getString(R.string.license_ok_http),
                R.raw.license_apache2)
                .toHtml());

        mLicenses.add(new License(getString(R.string.license_picasso),
                R.raw.license_picasso, R.raw.license_apache2)
                .toHtml());

        mLicenses.add(new License(getString(R.string.license_pkrss),
                R.raw.license_pkrss, R.raw.license_apache2)
                .toHtml());

        mLicenses.add(new License(getString(R.string.license_root_tools),
                R.raw.license_root_tools)
                .toHtml());

        mLicenses.add(new License(getString(R.string.license_smooth_progress_bar),
                R.raw.license_apache2)
                .toHtml());

        mLicenses.add(new License(getString(R.string.license_usb_serial),
                R.raw.license_mit_usb_serial, R.raw.license_mit)
                .toHtml());
    }

    /**
     * Non-static so it can call the dialog's getContext to read raw resources, which means it can
     * only be built while the dialog is attached.
     */
    private class License {

        /**
         * The name becomes an h3 heading and the text goes in a pre block, which keeps the line
         * breaks and spacing of the raw files.
         */
        final String LIBRARY_NAME_TAG = "<h3>%1$s</h3>\n";
        final String LICENSE_TEXT_TAG = "<pre>%1$s</pre>\n";

        private final String libraryName;
        private String licenseText;

        License(String libraryName, int... licenseTextResIds) {
            this.libraryName = libraryName;
            this.licenseText = "";

            // Texts are separated by two line breaks. Ids (a, b) give "textA<br/><br/>textB", a
            // single id gives its text alone, and no ids leave the text empty.
            for (int i = 0; i < licenseTextResIds.length; i++) {
                if (i > 0) {
                    licenseText += "<br/><br/>";
                }
                licenseText += FileSystemService.readFileContentFromRaw(getContext(), licenseTextResIds[i]);
            }
        }

        String toHtml() {
            // The result is the heading followed by the preformatted block, for example
            // "<h3>Name</h3>\n<pre>text</pre>\n".
            String libraryName = String.format(LIBRARY_NAME_TAG, this.libraryName);
            String licenseText = String.format(LICENSE_TEXT_TAG, this.licenseText);
            return libraryName + licenseText;
        }
    }
}
