/*
 * Wifi pane of the network setup step: it scans for networks, lists them and connects to the one
 * the user confirms in the settings dialog. onResume turns Wifi on if needed and registers for
 * scan results and network state changes. Pressing connect locks the list and starts a two-stage
 * timeout. After 30 s Wifi is reconnected; 10 s later the same setting is sent again and a second
 * 30 s timer starts, whose expiry marks the error, unlocks the list and shows a warning dialog. A
 * connected state report saves the chosen setting and reports success to the container. onPause
 * stops the timers, the pending retry and the listeners.
 */
package de.valdario.viewneo.player.fragments.setup;

import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.adapter.WifiListAdapter;
import de.valdario.viewneo.player.dialogs.WarningDialog;
import de.valdario.viewneo.player.dialogs.WifiSettingsDialog;
import de.valdario.viewneo.player.fragments.BaseFragment;
import de.valdario.viewneo.player.interfaces.setup.SetupNetworkContainer;
import de.valdario.viewneo.player.listeners.SetupNetworkWifiItemClickListener;
import de.valdario.viewneo.player.models.network.NetworkSetting;
import de.valdario.viewneo.player.services.NetworkService;
import de.valdario.viewneo.player.utilities.Logger;
import de.valdario.viewneo.player.views.FontTextView;

import java.util.ArrayList;

