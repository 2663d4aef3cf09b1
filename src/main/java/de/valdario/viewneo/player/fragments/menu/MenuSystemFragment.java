/*
 * Shows the player's system menu, with three buttons: update/stop, which toggles a sync; system
 * settings; and unregister. It also shows a live log of what the sync is doing. The log is fed by
 * UiBus events, which arrive on the main thread and are received only between onResume and
 * onPause. While a sync runs, the update button turns into a stop button and the host container
 * shows indeterminate progress. The run ends, the button is restored and the SyncWorker is stopped
 * when the playlist download completes, on a server error, when there is no internet, when the
 * device is up to date, or when the user presses stop. Unregistering always ends with all local
 * data being wiped on a background thread and the listener being notified.
 */
package de.valdario.viewneo.player.fragments.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.activities.BaseActivity;
import de.valdario.viewneo.player.activities.MenuActivity;
import de.valdario.viewneo.player.adapter.LoggingAdapter;
import de.valdario.viewneo.player.adapter.LoggingMessage;
import de.valdario.viewneo.player.dialogs.ProgressDialog;
import de.valdario.viewneo.player.dialogs.QuestionDialog;
import de.valdario.viewneo.player.events.NoInternetEvent;
import de.valdario.viewneo.player.events.UiBus;
import de.valdario.viewneo.player.events.device.DeviceIsUpToDateEvent;
import de.valdario.viewneo.player.events.device.DeviceUnregisteredEvent;
import de.valdario.viewneo.player.events.device.DownloadSyncDataCompleteEvent;
import de.valdario.viewneo.player.events.device.PlaylistConfigurationChangedEvent;
import de.valdario.viewneo.player.events.display.DisplayRotationChangedEvent;
import de.valdario.viewneo.player.events.display.DisplayRotationChangingEvent;
import de.valdario.viewneo.player.events.feed.FeedDownloadCompleteEvent;
import de.valdario.viewneo.player.events.feed.FeedDownloadErrorEvent;
import de.valdario.viewneo.player.events.feed.FeedDownloadStartedEvent;
import de.valdario.viewneo.player.events.playlist.FileCheckingEvent;
import de.valdario.viewneo.player.events.playlist.FontDownloadCompleteEvent;
import de.valdario.viewneo.player.events.playlist.FontDownloadErrorEvent;
import de.valdario.viewneo.player.events.playlist.FontDownloadProgressEvent;
import de.valdario.viewneo.player.events.playlist.FontDownloadStartEvent;
import de.valdario.viewneo.player.events.playlist.MediaFileDownloadCompleteEvent;
import de.valdario.viewneo.player.events.playlist.MediaFileDownloadErrorEvent;
import de.valdario.viewneo.player.events.playlist.MediaFileDownloadProgressEvent;
import de.valdario.viewneo.player.events.playlist.MediaFileDownloadStartEvent;
import de.valdario.viewneo.player.events.playlist.PlaylistDownloadCompleteEvent;
import de.valdario.viewneo.player.events.sync.ServerErrorEvent;
import de.valdario.viewneo.player.events.update.player.CheckPlayerUpdateCompleteEvent;
import de.valdario.viewneo.player.events.update.player.CheckPlayerUpdateSkipEvent;
import de.valdario.viewneo.player.events.update.player.CheckPlayerUpdateStartEvent;
import de.valdario.viewneo.player.events.update.player.PlayerUpdateDownloadCompleteEvent;
import de.valdario.viewneo.player.events.update.player.PlayerUpdateDownloadErrorEvent;
import de.valdario.viewneo.player.events.update.player.PlayerUpdateDownloadProgressEvent;
import de.valdario.viewneo.player.events.update.player.PlayerUpdateDownloadStartEvent;
import de.valdario.viewneo.player.events.update.player.PlayerUpdateInstallEvent;
import de.valdario.viewneo.player.fragments.BaseFragment;
import de.valdario.viewneo.player.interfaces.FragmentContainer;
import de.valdario.viewneo.player.listeners.DeveloperDialogOnLongClickListener;
import de.valdario.viewneo.player.models.Model;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.cloud.Font;
import de.valdario.viewneo.player.models.exception.ViewneoException;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.services.TimeService;
import de.valdario.viewneo.player.services.shell.commands.SystemCommands;
import de.valdario.viewneo.player.services.volley.requests.ViewneoRequest;
import de.valdario.viewneo.player.utilities.Logger;
import de.valdario.viewneo.player.views.FontTextView;
import de.valdario.viewneo.player.worker.SyncWorker;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the click handler for its own buttons. It is also both the success and the error
 * listener for the unregister request, so either server outcome leads to the same local wipe.
 */
