/*
 * Shows the settings dialog for one Wi-Fi network held in the inherited mNetworkSetting and writes
 * the user's choices back into it. onCreateView fills the signal and security labels, wires the
 * checkboxes, the IP spinner and both buttons to this fragment, and gates the connect button on
 * password length. The checkboxes and spinner then toggle table-row visibility through the
 * show/hide helpers. The connect button copies the password and, when the spinner is off position
 * 0, the static IP fields into the setting, then reports result 8. Cancel reports -1. When
 * mNetworkSetting is null at creation, no view is looked up and no listener is wired.
 */
package de.valdario.viewneo.player.fragments.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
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

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.models.network.NetworkSecurity;

public class DialogWifiSettingsFragment extends DialogBaseSettingsFragment
        implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemSelectedListener {

    private static final String TAG = DialogWifiSettingsFragment.class.getSimpleName();

    private TableRow mWifiPasswordTableRow;
    private TableRow mWifiPasswordShowTableRow;
    private EditText mWifiPasswordEditText;
    private TableRow mWifiIpSettingsTableRow;
    private TableRow mWifiIpAddressTableRow;
    private TableRow mWifiGatewayTableRow;
    private TableRow mWifiNetworkPrefixLengthTableRow;
    private TableRow mWifiDns1TableRow;
    private TableRow mWifiDns2TableRow;

    private EditText mWifiIpAddressEditText;
    private EditText mWifiGatewayEditText;
    private EditText mWifiNetworkPrefixLengthEditText;
    private EditText mWifiDns1EditText;
    private EditText mWifiDns2EditText;
    private Spinner mWifiSettingsSpinner;

    /**
     * Minimum password length for enabling connect. It applies to every security type except
     * NetworkSecurity.None, not only WPA.
     */
    private final int WPA_PASSWORD_MIN_LENGTH = 8;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_settings_wifi_settings, container, false);

        // Every field and listener below is set only inside this block, so the handlers and
        // helpers rely on a non-null setting at creation time.
        if (mNetworkSetting != null) {
            TextView signalStrengthText = (TextView) view.findViewById(R.id.dialog_wifi_signal_text);
            TextView securityText = (TextView) view.findViewById(R.id.dialog_wifi_security_text);

            int signalStrengthStringId;
            // Maps the percentage to one of three labels: 75 and above is excellent, 35 to 74 is
            // good, below 35 is bad; for example 50 fails the first test and passes the second,
            // giving good.
            if (mNetworkSetting.signalStrengthInPercent >= 75) {
                signalStrengthStringId = R.string.setup_network_wifi_signal_strength_excellent;
            } else if (mNetworkSetting.signalStrengthInPercent >= 35) {
                signalStrengthStringId = R.string.setup_network_wifi_signal_strength_good;
            } else {
                signalStrengthStringId = R.string.setup_network_wifi_signal_strength_bad;
            }

            signalStrengthText.setText(signalStrengthStringId);
            securityText.setText(mNetworkSetting.getSecurityAsString(getContext()));

            mWifiPasswordEditText = (EditText) view.findViewById(R.id.dialog_wifi_password_edit);
            CheckBox showPassCheckBox = (CheckBox) view.findViewById(R.id.dialog_wifi_show_password_checkbox);
            CheckBox showOptionsCheckBox = (CheckBox) view.findViewById(R.id.dialog_wifi_show_advanced_options_checkbox);
            showPassCheckBox.setOnCheckedChangeListener(this);
            showOptionsCheckBox.setOnCheckedChangeListener(this);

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

            // We declare it a final element, because we need to access this view in the
            // password TextChangedListener anonymous class below.
            final Button connectButton = (Button) view.findViewById(R.id.dialog_wifi_connect_button);
            Button cancelButton = (Button) view.findViewById(R.id.dialog_wifi_cancel_button);
            connectButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);

            // Re-evaluates connect on every edit. With a 7-character password connect stays
            // disabled, and typing an eighth character enables it.
            mWifiPasswordEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Open networks skip the length check, so their connect button keeps whatever
                    // enabled state it already has.
                    if (mNetworkSetting.security != NetworkSecurity.None) {
                        connectButton.setEnabled(s.length() >= WPA_PASSWORD_MIN_LENGTH);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // The watcher fires only on later edits, so the initial enabled state is set here from
            // the text already in the field.
            if (mNetworkSetting.security == NetworkSecurity.None) {
                hidePasswordField();
            } else {
                connectButton.setEnabled(mWifiPasswordEditText.getText().toString().length() >= WPA_PASSWORD_MIN_LENGTH);
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The password row is removed from the layout, while the show-password row keeps its space but
     * is not drawn.
     */
    private void hidePasswordField() {
        mWifiPasswordTableRow.setVisibility(View.GONE);
        mWifiPasswordShowTableRow.setVisibility(View.INVISIBLE);
    }

    private void showAdvancedOptions() {
        mWifiIpSettingsTableRow.setVisibility(View.VISIBLE);
    }

    /**
     * Resets the IP mode through hideIpOptions before hiding its row, so unticking advanced
     * options also puts the spinner back on position 0 and a later connect saves a non-static
     * setting.
     */
    private void hideAdvancedOptions() {
        hideIpOptions();
        mWifiIpSettingsTableRow.setVisibility(View.GONE);
    }

    private void showIpOptions() {
        mWifiIpAddressTableRow.setVisibility(View.VISIBLE);
        mWifiGatewayTableRow.setVisibility(View.VISIBLE);
        mWifiNetworkPrefixLengthTableRow.setVisibility(View.VISIBLE);
        mWifiDns1TableRow.setVisibility(View.VISIBLE);
        mWifiDns2TableRow.setVisibility(View.VISIBLE);
    }

    private void hideIpOptions() {
        // Position 0 is the mode onClick treats as not static, so hidden IP rows always pair with
        // that selection.
        mWifiSettingsSpinner.setSelection(0);

        mWifiIpAddressTableRow.setVisibility(View.GONE);
        mWifiGatewayTableRow.setVisibility(View.GONE);
        mWifiNetworkPrefixLengthTableRow.setVisibility(View.GONE);
        mWifiDns1TableRow.setVisibility(View.GONE);
        mWifiDns2TableRow.setVisibility(View.GONE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        switch (id) {
            case R.id.dialog_wifi_show_password_checkbox:
                if (isChecked) {
                    mWifiPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    mWifiPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Moves the cursor back to the end of the text after the input type switch.
                mWifiPasswordEditText.setSelection(mWifiPasswordEditText.getText().length());
                break;

            case R.id.dialog_wifi_show_advanced_options_checkbox:
                if (isChecked) {
                    showAdvancedOptions();
                } else {
                    hideAdvancedOptions();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.dialog_wifi_connect_button:
                // The password is copied for every security type, including open networks where
                // the field is hidden.
                mNetworkSetting.password = mWifiPasswordEditText.getText().toString();
                // Any spinner position other than 0 counts as static. The IP fields below are
                // copied only then, so values typed in a hidden section are not saved.
                mNetworkSetting.isStatic = mWifiSettingsSpinner.getSelectedItemPosition() != 0;

                if (mNetworkSetting.isStatic) {
                    mNetworkSetting.ip = mWifiIpAddressEditText.getText().toString();
                    mNetworkSetting.gateway = mWifiGatewayEditText.getText().toString();
                    mNetworkSetting.dns1 = mWifiDns1EditText.getText().toString();
                    mNetworkSetting.dns2 = mWifiDns2EditText.getText().toString();

                    int npl;
                    try {
                        // A blank or non-numeric prefix such as "" or "abc" makes parseInt throw,
                        // and the catch stores 24 in its place.
                        npl = Integer.parseInt(mWifiNetworkPrefixLengthEditText.getText().toString());
                    } catch (Exception e) {
                        npl = 24;
                        e.printStackTrace();
                    }
                    mNetworkSetting.networkPrefixLength = npl;
                }
                // Result 8 is the same number as SetupBaseFragment.RESULT_CONNECTED, and the -1
                // for cancel matches RESULT_NOT_CONNECTED.
                onFragmentResult(this, 8);
                break;

            case R.id.dialog_wifi_cancel_button:
                onFragmentResult(this, -1);
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int pid = parent.getId();
        switch (pid) {
            case R.id.dialog_wifi_ip_settings_spinner:
                if (position == 0) {
                    hideIpOptions();
                } else {
                    try {
                        // Hides the soft keyboard using the password field's window token before
                        // the extra rows are shown. An exception here is caught and also skips
                        // showIpOptions, so the rows stay hidden.
                        InputMethodManager manager = (InputMethodManager)
                                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        manager.hideSoftInputFromWindow(mWifiPasswordEditText.getWindowToken(), 0);

                        showIpOptions();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        int id = parent.getId();
        switch (id) {
            case R.id.dialog_wifi_ip_settings_spinner:
                // Treats losing the selection like choosing position 0 and hides the static
                // fields.
                hideIpOptions();
                break;
            default:
                break;
        }
    }
}
