/*
 * Builds the player page of the developer dialog. Each spinner, switch and checkbox is loaded from
 * the shared preferences and writes back to them as soon as it changes. onCreateView records the
 * settings that need a restart, and checkForRestart later compares the widgets against those
 * records and also stores the custom user agent text. onCheckedChanged routes each registered
 * toggle by view id to its preference setter and keeps dependent controls in step, while
 * openSettingsForOverlayPermission sends the user to the system overlay screen on M and later.
 */
package de.valdario.viewneo.player.fragments.develop;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.adapter.DeveloperDialogSpinnerAdapter;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.services.DeviceService;

/**
 * The fragment itself is the one check listener for all the switches and the checkbox, so a new
 * toggle also needs a case in onCheckedChanged or its changes are ignored.
 */
public class DeveloperDialogPlayerFragment extends DeveloperDialogBaseFragment implements CompoundButton
        .OnCheckedChangeListener {
    private static final String TAG = DeveloperDialogPlayerFragment.class.getSimpleName();

    private Spinner mImageSpinner;
    private Spinner mYoutubePlayerSpinner;
    private Switch  mCrosswalkSwitch;
    private Switch  mDesktopUserAgentSwitch;
    private Switch  mEnableLockScreenForInteractionSwitch;
    private Switch  mDefaultInteractionSwitch;
    private Switch  mUseWidePortSwitch;
    private Switch  mUseSmartPlaybackSwitch;
    private CheckBox mCustomUserAgentCheckBox;
    private EditText mCustomUserAgentEditText;

    /**
     * Snapshots taken once in onCreateView and never updated, so checkForRestart can tell what was
     * loaded from what is now shown. Ignore SSL, navigation bar, wide port and lock screen have no
     * snapshot, so changing them never asks for a restart.
     */
    private int     mSavedValueForImageMethodPosition;
    private int     mSavedValueForYoutubeMethodPosition;
    private boolean mSavedValueForCrosswalkEnabled;
    private boolean mSavedValueForUserAgentEnabled;
    private boolean mSavedValueForCustomWebUserAgentEnabled;
    private boolean mSavedValueForDefaultInteractionEnabled;
    private boolean mSavedValueForSmartPlaybackEnabled;
    private String  mSavedValueForUserAgent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = getLayoutInflater(inflater)
                .inflate(R.layout.fragment_developer_menu_player, container, false);

        // Can be null; it is only used to decide whether the smart playback switch may be edited.
        final Device device = DeviceService.getInstance().getDevice();

        mSavedValueForImageMethodPosition = getPreferences().getImageHandleMethodId();
        mSavedValueForCrosswalkEnabled = getPreferences().isCrosswalkEnabled();
        mSavedValueForUserAgentEnabled = getPreferences().isDesktopWebUserAgentEnabled();
        mSavedValueForUserAgent = getPreferences().getCustomWebUserAgent(getContext());
        mSavedValueForDefaultInteractionEnabled = getPreferences().isDefaultWebViewForInteractionEnabled();
        mSavedValueForSmartPlaybackEnabled = getPreferences().isSmartPlaybackEnabled();
        mSavedValueForYoutubeMethodPosition = getPreferences().getYoutubeHandleMethodId();
        mSavedValueForCustomWebUserAgentEnabled = getPreferences().isCustomWebUserAgentEnabled();

        mImageSpinner = (Spinner) view.findViewById(R.id.developer_menu_player_image_spinner);
        mImageSpinner.setAdapter(new DeveloperDialogSpinnerAdapter(getContext(), R.layout.view_develop_adapter_view,
                                                                   android.R.layout.simple_spinner_dropdown_item,
                                                                   getResources().getStringArray(R.array
                                                                                                         .developer_image_entries)));
        // The stored method id is used directly as the spinner position and written back as one,
        // so the order of developer_image_entries must match the ids the preferences expect. The
        // selection is set before the listener is attached.
        mImageSpinner.setSelection(mSavedValueForImageMethodPosition);
        mImageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Saved at once; whether a restart is needed is decided later by comparing against
                // mSavedValueForImageMethodPosition.
                getPreferences().setImageHandleMethod(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mYoutubePlayerSpinner = (Spinner) view.findViewById(R.id.developer_menu_player_youtube_spinner);
        mYoutubePlayerSpinner.setAdapter(new DeveloperDialogSpinnerAdapter(getContext(),
                                                                           R.layout.view_develop_adapter_view,
                                                                           android.R.layout.simple_spinner_dropdown_item,
                                                                           getResources().getStringArray(R.array.developer_youtube_entries)));
        // Same position-as-id rule as the image spinner, here for developer_youtube_entries.
        mYoutubePlayerSpinner.setSelection(mSavedValueForYoutubeMethodPosition);
        mYoutubePlayerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                getPreferences().setYoutubeHandleMethod(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mCrosswalkSwitch = (Switch) view.findViewById(R.id.developer_menu_player_crosswalk_switch);
        // The state is set before the listener is attached, so loading the value does not fire
        // onCheckedChanged and write it back.
        mCrosswalkSwitch.setChecked(mSavedValueForCrosswalkEnabled);
        mCrosswalkSwitch.setOnCheckedChangeListener(this);

        // Kept only as a local because nothing reads it later; its changes are stored at once and
        // do not count toward a restart.
        final Switch ignoreSslSwitch = (Switch) view.findViewById(R.id.developer_menu_player_ignore_ssl_certificates_switch);
        ignoreSslSwitch.setChecked(getPreferences().isIgnoringSslCertificatesEnabled());
        ignoreSslSwitch.setOnCheckedChangeListener(this);

        mDesktopUserAgentSwitch = (Switch) view.findViewById(R.id.developer_menu_player_enable_user_agent_switch);
        mDesktopUserAgentSwitch.setChecked(mSavedValueForUserAgentEnabled);
        mDesktopUserAgentSwitch.setOnCheckedChangeListener(this);

        mCustomUserAgentCheckBox = (CheckBox) view.findViewById(R.id.developer_menu_player_enable_custom_user_default_checkbox);
        mCustomUserAgentCheckBox.setChecked(mSavedValueForCustomWebUserAgentEnabled);
        mCustomUserAgentCheckBox.setOnCheckedChangeListener(this);
        // The custom user agent controls are shown only while the desktop user agent switch is on.
        // The text field is also editable only while the checkbox is ticked, as set just below.
        mCustomUserAgentCheckBox.setVisibility(mSavedValueForUserAgentEnabled ? View.VISIBLE : View.GONE);

        mCustomUserAgentEditText = (EditText) view.findViewById(R.id.developer_menu_player_custom_user_agent_edit_text);
        mCustomUserAgentEditText.setText(mSavedValueForUserAgent);
        mCustomUserAgentEditText.setEnabled(mSavedValueForCustomWebUserAgentEnabled);
        mCustomUserAgentEditText.setVisibility(mSavedValueForUserAgentEnabled ? View.VISIBLE : View.GONE);

        final ImageButton overlayPermissionButton = (ImageButton) view.findViewById(R.id.developer_menu_player_enable_overlay_button);
        // The runtime overlay permission exists only from M on, so below M the button is hidden.
        overlayPermissionButton.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? View.VISIBLE : View.GONE);
        overlayPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettingsForOverlayPermission();
            }
        });

        mEnableLockScreenForInteractionSwitch = (Switch) view.findViewById(R.id.developer_menu_player_lock_screen_for_interaction_switch);
        // Deliberately not checked here: onResume sets the state after the listener is attached,
        // so the permission check there can correct the stored preference.
        mEnableLockScreenForInteractionSwitch.setOnCheckedChangeListener(this);

        final Switch showNavigationBarForInteractionSwitch = (Switch) view.findViewById(R.id.developer_menu_player_navigation_bar_for_interaction_switch);
        showNavigationBarForInteractionSwitch.setChecked(getPreferences().isNavigationBarVisible());
        showNavigationBarForInteractionSwitch.setOnCheckedChangeListener(this);

        mDefaultInteractionSwitch = (Switch) view.findViewById(R.id.developer_menu_player_default_interactive_web_view_switch);
        mDefaultInteractionSwitch.setChecked(mSavedValueForDefaultInteractionEnabled);
        mDefaultInteractionSwitch.setOnCheckedChangeListener(this);

        mUseWidePortSwitch = (Switch) view.findViewById(R.id.developer_menu_player_use_wide_port_on_interactive_web_view_switch);
        mUseWidePortSwitch.setChecked(getPreferences().isWidePortForInteractionOnDefaultWebViewEnabled());
        // Wide port only matters with the default interactive web view, so it stays greyed out
        // while that switch is off, though its checked state is kept.
        mUseWidePortSwitch.setEnabled(mSavedValueForDefaultInteractionEnabled);
        mUseWidePortSwitch.setOnCheckedChangeListener(this);

        mUseSmartPlaybackSwitch = (Switch) view.findViewById(R.id.developer_menu_player_use_smart_playback_switch);
        mUseSmartPlaybackSwitch.setChecked(mSavedValueForSmartPlaybackEnabled);
        // Editable only when no device is known or the device lacks the current version. For
        // example, a null device enables it, and a device whose hasCurrentVersion returns true
        // locks it.
        mUseSmartPlaybackSwitch.setEnabled((device == null || !device.hasCurrentVersion()));
        mUseSmartPlaybackSwitch.setOnCheckedChangeListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Below M only the stored preference is consulted. From
        // M on it needs both the overlay permission and the preference. Because the listener is
        // already attached, a change here, such as a revoked permission, also writes the new state
        // back through onCheckedChanged.
        final boolean isLockScreenEnabled = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Settings.canDrawOverlays(getActivity())))
                && getPreferences().isLockScreenForInteractionEnabled();

        mEnableLockScreenForInteractionSwitch.setChecked(isLockScreenEnabled);
    }

    @Override
    public boolean checkForRestart() {
        final boolean imageMethodWasChanged;
        final boolean youtubeMethodWasChanged;
        final boolean crosswalkWasChanged;
        final boolean userAgentWasChanged;
        final boolean defaultInteractionWasChanged;
        final boolean smartPlaybackWasChanged;

        // Spinners are compared by position, so moving off an entry and back to it counts as no
        // change.
        imageMethodWasChanged = mImageSpinner.getSelectedItemPosition() != mSavedValueForImageMethodPosition;
        youtubeMethodWasChanged = mYoutubePlayerSpinner.getSelectedItemPosition() != mSavedValueForYoutubeMethodPosition;
        crosswalkWasChanged = mSavedValueForCrosswalkEnabled != mCrosswalkSwitch.isChecked();
        // True if the desktop switch or the custom checkbox differs from its snapshot, or if the
        // text differs from the saved text. The text check is skipped when the saved text was
        // null, so saved "abc" against a field showing "abcd" counts even while the desktop switch
        // is off.
        userAgentWasChanged = mSavedValueForUserAgentEnabled != mDesktopUserAgentSwitch.isChecked()
                || mSavedValueForCustomWebUserAgentEnabled != mCustomUserAgentCheckBox.isChecked()
                || (mSavedValueForUserAgent != null
                && !mSavedValueForUserAgent.equals(mCustomUserAgentEditText.getText().toString()));
        defaultInteractionWasChanged = mSavedValueForDefaultInteractionEnabled != mDefaultInteractionSwitch
                .isChecked();
        smartPlaybackWasChanged = mSavedValueForSmartPlaybackEnabled != mUseSmartPlaybackSwitch.isChecked();

        // The custom user agent text is persisted only here and only while the desktop switch is
        // on. Text typed with the switch off is discarded, and each call writes it again.
        if (mDesktopUserAgentSwitch.isChecked()) {
            getPreferences().setCustomWebUserAgent(mCustomUserAgentEditText.getText().toString());
        }

        // True when any of the six restart-relevant settings differs from its snapshot.
        return imageMethodWasChanged || youtubeMethodWasChanged || crosswalkWasChanged || userAgentWasChanged
                || defaultInteractionWasChanged || smartPlaybackWasChanged;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.developer_menu_player_crosswalk_switch:
                getPreferences().setCrosswalkEnabled(isChecked);
                break;
            case R.id.developer_menu_player_ignore_ssl_certificates_switch:
                getPreferences().setIgnoringSslCertificatesEnabled(isChecked);
                break;
            case R.id.developer_menu_player_enable_user_agent_switch:
                getPreferences().setDesktopWebUserAgentEnabled(isChecked);
                // Turning the desktop agent off also turns the custom agent off. Unticking the
                // checkbox fires this method again for the checkbox case, if it was ticked, which
                // disables the text field.
                if (!isChecked) {
                    getPreferences().setCustomWebUserAgentEnabled(false);
                    mCustomUserAgentCheckBox.setChecked(false);
                }
                mCustomUserAgentCheckBox.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                mCustomUserAgentEditText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                break;
            case R.id.developer_menu_player_enable_custom_user_default_checkbox:
                getPreferences().setCustomWebUserAgentEnabled(isChecked);
                // Only enables typing; the text is stored later in checkForRestart.
                mCustomUserAgentEditText.setEnabled(isChecked);
                break;
            case R.id.developer_menu_player_lock_screen_for_interaction_switch:
                // Below M there is no overlay permission to check, so it counts as granted;
                // canDrawOverlays is only called from M on.
                final boolean hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(getActivity()));
                // Only switching on without the permission opens the settings screen. The
                // preference is still stored as on, and when the user returns, onResume unchecks
                // the switch if the permission is still missing, which stores off.
                if (!hasPermission && isChecked) {
                    openSettingsForOverlayPermission();
                }
                getPreferences().setLockScreenForInteractionEnabled(isChecked);
                break;
            case R.id.developer_menu_player_navigation_bar_for_interaction_switch:
                getPreferences().setNavigationBarVisibility(isChecked);
                break;
            case R.id.developer_menu_player_default_interactive_web_view_switch:
                getPreferences().setDefaultWebViewForInteractionEnabled(isChecked);
                // Keeps the wide port switch usable only while the default interactive web view is
                // on, matching the state set in onCreateView.
                mUseWidePortSwitch.setEnabled(isChecked);
                break;
            case R.id.developer_menu_player_use_wide_port_on_interactive_web_view_switch:
                getPreferences().setWidePortForInteractionOnDefaultWebViewEnabled(isChecked);
                break;
            case R.id.developer_menu_player_use_smart_playback_switch:
                getPreferences().setSmartPlaybackEnabled(isChecked);
                break;
        }
    }

    /**
     * On M and later, opens the system screen for granting the overlay permission; below M it does
     * nothing. Any exception from startActivity, such as no activity handling the intent, is
     * caught and printed, so the dialog keeps running instead of crashing.
     */
    private void openSettingsForOverlayPermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
