/*
 * Shows a Wi-Fi connection dialog for one scanned network and reports the user's choice through
 * WifiSettingsDialogListener. setUp must be called before the view is built: onCreateView wires
 * the widgets only when a NetworkSetting has been supplied. The checkboxes and the IP-settings
 * spinner switch groups of table rows on and off, and the password watcher keeps the connect
 * button enabled only for passwords of a usable length. On connect, the entered values are written
 * into the same NetworkSetting object and handed back with the hotspot position. mIsButtonClicked
 * makes sure a cancel is reported only once, whichever way the dialog closes.
 */
package de.valdario.viewneo.player.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import de.valdario.viewneo.player.BuildConfig;
import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.models.network.NetworkSecurity;
import de.valdario.viewneo.player.models.network.NetworkSetting;

/**
 * Acts as its own listener for both buttons, both checkboxes and the spinner, so each callback
 * switches on the view id to tell the sources apart.
 */
public class WifiSettingsDialog extends BaseDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

    private static final String TAG = WifiSettingsDialog.class.getSimpleName();

    /**
     * WPA passphrases need at least 8 characters, so a secured network with a 7-character entry
     * keeps connect disabled and 8 characters enable it.
     */
    private final int WPA_PASSWORD_MIN_LENGTH = 8;

    /**
     * Receives connect and cancel results; every call site checks for null, so a dialog shown
     * without a listener still closes normally.
     */
    private WifiSettingsDialogListener mListener;
    /**
     * Supplied by setUp and changed in place when connect is pressed, so the caller's object
     * carries the password and any static IP values afterwards.
     */
    private NetworkSetting mNetworkSetting;

    private EditText mWifiPasswordEditText;
    private Spinner mWifiSettingsSpinner;
    private EditText mWifiIpAddressEditText;
    private EditText mWifiGatewayEditText;
    private EditText mWifiNetworkPrefixLengthEditText;
    private EditText mWifiDns1EditText;
    private EditText mWifiDns2EditText;
    private TableRow mWifiPasswordTableRow;
    private TableRow mWifiPasswordShowTableRow;
    private TableRow mWifiIpSettingsTableRow;
    private TableRow mWifiIpAddressTableRow;
    private TableRow mWifiGatewayTableRow;
    private TableRow mWifiNetworkPrefixLengthTableRow;
    private TableRow mWifiDns1TableRow;
    private TableRow mWifiDns2TableRow;

    /**
     * Set before any dismiss that has already reported a result, so onDismiss can tell a button or
     * back-key close from any other dismissal and avoid a second onCancelPressed.
     */
    private boolean mIsButtonClicked;
    /**
     * Opaque to this dialog: it stays -1 until setUp and is passed back unchanged to
     * onConnectPressed.
     */
    private int mHotSpotPosition = -1;

    /**
     * Stores what the dialog needs and clears the click flag, so a reused instance starts out
     * treating a dismissal as a cancel again.
     */
    public void setUp(WifiSettingsDialogListener listener, NetworkSetting networkSetting, int hotSpotPosition) {
        this.mListener = listener;
        this.mNetworkSetting = networkSetting;
        this.mHotSpotPosition = hotSpotPosition;

        this.mIsButtonClicked = false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0 = STYLE_NORMAL
        setStyle(0, R.style.DefaultDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Everything below depends on mNetworkSetting; without it the bare layout is returned and
        // none of the view fields are assigned.
        final View view = inflater.inflate(R.layout.dialog_wifi_settings, container);
        if (mNetworkSetting != null) {
            this.getDialog().setTitle(mNetworkSetting.ssid);
            this.getDialog().setCanceledOnTouchOutside(false);

            TextView signalText = (TextView) view.findViewById(R.id.dialog_wifi_signal_text);
            TextView securityText = (TextView) view.findViewById(R.id.dialog_wifi_security_text);

            int resId;
            // Maps the percentage to three labels, for example 80 or exactly 75 gives excellent,
            // 50 or exactly 35 gives good, and 20 gives bad.
            if (mNetworkSetting.signalStrengthInPercent >= 75) {
                resId = R.string.setup_network_wifi_signal_strength_excellent;
            } else if (mNetworkSetting.signalStrengthInPercent >= 35) {
                resId = R.string.setup_network_wifi_signal_strength_good;
            } else {
                resId = R.string.setup_network_wifi_signal_strength_bad;
            }

            signalText.setText(resId);
            securityText.setText(mNetworkSetting.getSecurityAsString(getContext()));

            mWifiPasswordEditText = (EditText) view.findViewById(R.id.dialog_wifi_password_edit);

            CheckBox wifiPasswordCheckbox = (CheckBox) view.findViewById(R.id.dialog_wifi_show_password_checkbox);
            CheckBox wifiAdvancedOptionsCheckbox = (CheckBox) view.findViewById(R.id.dialog_wifi_show_advanced_options_checkbox);

            wifiPasswordCheckbox.setOnCheckedChangeListener(this);
            wifiAdvancedOptionsCheckbox.setOnCheckedChangeListener(this);

            mWifiIpAddressEditText = (EditText) view.findViewById(R.id.dialog_wifi_ip_address_edit);
            mWifiGatewayEditText = (EditText) view.findViewById(R.id.dialog_wifi_gateway_edit);
            mWifiNetworkPrefixLengthEditText = (EditText) view.findViewById(R.id.dialog_wifi_network_prefix_length_edit);
            mWifiDns1EditText = (EditText) view.findViewById(R.id.dialog_wifi_dns1_edit);
            mWifiDns2EditText = (EditText) view.findViewById(R.id.dialog_wifi_dns2_edit);
            mWifiSettingsSpinner = (Spinner) view.findViewById(R.id.dialog_wifi_ip_settings_spinner);
            mWifiSettingsSpinner.setOnItemSelectedListener(this);

            mWifiPasswordTableRow = (TableRow) view.findViewById(R.id.dialog_wifi_password_table_row);
            mWifiPasswordShowTableRow = (TableRow) view.findViewById(R.id.dialog_wifi_password_show_table_row);
            mWifiIpSettingsTableRow = (TableRow) view.findViewById(R.id.dialog_wifi_ip_settings_table_row);
            mWifiIpAddressTableRow = (TableRow) view.findViewById(R.id.dialog_wifi_ip_address_table_row);
            mWifiGatewayTableRow = (TableRow) view.findViewById(R.id.dialog_wifi_gateway_table_row);
            mWifiNetworkPrefixLengthTableRow = (TableRow) view.findViewById(R.id.dialog_wifi_network_prefix_length_table_row);
            mWifiDns1TableRow = (TableRow) view.findViewById(R.id.dialog_wifi_dns1_table_row);
            mWifiDns2TableRow = (TableRow) view.findViewById(R.id.dialog_wifi_dns2_table_row);

            final Button connectButton = (Button) view.findViewById(R.id.dialog_wifi_connect_button);
            final Button cancelButton = (Button) view.findViewById(R.id.dialog_wifi_cancel_button);

            connectButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);

            // Re-checks the password length on every edit; for open networks the watcher changes
            // nothing, so the button's enabled state comes only from the layout.
            mWifiPasswordEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // security 0 = open network, no password required
                    if (mNetworkSetting.security != NetworkSecurity.None) {
                        connectButton.setEnabled(s.length() >= WPA_PASSWORD_MIN_LENGTH);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Open networks hide the password rows and skip the length check; secured networks set
            // the button's starting state from any text already in the field.
            if (mNetworkSetting.security == NetworkSecurity.None) {
                hidePasswordField();
            } else {
                connectButton.setEnabled(mWifiPasswordEditText.getText().toString().length() >= WPA_PASSWORD_MIN_LENGTH);
            }

            // Debug builds prefill the password and move the cursor to its end; setText fires the
            // watcher, so the connect button is updated too.
            if (BuildConfig.DEBUG_MODE) {
                mWifiPasswordEditText.setText("wifi-password-placeholder");
                mWifiPasswordEditText.setSelection(mWifiPasswordEditText.getText().length());
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on every resume so the back key is handled here. Consuming both key-down and
        // key-up with true stops the default back handling, while the cancel runs only on
        // key-down.
        this.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Set before dismiss so the onDismiss that follows does not report a
                        // second cancel.
                        mIsButtonClicked = true;
                        dismiss();

                        if (mListener != null) {
                            mListener.onCancelPressed();
                        }
                    }

                    return true;
                }

                return false;
            }
        });
    }

    private void hidePasswordField() {
        this.mWifiPasswordTableRow.setVisibility(View.GONE);
        // The password row is removed from layout, while the show-password row stays INVISIBLE and
        // so still takes up its space.
        this.mWifiPasswordShowTableRow.setVisibility(View.INVISIBLE);
    }

    private void showAdvancedOptions() {
        this.mWifiIpSettingsTableRow.setVisibility(View.VISIBLE);
    }

    private void hideAdvancedOptions() {
        // Hides the IP rows first, and that also resets the spinner, so closing the advanced
        // options always falls back to the first spinner entry.
        this.hideIpOptions();
        this.mWifiIpSettingsTableRow.setVisibility(View.GONE);
    }

    private void showIpOptions() {
        this.mWifiIpAddressTableRow.setVisibility(View.VISIBLE);
        this.mWifiGatewayTableRow.setVisibility(View.VISIBLE);
        this.mWifiNetworkPrefixLengthTableRow.setVisibility(View.VISIBLE);
        this.mWifiDns1TableRow.setVisibility(View.VISIBLE);
        this.mWifiDns2TableRow.setVisibility(View.VISIBLE);
    }

    private void hideIpOptions() {
        // Resetting to position 0 means a later connect treats the network as non-static. The
        // spinner may call onItemSelected again, which only hides the same rows once more.
        this.mWifiSettingsSpinner.setSelection(0);
        this.mWifiIpAddressTableRow.setVisibility(View.GONE);
        this.mWifiGatewayTableRow.setVisibility(View.GONE);
        this.mWifiNetworkPrefixLengthTableRow.setVisibility(View.GONE);
        this.mWifiDns1TableRow.setVisibility(View.GONE);
        this.mWifiDns2TableRow.setVisibility(View.GONE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.dialog_wifi_show_password_checkbox:
                if (isChecked) {
                    mWifiPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    mWifiPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Changing the input type can move the cursor, so it is put back at the end of the
                // text.
                mWifiPasswordEditText.setSelection(mWifiPasswordEditText.getText().length());
                break;
            case R.id.dialog_wifi_show_advanced_options_checkbox:
                if (isChecked) {
                    showAdvancedOptions();
                } else {
                    hideAdvancedOptions();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Set before the listener runs and before dismiss, so onDismiss skips its fallback cancel.
        mIsButtonClicked = true;

        switch (v.getId()) {
            case R.id.dialog_wifi_cancel_button:
                if (mListener != null) {
                    mListener.onCancelPressed();
                }
                break;
            case R.id.dialog_wifi_connect_button:
                mNetworkSetting.password = mWifiPasswordEditText.getText().toString();
                // Any spinner position other than 0 counts as static. Otherwise ip, gateway, DNS
                // and prefix length are left as they were on the NetworkSetting.
                mNetworkSetting.isStatic = mWifiSettingsSpinner.getSelectedItemPosition() != 0;
                if (mNetworkSetting.isStatic) {
                    mNetworkSetting.ip = mWifiIpAddressEditText.getText().toString();
                    mNetworkSetting.gateway = mWifiGatewayEditText.getText().toString();
                    mNetworkSetting.dns1 = mWifiDns1EditText.getText().toString();
                    mNetworkSetting.dns2 = mWifiDns2EditText.getText().toString();

                    // Defaults to 24. An empty field keeps 24, "16" gives 16, and text that does
                    // not parse, such as "abc", throws, is logged, and also leaves 24.
                    int networkPrefixLength = 24;
                    try {
                        String npl = mWifiNetworkPrefixLengthEditText.getText().toString();
                        if (!npl.isEmpty()) {
                            networkPrefixLength = Integer.parseInt(npl);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mNetworkSetting.networkPrefixLength = networkPrefixLength;
                }

                if (mListener != null) {
                    mListener.onConnectPressed(mNetworkSetting, mHotSpotPosition);
                }
                break;
            default:
                break;
        }
        // Runs for every clicked view, including ids that matched no case.
        this.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Only a dismissal that did not come from a button or the back key, such as one triggered
        // from code, is reported as a cancel here.
        if (!mIsButtonClicked) {
            if (mListener != null) {
                mListener.onCancelPressed();
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.dialog_wifi_ip_settings_spinner:
                if (position == 0) {
                    this.hideIpOptions();
                } else {
                    // The soft keyboard is closed before the static IP rows appear. If anything in
                    // this block throws, the exception is logged and the rows stay hidden.
                    try {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mWifiPasswordEditText.getWindowToken(), 0);

                        this.showIpOptions();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Losing the selection is treated like choosing the first entry.
        switch (parent.getId()) {
            case R.id.dialog_wifi_ip_settings_spinner:
                this.hideIpOptions();
                break;
        }
    }

    /**
     * Callbacks for the dialog's owner. onConnectPressed gets the NetworkSetting from setUp,
     * already filled in, together with its hotspot position.
     */
    public interface WifiSettingsDialogListener {
        void onShowDialog();

        void onConnectPressed(NetworkSetting networkSetting, int hotSpotPosition);

        void onCancelPressed();
    }
}
