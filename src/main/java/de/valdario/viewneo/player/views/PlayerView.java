/*
 * Hosts a full-size playlist view and, on top of it, an optional scrolling news ticker. setUp
 * applies a device's settings to both; updateDevice decides whether a ticker is built or rebuilt,
 * and updatePlaylist passes the device to the playlist. startPlaying and stopPlaying pair the
 * event-bus registration with playback. While registered, YouTube show and hide events hide or
 * reveal the ticker.
 */
package de.valdario.viewneo.player.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import de.valdario.viewneo.player.events.UiBus;
import de.valdario.viewneo.player.events.playlist.YoutubeApiHideEvent;
import de.valdario.viewneo.player.events.playlist.YoutubeApiShowEvent;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.cloud.LiveTicker;
import de.valdario.viewneo.player.models.config.DeviceConfig;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.utilities.Logger;
import de.valdario.viewneo.player.views.playlist.PlaylistView;

import org.greenrobot.eventbus.Subscribe;

public class PlayerView extends RelativeLayout {
    private static final String TAG = PlayerView.class.getSimpleName();
    private Context mContext;
    private PlaylistView mPlaylistView;
    private LiveTickerView mLiveTickerView;
    /**
     * Loaded lazily on the first updateDevice; if it is still null, later calls try again.
     */
    private DeviceConfig mDeviceConfig;

    public PlayerView(Context context) {
        super(context);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            init(context);
        }
    }

    private void init(Context context) {
        mContext = context;

        LayoutParams layoutParams =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The four parent-alignment rules make the playlist fill the whole view.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        mPlaylistView = new PlaylistView(mContext);
        mPlaylistView.setLayoutParams(layoutParams);
        addView(mPlaylistView);
    }

    public void setUp(final Device device, PlaylistView.PlaylistListener playlistListener) {
        if (device != null) {
            updateDevice(device);
            updatePlaylist(device);
        }

        // The listener is set even when device is null.
        mPlaylistView.setPlaylistListener(playlistListener);
    }

    public void updateDevice(Device device) {
        if (mDeviceConfig == null) {
            mDeviceConfig = DeviceInfoService.getDeviceConfig();
        }

        // When the config forbids the ticker, an existing ticker view is left as it is.
        if (mDeviceConfig != null && mDeviceConfig.playback.canUseLiveTicker) {
            setLiveTicker(device);
        }
    }

    public void updatePlaylist(Device device) {
        mPlaylistView.setPlaylist(device);
    }

    // Start playing playlist and listen to events
    public void startPlaying() {
        UiBus.getInstance().register(this);
        // Stopping first restarts the playlist from a stopped state.
        mPlaylistView.stop();
        mPlaylistView.play();
    }

    // Stop playing playlist and stop listening to events
    public void stopPlaying() {
        UiBus.getInstance().unregister(this);
        removeLiveTicker();
        mPlaylistView.stop();
    }

    /**
     * Removes the old {@link LiveTicker} if it has changed.
     * Creates a new {@link LiveTickerView} with the updated {@link LiveTicker}.
     */
    private void setLiveTicker(Device device) {
        if (device == null) return;

        LiveTicker liveTicker = device.liveTicker;

        if (mLiveTickerView != null) {
            LiveTicker oldLiveTicker = mLiveTickerView.getLiveTicker();

            // A ticker whose data compares equal keeps its view, so it keeps scrolling; a changed
            // one is removed and rebuilt below.
            if (oldLiveTicker != null && !oldLiveTicker.isEquals(liveTicker)) {
                removeLiveTicker();
            }
        }

        if (liveTicker != null && liveTicker.isActive) {
            boolean shouldDisplay = false;
            // Plain text takes priority; an RSS-only ticker is shown just when at least one feed
            // item has loaded.
            if (!liveTicker.text.isEmpty()) {
                shouldDisplay = true;
            } else if (!liveTicker.rssFeed.isEmpty()) {
                if (liveTicker.newsFeed != null && liveTicker.newsFeed.items != null &&
                        liveTicker.newsFeed.items.size() > 0) {
                    shouldDisplay = true;
                }
            }

            // Creates a view only when none exists, which is the case after removal or on first
            // use.
            if (shouldDisplay && mLiveTickerView == null) {
                setUpLiveTicker(liveTicker, device.rotation);
            }
        }
    }

    private void setUpLiveTicker(LiveTicker liveTicker, int rotation) {
        mLiveTickerView = new LiveTickerView(mContext);
        mLiveTickerView.setUp(liveTicker, rotation);

        LayoutParams layoutParams =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);

        // Other positions add no vertical rule, so the ticker sits at the top.
        if (liveTicker.displayPosition == LiveTicker.DISPLAY_POSITION_BOTTOM) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else if (liveTicker.displayPosition == LiveTicker.DISPLAY_POSITION_TOP) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }

        mLiveTickerView.setLayoutParams(layoutParams);
        // Starts hidden if YouTube is already in front, matching what the event handlers do later.
        if (mPlaylistView.isYouTubeOnTop()) {
            mLiveTickerView.setVisibility(View.GONE);
        }
        // startRunning only posts the first leg, so it runs after addView and bringChildToFront
        // have finished.
        mLiveTickerView.startRunning();
        addView(mLiveTickerView);
        Logger.d(TAG, "bringToFront live ticker view");
        bringChildToFront(mLiveTickerView);
    }

    /**
     * Stops animation of the {@link LiveTickerView}.
     * Removes the {@link LiveTickerView} from {@link PlayerView} and sets it to null.
     */
    private void removeLiveTicker() {
        if (mLiveTickerView != null) {
            mLiveTickerView.stopRunning();
            removeView(mLiveTickerView);
            // Clearing the field lets setLiveTicker create a fresh view later.
            mLiveTickerView = null;
        }
    }

    /**
     * Reveals the ticker once YouTube is hidden; events arrive only between startPlaying and
     * stopPlaying.
     */
    @Subscribe
    public void onYoutubeApiHide(YoutubeApiHideEvent event) {
        if (mLiveTickerView != null) {
            mLiveTickerView.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void onYoutubeApiShow(YoutubeApiShowEvent event) {
        if(mLiveTickerView != null) {
            mLiveTickerView.setVisibility(View.GONE);
        }
    }
}