public class MenuSystemFragment extends BaseFragment implements View.OnClickListener, Response.Listener<Device>, ViewneoRequest.ViewneoErrorListener {

    private static final String TAG = MenuSystemFragment.class.getSimpleName();

    private ListView mLogListView;
    private LoggingAdapter mLoggingAdapter;
    private FontTextView mUpdateButtonText;
    private LinearLayout mSettingsButton;
    private LinearLayout mUnregisterButton;
    /**
     * The hosting MenuActivity. It is cast here and also passed to the developer long-click
     * listener as a BaseActivity.
     */
    private FragmentContainer mFragmentContainer;
    /**
     * Waiting dialog shown from the unregister "yes" answer and from a server-side unregister
     * event. It is dismissed by the wipe thread in unregisterDevice.
     */
    private ProgressDialog mUnregisterDialog;
    /**
     * Waiting dialog shown while the display rotation changes. It is dismissed when the rotation
     * finishes without a reboot, and also in onPause.
     */
    private ProgressDialog mRotationDialog;
    private MenuSystemFragmentListener mListener;
    private SyncWorker mSyncWorker;
    /**
     * Device used for the unregister request. It comes from the SyncWorker in onStart and is
     * replaced by device-carrying sync events.
     */
    private Device mDevice;

    /**
     * Counts media files and fonts finished during the current run. When it is above zero, the
     * "update complete" line is logged on playlist completion. Both button switches reset it to 0.
     */
    private int mMediaFileCounter;
    private FontTextView mUpdateButtonIconText;
    /**
     * Set when new sync data for the device arrives during a run. It also triggers the "update
     * complete" line, and only the switch back to the update button clears it.
     */
    private boolean mNewDeviceAvailable;

