/*
 * Runs the first setup screen, where the device is brought online. While resumed it starts a
 * mobile hotspot and a web server, shows smartphone, hotspot and USB mouse/remote instructions,
 * and offers a manual-network button. The web app service reports submitted wifi or ethernet
 * settings; these are stored and the fragment finishes with RESULT_TEST_CONNECTION. A connected
 * network-state change finishes directly with RESULT_TEST_CONNECTION, or, if the advanced check is
 * configured, with RESULT_CONNECTED once a network is available. mCheckingConnection prevents a
 * burst of state changes from navigating more than once. onResume/onPause start and stop the
 * hotspot, server, listeners and bus registration as pairs.
 */
package de.valdario.viewneo.player.fragments.setup;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.dialogs.ProgressDialog;
import de.valdario.viewneo.player.events.UiBus;
import de.valdario.viewneo.player.events.display.DisplayRotationChangedEvent;
import de.valdario.viewneo.player.events.display.DisplayRotationChangingEvent;
import de.valdario.viewneo.player.interfaces.view.ShowAnimationListener;
import de.valdario.viewneo.player.models.config.DeviceConfig;
import de.valdario.viewneo.player.models.network.NetworkSetting;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.NetworkService;
import de.valdario.viewneo.player.services.WebAppService;
import de.valdario.viewneo.player.services.shell.commands.SystemCommands;
import de.valdario.viewneo.player.utilities.Logger;
import de.valdario.viewneo.player.views.FadingTextView;
import de.valdario.viewneo.player.views.FontTextView;
import de.valdario.viewneo.player.views.textview.TextStyle;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SetupStartFragment extends SetupBaseFragment implements NetworkService.NetworkStateChangedListener, ShowAnimationListener, WebAppService.WebAppServiceListener {

    private static final String TAG = SetupStartFragment.class.getSimpleName();
    /**
     * Codes passed to finishWithCode: 0 sends the submitted or detected network on to be tested,
     * and 1 opens manual network setup. RESULT_CONNECTED comes from the base class.
     */
    public static final int RESULT_TEST_CONNECTION = 0;
    public static final int RESULT_MOUSE_SETUP_CHOOSE = 1;

    private LinearLayout mHotspotContainer;
    private LinearLayout mSmartPhoneContainer;
    private LinearLayout mUsbMouseContainer;
    private LinearLayout mManualNetworkButton;

    private FontTextView mHotSpotNameTextView;
    private FontTextView mSmartPhoneContentTextView;

    private ProgressDialog mRotationDialog;

    private WebAppService mWebAppService;

    /**
     * False while resumed and idle. It is set true when a connected state is first handled and
     * while paused, so later state changes are ignored. checkConnection resets it when no network
     * is available.
     */
    private boolean mCheckingConnection;

    /**
     * Loaded in onCreate and read later without a null check, so getDeviceConfig must return a
     * config before the view is created.
     */
    private DeviceConfig mDeviceConfig;

    /*
    * Lifecycle
    * */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceConfig = DeviceInfoService.getDeviceConfig();
        mWebAppService = WebAppService.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_start, container, false);

        // device related images
        boolean isWhiteLabeled = DeviceInfoService.isWhiteLabeled();
        ImageView qrCodeImageView = (ImageView) view.findViewById(R.id.setup_start_qr_code_image);
        ImageView usbNetworkImageView = (ImageView) view.findViewById(R.id.setup_start_usb_dongle_image);

        // white labeled
        if (isWhiteLabeled) {
            ImageView smartPhoneImage = (ImageView) view.findViewById(R.id.setup_start_smartphone_view_image);
            smartPhoneImage.setImageResource(R.drawable.setup_start_smartphone_view_white);
        }

        // Only positive resource ids replace the image from the layout; 0 or less keeps the
        // default.
        if (mDeviceConfig.setup.dnsQrCodeDrawableId > 0) {
            qrCodeImageView.setImageResource(mDeviceConfig.setup.dnsQrCodeDrawableId);
        }

        // With no dongle image configured, the view is removed from the layout rather than left
        // empty.
        if (mDeviceConfig.setup.usbDongleImageResource > 0) {
            usbNetworkImageView.setImageResource(mDeviceConfig.setup.usbDongleImageResource);
        } else {
            // hide if no image available!!!
            usbNetworkImageView.setVisibility(View.GONE);
        }

        setTitle(isWhiteLabeled ? R.string.setup_start_white : R.string.setup_start);
        FadingTextView contentTextView = (FadingTextView) view.findViewById(R.id.setup_start_content_text);
        setContentTextView(contentTextView);

        getContentTextView().setShowAnimationListener(this);

        mHotspotContainer = (LinearLayout) view.findViewById(R.id.setup_start_hotspot_container);
        // The containers are INVISIBLE rather than GONE, so they keep their layout space while
        // waiting for the show animation to reveal them.
        mHotspotContainer.setVisibility(View.INVISIBLE);

        mSmartPhoneContainer = (LinearLayout) view.findViewById(R.id.setup_start_smart_phone_container);
        mSmartPhoneContainer.setVisibility(View.INVISIBLE);

        mUsbMouseContainer = (LinearLayout) view.findViewById(R.id.setup_start_usb_mouse_container);
        mUsbMouseContainer.setVisibility(View.INVISIBLE);

        mHotSpotNameTextView = (FontTextView) view.findViewById(R.id.setup_start_hotspot_name_text);

        mSmartPhoneContentTextView = (FontTextView) view.findViewById(R.id.setup_start_smartphone_content_text);

        // Remote
        if (mDeviceConfig.system.hasRemoteControl) {
            // Devices with a remote control reuse the USB mouse container with remote-specific
            // texts.
            FontTextView usbSetupTextView = (FontTextView) view.findViewById(R.id.setup_start_usb_setup_text);
            FontTextView usbConnectTextView = (FontTextView) view.findViewById(R.id.setup_start_usb_connect_text);

            usbSetupTextView.setText(R.string.setup_start_usb_mouse_remote_setup);
            usbConnectTextView.setText(isWhiteLabeled ? R.string.setup_start_usb_mouse_remote_content_white  : R.string.setup_start_usb_mouse_remote_content);
        }

        mManualNetworkButton = (LinearLayout) view.findViewById(R.id.setup_start_manual_network_button_container);
        mManualNetworkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so a second click cannot finish twice; onResume enables it
                // again.
                mManualNetworkButton.setEnabled(false);
                navigateToNextFragmentWithCode(RESULT_MOUSE_SETUP_CHOOSE);
            }
        });
        mManualNetworkButton.setOnHoverListener(getDefaultOnHoverListener());

        // Also hides the manual button, which appears only in the delayed step after the first
        // fade-in.
        hideLayoutContent();

        // Built once per view and shown only when a DisplayRotationChangingEvent arrives.
        mRotationDialog = new ProgressDialog.Builder().setText(R.string.dialog_question_rotation)
                .setAnimation(DeviceInfoService.isWhiteLabeled() ? R.drawable.anim_white_loading : R.drawable.anim_viewneo_loading)
                .build();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        UiBus.getInstance().register(this);
        mManualNetworkButton.setEnabled(true);
        setIndeterminate(false);
        // Each registration here is undone in onPause, so callbacks arrive only while the fragment
        // is resumed.
        getNetworkService().addNetworkStateChangedListener(getContext(), this);
        mWebAppService.setWebAppServiceListener(this);

        String hotspotName = getNetworkService().getHotSpotName();
        String boldContentText = getString(R.string.setup_start_content_bold);
        // A positive DNS address resource from the config is used; otherwise the non-DNS address
        // string is shown.
        String popupAddressText = getString(mDeviceConfig.setup.dnsServerIpResource > 0 ?  mDeviceConfig.setup.dnsServerIpResource : R.string.setup_start_content_address_non_dns);
        String content = getString(R.string.setup_start_content_normal, boldContentText);
        // The hotspot name and the address fill the smartphone text's placeholders and are then
        // both bolded with the font and color of the subheader's bold part.
        String smartPhoneContent = getString(R.string.setup_start_smart_phone_content, hotspotName, popupAddressText);

        // content (subheader)
        TextStyle textStyle = new TextStyle();
        textStyle.textPart = boldContentText;
        textStyle.fontFromAssets = "fonts/Lato-Black.ttf";
        textStyle.colorResId = R.color.setup_content_bold_text;
        getContentTextView().setSpannableTextBold(content, textStyle);

        // smartPhone content
        TextStyle hotSpotNameStyle = new TextStyle();
        hotSpotNameStyle.textPart = hotspotName;
        TextStyle addressStyle = new TextStyle();
        addressStyle.textPart = popupAddressText;
        // Chained assignments give both smartphone styles the same font and color as textStyle.
        addressStyle.fontFromAssets = hotSpotNameStyle.fontFromAssets = textStyle.fontFromAssets;
        addressStyle.colorResId = hotSpotNameStyle.colorResId = textStyle.colorResId;

        mSmartPhoneContentTextView.setSpannableTextBold(smartPhoneContent, hotSpotNameStyle, addressStyle);

        // The hotspot is started under the same name the screen displays.
        NetworkService.startMobileHotspot(getContext(), hotspotName);
        mHotSpotNameTextView.setText(hotspotName);

        mWebAppService.startWebServer(getContext());
        // Reset last, so that state changes are handled only once the hotspot and server are set
        // up.
        mCheckingConnection = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        UiBus.getInstance().unregister(this);
        // Set before teardown so that a connected state arriving while paused cannot navigate.
        mCheckingConnection = true;
        if (mRotationDialog != null) {
            mRotationDialog.dismiss();
        }
        mWebAppService.setWebAppServiceListener(null);
        getNetworkService().removeNetworkStateChangedListener(getContext(), this);
        // Teardown order: wifi is enabled, the hotspot and web server are stopped, and then wifi
        // is reconnected.
        getNetworkService().enableWifi();
        NetworkService.stopMobileHotspot(getContext());
        mWebAppService.stopWebServer();
        getNetworkService().reconnectWifi();
    }

    /*
    * UI
    * */

    @Override
    public boolean shouldAnimate() {
        return false;
    }

    @Override
    public int getBackgroundImageId() {
        return R.drawable.viewneo_background_cms_laptop;
    }

    private void navigateToNextFragmentWithCode(int result) {
        // The result code is set before the hide animations start.
        finishWithCode(result);
        getContentTextView().startHideAnimation();
        hideLayoutContent();
    }

    private void hideLayoutContent() {
        mHotspotContainer.setVisibility(View.INVISIBLE);
        mSmartPhoneContainer.setVisibility(View.INVISIBLE);
        mUsbMouseContainer.setVisibility(View.INVISIBLE);
        mManualNetworkButton.setVisibility(View.INVISIBLE);
    }

    /*
    * Helper
    * */

    private void checkConnection() {

        // check if connection is active
        if(getNetworkService().isNetworkAvailable(getContext())) {

            navigateToNextFragmentWithCode(RESULT_CONNECTED);
        } else {
            mCheckingConnection = false;
        }
    }

    /*
    * Callbacks
    * */

    @Override
    public void onShowAnimationFinished(int viewId) {

        if (viewId == getContentTextView().getId()) {

            // Animation
            mSmartPhoneContainer.setVisibility(View.VISIBLE);
            mHotspotContainer.setVisibility(View.VISIBLE);
            FragmentActivity activity = getActivity();
            if (activity != null) {
                final Animation animation = AnimationUtils.loadAnimation(activity, R.anim.anim_image_fade_in);
                final Animation dingAnimation = AnimationUtils.loadAnimation(activity, R.anim.anim_image_fade_in);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        // The animation callback runs on the UI thread, so this Handler posts back
                        // to it.
                        Handler handler = new Handler();
                        Runnable startUsbAndHotspotContainer = new Runnable() {
                            @Override
                            public void run() {
                                mUsbMouseContainer.setVisibility(View.VISIBLE);
                                mManualNetworkButton.setVisibility(View.VISIBLE);

                                mUsbMouseContainer.startAnimation(dingAnimation);

                                mManualNetworkButton.startAnimation(dingAnimation);
                            }
                        };

                        handler.postDelayed(startUsbAndHotspotContainer, 1000);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mSmartPhoneContainer.startAnimation(animation);
                mHotspotContainer.startAnimation(animation);
            } else {
                mUsbMouseContainer.setVisibility(View.VISIBLE);
                mManualNetworkButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onNetworkSettingReceived(NetworkSetting networkSetting) {
        if (networkSetting != null) {
            // Settings reported as wifi are tagged TYPE_WIFI before being stored for the
            // connection test.
            networkSetting.networkType = ConnectivityManager.TYPE_WIFI;
            setCurrentNetworkSetting(networkSetting);
            // We have to check any given user input
            navigateToNextFragmentWithCode(RESULT_TEST_CONNECTION);
        }
    }

    @Override
    public void onEthernetConfigured(NetworkSetting networkSetting) {
        if (networkSetting != null) {
            // Ethernet settings are tagged TYPE_ETHERNET so that the connection test knows the
            // interface type.
            networkSetting.networkType = ConnectivityManager.TYPE_ETHERNET;
            setCurrentNetworkSetting(networkSetting);
            // We have to check any given user input
            navigateToNextFragmentWithCode(RESULT_TEST_CONNECTION);
        }
    }

    @Override
    public void onNetworkStateChanged(NetworkInfo networkInfo) {
        Logger.d(TAG, "onNetworkStateChanged");

        // Only connected states can advance the step; any other state or a null info is just
        // logged.
        if (networkInfo != null && networkInfo.isConnected()) {

            if (!mCheckingConnection) {

                mCheckingConnection = true;
                // With the advanced check, availability is confirmed here and the test step is
                // skipped. Without it, every connection goes on to be tested.
                if(mDeviceConfig.setup.networkAdvancedCheck){
                    checkConnection();
                } else {
                    navigateToNextFragmentWithCode(RESULT_TEST_CONNECTION);
                }
            }
        } else {
            Logger.e(TAG, "network info " + (networkInfo != null ? "state is " + networkInfo.getState() : "is null!"));
        }
    }

    /*
    * EVENT BUS
    * */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDisplayRotationChangingEvent(DisplayRotationChangingEvent event) {
        Logger.d(TAG, "Rotation change to " + event.rotation);
        Logger.d(TAG, "Rotation dialog is " + (mRotationDialog.isVisible() ? "visible" : "hidden"));

        // The waiting dialog is shown only if it is not already visible, so repeated
        // rotation-changing events do not stack dialogs.
        if (mRotationDialog != null && !mRotationDialog.isVisible()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRotationDialog.show(getChildFragmentManager(), "rotation_waiting_dialog");
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDisplayRotationChangedEvent(DisplayRotationChangedEvent event) {

        Logger.d(TAG, "Rotation changed.");

        // When a reboot is needed and the dialog exists, the reboot is delayed by 3000 ms so the
        // dialog stays up meanwhile. Otherwise the reboot is immediate. Without a reboot, the
        // dialog is simply dismissed.
        if (event.isRebootNeeded) {
            if (mRotationDialog != null) {
                // reboot with delay of 3 seconds
                SystemCommands.rebootDelayed(3000);
            } else {
                SystemCommands.reboot();
            }
        } else {
            if (mRotationDialog != null) {
                mRotationDialog.dismiss();
            }
        }
    }
}
