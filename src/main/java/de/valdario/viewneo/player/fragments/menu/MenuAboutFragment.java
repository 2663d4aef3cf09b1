/*
 * Builds the about screen of the menu. It shows the device name, activation code and app version,
 * and wires the legal and license buttons according to the white-label flag. It also keeps a
 * connection line (text plus icon) current while the fragment is visible. onAttach keeps the host
 * as the fragment container, and onCreateView inflates and fills the views and fetches the network
 * service. onResume registers for network changes and stops synchronization, onPause unregisters,
 * and onNetworkStateChanged redraws the connection line on each callback.
 */
package de.valdario.viewneo.player.fragments.menu;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.activities.MenuActivity;
import de.valdario.viewneo.player.dialogs.InfoDialog;
import de.valdario.viewneo.player.dialogs.LicenseDialog;
import de.valdario.viewneo.player.fragments.BaseFragment;
import de.valdario.viewneo.player.interfaces.FragmentContainer;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.network.NetworkSetting;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.services.NetworkService;
import de.valdario.viewneo.player.utilities.Logger;
import de.valdario.viewneo.player.views.FontTextView;
import de.valdario.viewneo.player.worker.SyncWorker;

import java.util.Locale;

public class MenuAboutFragment extends BaseFragment implements NetworkService.NetworkStateChangedListener {

    private static final String TAG = MenuAboutFragment.class.getSimpleName();

    private NetworkService mNetworkService;
    private FragmentContainer mFragmentContainer;

