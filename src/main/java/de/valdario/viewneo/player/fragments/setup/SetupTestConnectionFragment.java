/*
 * Waits for a connected network, then checks internet access on a background thread and finishes
 * the setup step with the result. A connected NetworkInfo starts a check unless one is running or
 * the timeout has fired. If the check succeeds, it cancels the timer, saves the chosen
 * NetworkSetting if there is one, and finishes with RESULT_CONNECTED. If it fails, the lock is
 * released on the handler's thread and an Ethernet connect is scheduled. A countdown started in
 * onResume shows a warning when it expires, and dismissing that warning finishes with
 * RESULT_NOT_CONNECTED. The listener and the timer are active only between onResume and onPause.
 */
package de.valdario.viewneo.player.fragments.setup;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.dialogs.WarningDialog;
import de.valdario.viewneo.player.models.network.NetworkSetting;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.NetworkService;
import de.valdario.viewneo.player.utilities.Logger;
import de.valdario.viewneo.player.views.FadingTextView;
import de.valdario.viewneo.player.views.textview.TextStyle;

/**
 * Setup step that waits for a connected network and then checks internet access. It finishes with
 * RESULT_CONNECTED once internet is confirmed, or with RESULT_NOT_CONNECTED when the timeout warning is dismissed.
 */
public class SetupTestConnectionFragment extends SetupBaseFragment implements
		NetworkService.NetworkStateChangedListener {

	private static final String TAG = SetupTestConnectionFragment.class.getSimpleName();

	/**
	 * Allows only one internet check at a time. It is set when a check starts or when the timeout
	 * fires, and cleared after a failed check only if no timeout has happened yet.
	 */
	private boolean mCheckInternetConnectionLocked;
	/**
	 * Set once the timeout has fired, so a failed check that ends later keeps the lock set.
	 */
	private boolean mTimedOut;
	/**
	 * Holds the type of the last connected NetworkInfo and picks the timeout wording. It stays at
	 * its default 0 until a connected event arrives, so a timeout with no connection uses the
	 * Wi-Fi branch.
	 */
	private int mConnectionType;

	/**
	 * The no-argument Handler binds to the looper of the constructing thread. The check thread
	 * posts both the unlock and mRunnable through it.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Posted one second after each failed internet check, whatever the connection type was.
	 */
	private final Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			getNetworkService().connectToEthernetNetwork();
		}
	};

	private CountDownTimer mTimeOutCountDownTimer;
	private NetworkSetting mNetworkSetting;
	private WarningDialog mWarningDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setup_test_connection, container, false);

		setContentTextView((FadingTextView) view.findViewById(R.id.setup_test_connection_content_text));
		mNetworkSetting = getCurrentNetworkSetting();

		mWarningDialog = new WarningDialog();

		// The advanced check allows 60 seconds instead of 30.
		int timeOutDuration = DeviceInfoService.getDeviceConfig().setup.networkAdvancedCheck ? 60 : 30;

		// For example, 30 seconds gives 30000 ms with 1000 ms ticks. onTick is empty, so only
		// onFinish has an effect.
		mTimeOutCountDownTimer = new CountDownTimer(timeOutDuration * 1000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				// Setting both flags stops later connected events from starting a check and stops
				// a failing check from unlocking again.
				mTimedOut = true;
				mCheckInternetConnectionLocked = true;

				WarningDialog.WarningDialogListener warningDialogListener = new WarningDialog.WarningDialogListener() {

					@Override
					public void onDismiss() {
						finalizeFragment(RESULT_NOT_CONNECTED);
					}
				};

				int warningBodyTextResId;
				String warningBodyText;
				TextStyle textStyle = new TextStyle();
				// The Ethernet text has no bold part, while the Wi-Fi text bolds the SSID.
				if (mConnectionType == ConnectivityManager.TYPE_ETHERNET) {
					warningBodyTextResId = R.string.dialog_warning_connection_failed_body_ethernet;
					warningBodyText = getString(R.string.setup_test_connection_connection_to_ethernet_failed);
					textStyle.textPart = "";

				} else {
					warningBodyTextResId = R.string.dialog_warning_connection_failed_body;
					// Without a NetworkSetting the SSID is "", so the format argument and the bold
					// part are both empty.
					String ssid = "";
					if (mNetworkSetting != null) {
						ssid = mNetworkSetting.ssid;
					}
					warningBodyText = String.format(getString(R.string.setup_test_connection_connection_to_wifi_failed), ssid);
					textStyle.textPart = ssid;
				}

				textStyle.fontFromAssets = "fonts/Lato-Black.ttf";
				textStyle.colorResId = R.color.setup_content_bold_text;

				getContentTextView().setSpannableTextBold(warningBodyText, textStyle);

				setUpWarningDialog(warningDialogListener, R.string.dialog_warning_connection_failed_header,
						warningBodyTextResId, 10);
				showWarningDialog();
			}
		};
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		setIndeterminate(true);

		setTitle(R.string.setup_test_connection_setup);
		String hotSpotName = getNetworkService().getHotSpotName();
		TextStyle textStyle = new TextStyle();
		textStyle.textPart = hotSpotName;
		textStyle.fontFromAssets = "fonts/Lato-Black.ttf";
		textStyle.colorResId = R.color.setup_content_bold_text;

		// network type 1 is a Wi-Fi setting
		if (mNetworkSetting != null && mNetworkSetting.networkType == ConnectivityManager.TYPE_WIFI) {
			String ssid = mNetworkSetting.ssid;
			String contentText = String.format(getString(R.string.setup_test_connection_connecting_to_wi_fi), hotSpotName, ssid);
			TextStyle textStyle2 = new TextStyle();
			textStyle2.textPart = ssid;
			textStyle2.fontFromAssets = textStyle.fontFromAssets;
			textStyle2.colorResId = textStyle.colorResId;
			getContentTextView().setSpannableTextBold(contentText, textStyle, textStyle2);

		} else {
			String contentText = String.format(getString(R.string.setup_test_connection_connecting_to_network), hotSpotName);
			getContentTextView().setSpannableTextBold(contentText, textStyle);
		}

		getNetworkService().addNetworkStateChangedListener(getContext(), this);
		// Runs again on every resume, so the full duration restarts after each pause.
		mTimeOutCountDownTimer.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling here keeps onFinish from opening the warning while paused. The visible dialog
		// is dismissed for the same reason.
		mTimeOutCountDownTimer.cancel();
		if (mWarningDialog != null && mWarningDialog.isVisible()) {
			mWarningDialog.dismiss();
		}
		getNetworkService().removeNetworkStateChangedListener(getContext(), this);
	}

	@Override
	public int getBackgroundImageId() {
		return R.drawable.viewneo_background_textil;
	}

	/**
	 * onCreateView replaces this field with getCurrentNetworkSetting(), so a value set before the
	 * view is created is overwritten.
	 */
	public void setNetworkSetting(NetworkSetting networkSetting) {
		mNetworkSetting = networkSetting;
	}

	@Override
	public void onNetworkStateChanged(final NetworkInfo networkInfo) {
		// A missing or disconnected network is only logged, and the timeout keeps running.
		if (networkInfo == null || !networkInfo.isConnected()) {
			String logMessage;
			if (networkInfo == null) {
				logMessage = "is null!";
			} else {
				logMessage = "state is " + networkInfo.getState();
			}
			Logger.e(TAG, "network info " + logMessage);

		} else {
			mConnectionType = networkInfo.getType();
			// The lock is tested and set before the thread starts, so repeated connected events
			// while a check runs are ignored.
			if (!mCheckInternetConnectionLocked) {
				mCheckInternetConnectionLocked = true;
				Thread checkNetworkThread = new Thread() {

					@Override
					public void run() {
						// The internet test runs on its own thread, so it doesn't block the caller
						// of this listener.
						if (getNetworkService().isInternetAvailable(getContext())) {
							mTimeOutCountDownTimer.cancel();
							if (mNetworkSetting != null) {
								getNetworkService().saveNetworkSettings(mNetworkSetting);
							}
							finalizeFragment(RESULT_CONNECTED);

						} else {
							// Unlock on the UI thread so the next connected state can start a new
							// check, unless the timeout has already fired.
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									if (!mTimedOut) {
										mCheckInternetConnectionLocked = false;
									}
								}
							});
							mHandler.postDelayed(mRunnable, 1000);
						}
					}
				};
				checkNetworkThread.start();
			}
		}
	}

	/**
	 * Called from the check thread and from the dialog listener, so the finish always runs on the
	 * UI thread. It does nothing when the fragment has no activity.
	 */
	private void finalizeFragment(final int statusCode) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					getContentTextView().startHideAnimation();
					finishWithCode(statusCode);
				}
			});
		}
	}
}
