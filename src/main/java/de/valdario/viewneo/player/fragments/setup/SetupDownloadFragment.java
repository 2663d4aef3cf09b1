/*
 * Drives the setup step that downloads the device's feed and files and shows their progress. Once
 * the content text finishes its show animation, a worker thread runs FeedDownload and then
 * FileDownload. afterPlaylistDownloaded then updates the screen on the UI thread, saves the device
 * and requests a system rotation. Progress and rotation events arrive on the UI bus, which is
 * registered in onResume and unregistered in onPause. A rotation that needs no reboot finishes the
 * step with RESULT_DOWNLOAD_SUCCEED.
 */
package de.valdario.viewneo.player.fragments.setup;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.dialogs.ProgressDialog;
import de.valdario.viewneo.player.events.display.DisplayRotationChangedEvent;
import de.valdario.viewneo.player.events.display.DisplayRotationChangingEvent;
import de.valdario.viewneo.player.events.playlist.FileCheckingEvent;
import de.valdario.viewneo.player.events.playlist.FontDownloadProgressEvent;
import de.valdario.viewneo.player.events.playlist.MediaFileDownloadProgressEvent;
import de.valdario.viewneo.player.events.playlist.PlaylistDownloadProgressEvent;
import de.valdario.viewneo.player.interfaces.view.ShowAnimationListener;
import de.valdario.viewneo.player.models.Model;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.cloud.Font;
import de.valdario.viewneo.player.models.cloud.MediaFile;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.DisplayService;
import de.valdario.viewneo.player.services.http.RequestResult;
import de.valdario.viewneo.player.services.playlist.PlaylistDownloadProgress;
import de.valdario.viewneo.player.services.shell.commands.SystemCommands;
import de.valdario.viewneo.player.utilities.Logger;
import de.valdario.viewneo.player.views.FadingTextView;
import de.valdario.viewneo.player.views.FontTextView;
import de.valdario.viewneo.player.views.textview.TextStyle;
import de.valdario.viewneo.player.worker.sync.FeedDownload;
import de.valdario.viewneo.player.worker.sync.FileDownload;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SetupDownloadFragment extends SetupBaseFragment implements ShowAnimationListener {

    private final static String TAG = SetupDownloadFragment.class.getSimpleName();

    public final static int RESULT_DOWNLOAD_SUCCEED = 10;

    private FontTextView mFileProgressTextView;
    private ProgressDialog mRotationDialog;
    /**
     * Total file count from the latest progress event. afterPlaylistDownloaded uses it to show
     * total of total.
     */
    private int mTotalCountOfEntries;
    /**
     * Highest file index shown so far. It is reset to -1 in onResume so the first index, 0, is
     * always shown.
     */
    private int mLastIndex;
    /**
     * Last model passed to setFileText, reused for the final 100% line.
     */
    private Model mLastFile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_download, container, false);

        setTitle(R.string.setup_download);

        mFileProgressTextView = (FontTextView) view.findViewById(R.id.setup_download_file_progress_text);
        FadingTextView contentTextView = (FadingTextView) view.findViewById(R.id.setup_download_total_progress_text);
        setContentTextView(contentTextView);
        getContentTextView().setShowAnimationListener(this);
        getContentTextView().startShowAnimation();

        // Built once per view creation and shown while a rotation is in progress. onPause
        // dismisses it.
        mRotationDialog = new ProgressDialog.Builder()
                .setText(R.string.dialog_question_rotation)
                .setAnimation(DeviceInfoService.isWhiteLabeled() ? R.drawable.anim_white_loading :
                        R.drawable.anim_viewneo_loading)
                .build();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        getBus().register(this);
        mLastIndex = -1;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mRotationDialog != null) {
            mRotationDialog.dismiss();
        }
        getBus().unregister(this);
    }

    private void afterPlaylistDownloaded() {
        FragmentActivity activity = getActivity();
        // This runs on the download thread. Without an activity it returns before anything is
        // saved or any rotation is requested.
        if (activity == null) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Hides the per-file line and pins the totals to complete, for example 12 of 12
                // and 100 of 100.
                mFileProgressTextView.setVisibility(View.GONE);
                setContentText(mTotalCountOfEntries, mTotalCountOfEntries);
                setFileText(mLastFile, 100, false);
                setCurrentProgress(100, 100);

                Device device = getDeviceService().getDevice();
                getDeviceService().saveDevice(device);

                // The rotation request leads to the rotation events handled below, and those end
                // this step.
                getDeviceService().rotateSystem(getActivity(), device.rotation, false);
            }
        };

        activity.runOnUiThread(runnable);
    }

    public int getBackgroundImageId() {
        return R.drawable.viewneo_background_typbar;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDisplayRotationChangingEvent(DisplayRotationChangingEvent event) {
        Logger.d(TAG, "Rotation change to " + event.rotation);

        Logger.d(TAG, "Rotation dialog is " + (mRotationDialog.isVisible() ? "visible" : "hidden"));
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
        // With a dialog present the reboot is delayed by 3000 through rebootDelayed; without one
        // it reboots at once. Either way the step is not finished, since the device is restarting.
        if (event.isRebootNeeded) {
            if (mRotationDialog != null) {
                SystemCommands.rebootDelayed(3000L);
            } else {
                SystemCommands.reboot();
            }
        } else {
            if (mRotationDialog != null) {
                mRotationDialog.dismiss();
            }
        }

        // Finish only when no reboot is pending.
        if (!event.isRebootNeeded) {
            finishWithCode(RESULT_DOWNLOAD_SUCCEED);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaFileDownloadProgress(MediaFileDownloadProgressEvent event) {
        // Brings the per-file line back if it was hidden.
        if (mFileProgressTextView.getVisibility() == View.GONE) {
            mFileProgressTextView.setVisibility(View.VISIBLE);
        }

        setFileText(event.mediaFile, event.progress, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFontDownloadProgress(FontDownloadProgressEvent event) {
        if (mFileProgressTextView.getVisibility() == View.GONE) {
            mFileProgressTextView.setVisibility(View.VISIBLE);
        }

        setFileText(event.font, event.progress, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileVerifying(FileCheckingEvent event) {
        // Verification is shown as 100% with an extra checking line.
        setFileText(event.model, 100, true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaylistDownloadProgress(PlaylistDownloadProgressEvent event) {
        // Events that arrive while the fragment is not attached are dropped, since getString and
        // the container need it.
        if (isAdded()) {
            PlaylistDownloadProgress progress = event.progress;
            if (progress != null) {
                if (progress.currentMediaFile != null && progress.mediaFilesToDownload != null) {
                    int currentIndex = progress.mediaFilesToDownload.indexOf(progress.currentMediaFile);
                    int totalCountOfMediaFiles = progress.mediaFilesToDownload.size();

                    // The content text only moves forward. Repeated events for the same file are
                    // ignored, and so is a file missing from the list, whose indexOf of -1 is
                    // never above mLastIndex. For example, indexes 0, 0, 1 update the text twice.
                    if (mLastIndex < currentIndex) {
                        mLastIndex = currentIndex;
                        mTotalCountOfEntries = totalCountOfMediaFiles;

                        setContentText(currentIndex, totalCountOfMediaFiles);
                    }
                }

                // Overall progress is sent on every event, even when the index did not advance.
                setCurrentProgress(progress.totalProgress, 100);
            }
        }
    }

    private void setContentText(final int currentIndex, final int totalCountOfMediaFiles) {
        // The count string is built on its own so the same substring can be embedded via
        // String.format and then rendered bold.
        final String progressString = getString(R.string.setup_download_total_progress, String.valueOf(currentIndex), String.valueOf(totalCountOfMediaFiles));
        final String text = String.format(getString(R.string.setup_download_total_progress_content), progressString);

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                TextStyle boldTextStyle = new TextStyle();
                boldTextStyle.textPart = progressString;
                // The bold part uses a font loaded from the app's assets and a separate color
                // resource.
                boldTextStyle.fontFromAssets = "fonts/Lato-Black.ttf";
                boldTextStyle.colorResId = R.color.setup_content_bold_text;
                getContentTextView().setSpannableTextBold(text, boldTextStyle);
            }
        };

        activity.runOnUiThread(runnable);
    }

    private void setFileText(final Model model, final int progress, final boolean showCheckingFile) {
        // Recorded before the activity check, so the last file is kept even when the text cannot
        // be updated.
        mLastFile = model;

        // Stays empty for a null model or any model that is neither MediaFile nor Font.
        String name = "";
        if (model != null) {
            if (model instanceof MediaFile) {
                MediaFile mediaFile = (MediaFile) model;
                name = mediaFile.name;
            } else if (model instanceof Font) {
                Font font = (Font) model;
                name = font.name;
            }
        }

        // The strings are built on the calling thread, and only the setText call is posted to the
        // UI thread.
        final String progressString = getString(R.string.setup_download_file_progress, String.valueOf(progress));
        final String text = getString(R.string.setup_download_file_progress_content, progressString, name);

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mFileProgressTextView.setText(showCheckingFile ? text + "\n" + getString(R.string.menu_service_log_on_media_file_checking) : text);
            }
        };

        activity.runOnUiThread(runnable);
    }

    @Override
    public void onShowAnimationFinished(int resourceId) {
        // Reacts only to the content text view's animation; other resource ids are ignored.
        if (resourceId == getContentTextView().getId()) {
            final Device device = getDeviceService().getDevice();
            // Screen scale is applied from the stored device before any download starts.
            DisplayService.setScreenScale(device.screenScale);

            final FeedDownload feedDownload = new FeedDownload(getContext(), TIMEOUT_HTTP);
            final FileDownload fileDownload = new FileDownload(getContext(), TIMEOUT_HTTP);

            Thread thread = new Thread() {
                @Override
                public void run() {
                    // Both workers receive the same result wrapping the device. The files are
                    // fetched only after the feed call returns, and afterPlaylistDownloaded runs
                    // after both.
                    RequestResult<Device> requestResult = new RequestResult<>(device, null, null);
                    feedDownload.start(requestResult);
                    fileDownload.start(requestResult);

                    afterPlaylistDownloaded();
                }
            };

            thread.start();
        }
    }
}
