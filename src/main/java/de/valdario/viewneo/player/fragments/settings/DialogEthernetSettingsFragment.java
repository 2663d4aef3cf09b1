/*
 * Edits the Ethernet IP settings of the inherited NetworkSetting. A spinner chooses between
 * position 0 (not static, IP rows hidden) and any other position (static, rows shown).
 * onCreateView fills the widgets from the setting, the spinner listener toggles the table rows,
 * and the save button writes the field values back and reports a result to the container. The
 * setting object is changed in place, so whoever passed it in sees the edits.
 */
package de.valdario.viewneo.player.fragments.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableRow;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.views.ClearingEditText;

public class DialogEthernetSettingsFragment extends DialogBaseSettingsFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private static final String TAG = DialogEthernetSettingsFragment.class.getSimpleName();

    private TableRow mEthernetIpAddressTableRow;
    private TableRow mEthernetGatewayTableRow;
    private TableRow mEthernetNetworkPrefixLengthTableRow;
    private TableRow mEthernetDns1TableRow;
    private TableRow mEthernetDns2TableRow;

    private Spinner mEthernetSettingsSpinner;

    private ClearingEditText mEthernetIpAddressEditText;
    private ClearingEditText mEthernetGatewayEditText;
    private ClearingEditText mEthernetNetworkPrefixLengthEditText;
    private ClearingEditText mEthernetDns1EditText;
    private ClearingEditText mEthernetDns2EditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_settings_ethernet_settings, container, false);

        mEthernetSettingsSpinner = view.findViewById(R.id.dialog_ethernet_ip_settings_spinner);
        mEthernetSettingsSpinner.setOnItemSelectedListener(this);

        mEthernetIpAddressEditText = view.findViewById(R.id.dialog_ethernet_ip_address_edit);
        mEthernetGatewayEditText = view.findViewById(R.id.dialog_ethernet_gateway_edit);
        mEthernetNetworkPrefixLengthEditText = view.findViewById(R.id.dialog_ethernet_network_prefix_length_edit);
        mEthernetDns1EditText = view.findViewById(R.id.dialog_ethernet_dns1_edit);
        mEthernetDns2EditText = view.findViewById(R.id.dialog_ethernet_dns2_edit);

        mEthernetIpAddressTableRow = view.findViewById(R.id.dialog_ethernet_ip_address_table_row);
        mEthernetGatewayTableRow = view.findViewById(R.id.dialog_ethernet_gateway_table_row);
        mEthernetNetworkPrefixLengthTableRow = view.findViewById(R.id.dialog_ethernet_network_prefix_length_table_row);
        mEthernetDns1TableRow = view.findViewById(R.id.dialog_ethernet_dns1_table_row);
        mEthernetDns2TableRow = view.findViewById(R.id.dialog_ethernet_dns2_table_row);

        // Without a setting, the layout defaults are kept. Position 1 stands for static. A prefix
        // length of 0 or less leaves that field empty rather than showing 0.
        if (mNetworkSetting != null) {
            mEthernetSettingsSpinner.setSelection(mNetworkSetting.isStatic ? 1 : 0);
            mEthernetIpAddressEditText.setText(mNetworkSetting.ip);
            mEthernetGatewayEditText.setText(mNetworkSetting.gateway);
            if (mNetworkSetting.networkPrefixLength > 0) {
                mEthernetNetworkPrefixLengthEditText.setText(String.valueOf(mNetworkSetting.networkPrefixLength));
            }
            mEthernetDns1EditText.setText(mNetworkSetting.dns1);
            mEthernetDns2EditText.setText(mNetworkSetting.dns2);
        }

        Button saveSettingsButton = view.findViewById(R.id.dialog_ethernet_save_settings_button);
        Button cancelButton = view.findViewById(R.id.dialog_ethernet_cancel_button);

        saveSettingsButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        return view;
    }

    private void showIpOptions() {
        mEthernetIpAddressTableRow.setVisibility(View.VISIBLE);
        mEthernetGatewayTableRow.setVisibility(View.VISIBLE);
        mEthernetNetworkPrefixLengthTableRow.setVisibility(View.VISIBLE);
        mEthernetDns1TableRow.setVisibility(View.VISIBLE);
        mEthernetDns2TableRow.setVisibility(View.VISIBLE);
    }

    private void hideIpOptions() {
        // Forces the spinner back to position 0 so the selection matches the hidden rows, also
        // when this is called from onNothingSelected.
        mEthernetSettingsSpinner.setSelection(0);

        mEthernetIpAddressTableRow.setVisibility(View.GONE);
        mEthernetGatewayTableRow.setVisibility(View.GONE);
        mEthernetNetworkPrefixLengthTableRow.setVisibility(View.GONE);
        mEthernetDns1TableRow.setVisibility(View.GONE);
        mEthernetDns2TableRow.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_ethernet_cancel_button:
                onFragmentResult(this, -1);
                break;
            case R.id.dialog_ethernet_save_settings_button:
                // Any spinner position other than 0 counts as static. In the non-static case only
                // the flag changes, and the old ip, gateway, DNS and prefix values stay in the
                // setting.
                mNetworkSetting.isStatic = mEthernetSettingsSpinner.getSelectedItemPosition() != 0;
                if (mNetworkSetting.isStatic) {
                    mNetworkSetting.ip = mEthernetIpAddressEditText.getText().toString();
                    mNetworkSetting.gateway = mEthernetGatewayEditText.getText().toString();
                    mNetworkSetting.dns1 = mEthernetDns1EditText.getText().toString();
                    mNetworkSetting.dns2 = mEthernetDns2EditText.getText().toString();
                    // This default is used when the prefix field cannot be parsed. An empty field
                    // or text such as "24a" throws NumberFormatException, which is caught, so npl
                    // stays 24.
                    int npl = 24;
                    try {
                        npl = Integer.parseInt(mEthernetNetworkPrefixLengthEditText.getText().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mNetworkSetting.networkPrefixLength = npl;
                }
                // Save reports result code 8, while cancel reports -1.
                onFragmentResult(this, 8);
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        switch (adapterView.getId()) {
            case R.id.dialog_ethernet_ip_settings_spinner:
                // Position 0 hides the static IP rows, and any other position shows them.
                if (i == 0) {
                    hideIpOptions();
                } else {
                    showIpOptions();
                }
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        switch (adapterView.getId()) {
            case R.id.dialog_ethernet_ip_settings_spinner:
                // With nothing selected, the page falls back to the non-static layout.
                hideIpOptions();
                break;
        }
    }

}
