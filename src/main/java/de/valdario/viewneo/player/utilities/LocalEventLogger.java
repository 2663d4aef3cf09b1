/*
 * Writes a plain-text, one-file-per-day activity log from events posted on a greenrobot EventBus,
 * appending only when external-storage permission is held. Each @Subscribe handler turns one event
 * type into a category code plus a notification text and an optional status. It passes them to the
 * addLog overloads, which end in the String or MediaFile form. Those forms prepend a timestamp and
 * a localized category label and hand the line to saveDataToLog, which appends it to a file named
 * after the current date. deleteOldLogFiles prunes the same directory by parsing dates back out of
 * those names, so both depend on DATE_TIME_FORMAT and the "d.log" suffix agreeing.
 */
package de.valdario.viewneo.player.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.annotation.IntDef;
import android.support.annotation.StringRes;

import com.android.volley.NetworkResponse;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.events.NoInternetEvent;
import de.valdario.viewneo.player.events.PlayErrors;
import de.valdario.viewneo.player.events.device.DeviceIsNotActivatedEvent;
import de.valdario.viewneo.player.events.device.DeviceIsUpToDateEvent;
import de.valdario.viewneo.player.events.device.DeviceUnregisteredEvent;
import de.valdario.viewneo.player.events.device.DownloadSyncDataCompleteEvent;
import de.valdario.viewneo.player.events.device.DownloadSyncDataStartEvent;
import de.valdario.viewneo.player.events.device.NewDeviceDownloadedEvent;
import de.valdario.viewneo.player.events.device.NewPlaylistAvailableEvent;
import de.valdario.viewneo.player.events.device.PlaylistConfigurationChangedEvent;
import de.valdario.viewneo.player.events.display.DisplayStateEvent;
import de.valdario.viewneo.player.events.feed.FeedDownloadCompleteEvent;
import de.valdario.viewneo.player.events.feed.FeedDownloadErrorEvent;
import de.valdario.viewneo.player.events.feed.FeedDownloadStartedEvent;
import de.valdario.viewneo.player.events.logging.AppCrashEvent;
import de.valdario.viewneo.player.events.logging.AppRestartEvent;
import de.valdario.viewneo.player.events.logging.LowMemoryEvent;
import de.valdario.viewneo.player.events.logging.NetworkErrorEvent;
import de.valdario.viewneo.player.events.logging.NetworkReconnectionEvent;
import de.valdario.viewneo.player.events.logging.SystemRebootEvent;
import de.valdario.viewneo.player.events.playlist.MediaFileDownloadCompleteEvent;
import de.valdario.viewneo.player.events.playlist.MediaFileDownloadErrorEvent;
import de.valdario.viewneo.player.events.playlist.MediaFileDownloadStartEvent;
import de.valdario.viewneo.player.events.playlist.MediaFileFoundLocallyEvent;
import de.valdario.viewneo.player.events.playlist.PlaylistDownloadCompleteEvent;
import de.valdario.viewneo.player.events.playlist.PlaylistDownloadProgressEvent;
import de.valdario.viewneo.player.events.playlist.PlaylistEntrySkippedEvent;
import de.valdario.viewneo.player.events.playlist.PlaylistEntryStartEvent;
import de.valdario.viewneo.player.events.playlist.PlaylistEntrySuccessfullyPlayedEvent;
import de.valdario.viewneo.player.events.playlist.PlaylistEntryUnableToPlayEvent;
import de.valdario.viewneo.player.events.playlist.PlaylistPlaybackCompleteEvent;
import de.valdario.viewneo.player.events.playlist.PlaylistRestartEvent;
import de.valdario.viewneo.player.events.sync.ServerErrorEvent;
import de.valdario.viewneo.player.events.sync.SynchronizationCompletedEvent;
import de.valdario.viewneo.player.events.sync.UnknownErrorEvent;
import de.valdario.viewneo.player.events.update.player.CheckPlayerUpdateCompleteEvent;
import de.valdario.viewneo.player.events.update.player.CheckPlayerUpdateErrorEvent;
import de.valdario.viewneo.player.events.update.player.CheckPlayerUpdateSkipEvent;
import de.valdario.viewneo.player.events.update.player.CheckPlayerUpdateStartEvent;
import de.valdario.viewneo.player.events.update.player.PlayerUpdateDownloadCompleteEvent;
import de.valdario.viewneo.player.events.update.player.PlayerUpdateDownloadErrorEvent;
import de.valdario.viewneo.player.events.update.player.PlayerUpdateDownloadProgressEvent;
import de.valdario.viewneo.player.events.update.player.PlayerUpdateDownloadStartEvent;
import de.valdario.viewneo.player.events.update.player.PlayerUpdateInstallEvent;
import de.valdario.viewneo.player.events.update.serviceApp.CheckServiceAppUpdateCompleteEvent;
import de.valdario.viewneo.player.events.update.serviceApp.CheckServiceAppUpdateErrorEvent;
import de.valdario.viewneo.player.events.update.serviceApp.CheckServiceAppUpdateSkipEvent;
import de.valdario.viewneo.player.events.update.serviceApp.CheckServiceAppUpdateStartEvent;
import de.valdario.viewneo.player.events.update.serviceApp.ServiceAppUpdateDownloadCompleteEvent;
import de.valdario.viewneo.player.events.update.serviceApp.ServiceAppUpdateDownloadErrorEvent;
import de.valdario.viewneo.player.events.update.serviceApp.ServiceAppUpdateDownloadProgressEvent;
import de.valdario.viewneo.player.events.update.serviceApp.ServiceAppUpdateDownloadStartEvent;
import de.valdario.viewneo.player.events.update.serviceApp.ServiceAppUpdateInstalledEvent;
import de.valdario.viewneo.player.events.update.youtube.CheckYoutubeUpdateCompleteEvent;
import de.valdario.viewneo.player.events.update.youtube.CheckYoutubeUpdateErrorEvent;
import de.valdario.viewneo.player.events.update.youtube.CheckYoutubeUpdateSkipEvent;
import de.valdario.viewneo.player.events.update.youtube.CheckYoutubeUpdateStartEvent;
import de.valdario.viewneo.player.events.update.youtube.YoutubeUpdateDownloadCompleteEvent;
import de.valdario.viewneo.player.events.update.youtube.YoutubeUpdateDownloadErrorEvent;
import de.valdario.viewneo.player.events.update.youtube.YoutubeUpdateDownloadProgressEvent;
import de.valdario.viewneo.player.events.update.youtube.YoutubeUpdateDownloadStartEvent;
import de.valdario.viewneo.player.events.update.youtube.YoutubeUpdateInstalledEvent;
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
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.cloud.MediaFile;
import de.valdario.viewneo.player.models.cloud.PlaylistEntry;
import de.valdario.viewneo.player.models.exception.ViewneoException;
import de.valdario.viewneo.player.services.DeviceService;
import de.valdario.viewneo.player.services.FileSystemService;
import de.valdario.viewneo.player.services.TimeService;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

