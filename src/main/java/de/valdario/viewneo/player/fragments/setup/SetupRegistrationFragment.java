/*
 * Runs the device-registration setup step. When the content text finishes its show animation, the
 * device is registered with the cloud and its activation code is shown. After that, sync data is
 * downloaded again and again until the server returns an activated device. The polling loop runs
 * through a five-second CountDownTimer: results come back as bus events, and a not-activated or
 * null-device result restarts the timer. A device result saves the server time and the device and
 * then finishes with RESULT_DEVICE_IS_REGISTERED. Bus registration and the timer follow
 * onResume/onPause, so events are handled only while resumed.
 */
package de.valdario.viewneo.player.fragments.setup;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.dialogs.WarningDialog;
import de.valdario.viewneo.player.events.NoInternetEvent;
import de.valdario.viewneo.player.events.device.DeviceIsNotActivatedEvent;
import de.valdario.viewneo.player.events.device.DownloadSyncDataCompleteEvent;
import de.valdario.viewneo.player.events.sync.ServerErrorEvent;
import de.valdario.viewneo.player.events.sync.UnknownErrorEvent;
import de.valdario.viewneo.player.interfaces.view.ShowAnimationListener;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.cloud.DeviceAdvanced;
import de.valdario.viewneo.player.models.config.DeviceConfig;
import de.valdario.viewneo.player.models.exception.ViewneoException;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.services.HttpService;
import de.valdario.viewneo.player.services.TimeService;
import de.valdario.viewneo.player.services.volley.requests.ViewneoRequest;
import de.valdario.viewneo.player.utilities.Logger;
import de.valdario.viewneo.player.views.FadingTextView;
import de.valdario.viewneo.player.views.FontTextView;
import de.valdario.viewneo.player.views.textview.TextStyle;
import de.valdario.viewneo.player.worker.sync.DeviceDownload;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SetupRegistrationFragment extends SetupBaseFragment implements ShowAnimationListener {

    private static final String TAG = SetupRegistrationFragment.class.getSimpleName();
    /**
     * Passed to finishWithCode once a sync download comes back with a device.
     */
    public static final int RESULT_DEVICE_IS_REGISTERED = 0;

    private FontTextView mTokenTextView;
    private FontTextView mReceivingKeyTextView;
    private LinearLayout mImageContainer;

    private Device mDevice;
    private DeviceDownload mDeviceDownload;

    /**
     * Counts down five seconds in one-second ticks. Ticks only log, using integer division, so
     * 4999 ms left logs 4 seconds. Only onFinish does work: it starts the next sync download.
     */
    private final CountDownTimer mWaitingTimer = new CountDownTimer(5000, 1000) {
        public void onTick(long millisUntilFinished) {
            Logger.d(TAG, "Next check in " + millisUntilFinished / 1000 + " seconds");
        }

        public void onFinish() {
            downloadDeviceSyncData();
        }
    };

    /**
     * Shared by the three bus-error dialogs. Dismissing them retries only the sync download, not
     * the registration.
     */
    private final WarningDialog.WarningDialogListener mWarningDialogListener = new WarningDialog.WarningDialogListener() {
        @Override
        public void onDismiss() {
            downloadDeviceSyncData();
        }
    };

    /*
    * UI
    * */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_registration, container, false);

        // A new empty Device is created for each view; registerDevice fills it through
        // updateDeviceInfo before sending it.
        mDevice = new Device();
        mDeviceDownload = new DeviceDownload(getContext(), TIMEOUT_HTTP);

        setTitle(R.string.setup_registration);
        FadingTextView contentTextView = (FadingTextView) view.findViewById(R.id.setup_registration_content_text);
        setContentTextView(contentTextView);

        mReceivingKeyTextView = (FontTextView) view.findViewById(R.id.setup_registration_receiving_key);
        mTokenTextView = (FontTextView) view.findViewById(R.id.setup_registration_token_text);

        mImageContainer = (LinearLayout) view.findViewById(R.id.setup_registration_image_container);
        // Kept hidden until onShowAnimationFinished reveals it for builds that are not
        // white-labeled.
        mImageContainer.setVisibility(View.GONE);

        DeviceConfig deviceConfig = DeviceInfoService.getDeviceConfig();

        if (DeviceInfoService.isWhiteLabeled()) {
            contentTextView.setText(R.string.setup_registration_content_white);
        } else {
            String cloudUrl = HttpService.getInstance().loadBaseUrl(getContext());

            // Falls back to device_other when there is no config or when the configured id is 0 or
            // negative.
            int deviceNameResId = deviceConfig != null && deviceConfig.setup.deviceNameId > 0 ? deviceConfig.setup.deviceNameId : R.string.device_other;
            // The first placeholder receives the cloud URL and the second the device name; then
            // only the URL substring is drawn in the bold font and color.
            String text = String.format(getString(R.string.setup_registration_content), cloudUrl, getString(deviceNameResId));
            TextStyle textStyle = new TextStyle();
            textStyle.textPart = cloudUrl;
            textStyle.fontFromAssets = "fonts/Lato-Black.ttf";
            textStyle.colorResId = R.color.setup_content_bold_text;
            getContentTextView().setSpannableTextBold(text, textStyle);
        }

        // Registration is started from onShowAnimationFinished, so no request goes out until this
        // text has finished animating in.
        getContentTextView().setShowAnimationListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getBus().register(this);
        setIndeterminate(true);
        // An empty token means no registration response has arrived yet. Otherwise the code was
        // already received, so polling resumes.
        if (mTokenTextView.getText().toString().isEmpty()) {
            mTokenTextView.setVisibility(View.GONE);
        } else {
            // A code was already shown, so show it again and resume polling for activation.
            mTokenTextView.setVisibility(View.VISIBLE);
            startTimer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getBus().unregister(this);
        // Stopping the timer here, together with unregistering from the bus, means no download is
        // started and no result is handled while paused.
        cancelTimer();
        mTokenTextView.setVisibility(View.GONE);
    }

    @Override
    public int getBackgroundImageId() {
        return R.drawable.viewneo_background_floristin;
    }

    /**
     * Replaces the "receiving key" message with the activation code and fades the code in when an
     * activity is attached.
     */
    private void showToken(String token) {
        mTokenTextView.setText(token);

        // show access token, hide receiving tokens token
        mReceivingKeyTextView.setVisibility(View.GONE);
        mTokenTextView.setVisibility(View.VISIBLE);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.anim_fade_in);
            mTokenTextView.startAnimation(animation);
        }

    }

    /**
     * Shows the waiting message, then sends the device info. On success the activation code is
     * shown, the device is saved, and the first sync download starts the polling loop. On failure
     * the waiting message is hidden, a network connection is requested, and a warning dialog is
     * shown whose dismissal runs registerDevice again, repeating until registration succeeds.
     */
    private void registerDevice() {

        mReceivingKeyTextView.setVisibility(View.VISIBLE);

        final DeviceAdvanced deviceAdvanced = DeviceService.updateDeviceInfo(getContext(), mDevice);
        DeviceService.registerDevice(getContext(),
                deviceAdvanced,
                new Response.Listener<Device>() {
                    @Override
                    public void onResponse(Device device) {
                        setIndeterminate(false);
                        showToken(device.activationCode);
                        getDeviceService().saveDevice(device);
                        // While the device is still inactive, this download ends in a
                        // DeviceIsNotActivatedEvent, and onDeviceIsNotActivated then restarts the
                        // timer. That is how polling begins.
                        downloadDeviceSyncData();                               // download doesn't work if device isn't activated yet!!!
                    }
                }, new ViewneoRequest.ViewneoErrorListener() {
                    @Override
                    public void onError(ViewneoException viewneoException, VolleyError error) {
                        error.printStackTrace();
                        mReceivingKeyTextView.setVisibility(View.GONE);
                        getNetworkService().connectToNetwork();
                        // A per-call listener, unlike mWarningDialogListener, because a failed
                        // registration has to repeat the registration request rather than the
                        // download.
                        WarningDialog.WarningDialogListener warningDialogListener = new WarningDialog.WarningDialogListener() {
                            @Override
                            public void onDismiss() {
                                Logger.d(TAG, "OnConnectionError");
                                registerDevice();
                            }
                        };
                        setUpWarningDialog(warningDialogListener,
                                R.string.dialog_warning_registration_failed_header,
                                R.string.dialog_warning_registration_failed_body,
                                10);
                        showWarningDialog();
                    }
                });
    }

    @Override
    public void onShowAnimationFinished(int viewId) {

        // Show-animation callbacks from other views are ignored; only the content text triggers
        // registration.
        if (viewId == getContentTextView().getId()) {
            // check if white labeled
            if (!DeviceInfoService.isWhiteLabeled()) {
                mImageContainer.setVisibility(View.VISIBLE);
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    Animation animation = AnimationUtils.loadAnimation(activity, R.anim.anim_image_fade_in);
                    mImageContainer.startAnimation(animation);
                }
            }
            Logger.d(TAG, "registerDevice() called with: ");
            // Runs for white-labeled builds too; only the image reveal depends on white-labeling.
            registerDevice();
        }
    }

    /*
    * Helper
    * */

    private void cancelTimer() {
        mWaitingTimer.cancel();
    }

    private void startTimer() {
        // Cancelling first drops any countdown still pending. Repeated calls, such as onResume
        // followed by an event, therefore restart one full five-second wait instead of running two
        // countdowns.
        mWaitingTimer.cancel();
        mWaitingTimer.start();
    }

    private void downloadDeviceSyncData() {
        // Each call runs the download on a new background thread. Its outcome reaches this
        // fragment only through the bus handlers below, which run on the main thread.
        Thread deviceDownloadThread = new Thread() {
            @Override
            public void run() {
                mDeviceDownload.start(true);
            }
        };
        deviceDownloadThread.start();
    }

    /*
     * EVENT BUS
     * */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceIsNotActivated(DeviceIsNotActivatedEvent event) {
        // The device has no activation yet, so another download is tried in five seconds.
        startTimer();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoInternet(NoInternetEvent noInternetException) {
        Logger.d(TAG, "NoInternetException");
        // Only the no-internet case also asks the network service to reconnect before warning.
        getNetworkService().connectToNetwork();
        setUpWarningDialog(mWarningDialogListener, R.string.dialog_warning_connection_failed_header, R.string.dialog_warning_connection_failed_body_registration, 10);
        showWarningDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnknownError(UnknownErrorEvent unknownErrorException) {
        Logger.d(TAG, "UnknownErrorException");
        setUpWarningDialog(mWarningDialogListener, R.string.dialog_warning_registration_parsing_failed_header, R.string.dialog_warning_registration_parsing_failed_body, 10);
        showWarningDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServerError(ServerErrorEvent serverErrorException) {
        Logger.d(TAG, "ServerError");
        setUpWarningDialog(mWarningDialogListener, R.string.dialog_warning_registration_server_error_header, R.string.dialog_warning_registration_server_error_body, 10);
        showWarningDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadSyncDataComplete(DownloadSyncDataCompleteEvent downloadSyncDataCompleteEvent) {

        Device device = downloadSyncDataCompleteEvent.device;
        // A completed download without a device counts as not yet activated and is retried after
        // the countdown.
        if (device != null) {
            // The timer is cancelled before finishing so that no further download fires after the
            // step ends.
            cancelTimer();
            DeviceService deviceService = DeviceService.getInstance();
            // The server's synchronization time is stored before the device itself is saved.
            TimeService.saveServerTime(downloadSyncDataCompleteEvent.device.synchronizedAt);
            deviceService.saveDevice(downloadSyncDataCompleteEvent.device);
            hideLayoutContent();
            finishWithCode(RESULT_DEVICE_IS_REGISTERED);
        } else {
            startTimer();
        }
    }

    /**
     * Hides the code, the waiting message and the image immediately, then runs the content text's
     * own hide animation.
     */
    private void hideLayoutContent() {
        mReceivingKeyTextView.setVisibility(View.GONE);
        mTokenTextView.setVisibility(View.GONE);
        mImageContainer.setVisibility(View.GONE);

        getContentTextView().startHideAnimation();
    }
}
