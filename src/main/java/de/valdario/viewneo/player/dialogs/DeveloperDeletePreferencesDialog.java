/*
 * Developer dialog for choosing which stored settings to delete: all, network, server or
 * downloaded-file entries. onCheckedChanged only records each switch in a boolean field. Nothing
 * is deleted until the OK button is pressed, when onClick acts on every selected flag in turn and
 * shows one toast. Clicking either button dismisses the dialog.
 */
package de.valdario.viewneo.player.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.services.LocalStorageService;
import de.valdario.viewneo.player.services.NetworkService;

public class DeveloperDeletePreferencesDialog extends BaseDialog implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private static final String TAG = DeveloperDeletePreferencesDialog.class.getSimpleName();

    private Switch mNetworkSwitch;
    private Switch mServerSwitch;
    private Switch mDownloadedFilesSwitch;

    /**
     * These flags mirror the switches and start false, so a switch that is never touched causes no
     * deletion.
     */
    private boolean mAllSelected;
    private boolean mNetworkSelected;
    private boolean mServerSelected;
    private boolean mDownloadedFilesSelected;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(STYLE_NO_TITLE, R.style.DeveloperDialogStyle);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_developer_delete_preferences, container);

        Switch allSwitch = (Switch) view.findViewById(R.id.developer_dialog_preference_all);
        mNetworkSwitch = (Switch) view.findViewById(R.id.developer_dialog_preference_network);
        mServerSwitch = (Switch) view.findViewById(R.id.developer_dialog_preference_server);
        mDownloadedFilesSwitch = (Switch) view.findViewById(R.id.developer_dialog_preference_downloaded_files);

        // All four switches share this class as their listener, and onCheckedChanged tells them
        // apart by view id.
        allSwitch.setOnCheckedChangeListener(this);
        mNetworkSwitch.setOnCheckedChangeListener(this);
        mServerSwitch.setOnCheckedChangeListener(this);
        mDownloadedFilesSwitch.setOnCheckedChangeListener(this);

        Button okButton = (Button) view.findViewById(R.id.developer_dialog_preference_ok_button);
        Button cancelButton = (Button) view.findViewById(R.id.developer_dialog_preference_cancel_button);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
        switch (compoundButton.getId()) {
            case R.id.developer_dialog_preference_all:
                mAllSelected = enabled;
                // Turning "all" on greys out the single switches because "all" already covers
                // them. Turning it off enables them again. The single switches' own flags keep
                // whatever value they had.
                mNetworkSwitch.setEnabled(!enabled);
                mServerSwitch.setEnabled(!enabled);
                mDownloadedFilesSwitch.setEnabled(!enabled);
                break;
            case R.id.developer_dialog_preference_network:
                mNetworkSelected = enabled;
                break;
            case R.id.developer_dialog_preference_server:
                mServerSelected = enabled;
                break;
            case R.id.developer_dialog_preference_downloaded_files:
                mDownloadedFilesSelected = enabled;
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.developer_dialog_preference_ok_button) {

            // If nothing is selected, this stays empty and the toast is formatted with an empty
            // type.
            String preferenceType = "";

            // Each selected block overwrites preferenceType, so with several selections the toast
            // names only the last one handled. For example, network plus downloaded files reports
            // downloaded files.
            if (mAllSelected) {
                preferenceType = getString(R.string.developer_menu_pref_all);
                NetworkService.deleteNetworkSettings();
                LocalStorageService.getInstance().deleteSettings();
            }

            // This runs even when "all" is selected, so network settings can be deleted by both
            // blocks in one click.
            if (mNetworkSelected) {
                preferenceType = getString(R.string.developer_menu_pref_network);
                NetworkService.deleteNetworkSettings();
            }

            if (mServerSelected) {
                preferenceType = getString(R.string.developer_menu_pref_server);
                // Removes the stored base URLs and the development-server activation and
                // credentials, plus the analytics activation. Each key is removed separately, and
                // other stored values stay.
                LocalStorageService.getInstance().deleteValue("HttpService.BASE_URL");
                LocalStorageService.getInstance().deleteValue("KEY_DEVELOPMENT_SERVER_ACTIVATED");
                LocalStorageService.getInstance().deleteValue("KEY_DEVELOPMENT_SERVER_USERNAME");
                LocalStorageService.getInstance().deleteValue("KEY_DEVELOPMENT_SERVER_PASSWORD");
                LocalStorageService.getInstance().deleteValue("AnalyticsService.BASE_URL");
                LocalStorageService.getInstance().deleteValue("KEY_ANALYTICS_SERVER_ACTIVATED");
            }

            if (mDownloadedFilesSelected) {
                preferenceType = getString(R.string.developer_menu_pref_downloaded_files);
                // Only the downloaded-entries record is removed here.
                LocalStorageService.getInstance().deleteValue("KEY_DOWNLOADED_ENTRIES");
            }

            String toastMessage = getString(R.string.developer_menu_pref_delete_settings_toast, preferenceType);

            Toast.makeText(getContext(), toastMessage, Toast.LENGTH_SHORT).show();
        }

        // Reached for the cancel button as well, so cancel closes the dialog without deleting
        // anything.
        dismiss();
    }
}