/**
 * Extends EventLogger, which supplies the getContext() used by every string lookup and file write
 * here; the constructor passes the context and bus up unchanged.
 */
public class LocalEventLogger extends EventLogger {

    static class EventCategory {
        static final int Display = 0;
        static final int Network = 1;
        static final int Playback = 2;
        static final int Sync = 3;
        static final int SyncDevice = 4;
        static final int SyncDownload = 5;
        static final int SyncFeed = 6;
        static final int System = 7;
        static final int UpdatePlayer = 8;
        static final int UpdateService = 9;
        static final int UpdateYoutube = 10;
        static final int Usb = 11;

        /**
         * SOURCE retention means the annotation only drives lint checks; at runtime categories are
         * plain ints, and an unlisted value reaches getCategoryDescription and renders as an empty
         * label.
         */
        @IntDef(value={Display, Network, Playback, Sync, SyncDevice, SyncDownload, SyncFeed, System,
                UpdatePlayer, UpdateService, UpdateYoutube, Usb})
        @Retention(RetentionPolicy.SOURCE)
        public @interface Value {}
    }


    /**
     * Tag for the Logger messages written by the file-write and cleanup paths.
     */
    private static final String TAG = LocalEventLogger.class.getSimpleName();

    /**
     * Keeps the first instance, and with it the Context it was built with, for the rest of the
     * process; the lint warning about a Context in a static field is suppressed here.
     */
    @SuppressLint("StaticFieldLeak")
    private static LocalEventLogger sInstance;

    /**
     * Shared by saveDataToLog when naming today's file and by deleteOldLogFiles when parsing names
     * back; after a change to this pattern, files already named with the old one no longer parse
     * and are deleted by the next cleanup.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd";

    /**
     * Creates the instance on the first call only; later calls return that same object and ignore
     * the context and bus they pass.
     */
    public static LocalEventLogger getInstance(Context context, EventBus eventBus) {
        if (sInstance == null) {
            sInstance = new LocalEventLogger(context, eventBus);
        }
        return sInstance;
    }

    /**
     * Private, so getInstance is the only way to obtain a logger.
     */
    private LocalEventLogger(Context context, EventBus eventBus) {
        super(context, eventBus);
    }

