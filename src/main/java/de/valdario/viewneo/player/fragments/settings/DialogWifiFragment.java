/*
 * Wi-Fi page of the settings dialog: it scans for networks through NetworkService, lists them, and
 * tries to connect to the one the user confirms. onResume turns Wi-Fi on and registers for scan
 * results and network state changes, and onPause unregisters both. onConnectPressed disables the
 * list, starts a connection and starts a 30-second timer. Either a connected state change, which
 * also saves the setting, or the end of the timer re-enables the list.
 */
package de.valdario.viewneo.player.fragments.settings;

import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.adapter.WifiListAdapter;
import de.valdario.viewneo.player.dialogs.WifiSettingsDialog;
import de.valdario.viewneo.player.listeners.DialogSettingsWifiItemClickListener;
import de.valdario.viewneo.player.models.network.NetworkSetting;
import de.valdario.viewneo.player.services.NetworkService;
import de.valdario.viewneo.player.utilities.Logger;
import de.valdario.viewneo.player.views.FontButton;
import de.valdario.viewneo.player.views.FontTextView;

import java.util.ArrayList;

public class DialogWifiFragment extends DialogBaseSettingsFragment implements NetworkService.NetworkStateChangedListener, NetworkService.WifiNetworkListener, WifiSettingsDialog.WifiSettingsDialogListener {

    private static final String TAG = DialogWifiFragment.class.getSimpleName();

    private final NetworkService mNetworkService;

    private CountDownTimer mCountDownTimer;

    private ListView mWifiListView;
    private WifiListAdapter mWifiListAdapter;
    private FontTextView mWifiSearchingTextView;
    private DialogSettingsWifiItemClickListener mSetupNetworkWifiItemClickListener;
    /**
     * Hides the inherited mNetworkSetting. This field holds the network last passed to
     * onConnectPressed, while getNetworkSetting() still returns the base field.
     */
    private NetworkSetting mNetworkSetting;

    public DialogWifiFragment() {
        mNetworkService = NetworkService.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_settings_wifi, container, false);

        mWifiSearchingTextView = view.findViewById(R.id.dialog_settings_searching_wifi_text);
        mWifiListView = view.findViewById(R.id.dialog_settings_wifi_list);

        mSetupNetworkWifiItemClickListener = new DialogSettingsWifiItemClickListener(this);
        mWifiListAdapter = new WifiListAdapter(getActivity(), new ArrayList<>());
        mWifiListView.setOnItemClickListener(mSetupNetworkWifiItemClickListener);
        mWifiListView.setAdapter(mWifiListAdapter);

        FontButton backButton = view.findViewById(R.id.dialog_settings_wifi_back_button);
        backButton.setOnClickListener((View v) -> onFragmentResult(this, -1));

        // Runs for 30000 ms with 1000 ms ticks, but only onFinish acts. It marks the clicked entry
        // as failed, re-enables the list and, 3000 ms later, clears the error state from the
        // adapter.
        mCountDownTimer = new CountDownTimer(30 * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                // not used
            }

            public void onFinish() {
                mWifiListAdapter.setConnectionError();
                mWifiListAdapter.notifyDataSetChanged();
                mWifiListView.setEnabled(true);
                // Handler() binds to the looper of the thread running onFinish, so the delayed
                // reset runs on that same thread.
                Handler h = new Handler();
                Runnable r = () -> {
                    mWifiListAdapter.reset();
                    mWifiListAdapter.notifyDataSetChanged();
                };
                h.postDelayed(r, 3000);
            }
        };

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any clicked or error state left from an earlier visit before a new scan starts.
        if (mWifiListAdapter != null) {
            mWifiListAdapter.reset();
        }

        if (!mNetworkService.isWifiEnabled()) {
            mNetworkService.enableWifi();
        }

        // The list stays hidden behind the searching text until the first non-empty scan result
        // arrives.
        mWifiSearchingTextView.setText(R.string.setup_network_wifi_searching);
        mWifiSearchingTextView.setVisibility(View.VISIBLE);
        mWifiListView.setVisibility(View.GONE);

        mNetworkService.addWifiNetworkListener(getContext(), this);
        mNetworkService.addNetworkStateChangedListener(getContext(), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling the timer stops onFinish from touching the adapter while the page is paused.
        // The listeners are removed to match the registrations made in onResume.
        mCountDownTimer.cancel();
        if (mWifiListAdapter != null) {
            mWifiListAdapter.reset();
        }
        mNetworkService.removeNetworkStateChangedListener(getContext(), this);
        mNetworkService.removeWifiNetworkListener(getContext(), this);
    }

    @Override
    public void onNetworkStateChanged(NetworkInfo networkInfo) {
        // Only a connected state counts. It ends the timeout and stores the setting chosen in
        // onConnectPressed.
        if (networkInfo != null && networkInfo.isConnected()) {
            mCountDownTimer.cancel();
            mWifiListView.setEnabled(true);
            mNetworkService.saveNetworkSettings(mNetworkSetting);
        }
    }

    @Override
    public void onNewWifiNetworksAvailable(ArrayList<NetworkSetting> networkSettings) {
        for (int i = 0; i < networkSettings.size(); i++) {
            Logger.d(TAG, i + ": " + networkSettings.get(i).ssid);
        }
        // The click listener receives every result, even an empty one. The adapter is updated only
        // when networks were found, so an empty scan keeps the previous entries and only changes
        // the text.
        mSetupNetworkWifiItemClickListener.updateList(networkSettings);
        if (networkSettings.size() > 0) {
            mWifiListAdapter.updateList(networkSettings);
            mWifiSearchingTextView.setVisibility(View.GONE);
            mWifiListView.setVisibility(View.VISIBLE);
        } else {
            mWifiSearchingTextView.setText(R.string.setup_network_wifi_no_networks);
        }
    }

    @Override
    public void onConnectPressed(NetworkSetting networkSetting, int position) {
        // Stores the position in the inherited field and disables the list, so no second network
        // can be picked until the attempt ends.
        mOnItemClickPosition = position;
        mWifiListAdapter.setClickedPosition(networkSetting, position);
        mWifiListView.setEnabled(false);
        mWifiListAdapter.notifyDataSetChanged();
        Logger.d(TAG, networkSetting.ssid);
        this.mNetworkSetting = networkSetting;
        mNetworkService.connectToWifiNetwork(networkSetting);
        mCountDownTimer.start();
    }

    @Override
    public void onCancelPressed() {
        // Aborts the timeout and restores the list without waiting for a state change.
        mCountDownTimer.cancel();
        if (mWifiListAdapter != null) {
            mWifiListAdapter.reset();
        }
        mWifiListView.setEnabled(true);
    }

    @Override
    public void onShowDialog() {
        mWifiListAdapter.resetClickedPosition();
    }
}
