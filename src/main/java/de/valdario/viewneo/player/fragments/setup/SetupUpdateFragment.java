/*
 * Runs the player-update step, driven by EventBus events. onResume registers for events and
 * network changes, then starts the text's show animation. When that animation finishes, a
 * PlayerUpdateDownload starts on a new thread, and its outcome comes back as events handled on the
 * main thread. The skip, no-update, check-error and download-error events show the "no update"
 * text and finish after MESSAGE_SHOW_TIME seconds. Progress events update the text and bar, and a
 * null network info ends the step with RESULT_NOT_CONNECTED.
 */
package de.valdario.viewneo.player.fragments.setup;

import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.events.update.player.CheckPlayerUpdateCompleteEvent;
import de.valdario.viewneo.player.events.update.player.CheckPlayerUpdateErrorEvent;
import de.valdario.viewneo.player.events.update.player.CheckPlayerUpdateSkipEvent;
import de.valdario.viewneo.player.events.update.player.PlayerUpdateDownloadCompleteEvent;
import de.valdario.viewneo.player.events.update.player.PlayerUpdateDownloadErrorEvent;
import de.valdario.viewneo.player.events.update.player.PlayerUpdateDownloadProgressEvent;
import de.valdario.viewneo.player.events.update.player.PlayerUpdateInstallEvent;
import de.valdario.viewneo.player.interfaces.view.ShowAnimationListener;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.NetworkService;
import de.valdario.viewneo.player.utilities.Logger;
import de.valdario.viewneo.player.views.FadingTextView;
import de.valdario.viewneo.player.views.textview.TextStyle;
import de.valdario.viewneo.player.worker.sync.PlayerUpdateDownload;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Setup step that checks for a player update and shows download progress. Finishes with
 * RESULT_PLAYER_UP_TO_DATE, RESULT_UPDATE_SKIPPED, or RESULT_NOT_CONNECTED when network info is null.
 */