    /**
     * ThreadMode.BACKGROUND makes EventBus run handlers on the posting thread unless that is the
     * main thread, in which case on its background thread, so the file appends stay off the UI
     * thread. This and the following device-sync handlers log a fixed text with no status.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDeviceIsNotActivated(DeviceIsNotActivatedEvent event) {
        addLog(EventCategory.SyncDevice, R.string.log_device_is_not_activated_event);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDeviceIsUpToDate(DeviceIsUpToDateEvent event) {
        addLog(EventCategory.SyncDevice, R.string.log_device_is_up_to_date_event);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDeviceUnregistered(DeviceUnregisteredEvent event) {
        addLog(EventCategory.SyncDevice, R.string.log_device_unregistered_event);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDownloadSyncDataComplete(DownloadSyncDataCompleteEvent event) {
        addLog(EventCategory.SyncDevice, R.string.log_download_sync_data_complete_event);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDownloadSyncDataStart(DownloadSyncDataStartEvent event) {
        addLog(EventCategory.SyncDevice, R.string.menu_service_log_on_download_sync_data_start);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onNewDeviceDownloaded(NewDeviceDownloadedEvent event) {
        addLog(EventCategory.SyncDevice, R.string.log_new_device_downloaded_event);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onNewPlaylistAvailable(NewPlaylistAvailableEvent event) {
        addLog(EventCategory.SyncDevice, R.string.log_new_playlist_available_event);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPlaylistConfigurationChanged(PlaylistConfigurationChangedEvent event) {
        addLog(EventCategory.SyncDevice, R.string.log_playlist_configuration_changed_event);
    }


    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDisplayStateEvent(DisplayStateEvent event) {
        // The status is the on or off text, so the line ends with " - " and that text upper-cased.
        addLog(EventCategory.Display, R.string.log_display_state_event,
                getString(event.isOn ? R.string.log_display_state_event_on : R.string.log_display_state_event_off));
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onFeedDownloadCompleteEvent(FeedDownloadCompleteEvent event) {
        Device device = event.device;
        // Nothing is logged unless the device carries a non-empty RSS feed address; that address
        // becomes the notification text and the resource string becomes the status.
        if (device == null || device.liveTicker == null || device.liveTicker.rssFeed == null
                || device.liveTicker.rssFeed.isEmpty()) return;

        addLog(EventCategory.SyncFeed, device.liveTicker.rssFeed,
                R.string.menu_service_log_on_media_file_downloaded);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onFeedDownloadErrorEvent(FeedDownloadErrorEvent event) {
        Device device = event.device;
        // Same guard as the completion handler; only the status resource differs.
        if (device == null || device.liveTicker == null || device.liveTicker.rssFeed == null
                || device.liveTicker.rssFeed.isEmpty()) return;

        addLog(EventCategory.SyncFeed, device.liveTicker.rssFeed,
                R.string.menu_service_log_on_media_file_error);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onFeedDownloadStartedEvent(FeedDownloadStartedEvent event) {
        String url = event.url;
        // Takes the address from the event itself rather than from a device; a null or empty
        // address logs nothing.
        if (url == null || url.isEmpty()) return;

        addLog(EventCategory.SyncFeed, url, R.string.menu_service_log_on_media_file_downloading);
    }


    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onLowMemoryEvent(LowMemoryEvent event) {
        // The memory level is formatted into the notification text, so this line has no status
        // suffix.
        addLog(EventCategory.System, getString(R.string.menu_service_log_play_error_low_memory,
                String.valueOf(event.level)));
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onAppCrashEvent(AppCrashEvent event) {
        // event.error becomes the upper-cased status; a null or empty value leaves the line
        // without a suffix.
        addLog(EventCategory.System, R.string.log_app_crash, event.error);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onAppRestart(AppRestartEvent event) {
        // CPU and RAM usage are formatted into the text, and the issue goes in as the upper-cased
        // status.
        addLog(EventCategory.System, getString(R.string.log_app_restart, event.cpuUsage, event.ramUsage),
                event.issue);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSystemRebootEvent(SystemRebootEvent event) {
        // The issue carried by the event is the upper-cased status.
        addLog(EventCategory.System, R.string.log_system_reboot, event.issue);
    }


    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onNetworkReconnectionEvent(NetworkReconnectionEvent event) {
        String reconnectionNetwork;
        String lastNetwork = "";
        // Wi-Fi and Ethernet use the same name for both the current and the last network; any
        // other type names both joined by " and " and leaves Last empty, e.g. "<wifi> and
        // <ethernet> (Last: ) from <source>".
        switch (event.type) {
            case ConnectivityManager.TYPE_WIFI:
                reconnectionNetwork = getString(R.string.setup_network_wifi);
                lastNetwork = getString(R.string.setup_network_wifi);
                break;
            case ConnectivityManager.TYPE_ETHERNET:
                reconnectionNetwork = getString(R.string.setup_network_ethernet);
                lastNetwork = getString(R.string.setup_network_ethernet);
                break;
            default:
                reconnectionNetwork = getString(R.string.setup_network_wifi) + " and " +
                        getString(R.string.setup_network_ethernet);
                break;
        }

        // wasSaved picks which of two resource strings fills the "from" part; everything goes in
        // as the status, so the whole text is upper-cased.
        addLog(EventCategory.Network, R.string.log_network_reconnection,
                reconnectionNetwork + " (Last: " + lastNetwork + ") from " +
                        ((event.wasSaved ?
                                getString(R.string.setup_test_connection_setup) :
                                getString(R.string.menu_system_settings_button))));
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onNetworkErrorEvent(NetworkErrorEvent event) {
        String error = "";
        // Only an error with a network response has a body to decode; otherwise the literal text
        // "null" stands for the error.
        if (event.error != null && event.error.networkResponse != null) {
            NetworkResponse networkResponse = event.error.networkResponse;
            try {
                // Decodes the body as UTF-8. If decoding or masking throws, for instance when
                // secretKey is null, which String.replace rejects as a target, the error's
                // toString() is logged instead.
                error = new String(networkResponse.data, "UTF-8");
                // The device is looked up only to find the key to replace with ***; with no device
                // the body is logged as received.
                Device device = DeviceService.getInstance().getDevice();
                if (device != null) {
                    error = error.replace(device.secretKey, "***");
                }
            } catch (Exception ex) {
                error = event.error.toString();
            }
        } else {
            error = "null";
        }
        String exceptionText = "";
        // Joins each exception's toString() with "; ", so two exceptions A and B give "A; B"; a
        // null list leaves the text empty.
        if (event.exceptions != null) {
            for (ViewneoException vne : event.exceptions) {
                if (!exceptionText.isEmpty()) exceptionText += "; ";
                exceptionText += vne.toString();
            }
        }
        // Both parts are formatted into the notification, so this line has no status; it is filed
        // under SyncDevice.
        addLog(EventCategory.SyncDevice, getString(R.string.log_network_error, error, exceptionText));
    }


    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMediaFileDownloadCompleted(MediaFileDownloadCompleteEvent event) {
        // The media-file overloads print the file's name as the notification, so event.mediaFile
        // must be non-null here and in the next three handlers.
        addLog(EventCategory.SyncDownload, event.mediaFile, R.string.menu_service_log_on_media_file_downloaded);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMediaFileDownloadError(MediaFileDownloadErrorEvent event) {
        addLog(EventCategory.SyncDownload, event.mediaFile, R.string.menu_service_log_on_media_file_error);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMediaFileDownloadStarted(MediaFileDownloadStartEvent event) {
        addLog(EventCategory.SyncDownload, event.mediaFile, R.string.menu_service_log_on_media_file_downloading);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMediaFileFoundLocally(MediaFileFoundLocallyEvent event) {
        addLog(EventCategory.SyncDownload, event.mediaFile, R.string.menu_service_log_on_media_file_found_locally);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPlaylistDownloadCompleted(PlaylistDownloadCompleteEvent event) {
        // Wraps the playlist name in a resource template and logs it through the String form with
        // a resource status.
        String mediaFileTitle = getString(R.string.menu_service_log_on_playlist_name, event.playlistName);
        addLog(EventCategory.SyncDownload, mediaFileTitle, R.string.menu_service_log_on_playlist_download_complete);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPlaylistDownloadProgressEvent(PlaylistDownloadProgressEvent event) {
        // nothing to do
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPlaylistEntryStarted(PlaylistEntryStartEvent event) {
        String description = getString(R.string.menu_service_log_play_start);
        // The notification is "<index>. <media name>"; playlistEntry and its mediaFile must be
        // non-null, unlike in the skipped handler, which substitutes NONE.
        addLog(EventCategory.Playback, event.index + ". " + event.playlistEntry.mediaFile.name, description);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPlaylistEntrySkipped(PlaylistEntrySkippedEvent event) {
        // The skipped text is a format template with one argument: either the schedule summary or
        // the "never" text, inserted by String.format below.
        String status = getString(R.string.menu_service_log_play_skipped);
        PlaylistEntry playlistEntry = event.playlistEntry;

        if (event.playlistEntry.playRule == PlaylistEntry.PLAY_RULE_SCHEDULE) {
            String notSetLabel = getString(R.string.menu_service_log_play_skipped_schedule_not_set);
            // Each bound is rendered as dd.MM or HH:mm, or as the not-set label when absent; the
            // branches below compare against that label instead of checking for null.
            String startDateTxt = (playlistEntry.startDate != null ? playlistEntry.startDate.toString("dd.MM") : notSetLabel);
            String endDateTxt = (playlistEntry.endDate != null ? playlistEntry.endDate.toString("dd.MM") : notSetLabel);
            String startTimeTxt = (playlistEntry.startTime != null ? playlistEntry.startTime.toString("HH:mm") : notSetLabel);
            String endTimeTxt = (playlistEntry.endTime != null ? playlistEntry.endTime.toString("HH:mm") : notSetLabel);

            String dateText = notSetLabel;
            String timeText = notSetLabel;

            // With all four bounds unset the summary stays the bare not-set label. Otherwise dates
            // give "start-end" when both are set, the end alone when only it is set, and the start
            // (possibly the label) when the end is missing; times follow the same rules, joined
            // with " | ". Example: no dates and times 08:00 and 18:00 give "<not set> |
            // 08:00-18:00"; only an end date E and a start time 08:00 give "E | 08:00".
            if (!(startDateTxt.equals(notSetLabel) && endDateTxt.equals(notSetLabel) && startTimeTxt.equals(notSetLabel) && endTimeTxt.equals(notSetLabel))) {
                dateText = "";
                timeText = "";
                if (endDateTxt.equals(notSetLabel)) {
                    dateText = startDateTxt;
                } else {
                    if (startDateTxt.equals(notSetLabel) || endDateTxt.equals(notSetLabel)) {
                        if (!endDateTxt.equals(notSetLabel))
                            dateText = endDateTxt;
                    } else
                        dateText = startDateTxt + "-" + endDateTxt;
                }

                if (endTimeTxt.equals(notSetLabel)) {
                    timeText = startTimeTxt;
                } else {
                    if (startTimeTxt.equals(notSetLabel) || endTimeTxt.equals(notSetLabel)) {
                        if (!endTimeTxt.equals(notSetLabel))
                            timeText = endTimeTxt;
                    } else
                        timeText = startTimeTxt + "-" + endTimeTxt;
                }
                timeText = dateText + " | " + timeText;
            }

            // weekdays is inserted through String.valueOf, so its default string form appears in
            // the summary, which is then wrapped in the skipped template.
            String description = getString(R.string.menu_service_log_play_skipped_schedule, String.valueOf(playlistEntry.weekdays), timeText);
            description = String.format(status, description);

            // A missing media file is shown as NONE, so the line is still written.
            addLog(EventCategory.Playback, event.index + ". " + (
                            event.playlistEntry.mediaFile != null ? event.playlistEntry.mediaFile.name : "NONE"),
                    description);
        } else {
            // Any rule other than PLAY_RULE_SCHEDULE is reported with the "never" text in the
            // skipped template.
            String description = String.format(status, getString(R.string.menu_service_log_play_skipped_never));
            addLog(EventCategory.Playback, event.index + ". " + (
                            event.playlistEntry.mediaFile != null ? event.playlistEntry.mediaFile.name : "NONE"),
                    description);
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPlaylistEntrySuccessfullyPlayed(PlaylistEntrySuccessfullyPlayedEvent event) {
        String description = getString(R.string.menu_service_log_play_successful);
        addLog(EventCategory.Playback, event.index + ". " + event.playlistEntry.mediaFile.name, description);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPlaylistEntryUnableToPlayEvent(PlaylistEntryUnableToPlayEvent event) {
        // PlayErrors maps the reason to a string resource; an id of 0 or below makes getString
        // return an empty reason.
        String reason = getString(PlayErrors.getInstance().getErrorResId(event.reason));
        String description = getString(R.string.menu_service_log_play_error, reason);
        addLog(EventCategory.Playback, event.index + ". " + event.playlistEntry.mediaFile.name, description);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPlaylistPlaybackCompleteEvent(PlaylistPlaybackCompleteEvent event) {
        // The playlist name and both end counts are formatted into one notification with no
        // status.
        String text = getString(R.string.menu_service_log_playlist, event.playlist.name,
                event.playlistEndCount,
                event.totalPlaylistEndCount);
        addLog(EventCategory.Playback, text);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPlaylistRestartEvent(PlaylistRestartEvent event) {
        // Names the entry's media file in the restart text; playlistEntry and its mediaFile must
        // be non-null.
        String text = getString(R.string.menu_service_log_playlist_restarted,
                event.playlistEntry.mediaFile.name);
        addLog(EventCategory.Playback, text);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onServerErrorEvent(ServerErrorEvent event) {
        // The status is a constant literal, not a value read from the event.
        addLog(EventCategory.Sync, R.string.log_server_error_event, String.valueOf(500));
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSynchronizationCompletedEvent(SynchronizationCompletedEvent event) {
        // Fixed sync texts with no status.
        addLog(EventCategory.Sync, R.string.log_synchronization_completed_event);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onUnknownErrorEvent(UnknownErrorEvent event) {
        addLog(EventCategory.Sync, R.string.log_unknown_error_event);
    }


    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onCheckUpdateCompleteEvent(CheckPlayerUpdateCompleteEvent event) {
        // The status is the yes or no text chosen by isUpdateAvailable. The service-app and
        // YouTube groups below reuse the same strings and differ only in their category.
        addLog(EventCategory.UpdatePlayer, R.string.log_check_update_complete_event,
                getString(event.isUpdateAvailable ? R.string.dialog_question_yes : R.string.dialog_question_no));
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onCheckPlayerUpdateErrorEvent(CheckPlayerUpdateErrorEvent event) {
        // getMessage() may return null; the String addLog then omits the suffix, as it does for
        // the empty string used when there is no error.
        addLog(EventCategory.UpdatePlayer, R.string.log_check_update_error_event,
                event.error != null ? event.error.getMessage() : "");
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onCheckPlayerUpdateSkipEvent(CheckPlayerUpdateSkipEvent event) {
        addLog(EventCategory.UpdatePlayer, R.string.log_check_update_skip_event);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onCheckPlayerUpdateStartEvent(CheckPlayerUpdateStartEvent event) {
        addLog(EventCategory.UpdatePlayer, R.string.log_check_update_start_event);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPlayerUpdateDownloadCompleteEvent(PlayerUpdateDownloadCompleteEvent event) {
        addLog(EventCategory.UpdatePlayer, R.string.log_update_download_complete_event);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPlayerUpdateDownloadErrorEvent(PlayerUpdateDownloadErrorEvent event) {
        addLog(EventCategory.UpdatePlayer, R.string.log_update_download_error_event);
    }

    /**
     * Subscribed but writes nothing, so download progress adds no lines; the service-app and
     * YouTube progress handlers do the same.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPlayerUpdateDownloadProgressEvent(PlayerUpdateDownloadProgressEvent event) {
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPlayerUpdateDownloadStartEvent(PlayerUpdateDownloadStartEvent event) {
        addLog(EventCategory.UpdatePlayer, R.string.log_update_download_start_event);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPlayerUpdateInstallEvent(PlayerUpdateInstallEvent event) {
        addLog(EventCategory.UpdatePlayer, R.string.log_update_install_event);
    }


    /**
     * Service-app counterpart of the player update handlers, filed under UpdateService.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onCheckServiceAppUpdateCompleteEvent(CheckServiceAppUpdateCompleteEvent event) {
        addLog(EventCategory.UpdateService, R.string.log_check_update_complete_event,
                getString(event.isUpdateAvailable ? R.string.dialog_question_yes : R.string.dialog_question_no));
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onCheckServiceAppUpdateErrorEvent(CheckServiceAppUpdateErrorEvent event) {
        addLog(EventCategory.UpdateService, R.string.log_check_update_error_event,
                event.error != null ? event.error.getMessage() : "");
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onCheckServiceAppUpdateSkipEvent(CheckServiceAppUpdateSkipEvent event) {
        addLog(EventCategory.UpdateService, R.string.log_check_update_skip_event);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onCheckServiceAppUpdateStartEvent(CheckServiceAppUpdateStartEvent event) {
        addLog(EventCategory.UpdateService, R.string.log_check_update_start_event);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onServiceAppUpdateDownloadCompleteEvent(ServiceAppUpdateDownloadCompleteEvent event) {
        addLog(EventCategory.UpdateService, R.string.log_update_download_complete_event);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onServiceAppUpdateDownloadErrorEvent(ServiceAppUpdateDownloadErrorEvent event) {
        addLog(EventCategory.UpdateService, R.string.log_update_download_error_event);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onServiceAppUpdateDownloadProgressEvent(ServiceAppUpdateDownloadProgressEvent event) {
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onServiceAppUpdateDownloadStartEvent(ServiceAppUpdateDownloadStartEvent event) {
        addLog(EventCategory.UpdateService, R.string.log_update_download_start_event);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onServiceAppUpdateInstallEvent(ServiceAppUpdateInstalledEvent event) {
        addLog(EventCategory.UpdateService, R.string.log_update_install_event);
    }


    /**
     * YouTube counterpart of the player update handlers, filed under UpdateYoutube.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onCheckYoutubeUpdateCompleteEvent(CheckYoutubeUpdateCompleteEvent event) {
        addLog(EventCategory.UpdateYoutube, R.string.log_check_update_complete_event,
                getString(event.isUpdateAvailable ? R.string.dialog_question_yes : R.string.dialog_question_no));
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onCheckYoutubeUpdateErrorEvent(CheckYoutubeUpdateErrorEvent event) {
        addLog(EventCategory.UpdateYoutube, R.string.log_check_update_error_event,
                event.error != null ? event.error.getMessage() : "");
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onCheckYoutubeUpdateSkipEvent(CheckYoutubeUpdateSkipEvent event) {
        addLog(EventCategory.UpdateYoutube, R.string.log_check_update_skip_event);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onCheckYoutubeUpdateStartEvent(CheckYoutubeUpdateStartEvent event) {
        addLog(EventCategory.UpdateYoutube, R.string.log_check_update_start_event);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onYoutubeUpdateDownloadCompleteEvent(YoutubeUpdateDownloadCompleteEvent event) {
        addLog(EventCategory.UpdateYoutube, R.string.log_update_download_complete_event);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onYoutubeUpdateDownloadErrorEvent(YoutubeUpdateDownloadErrorEvent event) {
        addLog(EventCategory.UpdateYoutube, R.string.log_update_download_error_event);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onYoutubeUpdateDownloadProgressEvent(YoutubeUpdateDownloadProgressEvent event) {
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onYoutubeUpdateDownloadStartEvent(YoutubeUpdateDownloadStartEvent event) {
        addLog(EventCategory.UpdateYoutube, R.string.log_update_download_start_event);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onYoutubeUpdateInstallEvent(YoutubeUpdateInstalledEvent event) {
        addLog(EventCategory.UpdateYoutube, R.string.log_update_install_event);
    }


    /**
     * The USB handlers log fixed texts, except the data-received handler below.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onCdcDriverNotWorkingEvent(CdcDriverNotWorkingEvent event) {
        addLog(EventCategory.Usb, R.string.log_cdc_driver_not_working_event);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onUsbDataReceivedEvent(UsbDataReceivedEvent event) {
        // The received data becomes the status and is upper-cased, so its original letter case is
        // not kept in the log.
        addLog(EventCategory.Usb, R.string.log_usb_data_received_event, event.data);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onUsbDeviceAttachedEvent(UsbDeviceAttachedEvent event) {
        addLog(EventCategory.Usb, R.string.log_usb_device_attached_event);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onUsbDeviceDetachedEvent(UsbDeviceDetachedEvent event) {
        addLog(EventCategory.Usb, R.string.log_usb_device_detached_event);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onUsbDeviceNotWorkingEvent(UsbDeviceNotWorkingEvent event) {
        addLog(EventCategory.Usb, R.string.log_usb_device_not_working_event);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onUsbDeviceRequiredPermission(UsbDeviceRequiredPermission event) {
        addLog(EventCategory.Usb, R.string.log_usb_device_required_permission);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onUsbNotPresentedEvent(UsbNotPresentedEvent event) {
        addLog(EventCategory.Usb, R.string.log_usb_not_presented_event);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onUsbNotSupportedEvent(UsbNotSupportedEvent event) {
        addLog(EventCategory.Usb, R.string.log_usb_not_supported_event);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onUsbPermissionGrantedEvent(UsbPermissionGrantedEvent event) {
        addLog(EventCategory.Usb, R.string.log_usb_permission_granted_event);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onUsbPermissionNotGrantedEvent(UsbPermissionNotGrantedEvent event) {
        addLog(EventCategory.Usb, R.string.log_usb_permission_not_granted_event);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onUsbReadyEvent(UsbReadyEvent event) {
        addLog(EventCategory.Usb, R.string.log_usb_ready_event);
    }

    /**
     * The resource-id overloads resolve text through getString, which gives an empty string for
     * ids of 0 or below, then delegate to the String form.
     */
    private void addLog(@EventCategory.Value int category, int notification) {
        addLog(category, getString(notification));
    }

