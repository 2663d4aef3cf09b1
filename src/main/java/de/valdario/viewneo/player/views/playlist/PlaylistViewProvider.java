package de.valdario.viewneo.player.views.playlist;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;

import de.valdario.viewneo.player.models.cloud.PlaylistEntry;
import de.valdario.viewneo.player.models.cloud.PlaylistEntryType;
import de.valdario.viewneo.player.models.config.DeviceConfig;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.LocalStorageService;
import de.valdario.viewneo.player.utilities.DeveloperPreferences;
import de.valdario.viewneo.player.views.playlist.playback.views.ContentPlaybackView;
import de.valdario.viewneo.player.views.playlist.playback.views.CrosswalkContentPlaybackView;
import de.valdario.viewneo.player.views.playlist.playback.views.CrosswalkWebsitePlaybackView;
import de.valdario.viewneo.player.views.playlist.playback.views.CrosswalkYoutubeJSPlaybackView;
import de.valdario.viewneo.player.views.playlist.playback.views.DefaultImagePlaybackView;
import de.valdario.viewneo.player.views.playlist.playback.views.GlideImagePlaybackView;
import de.valdario.viewneo.player.views.playlist.playback.views.ImageBlackPlaybackView;
import de.valdario.viewneo.player.views.playlist.playback.views.ImagePlaybackView;
import de.valdario.viewneo.player.views.playlist.playback.views.PicassoImagePlaybackView;
import de.valdario.viewneo.player.views.playlist.playback.views.PlaybackView;
import de.valdario.viewneo.player.views.playlist.playback.views.StreamVideoPlaybackView;
import de.valdario.viewneo.player.views.playlist.playback.views.VideoPlaybackView;
import de.valdario.viewneo.player.views.playlist.playback.views.WebImagePlaybackView;
import de.valdario.viewneo.player.views.playlist.playback.views.WebsitePlaybackView;
import de.valdario.viewneo.player.views.playlist.playback.views.YouTubePlaybackView;
import de.valdario.viewneo.player.views.playlist.playback.views.YoutubeJSPlaybackView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds one PlaybackView per entry type, once, from the stored settings. Entries are matched to
 * views by PlaylistEntry.getType().
 */
class PlaylistViewProvider
{
    /**
     * Keys are boxed entry-type ints.
     */
    @SuppressLint("UseSparseArrays")
    private final Map<Integer, PlaybackView> mPlaybackViewsMap = new HashMap<>();
    private final ArrayList<PlaybackView> mPlaybackViews = new ArrayList<>();

    /**
     * This setup defines which PlaybackView will play which type of PlaylistEntry
     */
    PlaylistViewProvider(Context context)
    {
        LocalStorageService localStorageService = LocalStorageService.getInstance();
        DeviceConfig deviceConfig = DeviceInfoService.getDeviceConfig();

        // get settings to show images and YouTube videos
        int imageShowMethod = localStorageService.get("KEY_IMAGE_METHOD", ImagePlaybackView.PICASSO);
        int youtubeShowMethod = DeveloperPreferences.getInstance().getYoutubeHandleMethodId();

        // Defines if we use the Crosswalk or the default web playback views, falling back to the device config
        boolean useCrosswalk = localStorageService.get(PlaylistView.KEY_CROSSWALK, deviceConfig.playback.canUseCrosswalk);

        // 1. Set PlaybackView that are independently of the Crosswalk mode
        mPlaybackViewsMap.put(PlaylistEntryType.ImageBlack, new ImageBlackPlaybackView(context));
        mPlaybackViewsMap.put(PlaylistEntryType.StreamVideo, new StreamVideoPlaybackView(context));
        mPlaybackViewsMap.put(PlaylistEntryType.Video, new VideoPlaybackView(context));

        // 2. Switch imageShowMethod to get the right images
        switch (imageShowMethod)
        {
            // GLIDE, WEB_VIEW or DEFAULT picks a specific loader. PICASSO and any other value fall back to
            // Picasso.
            case ImagePlaybackView.GLIDE:
                mPlaybackViewsMap.put(PlaylistEntryType.Image, new GlideImagePlaybackView(context));
                break;
            case ImagePlaybackView.WEB_VIEW:
                mPlaybackViewsMap.put(PlaylistEntryType.Image, new WebImagePlaybackView(context));
                break;
            case ImagePlaybackView.DEFAULT:
                mPlaybackViewsMap.put(PlaylistEntryType.Image, new DefaultImagePlaybackView(context));
                break;
            case ImagePlaybackView.PICASSO:
            default:
                mPlaybackViewsMap.put(PlaylistEntryType.Image, new PicassoImagePlaybackView(context));
        }

        // 3. Use the Flag useCrossWalk to define the playback mode
        if (useCrosswalk)
        {
            mPlaybackViewsMap.put(PlaylistEntryType.Content, new CrosswalkContentPlaybackView(context));
            mPlaybackViewsMap.put(PlaylistEntryType.Website, new CrosswalkWebsitePlaybackView(context));
        } else
        {
            mPlaybackViewsMap.put(PlaylistEntryType.Content, new ContentPlaybackView(context));
            mPlaybackViewsMap.put(PlaylistEntryType.Website, new WebsitePlaybackView(context));
        }

        // 4. Switch youtubeShowMethod get the right type of playback view for youtube (Depending on Developer Preferences)
        if (youtubeShowMethod == YouTubePlaybackView.YOUTUBE_API
                && YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(context) == YouTubeInitializationResult.SUCCESS)
        {
            // This view is fetched with getInstance, not constructed. PlaylistView.init detaches
            // any view that already has a parent before adding it.
            mPlaybackViewsMap.put(PlaylistEntryType.SocialMediaVideo, YouTubePlaybackView.getInstance(context));
        } else
        {
            if (youtubeShowMethod == YouTubePlaybackView.CROSSWALK)
            {
                mPlaybackViewsMap.put(PlaylistEntryType.SocialMediaVideo, new CrosswalkYoutubeJSPlaybackView(context));
            } else
            {
                mPlaybackViewsMap.put(PlaylistEntryType.SocialMediaVideo, new YoutubeJSPlaybackView(context));
            }
        }

        // 5. Collect every mapped PlaybackView into the list
        for (Map.Entry<Integer, PlaybackView> pair : mPlaybackViewsMap.entrySet())
        {
            // HashMap iteration order is unspecified, so the list, and the order in which the
            // views are added, need not follow type numbers.
            mPlaybackViews.add(pair.getValue());
        }
    }

    /**
     * Returns the internal list itself, which PlaylistView iterates to add and stop every view.
     */
    ArrayList<PlaybackView> getPlaybackViews()
    {
        return mPlaybackViews;
    }

    /**
     * @param playlistEntry A PlaylistEntry for which the PlaybackView is requested
     * @return A PlaybackView for the requested PlaylistEntry
     */
    PlaybackView getPlaybackViewByPlaylistEntry(PlaylistEntry playlistEntry)
    {
        // return the Playback View depending on the playlistEntryType
        return mPlaybackViewsMap.get(playlistEntry.getType());
    }
}