    @Override
    public void onAttach(Context context) {
        // Stores the host as the container only when attached to an Activity. Later lifecycle and
        // click code reads it without checking for null.
        super.onAttach(context);
        if (context instanceof Activity)
            mFragmentContainer = (MenuActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_menu_system, container, false);

        mLogListView = (ListView) rootView.findViewById(R.id.menu_system_update_list);
        mLoggingAdapter = new LoggingAdapter(getActivity());
        mLogListView.setAdapter(mLoggingAdapter);

        // Update button
        LinearLayout updateButton = (LinearLayout) rootView.findViewById(R.id.menu_system_update_button_container);
        updateButton.setOnClickListener(this);

        // The button's first child is its icon and the second is its label. onClick reads the icon
        // text to tell whether the button is currently in stop mode.
        mUpdateButtonIconText = (FontTextView) updateButton.getChildAt(0);
        mUpdateButtonText = (FontTextView) updateButton.getChildAt(1);

        // Settings button
        mSettingsButton = (LinearLayout) rootView.findViewById(R.id.menu_system_settings_button_container);
        mSettingsButton.setOnClickListener(this);
        // A long press on the settings button is handed to DeveloperDialogOnLongClickListener,
        // using the child fragment manager.
        mSettingsButton.setOnLongClickListener(new DeveloperDialogOnLongClickListener(getChildFragmentManager(), (BaseActivity) mFragmentContainer));

        // Unregister button
        mUnregisterButton = (LinearLayout) rootView.findViewById(R.id.menu_system_unregister_button_container);
        mUnregisterButton.setOnClickListener(this);

        // assign hover key listener to buttons
        updateButton.setOnHoverListener(getDefaultOnHoverListener());
        mSettingsButton.setOnHoverListener(getDefaultOnHoverListener());
        mUnregisterButton.setOnHoverListener(getDefaultOnHoverListener());

        // dialogs
        int progressbarId = DeviceInfoService.isWhiteLabeled() ? R.drawable.anim_white_loading : R.drawable.anim_viewneo_loading;

        mUnregisterDialog = new ProgressDialog.Builder().setText(R.string.dialog_question_unregister).setAnimation(progressbarId).build();
        mRotationDialog = new ProgressDialog.Builder().setText(R.string.dialog_question_rotation).setAnimation(progressbarId).build();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fetches the shared SyncWorker and its current device each time the fragment becomes
        // visible. onClick and several event handlers depend on mSyncWorker being set by this
        // point.
        mSyncWorker = SyncWorker.getInstance(getActivity());
        mDevice = mSyncWorker.getDevice();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-enables the two buttons that are disabled when clicked. Returning from system
        // settings, or from a dismissed unregister flow, makes them usable again.
        mSettingsButton.setEnabled(true);
        mUnregisterButton.setEnabled(true);
        mFragmentContainer.setIndeterminate(false);

        // Registration is paired with the unregister in onPause, so no log event reaches the
        // adapter while the fragment is paused.
        UiBus.getInstance().register(this);

        // Starts each resume in the idle update-button state. This also stops any sync the worker
        // may still be running.
        switchCancelButtonToUpdateButton();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen unsubscribes from events and stops a running sync, so a sync only
        // runs while this menu is in the foreground.
        UiBus.getInstance().unregister(this);

        mFragmentContainer.setIndeterminate(false);

        // hide dialogs
        if (mRotationDialog != null)
            mRotationDialog.dismiss();
        if (mSyncWorker != null)
            mSyncWorker.stopSynchronization();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Scroll to last item.
     */
    private void scrollToLastPosition() {
        // The index is read at call time; for an empty adapter it is -1. Posting to the list
        // defers setSelection until after the list has processed the newly added row.
        final int lastIndex = mLoggingAdapter.getCount() - 1;
        mLogListView.post(new Runnable() {

            @Override
            public void run() {
                mLogListView.setSelection(lastIndex);
            }
        });
    }

    /**
     * Switch the update button.
     */
    private void switchCancelButtonToUpdateButton() {
        // Ends a run: both run flags are cleared, progress is hidden, the stop label becomes the
        // update label again, and the worker is told to stop. It is safe to call when nothing is
        // running, which onResume relies on.
        mMediaFileCounter = 0;
        mNewDeviceAvailable = false;
        mFragmentContainer.setIndeterminate(false);
        mUpdateButtonIconText.setText(R.string.menu_system_icon_update_button);
        mUpdateButtonText.setText(R.string.menu_system_update_button);
        scrollToLastPosition();
        if (mSyncWorker != null)
            mSyncWorker.stopSynchronization();
    }

    /**
     * Switch the update button.
     */
    private void switchUpdateButtonToCancelButton() {
        // Starts the visual state of a run and restarts the file counter. The new-device flag is
        // left as it is here; only the switch back to the update button clears it.
        mMediaFileCounter = 0;
        mUpdateButtonIconText.setText(R.string.menu_system_icon_stop_button);
        mUpdateButtonText.setText(R.string.menu_system_stop_button);
        mFragmentContainer.setIndeterminate(true);
    }

    /**
     * The resource-id overloads resolve their strings only when the fragment is added, because
     * getString needs an attached context. Events that arrive after detaching are dropped
     * silently.
     */
    private void addLogToAdapter(int notificationRes, int statusRes, int state, int icon) {
        if (isAdded())
            addLogToAdapter(getString(notificationRes), getString(statusRes), state, icon);
    }

    private void addLogToAdapter(String notification, int statusRes, int state, int icon) {
        if (isAdded())
            addLogToAdapter(notification, getString(statusRes), state, icon);
    }

    private void addLogToAdapter(int notificationRes, String status, int state, int icon) {
        if (isAdded())
            addLogToAdapter(getString(notificationRes), status, state, icon);
    }

    /**
     * Final overload for free-text rows. The date and time are taken from TimeService's server
     * clock, not the device clock, so each log row carries server time.
     */
    private void addLogToAdapter(String notification, String status, int state, int icon) {
        if (isAdded()) {
            String date = TimeService.getCurrentServerDateTimeFormatted("yyyy/MM/dd");
            String time = TimeService.getCurrentServerDateTimeFormatted("HH:mm:ss");
            mLoggingAdapter.addLog(notification, status, date, time, state, icon);
            scrollToLastPosition();
        }
    }

    private void addLogToAdapter(Model model, int statusRes, int state) {
        if (isAdded())
            addLogToAdapter(model, getString(statusRes), state);
    }

    /**
     * Model rows let the adapter render the media item itself, with a status line; the row is
     * stamped with server time.
     */
    private void addLogToAdapter(Model model, String status, int state) {
        if (isAdded()) {
            String date = TimeService.getCurrentServerDateTimeFormatted("yyyy/MM/dd");
            String time = TimeService.getCurrentServerDateTimeFormatted("HH:mm:ss");
            mLoggingAdapter.addLog(model, status, date, time, state);
            scrollToLastPosition();
        }
    }

    /**
     * Font rows work like model rows, but the status is given only as a resource id.
     */
    private void addLogToAdapter(Font font, int statusRes, int state) {
        if (isAdded()) {
            String date = TimeService.getCurrentServerDateTimeFormatted("yyyy/MM/dd");
            String time = TimeService.getCurrentServerDateTimeFormatted("HH:mm:ss");
            mLoggingAdapter.addLog(font, getString(statusRes), date, time, state);
            scrollToLastPosition();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_system_update_button_container:
                // The button has no separate mode flag. It is in stop mode exactly when its icon
                // shows the stop glyph, which switchUpdateButtonToCancelButton sets.
                if (mUpdateButtonIconText.getText().toString().equals(getString(R.string.menu_system_icon_stop_button))) {
                    mSyncWorker.stopSynchronization();
                    // The stop entry is logged before the reset, and the reset then scrolls so
                    // this last entry is visible.
                    addLogToAdapter(R.string.menu_service_log_on_download_sync_data_stop, "", LoggingMessage.State.Error, LoggingMessage.Icon.Info);
                    switchCancelButtonToUpdateButton();
                } else {
                    // A new run starts with an empty log. The button and progress state are set
                    // before the worker starts, so events that arrive later land on the stop-mode
                    // button.
                    mLoggingAdapter.clear();
                    switchUpdateButtonToCancelButton();
                    mSyncWorker.startSynchronization();
                }
                break;
            case R.id.menu_system_unregister_button_container:
                // Disabled so the question dialog cannot be opened twice. It is enabled again by
                // "no" or by the next onResume.
                mUnregisterButton.setEnabled(false);

                QuestionDialog unregisterDialog = new QuestionDialog();
                QuestionDialog.QuestionDialogListener unregisterDialogListener = new QuestionDialog.QuestionDialogListener() {

                    @Override
                    public void onYesClicked() {
                        mUnregisterDialog.show(getChildFragmentManager(), "unregister_waiting_dialog");

                        if (mDevice != null) {
                            // This fragment is passed as both the response listener and the error
                            // listener. onResponse and onError both call unregisterDevice, so the
                            // local wipe happens whether or not the server call succeeds.
                            DeviceService.unregisterDevice(getContext(), mDevice, MenuSystemFragment.this, MenuSystemFragment.this);
                        } else
                            mUnregisterDialog.dismiss();
                    }

                    @Override
                    public void onNoClicked() {
                        mUnregisterButton.setEnabled(true);
                    }
                };
                unregisterDialog.setUp(unregisterDialogListener, R.string.dialog_question_unregister_header, R.string.dialog_question_unregister_question);
                unregisterDialog.show(getChildFragmentManager(), "unregister_dialog");
                break;
            case R.id.menu_system_settings_button_container:
                // Stays disabled until onResume. Opening system settings normally pauses this
                // fragment, which also stops any sync.
                mSettingsButton.setEnabled(false);

                try {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If the settings screen cannot be started, the user is shown a short generic
                    // error toast instead.
                    Toast.makeText(getContext(), R.string.log_unknown_error_event, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Subscriptions on events.
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaFileDownloadStarted(MediaFileDownloadStartEvent event) {
        // A started download is shown as the progress text formatted with 0. Later progress events
        // add rows with the current percentage.
        addLogToAdapter(event.mediaFile, getString(R.string.menu_service_log_on_media_file_downloading_progress, 0), LoggingMessage.State.Normal);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaFileDownloaded(MediaFileDownloadCompleteEvent event) {
        // Each finished file counts toward the "update complete" check in
        // onPlaylistDownloadComplete.
        mMediaFileCounter++;
        addLogToAdapter(event.mediaFile, R.string.menu_service_log_on_media_file_downloaded, LoggingMessage.State.Completed);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaFileDownloadProgress(MediaFileDownloadProgressEvent event) {
        addLogToAdapter(event.mediaFile, getString(R.string.menu_service_log_on_media_file_downloading_progress, event.progress), LoggingMessage.State.Normal);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaFileDownloadError(MediaFileDownloadErrorEvent event) {
        addLogToAdapter(event.mediaFile, R.string.menu_service_log_on_media_file_error, LoggingMessage.State.Error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFontDownloadStarted(FontDownloadStartEvent event) {
        addLogToAdapter(event.font, getString(R.string.menu_service_log_on_media_file_downloading_progress, 0), LoggingMessage.State.Normal);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFontDownloaded(FontDownloadCompleteEvent event) {
        // Fonts share the media-file counter and status strings, so a run that only downloaded
        // fonts still reports completion.
        mMediaFileCounter++;
        addLogToAdapter(event.font, R.string.menu_service_log_on_media_file_downloaded, LoggingMessage.State.Completed);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFontDownloadProgress(FontDownloadProgressEvent event) {
        addLogToAdapter(event.font, getString(R.string.menu_service_log_on_media_file_downloading_progress, event.progress), LoggingMessage.State.Normal);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFontDownloadError(FontDownloadErrorEvent event) {
        addLogToAdapter(event.font, R.string.menu_service_log_on_media_file_error, LoggingMessage.State.Error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileVerifying(FileCheckingEvent event) {
        addLogToAdapter(event.model, R.string.menu_service_log_on_media_file_checking, LoggingMessage.State.Normal);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaylistDownloadComplete(final PlaylistDownloadCompleteEvent event) {
        // The completion line is logged only if this run downloaded something or received new
        // device data. Otherwise the playlist finished with no visible change.
        if (isAdded()) {
            if (mMediaFileCounter > 0 || mNewDeviceAvailable)
                addLogToAdapter(R.string.menu_service_log_on_device_update_complete, "", LoggingMessage.State.Normal, LoggingMessage.Icon.Info);
        }

        // Cleanup runs before the button reset, using the fragment's current context.
        mSyncWorker.deleteUnusedMediaFiles(getContext());

        // Rotate display
        Thread rotationThread = new Thread() {
            @Override
            public void run() {
                DeviceService.getInstance().rotateSystem(getActivity(), event.deviceRotation, false);
            }
        };

        rotationThread.start();

        // The playlist download is the normal end of a run. Resetting here restores the update
        // button and stops the worker.
        switchCancelButtonToUpdateButton();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedDownloadStarted(FeedDownloadStartedEvent event) {
        // Feed rows show the feed URL as their text, with the RSS icon.
        addLogToAdapter(event.url, R.string.menu_service_log_on_media_file_downloading, LoggingMessage.State.Normal, LoggingMessage.Icon.RssFeed);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedDownloadError(FeedDownloadErrorEvent event) {
        // Error and completion rows read the URL from the device's live ticker, not from the event
        // URL used when the download started.
        addLogToAdapter(event.device.liveTicker.rssFeed, R.string.menu_service_log_on_media_file_error, LoggingMessage.State.Error, LoggingMessage.Icon.RssFeed);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedDownloadComplete(FeedDownloadCompleteEvent event) {
        addLogToAdapter(event.device.liveTicker.rssFeed, R.string.menu_service_log_on_media_file_downloaded, LoggingMessage.State.Completed, LoggingMessage.Icon.RssFeed);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckForUpdateStart(CheckPlayerUpdateStartEvent event) {
        // Puts the button in stop mode even when the update check was not started from this
        // button.
        switchUpdateButtonToCancelButton();
        addLogToAdapter(R.string.menu_service_log_on_check_for_update_start, "", LoggingMessage.State.Normal, LoggingMessage.Icon.Search);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckForUpdateComplete(CheckPlayerUpdateCompleteEvent event) {
        // A check that finds no update adds no row.
        if (event.isUpdateAvailable)
            addLogToAdapter(R.string.menu_service_log_on_check_for_update_complete_true, "", LoggingMessage.State.Normal, LoggingMessage.Icon.Info);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckForUpdateSkipped(CheckPlayerUpdateSkipEvent event) {
        addLogToAdapter(R.string.menu_service_log_on_update_skipped, "", LoggingMessage.State.Normal, LoggingMessage.Icon.Info);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateDownloadStart(PlayerUpdateDownloadStartEvent event) {
        addLogToAdapter(R.string.menu_service_log_on_starting_update_download, getString(R.string.menu_service_log_on_media_file_downloading_progress, 0), LoggingMessage.State.Normal, LoggingMessage.Icon.Download);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateDownloadProgressEvent(PlayerUpdateDownloadProgressEvent event) {
        // Every progress event adds a new row with the current percentage, rather than updating
        // the start row.
        addLogToAdapter(R.string.menu_service_log_on_starting_update_download, getString(R.string.menu_service_log_on_media_file_downloading_progress, event.progress), LoggingMessage.State.Normal, LoggingMessage.Icon.Download);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateDownloadComplete(PlayerUpdateDownloadCompleteEvent event) {
        addLogToAdapter(R.string.menu_service_log_on_update_action, R.string.menu_service_log_on_media_file_downloaded, LoggingMessage.State.Normal, LoggingMessage.Icon.Info);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateDownloadError(PlayerUpdateDownloadErrorEvent event) {
        addLogToAdapter(R.string.menu_service_log_on_update_action, R.string.menu_service_log_on_media_file_error, LoggingMessage.State.Error, LoggingMessage.Icon.Info);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateInstall(PlayerUpdateInstallEvent event) {
        addLogToAdapter(R.string.menu_service_log_on_installing_update, "", LoggingMessage.State.Normal, LoggingMessage.Icon.Info);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadSyncDataComplete(DownloadSyncDataCompleteEvent event) {
        // New sync data marks the run as changed and replaces the device that a later unregister
        // would use.
        addLogToAdapter(R.string.menu_service_log_on_new_device_found, "", LoggingMessage.State.Normal, LoggingMessage.Icon.Info);
        mNewDeviceAvailable = true;
        mDevice = event.device;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaylistConfigurationChanged(PlaylistConfigurationChangedEvent event) {
        // Keeps mDevice current without logging anything.
        mDevice = event.device;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServerError(ServerErrorEvent event) {
        addLogToAdapter(R.string.dialog_warning_registration_server_error_header, "", LoggingMessage.State.Error, LoggingMessage.Icon.Info);
        switchCancelButtonToUpdateButton();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceIsUpToDate(DeviceIsUpToDateEvent event) {
        addLogToAdapter(R.string.menu_service_log_on_device_is_up_to_date, "", LoggingMessage.State.Normal, LoggingMessage.Icon.Info);
        switchCancelButtonToUpdateButton();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceUnregistered(DeviceUnregisteredEvent event) {
        addLogToAdapter(R.string.menu_service_log_on_device_unregistered, "", LoggingMessage.State.Error, LoggingMessage.Icon.Info);
        // The server reports the device as unregistered, so the same waiting dialog and local wipe
        // as a user-started unregister are run.
        mUnregisterDialog.show(getChildFragmentManager(), "unregister_waiting_dialog");
        unregisterDevice();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoInternetConnection(NoInternetEvent event) {
        addLogToAdapter(R.string.menu_service_log_on_no_internet_connection, "", LoggingMessage.State.Error, LoggingMessage.Icon.Info);
        switchCancelButtonToUpdateButton();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDisplayRotationChangingEvent(DisplayRotationChangingEvent event) {
        Logger.d(TAG, "Rotation change to " + event.rotation);
        Logger.d(TAG, "Rotation dialog is " + (mRotationDialog.isVisible() ? "visible" : "hidden"));
        // The dialog is shown only if it is not already visible, so repeated rotation-changing
        // events do not stack dialogs.
        if (mRotationDialog != null && !mRotationDialog.isVisible())
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRotationDialog.show(getChildFragmentManager(), "rotation_waiting_dialog");
                }
            });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDisplayRotationChangedEvent(DisplayRotationChangedEvent event) {
        Logger.d(TAG, "Rotation changed.");
        // When a reboot is needed and the dialog exists, the reboot is delayed by 3000 ms;
        // otherwise it happens at once. Without a reboot, the rotation dialog is simply closed.
        if (event.isRebootNeeded) {
            if (mRotationDialog != null)
                SystemCommands.rebootDelayed(3000L);
            else
                SystemCommands.reboot();
        } else if (mRotationDialog != null)
            mRotationDialog.dismiss();
    }

    /**
     * Runs on a new thread, so deleting all data does not block the main thread. The dialog
     * dismissal and the listener callback also run on that thread, after the deletion returns.
     */
    private void unregisterDevice() {
        Thread unregisterThread = new Thread() {
            @Override
            public void run() {
                mSyncWorker.deleteAllData(getContext());

                if (mUnregisterDialog != null)
                    mUnregisterDialog.dismiss();

                // With no listener set, the data is still wiped, but nobody is told.
                if (mListener != null)
                    mListener.onUnregisterSucceeded();
            }
        };

        unregisterThread.start();
    }

    @Override
    public void onResponse(Device response) {
        // A successful server unregister leads to the local wipe.
        unregisterDevice();
    }

    @Override
    public void onError(ViewneoException exception, VolleyError volleyError) {
        // A failed server unregister also leads to the local wipe, so the player is always reset
        // locally once the user confirms.
        unregisterDevice();
    }

    /**
     * Optional. It is only read by the wipe thread, after all data has been deleted.
     */
    public void setListener(MenuSystemFragmentListener listener) {
        mListener = listener;
    }

    /**
     * Callback to the host, invoked from a background thread once local data has been deleted
     * after unregistering.
     */
    public interface MenuSystemFragmentListener {
        void onUnregisterSucceeded();
    }
}