    private void addLog(@EventCategory.Value int category, String notification) {
        // Passes an empty status, so the line has no " - " suffix.
        addLog(category, notification, "");
    }

    private void addLog(@EventCategory.Value int category, int notification, String status) {
        addLog(category, getString(notification), status);
    }

    private void addLog(@EventCategory.Value int category, String notification, int status) {
        addLog(category, notification, getString(status));
    }

    private void addLog(@EventCategory.Value int category, String notification, String status) {
        // Builds "<yyyy-MM-dd HH:mm:ss>: <category> <notification>[ - <STATUS>]". A null or empty
        // status drops the suffix; otherwise it is upper-cased, e.g. notification "X" with status
        // "done" ends in "X - DONE".
        String timestamp = TimeService.getCurrentSystemDateTimeFormatted("yyyy-MM-dd HH:mm:ss");
        saveDataToLog(timestamp + ": " + getCategoryDescription(category) + " " + notification +
                (status != null && !status.isEmpty() ? " - " + status.toUpperCase() : ""));
    }

    private void addLog(@EventCategory.Value int category, MediaFile mediaFile, String status) {
        String timestamp = TimeService.getCurrentSystemDateTimeFormatted("yyyy-MM-dd HH:mm:ss");
        // Same layout with the media file's name as the notification. Unlike the String form,
        // status must be non-null because isEmpty() is called on it directly; an empty status
        // appends itself, which adds nothing.
        saveDataToLog(timestamp + ": " + getCategoryDescription(category) + " " + mediaFile.name +
                (!status.isEmpty() ? " - " + status.toUpperCase() : status));
    }