public class SetupUpdateFragment extends SetupBaseFragment implements NetworkService.NetworkStateChangedListener,
		ShowAnimationListener {

	/**
	 * Result codes for finishWithCode. RESULT_NOT_CONNECTED comes from the base class.
	 */
	public static final int RESULT_PLAYER_UP_TO_DATE = 0;
	public static final int RESULT_UPDATE_SKIPPED = 1;

	private static final String TAG = SetupUpdateFragment.class.getSimpleName();

	/**
	 * In seconds, so the finish delay below is 2 * 1000 = 2000 ms.
	 */
	private static final int MESSAGE_SHOW_TIME = 2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setup_update, container, false);
		setTitle(R.string.setup_update);
		setContentTextView((FadingTextView) view.findViewById(R.id.setup_update_content_text));
		// Makes the end of the show animation trigger onShowAnimationFinished, which starts the
		// download.
		getContentTextView().setShowAnimationListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed, so events posted while paused do not reach this fragment.
		getBus().register(this);
		getNetworkService().addNetworkStateChangedListener(getContext(), this);
		setIndeterminate(false);
		getContentTextView().startShowAnimation();
	}

	@Override
	public void onPause() {
		super.onPause();
		getBus().unregister(this);
		getNetworkService().removeNetworkStateChangedListener(getContext(), this);
	}

	@Override
	public int getBackgroundImageId() {
		return R.drawable.viewneo_background_batista;
	}

	/**
	 * Keeps the message on screen for 2000 ms before hiding it and finishing with
	 * RESULT_PLAYER_UP_TO_DATE.
	 */
	private void updateSucceeded() {
		getContentTextView().postDelayed(new Runnable() {

			@Override
			public void run() {
				getContentTextView().startHideAnimation();
				finishWithCode(RESULT_PLAYER_UP_TO_DATE);
			}
		}, MESSAGE_SHOW_TIME * 1000);
	}

	/**
	 * Same delay as updateSucceeded, but finishes with RESULT_UPDATE_SKIPPED.
	 */
	private void updateSkipped() {
		getContentTextView().postDelayed(new Runnable() {

			@Override
			public void run() {
				getContentTextView().startHideAnimation();
				finishWithCode(RESULT_UPDATE_SKIPPED);
			}
		}, MESSAGE_SHOW_TIME * 1000);
	}

	/**
	 * Same delay, but finishes with RESULT_NOT_CONNECTED.
	 */
	private void updateFailed() {
		getContentTextView().postDelayed(new Runnable() {

			@Override
			public void run() {
				getContentTextView().startHideAnimation();
				finishWithCode(RESULT_NOT_CONNECTED);
			}
		}, MESSAGE_SHOW_TIME * 1000);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCheckForUpdateSkipped(CheckPlayerUpdateSkipEvent event) {
		getContentTextView().setText(DeviceInfoService.isWhiteLabeled() ? R.string.setup_update_no_update_available_white : R.string.setup_update_no_update_available);
		updateSkipped();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCheckForUpdateComplete(CheckPlayerUpdateCompleteEvent event) {
		// When an update is available this handler does nothing, so only later events can end the
		// step.
		if (!event.isUpdateAvailable) {
			getContentTextView().setText(DeviceInfoService.isWhiteLabeled() ? R.string.setup_update_no_update_available_white : R.string.setup_update_no_update_available);
			updateSucceeded();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCheckForUpdateError(CheckPlayerUpdateErrorEvent event) {
		// A failed update check gets the same text and the same skip result as a skipped check.
		getContentTextView().setText(DeviceInfoService.isWhiteLabeled() ? R.string.setup_update_no_update_available_white : R.string.setup_update_no_update_available);
		updateSkipped();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdateDownloadProgress(PlayerUpdateDownloadProgressEvent event) {
		// getString needs an attached fragment, so events arriving while detached are ignored.
		if (isAdded()) {
			// For example, progress 42 is formatted into setup_download_file_progress, and that
			// string is embedded in setup_update_download_progress with the inner part in bold.
			int currentProgress = event.progress;
			final String progressString = String.format(getString(R.string.setup_download_file_progress),
					String.valueOf(currentProgress));
			final String text = String.format(getString(R.string.setup_update_download_progress),
					progressString);

			FragmentActivity activity = getActivity();
			if (activity != null) {

				Runnable runnable = new Runnable() {

					@Override
					public void run() {
						TextStyle textStyle = new TextStyle();
						textStyle.textPart = progressString;
						textStyle.fontFromAssets = "fonts/Lato-Black.ttf";
						textStyle.colorResId = R.color.setup_content_bold_text;

						getContentTextView().setSpannableTextBold(text, textStyle);
					}
				};

				// The handler already runs on the main thread, so runOnUiThread runs the runnable
				// immediately.
				activity.runOnUiThread(runnable);
			}
			// The event's progress is treated as a percentage of 100.
			setCurrentProgress(currentProgress, 100);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdateDownloadComplete(PlayerUpdateDownloadCompleteEvent event) {
		if (isAdded()) {
			// Fills the bar regardless of the last progress event received.
			setCurrentProgress(100, 100);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdateInstall(PlayerUpdateInstallEvent event) {
		if (isAdded()) {
			getContentTextView().setText(R.string.setup_update_install);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdateDownloadError(PlayerUpdateDownloadErrorEvent event) {
		getContentTextView().setText(DeviceInfoService.isWhiteLabeled() ? R.string.setup_update_no_update_available_white : R.string.setup_update_no_update_available);
		updateSkipped();
	}

	@Override
	public void onShowAnimationFinished(int viewId) {
		// Other views that report a finished show animation are ignored.
		if (viewId == getContentTextView().getId()) {
			final PlayerUpdateDownload playerUpdateDownload = new PlayerUpdateDownload(getContext(), TIMEOUT_HTTP);

			// start() runs off the main thread, and its results arrive only as the bus events
			// above.
			Thread updateDownloadThread = new Thread() {

				@Override
				public void run() {
					playerUpdateDownload.start();
				}
			};
			updateDownloadThread.start();
		}
	}

	@Override
	public void onNetworkStateChanged(NetworkInfo networkInfo) {
		// Only a null NetworkInfo ends the step, and disconnected but non-null states are ignored.
		if (networkInfo == null) {
			Logger.e(TAG, "network info is null!");
			updateFailed();
		}
	}
}
