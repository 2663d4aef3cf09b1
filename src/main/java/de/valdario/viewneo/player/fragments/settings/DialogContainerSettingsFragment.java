/*
 * Top settings menu page with three entries and a cancel button. Each one reports a fixed result
 * code through onFragmentResult, so the container can open the Android, Wi-Fi or Ethernet page, or
 * close the dialog with -1.
 */
package de.valdario.viewneo.player.fragments.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.views.FontButton;

public class DialogContainerSettingsFragment extends DialogBaseSettingsFragment implements View.OnClickListener {

    private static final String TAG = DialogContainerSettingsFragment.class.getSimpleName();

    /**
     * Result codes passed to the container; cancel uses -1 instead.
     */
    public static final int ANDROID_SETTINGS = 10;
    public static final int WIFI_SETTINGS = 11;
    public static final int ETHERNET_SETTINGS = 12;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_settings_menu, container, false);

        LinearLayout settingsButton = view.findViewById(R.id.dialog_settings_settings_button_container);
        LinearLayout wifiSettingsButton = view.findViewById(R.id.dialog_settings_wifi_settings_button_container);
        LinearLayout ethernetSettingsButton = view.findViewById(R.id.dialog_settings_ethernet_settings_button_container);

        settingsButton.setOnClickListener(this);
        wifiSettingsButton.setOnClickListener(this);
        ethernetSettingsButton.setOnClickListener(this);

        // The Ethernet entry is enabled only when the device config reports Ethernet as available.
        // A disabled view does not deliver clicks, so ETHERNET_SETTINGS is never sent in that
        // case.
        ethernetSettingsButton.setEnabled(DeviceInfoService.getDeviceConfig().network.ethernetIsAvailable);

        FontButton cancelButton = view.findViewById(R.id.dialog_settings_cancel_button);
        // The same listener handles all four views, and onClick tells them apart by view id.
        cancelButton.setOnClickListener(this);
        cancelButton.setOnHoverListener(mOnHoverListener);

        return view;
    }

    @Override
    public void onClick(View view) {
        // A click from any other id falls through the switch and sends nothing.
        switch (view.getId()) {
            case R.id.dialog_settings_settings_button_container:
                onFragmentResult(this, ANDROID_SETTINGS);
                break;
            case R.id.dialog_settings_wifi_settings_button_container:
                onFragmentResult(this, WIFI_SETTINGS);
                break;
            case R.id.dialog_settings_ethernet_settings_button_container:
                onFragmentResult(this, ETHERNET_SETTINGS);
                break;
            case R.id.dialog_settings_cancel_button:
                onFragmentResult(this, -1);
                break;
        }
    }
}