    private void addLog(@EventCategory.Value int category, MediaFile mediaFile, int status) {
        addLog(category, mediaFile, getString(status));
    }

    private void saveDataToLog(String data) {
        // Without storage permission the line is dropped silently; only a missing directory is
        // reported, and that only to Logger.
        if (!FileSystemService.hasExternalStoragePermission(this.getContext())) return;
        // One file per day named "<yyyy-MM-dd>d.log", so every line written on the same date goes
        // to the same file; deleteOldLogFiles expects this shape.
        String logFileName = TimeService.getCurrentSystemDateTimeFormatted(DATE_TIME_FORMAT)
                + "d.log";
        File logDir = FileSystemService.getLogDir(getContext());
        if (logDir != null) {
            File logFile = new File(FileSystemService.getLogDir(getContext()), logFileName);
            // The true flag appends rather than overwrites, and the added newline keeps each event
            // on its own line.
            FileSystemService.writeToFile(logFile, data + "\n", true);
        } else {
            Logger.d(TAG, "Cannot found logDir");
        }
    }

    /**
     * Removes log files older than seven whole days, judged by the date in each name rather than
     * by file timestamps. It returns early without permission, and the null check covers
     * listFiles() returning null for an unreadable directory.
     */
    public void deleteOldLogFiles(Context context) {
        if (!FileSystemService.hasExternalStoragePermission(context)) return;
        File logDir = FileSystemService.getLogDir(context);
        if (logDir != null && logDir.listFiles() != null) {
            for (File logFile : logDir.listFiles()) {
                try {
                    // Extract the date of the file name if present
                    LocalDateTime fileDateTime = TimeService.getLocalDateTime(
                            logFile.getName().replace("d.log", ""), DATE_TIME_FORMAT);
                    // Check date difference
                    Duration duration = new Duration(fileDateTime.toDateTime(), LocalDateTime.now().toDateTime());
                    // Delete old files
                    Logger.i(TAG, logFile.getName() + " is " + duration.getStandardDays() + " days old");
                    // Parsing a date-only name gives midnight of that day, and getStandardDays
                    // truncates, so today's file counts as 0 days. A file from 8 days ago counts
                    // as 8 (> 7) and is deleted, while one from 7 days ago is kept.
                    if (duration.getStandardDays() > 7) {
                        FileSystemService.deleteFilesRecursive(logFile);
                    }
                } catch (Exception ex) {
                    // Any name that does not parse as a date ends here, so every such entry in the
                    // log directory is deleted, and deleteFilesRecursive removes subdirectories
                    // too.
                    ex.printStackTrace();
                    // delete files with malformed name
                    FileSystemService.deleteFilesRecursive(logFile);
                }
            }
        } else {
            Logger.d(TAG, "Cannot found logDir");
        }
    }

