/*
 * A developer-menu tab for choosing the display rotation, setting the screen scale and driving a
 * USB serial port by hand. onCreateView finds the views and attaches listeners. onResume registers
 * with the UI event bus, loads the current rotation and scale, and restores the default serial
 * settings; onPause unregisters. The connect button switches between connecting and disconnecting
 * by reading its own label, and it locks the serial settings while connected. Serial events from
 * the bus add lines to a scrolling console, and checkForRestart passes a changed rotation to the
 * container.
 */
package de.valdario.viewneo.player.fragments.develop;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.events.UiBus;
import de.valdario.viewneo.player.events.usb.CdcDriverNotWorkingEvent;
import de.valdario.viewneo.player.events.usb.UsbDataReceivedEvent;
import de.valdario.viewneo.player.events.usb.UsbDeviceAttachedEvent;
import de.valdario.viewneo.player.events.usb.UsbDeviceDetachedEvent;
import de.valdario.viewneo.player.events.usb.UsbDeviceNotWorkingEvent;
import de.valdario.viewneo.player.events.usb.UsbDeviceRequiredPermission;
import de.valdario.viewneo.player.events.usb.UsbNotPresentedEvent;
import de.valdario.viewneo.player.events.usb.UsbNotSupportedEvent;
import de.valdario.viewneo.player.events.usb.UsbPermissionGrantedEvent;
import de.valdario.viewneo.player.events.usb.UsbPermissionNotGrantedEvent;
import de.valdario.viewneo.player.events.usb.UsbReadyEvent;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.services.DisplayService;
import de.valdario.viewneo.player.services.UsbSerialService;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeveloperDialogDisplayFragment extends DeveloperDialogBaseFragment {

    private static final String TAG = DeveloperDialogDisplayFragment.class
            .getSimpleName();

    private DeviceService mDeviceService;

    private RadioGroup mRotationRadioGroup;
    /**
     * Index of the rotation radio button that was checked when the tab last resumed.
     * checkForRestart compares the current choice against it to decide whether the rotation
     * changed.
     */
    private int mSavedValueForRotation;

    private TextView mScreenScaleTextView;
    private SeekBar mScreenScaleSeekBar;
    /**
     * Lower end of the scale range. Seek bar progress 0..10 maps to a scale of 90..100.
     */
    private final int MIN_SCREEN_SCALE = 90;

    private Button mSerialControlSendButton;
    private Button mSerialControlConnectButton;

    private EditText mSerialControlCodeEditText;

    private EditText mSerialControlBaudRateEditText;
    private Spinner mSerialControlDataBitsSpinner;
    private Spinner mSerialControlStopBitsSpinner;
    private Spinner mSerialControlParitySpinner;
    private Spinner mSerialControlFormatSpinner;

    private TextView mSerialConsoleTextView;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        View view = getLayoutInflater(inflater).inflate(
                R.layout.fragment_developer_menu_display, container, false);

        mDeviceService = DeviceService.getInstance();

        mScreenScaleTextView = (TextView) view
                .findViewById(R.id.developer_menu_screen_scale_text);
        mRotationRadioGroup = (RadioGroup) view
                .findViewById(R.id.developer_menu_display_rotation_radio_group);

        mScreenScaleSeekBar = (SeekBar) view
                .findViewById(R.id.developer_menu_screen_scale_seek_bar);
        // With a maximum of 10 and the MIN_SCREEN_SCALE offset, progress 4 gives a scale of 94.
        mScreenScaleSeekBar.setMax(10);
        mScreenScaleSeekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // fromUser is ignored, so the setProgress call in onResume also writes the
                        // scale through DisplayService whenever it moves the bar.
                        int screenScale = progress + MIN_SCREEN_SCALE;
                        DisplayService.setScreenScale(screenScale);
                        mScreenScaleTextView.setText(String.format(
                                Locale.getDefault(), " (%d)", screenScale));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

        final TableLayout serialControlDefaultSettingsContainer = view
                .findViewById(R.id.developer_menu_display_usb_settings_container);
        CheckBox serialControlDefaultSettingsCheckBox = view
                .findViewById(R.id.developer_menu_display_default_usb_settings_checkbox);
        // Checking the box hides the custom serial fields and restores the defaults. Unchecking
        // only shows the fields again and keeps the values they hold.
        serialControlDefaultSettingsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    serialControlDefaultSettingsContainer.setVisibility(View.GONE);
                    resetUsbSettings();
                } else {
                    serialControlDefaultSettingsContainer.setVisibility(View.VISIBLE);
                }
            }
        });
        // The default-settings box and the connect button can only be used when the device config
        // allows serial use.
        serialControlDefaultSettingsCheckBox.setEnabled(DeviceInfoService.getDeviceConfig().system.serialCanUse);

        mSerialControlBaudRateEditText = view.findViewById(R.id.developer_menu_display_baud_rate_edit_text);

        mSerialControlDataBitsSpinner = view.findViewById(R.id.developer_menu_display_data_bits_spinner);
        mSerialControlStopBitsSpinner = view.findViewById(R.id.developer_menu_display_stop_bits_spinner);
        mSerialControlParitySpinner = view.findViewById(R.id.developer_menu_display_parity_spinner);

        mSerialControlFormatSpinner = view.findViewById(R.id.developer_menu_display_format_spinner);

        mSerialControlCodeEditText = view.findViewById(R.id.developer_menu_display_usb_code_edit_text);
        mSerialControlCodeEditText.setText(R.string.developer_menu_display_tab);

        mSerialConsoleTextView = view.findViewById(R.id.developer_menu_display_console_text);
        mSerialConsoleTextView.setMovementMethod(ScrollingMovementMethod.getInstance());

        mSerialControlConnectButton = view.findViewById(R.id.developer_menu_display_usb_connect_button);
        mSerialControlConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleUsbConnection();
            }
        });
        mSerialControlConnectButton.setEnabled(DeviceInfoService.getDeviceConfig().system.serialCanUse);

        mSerialControlSendButton = view.findViewById(R.id.developer_menu_display_usb_send_button);
        mSerialControlSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UsbSerialService usbSerialService = UsbSerialService.getInstance();
                // Sending needs USB permission. The format passed to write is the spinner
                // position, not its text, so the order of the format entries matters.
                if (usbSerialService.isPermissionAllowed(getContext())) {
                    int format = mSerialControlFormatSpinner.getSelectedItemPosition();
                    String code = mSerialControlCodeEditText.getText().toString();
                    usbSerialService.write(code, format);
                } else {
                    makeToast(R.string.log_usb_device_required_permission);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        UiBus.getInstance().register(this);

        // Each resume puts the serial controls into the editable, not-sending state, and
        // enableUsbSettings also clears the console.
        disableUsbSending();
        enableUsbSettings();

        mSavedValueForRotation = mDeviceService.getCurrentSystemRotation(getActivity(),
                DeviceInfoService.getDeviceConfig());

        // The rotation value is used directly as a child index, so the radio buttons must be laid
        // out in the same order as the rotation values DeviceService returns.
        RadioButton radioButton = (RadioButton) mRotationRadioGroup
                .getChildAt(mSavedValueForRotation);
        radioButton.setChecked(true);

        // The current rotation is still shown when rotation is not allowed, but every button is
        // greyed out.
        if (!DeviceInfoService.getDeviceConfig().display.rotationIsAllowed) {
            for (int i = 0; i < mRotationRadioGroup.getChildCount(); ++i)
                mRotationRadioGroup.getChildAt(i).setEnabled(false);
        }

        int screenScale = DisplayService.getScreenScale();
        // A negative scale means the scale cannot be read. The bar is disabled and the label is
        // left unchanged.
        if (screenScale < 0) {
            mScreenScaleSeekBar.setEnabled(false);
        } else {
            mScreenScaleSeekBar.setEnabled(true);
            mScreenScaleSeekBar.setProgress(screenScale - MIN_SCREEN_SCALE);
            mScreenScaleTextView.setText(String.format(Locale.getDefault(), " (%d)", screenScale));
        }

        // This runs on every resume, so any serial values the user typed are replaced by the
        // defaults.
        resetUsbSettings();
    }

    @Override
    public void onPause() {
        super.onPause();
        UiBus.getInstance().unregister(this);
    }

    @Override
    public boolean checkForRestart() {
        // The pager builds this tab only when it is (nearly) shown: unvisited, nothing changed.
        if (mRotationRadioGroup == null) return false;

        // Stays -1 when the choice is unchanged or rotation is not allowed. Otherwise it holds the
        // new child index. Example: saved index 0, third button checked, so 2 is sent.
        int rotation = -1;
        boolean rotationIsAllowed = DeviceInfoService.getDeviceConfig().display.rotationIsAllowed;

        View radioButton = mRotationRadioGroup.findViewById(mRotationRadioGroup.getCheckedRadioButtonId());
        int index = mRotationRadioGroup.indexOfChild(radioButton);

        if (index != mSavedValueForRotation && rotationIsAllowed) {
            rotation = index;
        }

        if (getContainer() != null) {
            getContainer().setRotation(rotation);
        }

        // Always returns false; a changed rotation is only handed to the container.
        return false;
    }

    private void handleUsbConnection() {
        // The button is disabled while the click is handled and enabled again on every exit path,
        // including the early return after a bad baud rate.
        mSerialControlConnectButton.setEnabled(false);

        UsbSerialService usbSerialService = UsbSerialService.getInstance();
        // The button label is the only connection state this fragment keeps. Matching the connect
        // text means "not connected".
        if (mSerialControlConnectButton.getText().toString().equals(getString(R.string.developer_menu_display_usb_connect))) {
            mSerialControlConnectButton.setText(R.string.developer_menu_display_usb_disconnect);
            disableUsbSettings();

            if (usbSerialService.isUsbDeviceConnected(getContext())) {
                if (usbSerialService.isPermissionAllowed(getContext())) {
                    int baudRate;
                    try {
                        // An empty or non-numeric baud rate puts back the connect label and the
                        // editable settings, with no message.
                        baudRate = Integer.parseInt(mSerialControlBaudRateEditText.getText().toString());
                    } catch (NumberFormatException e) {
                        mSerialControlConnectButton.setText(R.string.developer_menu_display_usb_connect);
                        enableUsbSettings();
                        mSerialControlConnectButton.setEnabled(true);
                        return;
                    }
                    // Sending is enabled before connect is called; onUsbReadyEvent enables it
                    // again once the service reports ready.
                    enableUsbSending();

                    // The data-bits and stop-bits entries are parsed from their displayed text, so
                    // they must be numeric. Parity is passed as the selected position.
                    int dataBits = Integer.parseInt(mSerialControlDataBitsSpinner.getSelectedItem().toString());
                    int stopBits = Integer.parseInt(mSerialControlStopBitsSpinner.getSelectedItem().toString());
                    int parity = mSerialControlParitySpinner.getSelectedItemPosition();
                    usbSerialService.connect(getContext(), UiBus.getInstance(), baudRate, dataBits, stopBits, parity);
                } else {
                    // After asking for permission, the label stays on disconnect and the settings
                    // stay locked, so the next click runs the disconnect branch.
                    usbSerialService.askForPermission(getContext());
                    makeToast(R.string.log_usb_allow_permission);
                }
            } else {
                // No device is present: the connect label and the editable settings come back, and
                // a toast explains why.
                mSerialControlConnectButton.setText(R.string.developer_menu_display_usb_connect);
                enableUsbSettings();
                makeToast(R.string.log_usb_not_presented_event);
            }
        } else {
            // Disconnect branch: disconnects the service, then returns the controls to their
            // editable, not-sending state.
            mSerialControlConnectButton.setText(R.string.developer_menu_display_usb_connect);
            usbSerialService.disconnect();

            disableUsbSending();
            enableUsbSettings();
        }

        mSerialControlConnectButton.setEnabled(true);
    }

    private void resetUsbSettings() {
        // Defaults are a baud rate of 9600, data bits at position 3, stop bits and parity at
        // position 0, and format at position 1. These are positions in each spinner's entries.
        mSerialControlBaudRateEditText.setText(String.valueOf(9600));
        mSerialControlDataBitsSpinner.setSelection(3);
        mSerialControlStopBitsSpinner.setSelection(0);
        mSerialControlParitySpinner.setSelection(0);

        mSerialControlFormatSpinner.setSelection(1);
    }

    private void enableUsbSettings() {
        mSerialControlBaudRateEditText.setEnabled(true);
        mSerialControlDataBitsSpinner.setEnabled(true);
        mSerialControlStopBitsSpinner.setEnabled(true);
        mSerialControlParitySpinner.setEnabled(true);

        mSerialControlFormatSpinner.setEnabled(true);

        // Making the settings editable again also clears the console, so every disconnect or
        // failed connect wipes the log.
        mSerialConsoleTextView.setText(null);
    }

    private void disableUsbSettings() {
        mSerialControlBaudRateEditText.setEnabled(false);
        mSerialControlDataBitsSpinner.setEnabled(false);
        mSerialControlStopBitsSpinner.setEnabled(false);
        mSerialControlParitySpinner.setEnabled(false);

        mSerialControlFormatSpinner.setEnabled(false);
    }

    private void enableUsbSending() {
        mSerialControlSendButton.setEnabled(true);
        mSerialControlCodeEditText.setEnabled(true);
    }

    private void disableUsbSending() {
        mSerialControlSendButton.setEnabled(false);
        mSerialControlCodeEditText.setEnabled(false);
    }

    private void appendConsoleText(int textRes) {
        // An empty append makes the two-argument version write only the message line, with no
        // colon.
        appendConsoleText(textRes, "");
    }

    private void appendConsoleText(int textRes, String append) {
        // A resource id of 0 or less writes nothing. Example: a message resource with append "OK"
        // adds "<message>: OK" and a newline; a null or empty append adds only the message.
        if (textRes > 0) {
            mSerialConsoleTextView.append(getString(textRes)
                    + (append != null && !append.isEmpty() ? ": " + append : "") + "\n");
        }
    }

    /**
     * Bus subscribers run on the main thread, so they may touch views. They receive events only
     * while registered, between onResume and onPause.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCdcDriverNotWorkingEvent(CdcDriverNotWorkingEvent event) {
        appendConsoleText(R.string.log_cdc_driver_not_working_event);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUsbDataReceivedEvent(UsbDataReceivedEvent event) {
        // The received data follows the message after a colon on the same console line.
        appendConsoleText(R.string.log_usb_data_received_event, event.data);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUsbDeviceAttachedEvent(UsbDeviceAttachedEvent event) {
        appendConsoleText(R.string.log_usb_device_attached_event);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUsbDeviceDetachedEvent(UsbDeviceDetachedEvent event) {
        appendConsoleText(R.string.log_usb_device_detached_event);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUsbDeviceNotWorkingEvent(UsbDeviceNotWorkingEvent event) {
        appendConsoleText(R.string.log_usb_device_not_working_event);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUsbDeviceRequiredPermission(UsbDeviceRequiredPermission event) {
        appendConsoleText(R.string.log_usb_device_required_permission);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUsbNotPresentedEvent(UsbNotPresentedEvent event) {
        appendConsoleText(R.string.log_usb_not_presented_event);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUsbNotSupportedEvent(UsbNotSupportedEvent event) {
        appendConsoleText(R.string.log_usb_not_supported_event);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUsbPermissionGrantedEvent(UsbPermissionGrantedEvent event) {
        appendConsoleText(R.string.log_usb_permission_granted_event);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUsbPermissionNotGrantedEvent(UsbPermissionNotGrantedEvent event) {
        appendConsoleText(R.string.log_usb_permission_not_granted_event);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUsbReadyEvent(UsbReadyEvent event) {
        // The ready event is logged and also unlocks the send button and the code field.
        appendConsoleText(R.string.log_usb_ready_event);
        enableUsbSending();
    }
}
