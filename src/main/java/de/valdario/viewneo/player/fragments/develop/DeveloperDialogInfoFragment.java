/*
 * Shows a developer-menu page of read-only device facts: display, hardware, software and network
 * values. onCreateView inflates the layout, gets the DeviceInfoService and NetworkService
 * singletons, binds every TextView, wires pull-to-refresh and fills the values that stay fixed
 * while the app runs through loadStableInfo. updateInfo rewrites the changing values on every
 * onResume and on every swipe refresh. getNetworkType builds the connection label and, as a side
 * effect, shows the signal-strength row only for Wi-Fi. All view fields must be bound before
 * either fill method runs, because both write to them without null checks.
 */
package de.valdario.viewneo.player.fragments.develop;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.models.config.DeviceConfig;
import de.valdario.viewneo.player.models.network.NetworkSetting;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.NetworkService;
import de.valdario.viewneo.player.services.RootService;
import de.valdario.viewneo.player.services.shell.commands.SystemCommands;

import org.joda.time.Period;
import org.joda.time.PeriodType;

/**
 * Developer dialog page that only reads and shows device state and changes no setting.
 */
public class DeveloperDialogInfoFragment extends DeveloperDialogBaseFragment {
    private static final String TAG = DeveloperDialogInfoFragment.class.getSimpleName();

    // Display Info
    private TextView mDisplayDpiTextView;
    private TextView mDisplayResolutionTextView;
    private TextView mDisplayOrientation;

    // Hardware Info
    private TextView mHardwareCpuFreqTextView;
    private TextView mHardwareCpuUsageTextView;
    private TextView mHardwareRamTotalTextView;
    private TextView mHardwareRamUsageTextView;
    private TextView mHardwareStorageInternalTextView;
    private TextView mHardwareStorageExternalTextView;

    // Software Info
    private TextView mSoftwareBuildFlavorTextView;
    private TextView mSoftwareConfigTextView;
    private TextView mSoftwareBrandTextView;
    private TextView mSoftwareDisplayIdTextView;
    private TextView mSoftwareFingerprintTextView;
    private TextView mSoftwareManufacturerTextView;
    private TextView mSoftwareModelTextView;
    private TextView mSoftwareOSTextView;
    private TextView mSoftwareProductTextView;
    private TextView mSoftwareSerialTextView;
    private TextView mSoftwareUUIDTextView;
    private TextView mSoftwareUptimeTextView;
    private TextView mSoftwareRootedTextView;
    private TextView mSoftwareViewneoIsLauncherTextView;
    private TextView mSoftwareViewneoServiceTextView;
    private TextView mSoftwareWebViewTextView;
    private TextView mSoftwareYoutubeTextView;
    // Network
    private NetworkService mNetworkService;
    private TextView mNetworkMacAddressTextView;
    private TextView mNetworkTypeTextView;
    private TextView mNetworkNtpTextView;
    private TextView mNetworkSignalStrengthTextView;
    private TextView mNetworkIpAddressTextView;
    private TextView mNetworkSubnetMaskTextView;
    private TextView mNetworkGatewayTextView;
    private TextView mNetworkDNSTextView;
    private TableRow mNetworkSignalStrengthTableRow;

    /**
     * Instance-level service, used for DPI, screen size and the service-running check; most other
     * lookups in this class are static calls on DeviceInfoService.
     */
    private DeviceInfoService mDeviceInfoService;

    @Override
    public boolean checkForRestart() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getLayoutInflater(inflater).inflate(R.layout.fragment_developer_menu_info, container, false);

        // Both services are fetched before loadStableInfo runs, because that method reads
        // mDeviceInfoService at once and updateInfo later uses mNetworkService.
        mDeviceInfoService = DeviceInfoService.getInstance(getContext());
        mNetworkService = NetworkService.getInstance(getContext());

