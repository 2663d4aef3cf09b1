/*
 * Opens a Wi-Fi settings dialog for the network tapped in a list. The network list is swapped in
 * by updateList and indexed by tap position; the latest dialog is kept so hideDialog can close it.
 */
package de.valdario.viewneo.player.listeners;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;

import de.valdario.viewneo.player.dialogs.WifiSettingsDialog;
import de.valdario.viewneo.player.models.network.NetworkSetting;

import java.util.ArrayList;

public class SetupNetworkWifiItemClickListener implements AdapterView.OnItemClickListener {

    private final FragmentManager mFragmentManager;
    private ArrayList<NetworkSetting> mNetworkSettings;
    private WifiSettingsDialog mSettingsDialog;
    private final WifiSettingsDialog.WifiSettingsDialogListener mListener;

    public SetupNetworkWifiItemClickListener(FragmentManager fragmentManager, WifiSettingsDialog.WifiSettingsDialogListener listener) {
        mFragmentManager = fragmentManager;
        mListener = listener;
    }

    public void updateList(ArrayList<NetworkSetting> networkSettings) {
        mNetworkSettings = networkSettings;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mNetworkSettings != null && mNetworkSettings.size() > 0) {
            if (mListener != null) {
                mListener.onShowDialog();
            }
            // The listener is told first, then the list view is disabled so further taps are
            // blocked.
            parent.setEnabled(false);

            // Each tap builds a new dialog and replaces the stored reference, so hideDialog only
            // reaches the most recent one.
            mSettingsDialog = new WifiSettingsDialog();
            mSettingsDialog.setUp(mListener, mNetworkSettings.get(position), position);
            mSettingsDialog.show(mFragmentManager, "wifi_settings_dialog");
        }
    }

    public void hideDialog() {
        // Dismisses only when that dialog is currently visible; otherwise nothing happens.
        if (mSettingsDialog != null && mSettingsDialog.isVisible()) {
            mSettingsDialog.dismiss();
        }
    }
}