    private ImageView mConnectionStatusImage;
    private FontTextView mWifiNetworkNameTextView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host is cast to MenuActivity only when the context is an Activity; onResume and
        // onPause then call the container without a null check, so they rely on that cast having
        // happened.
        if (context instanceof Activity) {
            mFragmentContainer = (MenuActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_menu_about, container, false);

        // The service fetched here is the one onResume registers with and onPause unregisters
        // from, so both rely on onCreateView having run first.
        mNetworkService = NetworkService.getInstance(getContext());

        final FontTextView versionTextView =
                (FontTextView) view.findViewById(R.id.menu_about_version_text);
        final FontTextView activationCodeTextView =
                (FontTextView) view.findViewById(R.id.menu_about_activation_code_text);
        final FontTextView nameTextView =
                (FontTextView) view.findViewById(R.id.menu_about_device_name_text);
        nameTextView.setSelected(true);

        final Device device = DeviceService.getInstance().getDevice();
        // Without a device the name and activation code views keep whatever text the layout gives
        // them.
        if (device != null) {
            nameTextView.setText(device.name);
            activationCodeTextView.setText(device.activationCode);
        }
        mConnectionStatusImage = (ImageView) view.findViewById(R.id.menu_about_connection_status_image);
        mWifiNetworkNameTextView = (FontTextView) view.findViewById(R.id.menu_about_wifi_network_name_text);

        final PackageInfo packageInfo = DeviceInfoService.getAppInfo(getContext());
        // The version line is set only when package info is available; the format string, chosen
        // by the white-label flag, receives the versionName as its single argument.
        if (packageInfo != null) {
            final String versionName = packageInfo.versionName;
            final String whitelabeledVersionString =
                    getString(DeviceInfoService.isWhiteLabeled() ? R.string.menu_about_viewneo_version_white
                                                                 : R.string.menu_about_viewneo_version);
            final String versionString = String.format(whitelabeledVersionString, versionName);
            versionTextView.setText(versionString);
        }

        // Swaps the text colour on hover enter and exit; returning false leaves the event
        // unconsumed so normal hover handling still runs. Other hover actions leave the colour
        // unchanged.
        final View.OnHoverListener onHoverListener = new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_HOVER_ENTER:
                        ((FontTextView) v).setTextColor(getResources().getColorStateList(R.color.text_button_about_active_text_color));
                        break;
                    case MotionEvent.ACTION_HOVER_EXIT:
                        ((FontTextView) v).setTextColor(getResources().getColorStateList(R.color.text_button_about_inactive_text_color));
                        break;
                }
                return false;
            }
        };
        // Shared by the white-label open-source button and the regular open-source button; each
        // click creates a new license dialog in the child fragment manager.
        final View.OnClickListener openSourceOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LicenseDialog dialog = new LicenseDialog();
                dialog.show(getChildFragmentManager(), null);
            }
        };

        if (DeviceInfoService.isWhiteLabeled()) {
            final FontTextView openSourceButton = (FontTextView) view.findViewById(R.id.menu_about_open_source_white_button);
            openSourceButton.setPaintFlags(openSourceButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            openSourceButton.setOnClickListener(openSourceOnClickListener);

            openSourceButton.setVisibility(View.VISIBLE);

            final FontTextView copyrightTextView = (FontTextView) view.findViewById(R.id.menu_about_copyright_text);
            final LinearLayout legallyContainer = (LinearLayout) view.findViewById(R.id.menu_about_legally_container);

            copyrightTextView.setVisibility(View.INVISIBLE);
            legallyContainer.setVisibility(View.INVISIBLE);
        } else {
            // One listener serves the EULA, privacy and legal buttons, telling them apart by the
            // clicked view's id.
            final View.OnClickListener legallyOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The clicked button stays disabled until its dialog is dismissed, so repeated
                    // clicks cannot open several copies; the dismiss listener below enables it
                    // again.
                    v.setEnabled(false);

                    final InfoDialog infoDialog = new InfoDialog();
                    // Every language other than German falls back to English, e.g. a French locale
                    // gives "fr", which becomes "en" and loads docs/menu_eula_en.html for the EULA
                    // button.
                    String language = Locale.getDefault().getLanguage();
                    if(!language.equals("de")) {
                        language = "en";
                    }
                    switch (v.getId()) {
                        case R.id.menu_about_eula_button:
                            infoDialog.setUp(R.string.dialog_info_eula_header, "docs/menu_eula_" + language + ".html");
                            break;
                        case R.id.menu_about_privacy_policy_button:
                            infoDialog.setUp(R.string.dialog_info_privacy_policy_button, "docs/menu_privacy_policy_" + language + ".html");
                            break;
                        case R.id.menu_about_legal_button:
                            infoDialog.setUp(R.string.dialog_info_legal_button, "docs/menu_legal_" + language + ".html");
                            break;
                    }
                    infoDialog.setOnDismissListener(new InfoDialog.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            v.setEnabled(true);
                        }
                    });

                    infoDialog.show(getChildFragmentManager(), "info_dialog");
                }
            };

            final FontTextView eulaButton = (FontTextView) view.findViewById(R.id.menu_about_eula_button);
            final FontTextView privatePolicyButton = (FontTextView) view.findViewById(R.id.menu_about_privacy_policy_button);
            final FontTextView openSourceButton    = (FontTextView) view.findViewById(R.id.menu_about_open_source_button);
            final FontTextView legalButton = (FontTextView) view.findViewById(R.id.menu_about_legal_button);

            eulaButton.setOnHoverListener(onHoverListener);
            privatePolicyButton.setOnHoverListener(onHoverListener);
            openSourceButton.setOnHoverListener(onHoverListener);
            legalButton.setOnHoverListener(onHoverListener);

            eulaButton.setOnClickListener(legallyOnClickListener);
            privatePolicyButton.setOnClickListener(legallyOnClickListener);
            openSourceButton.setOnClickListener(openSourceOnClickListener);
            legalButton.setOnClickListener(legallyOnClickListener);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only while the fragment is resumed, matched by the removal in
        // onPause.
        mNetworkService.addNetworkStateChangedListener(getContext(), this);
        mFragmentContainer.setIndeterminate(false);
        // Synchronization is stopped on each resume of this screen.
        SyncWorker.getInstance(getActivity()).stopSynchronization();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The container's indeterminate state is cleared again on pause, before the listener is
        // removed.
        mFragmentContainer.setIndeterminate(false);
        mNetworkService.removeNetworkStateChangedListener(getContext(), this);
    }

    @Override
    public void onNetworkStateChanged(NetworkInfo networkInfo) {
        // Covers both a null info and a known but unconnected network; the log shows the state
        // when there is one, otherwise notes the null, and the icon is hidden.
        if (networkInfo == null || !networkInfo.isConnected()) {
            Logger.e(TAG, "network info " + ((networkInfo != null) ? "state is " + networkInfo.getState() : "is null!"));
            mWifiNetworkNameTextView.setText(R.string.menu_about_not_connected);
            mConnectionStatusImage.setVisibility(View.GONE);
            return;
        }

        final int type = networkInfo.getType();
        // Generic "connected" text, kept for any connected type not matched by the branches below.
        String networkName = getString(R.string.menu_about_connected);
        if (type == ConnectivityManager.TYPE_WIFI) {
            final NetworkSetting setting = mNetworkService.getConnectionInfo();
            final String ssid = setting.ssid;
            int imageId;
            // The SSID replaces the generic text only when it is non-empty, and only then is the
            // icon made visible; with an empty SSID the icon's earlier visibility stays, though
            // its image is still updated.
            if (ssid != null && !ssid.isEmpty()) {
                networkName = ssid;
                mConnectionStatusImage.setVisibility(View.VISIBLE);
            }
            // Integer division maps the percentage to a step, e.g. 45 gives 45/20 = 2 and wifi_02,
            // 79 gives 3, while 100 gives 5 and falls to the default.
            final int signalStrength = setting.signalStrengthInPercent;
            // one image per 20% step, everything from 80% up shows the full signal image
            switch (signalStrength/20) {
                case 0:
                    imageId = R.drawable.wifi_00_unlocked;
                    break;
                case 1:
                    imageId = R.drawable.wifi_01_unlocked;
                    break;
                case 2:
                    imageId = R.drawable.wifi_02_unlocked;
                    break;
                case 3:
                    imageId = R.drawable.wifi_03_unlocked;
                    break;
                default:
                    imageId = R.drawable.wifi_04_unlocked;
            }
            mConnectionStatusImage.setImageResource(imageId);
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            networkName = getString(R.string.menu_about_connected_mobile);
            mConnectionStatusImage.setVisibility(View.GONE);
        } else if (type == ConnectivityManager.TYPE_ETHERNET) {
            networkName = getString(R.string.menu_about_connected_lan);
            mConnectionStatusImage.setImageResource(R.drawable.menu_about_ethernet_active);
            mConnectionStatusImage.setVisibility(View.VISIBLE);
        } else if (type == ConnectivityManager.TYPE_WIMAX) {
            networkName = getString(R.string.menu_about_connected_wimax);
            mConnectionStatusImage.setVisibility(View.GONE);
        }
        // Reached for every connected type, so the text is always replaced, with the generic text
        // for unmatched types.
        mWifiNetworkNameTextView.setText(networkName);
    }
}
