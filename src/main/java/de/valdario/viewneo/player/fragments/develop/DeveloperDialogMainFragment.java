/*
 * Shows a developer settings page whose switches and server fields start from saved preferences,
 * root availability and the device configuration. Most toggles take effect at once through
 * onCheckedChanged, which writes preferences, flips the update service or runs system shell
 * commands. Server URLs and HTTP auth are only written when the dialog calls checkForRestart,
 * which also reports whether a forced restart was requested. onResume refills the text fields and
 * several switches each time the page is shown. The activation button registers the fragment on
 * UiBus before starting a background download, and onDownloadSyncDataComplete ends that
 * registration.
 */
package de.valdario.viewneo.player.fragments.develop;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import de.valdario.viewneo.player.BuildConfig;
import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.dialogs.DeveloperDeletePreferencesDialog;
import de.valdario.viewneo.player.events.UiBus;
import de.valdario.viewneo.player.events.device.DownloadSyncDataCompleteEvent;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.exception.KeyValue;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.services.FileSystemService;
import de.valdario.viewneo.player.services.RootService;
import de.valdario.viewneo.player.services.UpdateService;
import de.valdario.viewneo.player.services.shell.commands.SystemCommands;
import de.valdario.viewneo.player.views.ClearingEditText;
import de.valdario.viewneo.player.views.PasswordEditText;
import de.valdario.viewneo.player.worker.sync.DeviceDownload;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeveloperDialogMainFragment extends DeveloperDialogBaseFragment implements CompoundButton.OnCheckedChangeListener {

    private static final String TAG = DeveloperDialogMainFragment.class.getSimpleName();
    /**
     * Kept as fields because onResume and checkForRestart read or set them after creation; the
     * logcat and system UI switches are only set up in onCreateView and stay local.
     */
    private Switch mEnableDevelopmentServerSwitch, mEnableAnalyticsServerSwitch, mEnableForceAppRestartSwitch,
            mEnableRunOnBoot, mEnableAppUpdate, mEnableUsbConnectionSwitch;

    /**
     * Wraps the username and password fields, so it is shown and hidden together with the
     * development server field.
     */
    private LinearLayout mAuthDataContainer;

    private ClearingEditText mDevelopmentServerEditText, mAnalyticsServerEditText, mDevelopmentServerUsernameEditText;
    private PasswordEditText mDevelopmentServerPasswordEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getLayoutInflater(inflater).inflate(R.layout.fragment_developer_menu_main, container, false);

        // Root access gates the logcat and system UI switches and, together with the intent-root
        // flag, the app update switch.
        boolean hasRootAccess = RootService.getInstance().hasRootAccess();
        String name = DeviceInfoService.getDeviceConfig().getClass().getName();
        // The USB connection toggle is only supported on these device configurations
        boolean isRockchip = name.contains("Viewneo") || name.contains("Rock") || name.contains("White");
        // Read once and used both for the switch's starting state and for the enabled state and
        // visibility of the dependent fields, so they agree when the page opens.
        boolean savedValueForDevelopmentServerEnabled = getPreferences().isDevelopmentServerEnabled();
        boolean savedValueForAnalyticsServerEnabled = getPreferences().isAnalyticsServerEnabled();

        LinearLayout connectionContainer = (LinearLayout) view.findViewById(R.id.developer_menu_main_connection_container);
        // White-labeled devices get no connection section at all.
        connectionContainer.setVisibility(DeviceInfoService.isWhiteLabeled() ? View.GONE : View.VISIBLE);

        mEnableDevelopmentServerSwitch = (Switch) view.findViewById(R.id.developer_menu_main_enable_development_server_switch);
        // setChecked runs before the listener is attached, so restoring the saved state does not
        // call onCheckedChanged or write the preference back.
        mEnableDevelopmentServerSwitch.setChecked(savedValueForDevelopmentServerEnabled);
        mEnableDevelopmentServerSwitch.setOnCheckedChangeListener(this);

        mAuthDataContainer = (LinearLayout) view.findViewById(R.id.developer_menu_main_auth_data_container);
        mAuthDataContainer.setVisibility(savedValueForDevelopmentServerEnabled ? View.VISIBLE : View.GONE);

        mDevelopmentServerEditText = (ClearingEditText) view.findViewById(R.id.developer_menu_main_development_server_edit_text);
        mDevelopmentServerEditText.showLoadButton(true);
        mDevelopmentServerEditText.setSuggestionList(R.array.server_urls);
        mDevelopmentServerEditText.setEnabled(savedValueForDevelopmentServerEnabled);
        mDevelopmentServerEditText.setVisibility(savedValueForDevelopmentServerEnabled ? View.VISIBLE : View.GONE);

        mDevelopmentServerUsernameEditText = (ClearingEditText) view.findViewById(R.id.developer_menu_main_development_server_username_edit_text);
        mDevelopmentServerUsernameEditText.setEnabled(savedValueForDevelopmentServerEnabled);
        mDevelopmentServerUsernameEditText.showLoadButton(BuildConfig.DEBUG_MODE);
        if (BuildConfig.DEBUG_MODE) {
            HashMap<String, String> suggestions = new HashMap<>();
            suggestions.put("", "");
            mDevelopmentServerUsernameEditText.setSuggestionList(suggestions);
        }

        mDevelopmentServerPasswordEditText = (PasswordEditText) view.findViewById(R.id.developer_menu_main_development_server_password_edit_text);
        mDevelopmentServerPasswordEditText.setEnabled(savedValueForDevelopmentServerEnabled);

        // Picking a suggestion fills the username with the entry's key and the password with its
        // value; pressing done does nothing.
        mDevelopmentServerUsernameEditText.setOnResultListener(new ClearingEditText.OnResultListener() {
            @Override
            public void onDoneButtonClicked(Editable editable) { }

            @Override
            public void onItemSelected(String key, String value) {
                mDevelopmentServerUsernameEditText.setText(key);
                mDevelopmentServerPasswordEditText.setText(value);
            }
        });

        mEnableAnalyticsServerSwitch = (Switch) view.findViewById(R.id.developer_menu_main_enable_analytics_server_switch);
        mEnableAnalyticsServerSwitch.setChecked(savedValueForAnalyticsServerEnabled);
        mEnableAnalyticsServerSwitch.setOnCheckedChangeListener(this);

        mAnalyticsServerEditText = (ClearingEditText) view.findViewById(R.id.developer_menu_main_analytics_server_edit_text);
        mAnalyticsServerEditText.showLoadButton(true);
        mAnalyticsServerEditText.setSuggestionList(R.array.analytics_server_urls);
        mAnalyticsServerEditText.setEnabled(savedValueForAnalyticsServerEnabled);
        mAnalyticsServerEditText.setVisibility(savedValueForAnalyticsServerEnabled ? View.VISIBLE : View.GONE);

        mEnableRunOnBoot = (Switch) view.findViewById(R.id.developer_menu_main_enable_run_on_boot);
        // No starting state is set here because onResume sets this switch each time the page is
        // shown.
        mEnableRunOnBoot.setOnCheckedChangeListener(this);

        mEnableAppUpdate = (Switch) view.findViewById(R.id.developer_menu_main_enable_app_update);
        mEnableAppUpdate.setOnCheckedChangeListener(this);
        // Update toggling needs either root or the device config's intent-root support; otherwise
        // the switch is shown but disabled.
        mEnableAppUpdate.setEnabled(hasRootAccess || DeviceInfoService.getDeviceConfig().system.isIntentRootEnabled);

        Switch enableSaveLogcatSwitch = (Switch) view.findViewById(R.id.developer_menu_main_enable_logcat_saving_switch);
        // The listener is attached before setChecked, so a saved true value fires onCheckedChanged
        // and writes the same preference again.
        enableSaveLogcatSwitch.setOnCheckedChangeListener(this);
        enableSaveLogcatSwitch.setChecked(getPreferences().isSaveLogCatEnabled());
        enableSaveLogcatSwitch.setEnabled(hasRootAccess);

        Switch enableSystemUiSwitch = (Switch) view.findViewById(R.id.developer_menu_main_enable_system_ui_switch);
        enableSystemUiSwitch.setOnCheckedChangeListener(this);
        enableSystemUiSwitch.setEnabled(hasRootAccess);

        mEnableForceAppRestartSwitch = (Switch) view.findViewById(R.id.developer_menu_main_enable_app_restart);
        mEnableForceAppRestartSwitch.setOnCheckedChangeListener(this);

        mEnableUsbConnectionSwitch = (Switch) view.findViewById(R.id.developer_menu_main_enable_usb_connection_switch);
        mEnableUsbConnectionSwitch.setOnCheckedChangeListener(this);
        // Stays disabled on device configurations the name check above does not match.
        mEnableUsbConnectionSwitch.setEnabled(isRockchip);

        ImageButton createActivationFileButton = (ImageButton) view.findViewById(R.id.developer_menu_main_create_activation_file_button);
        createActivationFileButton.setVisibility(BuildConfig.DEBUG_MODE && !"".isEmpty() ? View.VISIBLE : View.GONE);
        createActivationFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Registration happens only on this click, so onDownloadSyncDataComplete receives
                // events only after a download was started here.
                UiBus.getInstance().register(DeveloperDialogMainFragment.this);

                Device mockupDevice = new Device();
                mockupDevice.secretKey = "";
                mockupDevice.version = 0;
                // A Device with version 0 is saved before the download, and the completion handler
                // later overwrites it with the downloaded device.
                DeviceService.getInstance().saveDevice(mockupDevice);

                final DeviceDownload deviceDownload = new DeviceDownload(getContext(), 60);
                // The download runs on its own thread so the UI thread is not blocked; its result
                // comes back through the UiBus event.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        deviceDownload.start(true);
                    }
                };

                t.start();
            }
        });

        ImageButton deleteSettingsButton = (ImageButton) view.findViewById(R.id.developer_menu_main_delete_settings_button);
        deleteSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeveloperDeletePreferencesDialog dialog = new DeveloperDeletePreferencesDialog();
                // The dialog is shown only when a child fragment manager is available.
                if (getChildFragmentManager() != null) {
                    dialog.show(getChildFragmentManager(), "developer_preferences_dialog");
                }
            }
        });

        ImageButton settingsButton = (ImageButton) view.findViewById(R.id.developer_menu_main_settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Starting the system settings screen can fail on devices without a settings
                    // activity; any exception is logged and reported with a toast instead of
                    // crashing.
                    final Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    makeToast(R.string.log_unknown_error_event);
                }
            }
        });

        ImageButton sendLogsButton = (ImageButton) view.findViewById(R.id.developer_menu_main_send_logs_button);
        sendLogsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed first and then asked to send the logs; nothing happens
                // if the fragment has no container.
                if (getContainer() != null) {
                    getContainer().dismiss();
                    getContainer().sendLogs();
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Text fields are reloaded from preferences on every resume, so edits not yet saved
        // through checkForRestart are replaced.
        mDevelopmentServerEditText.setText(getPreferences().getDefaultServer(getContext()));
        mAnalyticsServerEditText.setText(getPreferences().getAnalyticsServer(getContext()));

        KeyValue<String, String> httpAuth = getPreferences().getHttpAuth();
        mDevelopmentServerUsernameEditText.setText(httpAuth.getKey());
        mDevelopmentServerPasswordEditText.setText(httpAuth.getValue());

        // These setChecked calls happen after the listeners were attached in onCreateView, so a
        // state change here calls onCheckedChanged; a switch that is already in that state fires
        // nothing.
        mEnableRunOnBoot.setChecked(getPreferences().isRunOnBootEnabled());
        mEnableAppUpdate.setChecked(UpdateService.isUpdateEnabled());
        // A value containing "2" means the USB port is forced into device mode (connect to PC)
        String usbMode = FileSystemService.readFileContent("/sys/bus/platform/drivers/usb20_otg/force_usb_mode");
        // An unreadable file (null) leaves the switch unchecked. If the file reports device mode
        // while the switch is off, checking it here runs enableConnectToPc again.
        mEnableUsbConnectionSwitch.setChecked(usbMode != null && usbMode.contains("2"));
    }

    @Override
    public boolean checkForRestart() {
        if (mEnableDevelopmentServerSwitch.isChecked()) {
            // The URL and credentials are saved exactly as typed; no validation happens here.
            getPreferences().setDefaultServer(mDevelopmentServerEditText.getText().toString());
            getPreferences().setHttpAuth(mDevelopmentServerUsernameEditText.getText().toString(), mDevelopmentServerPasswordEditText.getText().toString());
        } else {
            // Turning the development server off resets the server to the built-in URL resource
            // and clears the HTTP auth, so old credentials are not kept.
            getPreferences().setDefaultServer(getContext().getString(R.string.url_server));
            getPreferences().setHttpAuth("", "");
        }

        // With the analytics switch off, the stored analytics server is left as it was rather than
        // reset.
        if (mEnableAnalyticsServerSwitch.isChecked()) {
            getPreferences().setAnalyticsServer(mAnalyticsServerEditText.getText().toString());
        }

        return mEnableForceAppRestartSwitch.isChecked();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.developer_menu_main_enable_development_server_switch:
                mDevelopmentServerEditText.setEnabled(isChecked);
                mDevelopmentServerUsernameEditText.setEnabled(isChecked);
                mDevelopmentServerPasswordEditText.setEnabled(isChecked);
                // The enabled flag is saved right away, while the server URL itself is saved only
                // in checkForRestart.
                getPreferences().setDevelopmentServerEnabled(isChecked);
                // Field visibility follows the switch so hidden fields cannot be edited while
                // disabled.
                mDevelopmentServerEditText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                mAuthDataContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                break;
            case R.id.developer_menu_main_enable_analytics_server_switch:
                getPreferences().setAnalyticsServerEnabled(isChecked);
                mAnalyticsServerEditText.setEnabled(isChecked);
                mAnalyticsServerEditText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                break;
            case R.id.developer_menu_main_enable_run_on_boot:
                getPreferences().setRunOnBootEnabled(isChecked);
                break;
            case R.id.developer_menu_main_enable_app_update:
                // Goes to UpdateService instead of the preferences, and onResume reads it back
                // from the same service.
                UpdateService.setUpdateEnabled(isChecked);
                break;
            case R.id.developer_menu_main_enable_logcat_saving_switch:
                getPreferences().setSaveLogCat(isChecked);
                break;
            case R.id.developer_menu_main_enable_system_ui_switch:
                // System UI is switched by running a shell command; its state is not stored in
                // preferences here.
                if (isChecked) {
                    SystemCommands.enableSystemUi();
                } else {
                    SystemCommands.disableSystemUi();
                }
                break;
            case R.id.developer_menu_main_enable_usb_connection_switch:
                // Switches the USB mode with a shell command; onResume reads the actual mode back
                // from the sysfs file.
                if (isChecked) {
                    SystemCommands.enableConnectToPc();
                } else {
                    SystemCommands.disableConnectToPc();
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadSyncDataComplete(DownloadSyncDataCompleteEvent event) {
        // Unregistering first makes this a one-shot handler for the download that the activation
        // button started.
        UiBus.getInstance().unregister(this);
        // Replaces the device saved before the download with the one carried by the event.
        DeviceService.getInstance().saveDevice(event.device);
        makeToast(R.string.log_new_device_downloaded_event);
    }
}
