/*
 * First setup step: while an indeterminate progress indicator is shown, it switches off the mobile
 * hotspot and then either reboots the device as root or waits for a Wifi scan. On the scan path it
 * turns Wifi on if needed, registers for scan results and arms a 30-second timer. Whichever comes
 * first stores a network list on the WebAppService and finishes with RESULT_FINISH: a scan result
 * stores the networks it found, the timeout stores an empty list. onPause cancels the timer and
 * removes both listeners, so neither can finish the step after it leaves the screen.
 */
package de.valdario.viewneo.player.fragments.setup;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.models.network.NetworkSetting;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.MigrationService;
import de.valdario.viewneo.player.services.NetworkService;
import de.valdario.viewneo.player.services.ShellService;
import de.valdario.viewneo.player.services.WebAppService;

import java.util.ArrayList;

public class SetupInitFragment extends SetupBaseFragment implements NetworkService.WifiNetworkListener, NetworkService.WifiStateChangedListener {
    private static final String TAG = SetupInitFragment.class.getSimpleName();

    public static final int RESULT_FINISH = 0;

    private WebAppService mWebAppService;
    /**
     * Runs once for 30 s; onTick is empty because only the expiry matters.
     */
    private final CountDownTimer mTimeOutTimer = new CountDownTimer(30000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // timeout
            mWebAppService.setNetworkSettings(new ArrayList<NetworkSetting>());
            finishWithCode(RESULT_FINISH);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_blank, container, false);

        setTitle(R.string.setup_initialization);

        mWebAppService = WebAppService.getInstance(getActivity());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        setIndeterminate(true);

        // try to turn off the hotspot if it is on
        NetworkService.stopMobileHotspot(getContext());

        // The reboot runs only when updateHostsFile returns true and remote setup is allowed; on
        // that path no listener or timer is set up.
        if (MigrationService.updateHostsFile() && DeviceInfoService.getDeviceConfig().setup.remoteSetupAllowed) {
            // must reboot
            ShellService.executeAsRoot("reboot");
        } else {
            // search for Wifi networks
            if (getNetworkService().isWifiAvailable() && getNetworkService().isWifiEnabled()) {
                // Wifi is already on, so scan results can be requested right away.
                getNetworkService().addWifiNetworkListener(getContext(), this);
            } else {
                // Otherwise wait for a Wifi state change before asking for scans;
                // onWifiStateChanged registers the scan listener.
                getNetworkService().addWifiStateChangedListener(getContext(), this);
                getNetworkService().enableWifi();
            }

            mTimeOutTimer.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mTimeOutTimer.cancel();
        getNetworkService().removeWifiStateChangedListener(getContext(), this);
        getNetworkService().removeWifiNetworkListener(getContext(), this);
    }

    @Override
    public int getBackgroundImageId() {
        return R.drawable.viewneo_background_cms_laptop;
    }

    @Override
    public void onNewWifiNetworksAvailable(ArrayList<NetworkSetting> networks) {
        mWebAppService.setNetworkSettings(networks);

        finishWithCode(RESULT_FINISH);
    }

    @Override
    public void onWifiStateChanged(int state) {
        // Registers for scans on any state report, whatever the state value is.
        getNetworkService().addWifiNetworkListener(getContext(), this);
    }
}
