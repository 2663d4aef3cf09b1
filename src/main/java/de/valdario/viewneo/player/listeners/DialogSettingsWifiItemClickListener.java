/*
 * Turns a tap in a Wi-Fi list into a selection on a settings fragment: it stores the tapped
 * network and its position there, then reports result code 8 to the fragment itself.
 */
package de.valdario.viewneo.player.listeners;

import android.view.View;
import android.widget.AdapterView;

import de.valdario.viewneo.player.fragments.settings.DialogBaseSettingsFragment;
import de.valdario.viewneo.player.models.network.NetworkSetting;

import java.util.ArrayList;

public class DialogSettingsWifiItemClickListener implements AdapterView.OnItemClickListener {

    private final DialogBaseSettingsFragment mSettingsFragment;
    private ArrayList<NetworkSetting> mNetworkSettings;

    public DialogSettingsWifiItemClickListener(DialogBaseSettingsFragment settingsFragment) {
        mSettingsFragment = settingsFragment;
    }

    /**
     * Keeps the given list reference as is; its order must match the adapter rows, since taps
     * index it by position.
     */
    public void updateList(ArrayList<NetworkSetting> networkSettings) {
        mNetworkSettings = networkSettings;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mNetworkSettings != null && mNetworkSettings.size() > 0 && mSettingsFragment != null) {
            mSettingsFragment.setNetworkSetting(mNetworkSettings.get(position));
            mSettingsFragment.setOnItemClickPosition(position);
            mSettingsFragment.onFragmentResult(mSettingsFragment, 8);
        }
    }
}