        final SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.developer_menu_info_swipe_container);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // updateInfo runs synchronously on the UI thread here, so every value is already
                // written when the spinner is stopped on the next line.
                updateInfo();

                // Without this call the refresh indicator would keep spinning, since nothing else
                // resets it.
                swipeContainer.setRefreshing(false);
            }

        });

        // Find references to the text views
        mDisplayDpiTextView = (TextView) view.findViewById(R.id.developer_menu_info_display_dpi);
        mDisplayResolutionTextView = (TextView) view.findViewById(R.id.developer_menu_info_display_resolution);
        mDisplayOrientation = (TextView) view.findViewById(R.id.developer_menu_info_display_orientation);

        // Hardware
        mHardwareCpuFreqTextView = (TextView) view.findViewById(R.id.developer_menu_info_hardware_cpu_frequency);
        mHardwareCpuUsageTextView = (TextView) view.findViewById(R.id.developer_menu_info_hardware_cpu_usage);
        mHardwareRamTotalTextView = (TextView) view.findViewById(R.id.developer_menu_info_hardware_ram_total);
        mHardwareRamUsageTextView = (TextView) view.findViewById(R.id.developer_menu_info_hardware_ram_usage);
        mHardwareStorageInternalTextView = (TextView) view.findViewById(R.id.developer_menu_info_hardware_storage_internal);
        mHardwareStorageExternalTextView = (TextView) view.findViewById(R.id.developer_menu_info_hardware_storage_external);

        // Software
        mSoftwareBuildFlavorTextView = (TextView) view.findViewById(R.id.developer_menu_info_software_build_flavor);
        mSoftwareConfigTextView = (TextView) view.findViewById(R.id.developer_menu_info_software_config);
        mSoftwareBrandTextView = (TextView) view.findViewById(R.id.developer_menu_info_software_brand);
        mSoftwareDisplayIdTextView = (TextView) view.findViewById(R.id.developer_menu_info_software_display_id);
        mSoftwareFingerprintTextView = (TextView) view.findViewById(R.id.developer_menu_info_software_fingerprint);
        mSoftwareManufacturerTextView = (TextView) view.findViewById(R.id.developer_menu_info_software_manufacturer);
        mSoftwareModelTextView = (TextView) view.findViewById(R.id.developer_menu_info_software_model);
        mSoftwareOSTextView = (TextView) view.findViewById(R.id.developer_menu_info_software_os_version);
        mSoftwareProductTextView = (TextView) view.findViewById(R.id.developer_menu_info_software_product);
        mSoftwareSerialTextView = (TextView) view.findViewById(R.id.developer_menu_info_software_serial);
        mSoftwareUptimeTextView = (TextView) view.findViewById(R.id.developer_menu_info_software_uptime);
        mSoftwareUUIDTextView = (TextView) view.findViewById(R.id.developer_menu_info_software_uuid);
        mSoftwareRootedTextView = (TextView) view.findViewById(R.id.developer_menu_info_software_rooted);
        mSoftwareViewneoIsLauncherTextView = (TextView) view.findViewById(R.id.developer_menu_info_software_is_launcher);
        mSoftwareViewneoServiceTextView = (TextView) view.findViewById(R.id.developer_menu_info_software_viewneo_service);
        mSoftwareWebViewTextView = (TextView) view.findViewById(R.id.developer_menu_info_software_web_view);
        mSoftwareYoutubeTextView = (TextView) view.findViewById(R.id.developer_menu_info_software_youtube);

        // Network
        mNetworkNtpTextView = (TextView) view.findViewById(R.id.developer_menu_info_network_ntp);
        mNetworkMacAddressTextView = (TextView) view.findViewById(R.id.developer_menu_info_network_mac);
        mNetworkTypeTextView = (TextView) view.findViewById(R.id.developer_menu_info_network_type);
        mNetworkSignalStrengthTextView = (TextView) view.findViewById(R.id.developer_menu_info_network_signal_strength);
        mNetworkIpAddressTextView = (TextView) view.findViewById(R.id.developer_menu_info_network_ip);
        mNetworkSubnetMaskTextView = (TextView) view.findViewById(R.id.developer_menu_info_network_subnet_mask);
        mNetworkGatewayTextView = (TextView) view.findViewById(R.id.developer_menu_info_network_gateway);
        mNetworkDNSTextView = (TextView) view.findViewById(R.id.developer_menu_info_network_dns);
        mNetworkSignalStrengthTableRow = (TableRow) view.findViewById(R.id.developer_menu_info_network_signal_strength_row);

        // set TextViews to selected to start the scrolling labels
        mSoftwareBrandTextView.setSelected(true);
        mSoftwareDisplayIdTextView.setSelected(true);
        mSoftwareFingerprintTextView.setSelected(true);
        mSoftwareManufacturerTextView.setSelected(true);

        // Must come after all findViewById calls above, since it writes into those fields. It runs
        // once per created view, whereas updateInfo repeats.
        loadStableInfo();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first fill of the changing values happens here, after onCreateView, and again each
        // time the page comes back to the foreground.
        updateInfo();
    }

    /**
     * The lint suppression covers reading hardware identifiers such as Build.SERIAL.
     */
    @SuppressLint("HardwareIds")
    private void loadStableInfo() {
        // Read here only so its concrete class name can be shown below.
        DeviceConfig deviceConfig = DeviceInfoService.getDeviceConfig();

        mDisplayDpiTextView.setText(getString(R.string.developer_menu_info_display_dpi_value, mDeviceInfoService.getDpi()));
        mDisplayResolutionTextView.setText(getString(R.string.developer_menu_info_display_resolution_value, mDeviceInfoService.getScreenWidth(), mDeviceInfoService.getScreenHeight()));

        mHardwareRamTotalTextView.setText(getString(R.string.developer_menu_info_hardware_megabyte_value, DeviceInfoService.getRamTotal(getContext())));

        // The build flavor is a fixed text, not read from any build setting.
        mSoftwareBuildFlavorTextView.setText("standard");
        // Shows the runtime subclass name, which tells which DeviceConfig variant is active on
        // this device.
        mSoftwareConfigTextView.setText(deviceConfig.getClass().getSimpleName());
        mSoftwareBrandTextView.setText(Build.BRAND);
        mSoftwareDisplayIdTextView.setText(Build.DISPLAY);
        mSoftwareFingerprintTextView.setText(Build.FINGERPRINT);
        mSoftwareManufacturerTextView.setText(Build.MANUFACTURER);
        mSoftwareModelTextView.setText(Build.MODEL);
        // Combines the release string with the numeric SDK level in one formatted value.
        mSoftwareOSTextView.setText(getString(R.string.developer_menu_info_software_version, Build.VERSION.RELEASE, Build.VERSION.SDK_INT));
        mSoftwareProductTextView.setText(Build.PRODUCT);
        mSoftwareSerialTextView.setText(Build.SERIAL);

        mSoftwareUUIDTextView.setText(DeviceInfoService.getUUID(getContext()));
        // Checked once at view creation; a change of the default launcher while this page is open
        // shows only after the view is recreated.
        mSoftwareViewneoIsLauncherTextView.setText(DeviceInfoService.isViewneoPlayerLauncher() ? "YES" : "NO");
    }

    /**
     * Takes one DeviceConfig and one NetworkSetting snapshot up front so that all network rows
     * describe the same moment. It then writes every changing field. For NTP it looks up the
     * system string config_ntpServer. An identifier of 0 means that resource does not exist, and
     * the code then falls back to the config_ntpServers array, joined with ", ".
     */
    private void updateInfo() {
        DeviceConfig deviceConfig = DeviceInfoService.getDeviceConfig();
        NetworkSetting networkSetting = mNetworkService.getConnectionInfo();

        // getUptime is multiplied by 1000 to give milliseconds. Period(long) on its own yields
        // only hours, minutes and seconds. normalizedStandard with dayTime folds whole 24-hour
        // blocks into days without going on to weeks or months. Example: 93784 gives 93,784,000
        // ms, which becomes 1 day, 2 hours, 3 minutes and 4 seconds.
        Period uptimePeriod = new Period(DeviceInfoService.getUptime() * 1000).normalizedStandard(PeriodType.dayTime());

        // Get some generic data here
        boolean isLandscape = (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE);
        // Any orientation other than landscape, including undefined, is shown as portrait.
        mDisplayOrientation.setText(isLandscape ? R.string.developer_menu_info_display_orientation_landscape : R.string.developer_menu_info_display_orientation_portrait);
        // Current and maximum CPU frequency are passed together into one format string.
        mHardwareCpuFreqTextView.setText(getString(R.string.developer_menu_info_hardware_data, DeviceInfoService.getCurrentCpuFrequency(), DeviceInfoService.getMaxCpuFrequency()));
        mHardwareCpuUsageTextView.setText(getString(R.string.developer_menu_info_hardware_percent_value, DeviceInfoService.getCpuUsage()));

        mHardwareRamUsageTextView.setText(getString(R.string.developer_menu_info_hardware_percent_value, DeviceInfoService.getRamUsage(getContext())));

        // Both values are divided by 1024² and cast to int, which drops the fraction. For example,
        // 5,368,709,120 becomes 5120. Free space is shown first, then the total.
        mHardwareStorageInternalTextView.setText(getString(R.string.developer_menu_info_hardware_data_of,
                (int) (DeviceInfoService.getFreeStorage() / Math.pow(1024, 2)), (int) (DeviceInfoService.getTotalStorage() / Math.pow(1024, 2))));

        // Defaults to the not-installed text. It is replaced only when a card path is configured,
        // is non-empty and is reported as mounted. The null and empty checks come first, so the
        // mount check never receives a missing path.
        String storageExternal = getString(R.string.developer_menu_info_software_not_installed);
        final String extPath = deviceConfig.system.externalSdCardPath;
        if (extPath != null && !extPath.isEmpty() && SystemCommands.isExternalStorageMounted(extPath)) {
            // Uses the same 1024² scaling and truncation as internal storage.
            storageExternal = getString(R.string.developer_menu_info_hardware_data_of, (int) (DeviceInfoService.getFreeExternalStorageSize() / Math.pow(1024, 2)), (int) (DeviceInfoService.getTotalExternalStorageSize() / Math.pow(1024, 2)));
        }
        mHardwareStorageExternalTextView.setText(storageExternal);

        mSoftwareUptimeTextView.setText(getString(R.string.developer_menu_info_software_uptime_value, uptimePeriod.getDays(), uptimePeriod.getHours(), uptimePeriod.getMinutes(), uptimePeriod.getSeconds()));

        // Rooted state is re-queried on every refresh, unlike the launcher flag.
        mSoftwareRootedTextView.setText(RootService.getInstance().hasRootAccess() ? "YES" : "NO");

        PackageInfo packageInfo = DeviceInfoService.getServiceAppInfo(getContext());
        // A null PackageInfo means the service app was not found and shows as not installed.
        // Otherwise the row shows version name, version code and whether the service is currently
        // running.
        mSoftwareViewneoServiceTextView.setText((packageInfo != null) ? getString(R.string.developer_menu_info_software_version_running, packageInfo.versionName, packageInfo.versionCode, mDeviceInfoService.isViewneoServiceRunning() ? "YES" : "NO") : getString(R.string.developer_menu_info_software_not_installed));

        // Two WebView package names are tried in turn, and the first one that returns info is
        // shown.
        packageInfo = DeviceInfoService.getAppInfo(getContext(), "com.android.webview");
        if (packageInfo == null) {
            packageInfo = DeviceInfoService.getAppInfo(getContext(), "com.google.android.webview");
        }
        mSoftwareWebViewTextView.setText((packageInfo != null) ? getString(R.string.developer_menu_info_software_version, packageInfo.versionName, packageInfo.versionCode) : getString(R.string.developer_menu_info_software_not_installed));

        // The packageInfo variable is reused; it is overwritten before each lookup, so no earlier
        // result leaks into this row.
        packageInfo = DeviceInfoService.getAppInfo(getContext(), "com.google.android.youtube");
        mSoftwareYoutubeTextView.setText((packageInfo != null) ? getString(R.string.developer_menu_info_software_version, packageInfo.versionName, packageInfo.versionCode) : getString(R.string.developer_menu_info_software_not_installed));

        // FIXME: If no ntp server is set (by [ROM-]settings) can we request a default value from the OS somehow?
        int ntpServerId = Resources.getSystem().getIdentifier("config_ntpServer", "string", "android");
        // Android 12 replaced the string with the array config_ntpServers.
        mNetworkNtpTextView.setText(ntpServerId != 0 ? getResources().getString(ntpServerId)
                : TextUtils.join(", ", getResources().getStringArray(Resources.getSystem().getIdentifier("config_ntpServers", "array", "android"))));
        // MAC, IP and gateway are put in the view as they come from the snapshot, with no
        // formatting.
        mNetworkMacAddressTextView.setText(networkSetting.mac);
        // Must run before the signal-strength text is relevant, because it also decides whether
        // the signal row is visible.
        mNetworkTypeTextView.setText(getNetworkType(networkSetting));
        // Written on every refresh even when the row is hidden, so the value is current if Wi-Fi
        // returns.
        mNetworkSignalStrengthTextView.setText(getString(R.string.developer_menu_info_hardware_percent_value, networkSetting.signalStrengthInPercent));

        mNetworkIpAddressTextView.setText(networkSetting.ip);
        mNetworkGatewayTextView.setText(networkSetting.gateway);
        // Reuses the software version format string to pair the dotted mask with its prefix
        // length.
        mNetworkSubnetMaskTextView.setText(getString(R.string.developer_menu_info_software_version, networkSetting.getSubnetMask(), networkSetting.networkPrefixLength));
        // Both DNS entries are joined with " / "; through string concatenation, a null entry
        // appears as the text null.
        mNetworkDNSTextView.setText(networkSetting.dns1 + " / " + networkSetting.dns2);
    }

    /**
     * Builds the label from NetworkService's current type, but takes the SSID and the static/DHCP
     * flag from the given snapshot, so these come from two separate reads.
     */
    private String getNetworkType(NetworkSetting networkSetting) {
        String networkType = getString(R.string.menu_about_not_connected);
        // The row is hidden first, so a switch away from Wi-Fi hides it again on the next refresh;
        // only the Wi-Fi branch makes it visible.
        mNetworkSignalStrengthTableRow.setVisibility(View.GONE);

        switch (mNetworkService.getNetworkType()) {
            case ConnectivityManager.TYPE_MOBILE:
                networkType = getString(R.string.menu_about_connected_mobile);
                break;
            case ConnectivityManager.TYPE_WIFI:
                // Only Wi-Fi adds the SSID in parentheses after the connected text.
                networkType = getString(R.string.menu_about_connected) + " (" + networkSetting.ssid + ")";
                mNetworkSignalStrengthTableRow.setVisibility(View.VISIBLE);
                break;
            case ConnectivityManager.TYPE_WIMAX:
                networkType = getString(R.string.menu_about_connected_wimax);
                break;
            case ConnectivityManager.TYPE_ETHERNET:
                networkType = getString(R.string.menu_about_connected_lan);
                break;
            // Any other type, including no connection, keeps the not-connected label set above.
            default:
                break;
        }
        // The static or DHCP suffix in brackets is appended in every case, even when the label
        // says not connected.
        return networkType + " [" + ((networkSetting.isStatic) ? getString(R.string.setup_network_static) : getString(R.string.setup_network_dhcp)) + "]";
    }
}