    private String getString(@StringRes int resTextId) {
        // An id of 0 or below yields an empty string instead of a resource lookup.
        return ((resTextId > 0) ? getContext().getString(resTextId) : "");
    }

    private String getString(@StringRes int resTextId, Object... formatArgs) {
        // Formats the arguments into the resource; Java picks this form only when extra arguments
        // are passed, since a one-argument call matches the overload above exactly.
        return ((resTextId > 0) ? getContext().getString(resTextId, formatArgs) : "");
    }

    private String getCategoryDescription(@EventCategory.Value int category) {
        // Starts at 0 so a code outside the twelve cases falls through to an empty label, which
        // leaves two spaces after the timestamp's colon in the line.
        int categoryTextId = 0;
        switch (category) {
            case EventCategory.Display:
                categoryTextId = R.string.log_category_display;
                break;
            case EventCategory.Network:
                categoryTextId = R.string.log_category_network;
                break;
            case EventCategory.Playback:
                categoryTextId = R.string.log_category_playback;
                break;
            case EventCategory.Sync:
                categoryTextId = R.string.log_category_sync;
                break;
            case EventCategory.SyncDevice:
                categoryTextId = R.string.log_category_sync_device;
                break;
            case EventCategory.SyncDownload:
                categoryTextId = R.string.log_category_sync_download;
                break;
            case EventCategory.SyncFeed:
                categoryTextId = R.string.log_category_sync_feed;
                break;
            case EventCategory.System:
                categoryTextId = R.string.log_category_system;
                break;
            case EventCategory.UpdatePlayer:
                categoryTextId = R.string.log_category_update_player;
                break;
            case EventCategory.UpdateService:
                categoryTextId = R.string.log_category_update_service;
                break;
            case EventCategory.UpdateYoutube:
                categoryTextId = R.string.log_category_update_youtube;
                break;
            case EventCategory.Usb:
                categoryTextId = R.string.log_category_usb;
                break;
        }
        return (categoryTextId > 0 ? getString(categoryTextId) : "");
    }


    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onNoInternetEvent(NoInternetEvent event) {
        // Fixed text filed under the Network category, with no status.
        addLog(EventCategory.Network, R.string.menu_service_log_play_error_no_internet);
    }

}
