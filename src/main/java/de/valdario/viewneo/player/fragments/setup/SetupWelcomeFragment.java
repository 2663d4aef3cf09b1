/*
 * Shows a 10-second progress bar while a background thread checks the network and then internet
 * access. When the timer ends, it finishes with whatever status that check has recorded by then.
 * onPause detaches the check and cancels the timer.
 */
package de.valdario.viewneo.player.fragments.setup;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.interfaces.view.HideAnimationListener;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.views.FadingTextView;

public class SetupWelcomeFragment extends SetupBaseFragment {

	private static final String TAG = SetupWelcomeFragment.class.getSimpleName();

	public static final int RESULT_NO_INTERNET = 0;
	private CountDownTimer mWaitingTimer;
	/**
	 * RESULT_NOT_CONNECTED means no network, RESULT_NO_INTERNET means network without internet, and RESULT_CONNECTED means internet
	 * available. If the check is still running when the timer ends, the lower value is used.
	 */
	private volatile int mStatusCode;
	/**
	 * The current check thread. onPause clears it so a check that finishes late cannot change the
	 * status.
	 */
	private Thread mConnectionCheck;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setup_welcome, container, false);
		setTitle(DeviceInfoService.isWhiteLabeled() ? R.string.setup_welcome_white : R.string.setup_welcome);
		setContentTextView((FadingTextView) view.findViewById(R.id.setup_welcome_content_text));

		// Runs 10000 ms with 10 ms ticks on a 0–1000 scale.
		mWaitingTimer = new CountDownTimer(10000, 10) {

			@Override
			public void onTick(long millisUntilFinished) {
				// For example, 7500 ms left gives 1000 - 750 = 250 of 1000.
				int progress = (int) (1000 - (millisUntilFinished / 10));
				setCurrentProgress(progress, 1000);
			}

			@Override
			public void onFinish() {
				setCurrentProgress(1000, 1000);
				getContentTextView().startHideAnimation();
				finishWithCode(mStatusCode);
			}
		};

		if (DeviceInfoService.isWhiteLabeled()) {
			getContentTextView().setText(R.string.setup_welcome_content_white);
			// For the white-labelled variant, the text is cleared once it has faded out.
			getContentTextView().setHideAnimationListener(new HideAnimationListener() {

				@Override
				public void onHideAnimationFinished(int viewId) {
					getContentTextView().setText("");
				}
			});
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reset before each new check, so a status from an earlier resume never carries over.
		mStatusCode = RESULT_NOT_CONNECTED;

		checkConnection();
		setIndeterminate(false);
		if (mWaitingTimer != null) {
			mWaitingTimer.start();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		synchronized (this) {
			mConnectionCheck = null;
		}
		if (mWaitingTimer != null) {
			mWaitingTimer.cancel();
		}
	}

	/**
	 * Shares the lock with onPause, so comparing and clearing mConnectionCheck cannot interleave.
	 */
	private synchronized void setStatusCode(Thread check, int code) {
		if (check == mConnectionCheck) {
			mStatusCode = code;
		}
	}

	@Override
	public int getBackgroundImageId() {
		return R.drawable.viewneo_background_floristin;
	}

	private void checkConnection() {
		Thread checkConnection = new Thread() {

			@Override
			public void run() {
				if (getNetworkService().isNetworkConnected()) {
					// Recorded before the slower internet check, so a timer ending mid-check
					// yields RESULT_NO_INTERNET.
					setStatusCode(this, RESULT_NO_INTERNET);
					if (getNetworkService().isInternetAvailable(getContext())) {
						setStatusCode(this, RESULT_CONNECTED);
					}
				}
			}
		};
		// Assigned before start() so the thread's first setStatusCode call already matches.
		mConnectionCheck = checkConnection;
		checkConnection.start();
	}
}
