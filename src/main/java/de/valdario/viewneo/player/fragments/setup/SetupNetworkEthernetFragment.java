/*
 * Ethernet pane of the network setup step: it shows device-specific instructions and an image,
 * then keeps asking NetworkService to connect over Ethernet until Internet access works. onResume
 * registers for network state changes and posts a connect attempt 1 s later. Each connected state
 * report starts a background Internet check, and a flag lets only one check run at a time. On
 * success it saves a non-static Ethernet NetworkSetting and calls the container's
 * onConnectionSucceeded. On failure it clears the flag and posts another connect attempt 1 s
 * later. setContainer must be called before success can be reported.
 */
package de.valdario.viewneo.player.fragments.setup;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.fragments.BaseFragment;
import de.valdario.viewneo.player.interfaces.setup.SetupNetworkContainer;
import de.valdario.viewneo.player.models.config.DeviceConfig;
import de.valdario.viewneo.player.models.network.NetworkSetting;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.NetworkService;
import de.valdario.viewneo.player.utilities.Logger;
import de.valdario.viewneo.player.views.FontTextView;

public class SetupNetworkEthernetFragment extends BaseFragment implements NetworkService.NetworkStateChangedListener {
    private static final String TAG = SetupNetworkEthernetFragment.class.getSimpleName();

    private SetupNetworkContainer mContainer;
    /**
     * True while an Internet check thread is running, so several connected reports in a row start
     * only one check; onResume and onPause reset it.
     */
    private boolean mCheckInternetConnectionLocked;
    private final NetworkService mNetworkService = NetworkService.getInstance(getContext());
    /**
     * A Handler created without a looper binds to the thread that constructs the fragment, and the
     * posted connect attempts run there.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            mNetworkService.connectToEthernetNetwork();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_setup_network_ethernet, container, false);

        final FontTextView descriptionText1 = (FontTextView) view.findViewById(R.id.setup_network_ethernet_description_text_1);
        final FontTextView descriptionText2 = (FontTextView) view.findViewById(R.id.setup_network_ethernet_description_text_2);
        final ImageView connectionImage = (ImageView) view.findViewById(R.id.setup_network_ethernet_connection_image);

        final DeviceConfig deviceConfig = DeviceInfoService.getDeviceConfig();

        final int deviceNameId = deviceConfig.setup.deviceNameId;
        final int resourceId = deviceConfig.setup.ethernetSetupImageId;
        // The first text and the image are set only when both ids are positive; if either is 0,
        // the layout defaults stay.
        if (deviceNameId > 0 && resourceId > 0) {
            descriptionText1.setText(getString(R.string.setup_network_ethernet_description_1, getString(deviceNameId)));
            // Scales against the 160 dpi baseline density. Example: at 320 dpi the ratio is 2.0,
            // so a 200x100 image is loaded at 400x200.
            float dpiRatio = DeviceInfoService.getInstance(getContext()).getDpi() / 160f;
            if (dpiRatio > 1) {
                BitmapFactory.Options dimensions = new BitmapFactory.Options();
                // Reads only the image's pixel size into outWidth and outHeight, without decoding
                // the bitmap.
                dimensions.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(), resourceId, dimensions);
                int width = (int) (dimensions.outWidth * dpiRatio);
                int height = (int) (dimensions.outHeight * dpiRatio);

                Picasso.with(getContext()).load(resourceId).resize(width, height).noFade().into(connectionImage);
            } else {
                // At 160 dpi or below, the resource is shown unscaled.
                connectionImage.setImageResource(resourceId);
            }
        }

        // A positive id shows the adapter hint; otherwise the second text is removed from the
        // layout.
        if (deviceConfig.setup.ethernetAdapterDescriptionId > 0) {
            descriptionText2.setText(deviceConfig.setup.ethernetAdapterDescriptionId);
        } else {
            descriptionText2.setVisibility(View.GONE);
        }

        final LinearLayout settingsButton = (LinearLayout) view.findViewById(R.id.setup_network_ethernet_settings_button_container);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system settings screen; if starting it throws, a short toast is shown
                // instead of crashing.
                try {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), R.string.log_unknown_error_event, Toast.LENGTH_SHORT).show();
                }
            }
        });
        settingsButton.setOnHoverListener(getDefaultOnHoverListener());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        mCheckInternetConnectionLocked = false;

        mNetworkService.addNetworkStateChangedListener(getContext(), this);
        // The listener is registered before the delayed connect attempt, so the state change that
        // attempt causes is received.
        mHandler.postDelayed(mRunnable, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();

        mNetworkService.removeNetworkStateChangedListener(getContext(), this);

        mCheckInternetConnectionLocked = false;
    }

    public void setContainer(SetupNetworkContainer container) {
        mContainer = container;
    }

    @Override
    public void onNetworkStateChanged(NetworkInfo networkInfo) {
        if (networkInfo != null && networkInfo.isConnected()) {
            // A report that arrives while a check is running is ignored.
            if (!mCheckInternetConnectionLocked) {
                mCheckInternetConnectionLocked = true;
                // The check runs on its own thread, so this callback returns without waiting for
                // it.
                Thread checkInternetConnectionThread = new Thread() {
                    @Override
                    public void run() {
                        if (mNetworkService.isInternetAvailable(getContext())) {
                            // Without a container nothing is saved and the flag stays set, so no
                            // new check starts until onResume or onPause clears it.
                            if (mContainer != null) {
                                NetworkSetting networkSetting = new NetworkSetting();
                                networkSetting.networkType = ConnectivityManager.TYPE_ETHERNET;
                                networkSetting.isStatic = false;
                                // The setting is saved before success is reported, so the choice
                                // is stored when the container moves on.
                                mNetworkService.saveNetworkSettings(networkSetting);
                                mContainer.onConnectionSucceeded();
                            }
                        } else {
                            // Check again in 1 second
                            mCheckInternetConnectionLocked = false;
                            // The flag is cleared before the connect attempt is reposted, so the
                            // next connected report can start a fresh check.
                            mHandler.postDelayed(mRunnable, 1000);
                        }
                    }
                };
                checkInternetConnectionThread.start();
            }
        } else {
            // Disconnected or null reports are only logged; retries come only from the
            // failed-check path.
            Logger.e(TAG, "network info " + (networkInfo != null ? "state is " + networkInfo.getState() : "is null!"));
        }
    }
}