public class SetupNetworkWifiFragment extends BaseFragment implements NetworkService.NetworkStateChangedListener,
        NetworkService.WifiNetworkListener, WifiSettingsDialog.WifiSettingsDialogListener {
    private static final String TAG = SetupNetworkWifiFragment.class.getSimpleName();

    private FontTextView mWifiSearchingTextView;
    private ListView mWifiListView;
    private WifiListAdapter mWifiListAdapter;
    /**
     * Setting from the most recent connect press, saved on success and sent again on retry; it is
     * null until the first press.
     */
    private NetworkSetting mNetworkSetting;
    private CountDownTimer mFirstTimer, mEndTimer;
    /**
     * Bound to the main looper, so the delayed retry runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SetupNetworkWifiItemClickListener mSetupNetworkWifiItemClickListener;
    private SetupNetworkContainer mContainer;

    private final NetworkService mNetworkService = NetworkService.getInstance(getContext());
    /**
     * Built once in the constructor; dismissing it resets the adapter so the list can be used
     * again after a failed attempt.
     */
    private final WarningDialog mWarningDialog = new WarningDialog();

    public SetupNetworkWifiFragment() {
        WarningDialog.WarningDialogListener warningDialogListener = new WarningDialog.WarningDialogListener() {
            @Override
            public void onDismiss() {
                mWifiListAdapter.reset();
                mWifiListAdapter.notifyDataSetChanged();
            }
        };

        mWarningDialog.setUp(warningDialogListener,
                R.string.dialog_warning_connection_failed_header,
                R.string.dialog_warning_connection_wifi_failed_body,
                5);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_setup_network_wifi, container, false);

        mWifiSearchingTextView = (FontTextView) view.findViewById(R.id.setup_network_wifi_searching_text);
        mWifiListView = (ListView) view.findViewById(R.id.setup_network_wifi_list);
        mSetupNetworkWifiItemClickListener = new SetupNetworkWifiItemClickListener(getChildFragmentManager(), this);
        mWifiListView.setOnItemClickListener(mSetupNetworkWifiItemClickListener);

        mWifiListAdapter = new WifiListAdapter(getActivity(), new ArrayList<NetworkSetting>());
        mWifiListView.setAdapter(mWifiListAdapter);

        // Stage one of the timeout. Without a connected report within 30 s it reconnects Wifi,
        // waits 10 s, resends the setting and starts stage two, which makes the total wait before
        // the warning 30 + 10 + 30 = 70 s.
        mFirstTimer = new CountDownTimer(30000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                Logger.d(TAG, "First timer: Timeout in " + millisUntilFinished / 1000 + " seconds");
            }

            @Override
            public void onFinish() {
                mNetworkService.reconnectWifi();

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mNetworkService.connectToWifiNetwork(mNetworkSetting);
                        mEndTimer.start();
                    }
                }, 10000);
            }
        };

        mEndTimer = new CountDownTimer(30000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                Logger.d(TAG, "End timer: Timeout in " + millisUntilFinished / 1000 + " seconds");
            }

            @Override
            public void onFinish() {
                mWifiListAdapter.setConnectionError();
                mWifiListAdapter.notifyDataSetChanged();
                mWifiListView.setEnabled(true);

                // The child fragment manager ties the dialog to this pane.
                mWarningDialog.show(getChildFragmentManager(), "warning_dialog");
            }
        };

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWifiListAdapter != null) {
            mWifiListAdapter.reset();
        }
        if (!mNetworkService.isWifiEnabled()) {
            mNetworkService.enableWifi();
        }
        // Every resume starts in searching mode; the list appears only after a non-empty scan.
        mWifiSearchingTextView.setText(R.string.setup_network_wifi_searching);
        mWifiSearchingTextView.setVisibility(View.VISIBLE);
        mWifiListView.setVisibility(View.GONE);

        // Registered on each resume and removed in onPause, so callbacks arrive only while the
        // pane is shown.
        mNetworkService.addWifiNetworkListener(getContext(), this);
        mNetworkService.addNetworkStateChangedListener(getContext(), this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes any open settings dialog before the timers are stopped.
        mSetupNetworkWifiItemClickListener.hideDialog();

        mFirstTimer.cancel();
        // Removing all callbacks drops the pending 10 s retry, so a paused attempt cannot restart
        // the end timer.
        mHandler.removeCallbacksAndMessages(null);
        mEndTimer.cancel();

        if (mWifiListAdapter != null) {
            mWifiListAdapter.reset();
        }
        mNetworkService.removeNetworkStateChangedListener(getContext(), this);
        mNetworkService.removeWifiNetworkListener(getContext(), this);
    }

    public void setContainer(SetupNetworkContainer container) {
        mContainer = container;
    }

    @Override
    public void onNetworkStateChanged(NetworkInfo networkInfo) {
        // Any connected report is taken as success for the setting chosen last.
        if (networkInfo != null && networkInfo.isConnected()) {
            mNetworkService.saveNetworkSettings(mNetworkSetting);
            mContainer.onConnectionSucceeded();
        } else {
            Logger.e(TAG, "network info " + (networkInfo != null ? "state is " + networkInfo.getState() : "is null!"));
        }
    }

    @Override
    public void onNewWifiNetworksAvailable(ArrayList<NetworkSetting> networks) {
        // The click listener receives every scan, including empty ones, but the adapter receives
        // only non-empty ones, so an empty scan leaves the last list on screen.
        mSetupNetworkWifiItemClickListener.updateList(networks);

        if (networks.size() > 0) {
            mWifiListAdapter.updateList(networks);
            mWifiSearchingTextView.setVisibility(View.GONE);
            mWifiListView.setVisibility(View.VISIBLE);
        } else {
            // Once the list is visible the text stays hidden, so this message shows only if no
            // networks have been listed yet.
            mWifiSearchingTextView.setText(R.string.setup_network_wifi_no_networks);
        }
    }

    @Override
    public void onConnectPressed(NetworkSetting networkSetting, int position) {
        mWifiListAdapter.setClickedPosition(networkSetting, position);
        // The list stays disabled until cancel or the final timeout, so a second network cannot be
        // picked during an attempt.
        mWifiListView.setEnabled(false);
        mWifiListAdapter.notifyDataSetChanged();

        Logger.d(TAG, networkSetting.toJSON());
        mNetworkSetting = networkSetting;
        // The first timer starts right after the connect request; a connected report before every
        // stage has run out counts as success.
        mNetworkService.connectToWifiNetwork(networkSetting);
        mFirstTimer.start();
    }

    @Override
    public void onCancelPressed() {
        // Undoes every stage of an attempt: adapter state, both timers and the pending retry, then
        // unlocks the list.
        mWifiListAdapter.reset();
        mFirstTimer.cancel();
        mHandler.removeCallbacksAndMessages(null);
        mEndTimer.cancel();
        mWifiListView.setEnabled(true);
    }

    @Override
    public void onShowDialog() {
        mWifiListAdapter.resetClickedPosition();
    }
}
