package de.valdario.viewneo.player.views.playlist.playback.provider;

import android.annotation.SuppressLint;

import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.models.cloud.MediaFile;
import de.valdario.viewneo.player.models.cloud.Playlist;
import de.valdario.viewneo.player.models.cloud.PlaylistEntry;
import de.valdario.viewneo.player.models.playback.PlaybackState;
import de.valdario.viewneo.player.services.PlaylistService;
import de.valdario.viewneo.player.views.playlist.playback.provider.playlistStates.PlaylistState;

import java.util.HashMap;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;

/**
 * Walks nested playlists depth-first using a stack of PlaylistState objects. States are kept in
 * mPlaylistStates by id, so each playlist's progress survives between calls.
 */
public class SmartPlaybackProvider extends PlaybackProvider {

	private static final String TAG = SmartPlaybackProvider.class.getSimpleName();

	private HashMap<Integer, Playlist> mNestedPlaylists;

    private HashMap<Integer, MediaFile> mMediaFiles;

    @SuppressLint("all")
	private HashMap<String, PlaylistState> mPlaylistStates;

    private final Stack<PlaylistState> mPlaylistStack;

    private boolean mIsPlaylistCompleted;

	/**
	 * Creates a SmartPlaybackProvider
	 * @param bus EventBus instance
	 */
	public SmartPlaybackProvider(EventBus bus) {
		super(bus);

        mPlaylistStack = new Stack<>();
	}

	@Override
	public void setUp(Device device) {
		super.setUp(device);

		if (device != null) {
			mNestedPlaylists = device.nestedPlaylists;
            mMediaFiles = device.mediaFiles;
            // Restores saved states so playback resumes where it stopped.
            loadLastPlaybackState(device);
		}
	}

	@Override
	public PlaylistEntry getNextPlaylistEntry() {
        return getNextPlaylistEntry(getPlaylist(), null, null);
	}

	@Override
	public void reset() {
        //Clear all playlist states and all elements in mPlaylistStack
        mPlaylistStates.clear();

        while (!mPlaylistStack.isEmpty()) {
            mPlaylistStack.pop();
        }

        loadLastPlaybackState(null);
    }

    @Override
	public boolean isPlaylistCompleted() {

        super.playlistEndReached();

        if (mIsPlaylistCompleted) {
            // States are saved only after a full pass of the top-level playlist.
            setLastPlaybackState(mPlaylistStates);
        }

		return mIsPlaylistCompleted;
	}

    private void loadLastPlaybackState(Device device) {
        PlaybackState state = getLastPlaybackState(device);

        if (state != null) {
            // This is a new map, but the PlaylistState objects inside it are the saved ones.
            mPlaylistStates = new HashMap<>(state.playlistStates);

        } else {
            mPlaylistStates = new HashMap<>();
            setLastPlaybackState(mPlaylistStates);
        }
    }

    public HashMap<Integer, Playlist> getNestedPlaylists() {
        return mNestedPlaylists;
    }

	private PlaylistEntry getNextPlaylistEntry(Playlist playlist, PlaylistEntry playlistEntry, String parentId) {

        mIsPlaylistCompleted = false;

        if (playlist != null) {

            // The id depends on the playlist, the entry that led to it and the parent state's id.
            // So one playlist reached by two routes keeps two separate states.
            String psId = PlaybackState.calculateStateId(playlist, playlistEntry, parentId);

            //Add playlist state to our state-stack if playlist is not contained in the stack
            if (!containsInStack(psId)) {

                PlaylistState ps = mPlaylistStates.get(psId);
                if (ps == null) {
                    ps = new PlaylistState.Builder(playlist, playlistEntry, parentId).create();
                    mPlaylistStates.put(psId, ps);
                }

                mPlaylistStack.push(ps);
            }

            PlaylistState currentPlaylistState = mPlaylistStack.peek();

            if (currentPlaylistState.isOnPlaylistEnd()) {
                //Delete current playlist from stack and continue with its parent
                mPlaylistStack.pop();

                if (mPlaylistStack.isEmpty()) {

                    //Notify all states that a new iteration can begin
                    for (PlaylistState entry : mPlaylistStates.values()) {
                        // Refills the budget of every known state, including states not on the
                        // stack.
                        entry.notifyForNewIteration();
                    }

                    //No more items in our playlist-stack, so we reached the end of our
                    //parent playlist
                    mIsPlaylistCompleted = true;

                    //Here we give null back, so that the original playlist can reconfigure itself
                    return null;
                }

                PlaylistState peekedPlaylistState = mPlaylistStack.peek();
                // The parent's own fields rebuild its id, so it is found on the stack rather than
                // pushed again.
                return getNextPlaylistEntry(peekedPlaylistState.playlist, peekedPlaylistState.playlistEntry, peekedPlaylistState.parentId);
            }

            //Get next playlist entry
            PlaylistEntry nextPlaylistEntry = currentPlaylistState.getCurrentPlaylistEntry();

            if (!PlaylistService.shouldPlaylistEntryBePlayed(nextPlaylistEntry)) {
                //Entry should not be played, so continue with the following one
                return getNextPlaylistEntry(playlist, playlistEntry, parentId);
            }

            //Sound of the next entry is only played if the parent entry allows it too
            if (playlistEntry != null) {
                // States return new PlaylistEntry objects, so this does not change the entry
                // stored in the playlist.
                nextPlaylistEntry.isSoundPlayed &= playlistEntry.isSoundPlayed;
            }

            //Construct playlist entry depending on the type of entry
            if (nextPlaylistEntry.mediaFileId >= 0) {

                if (mMediaFiles != null && !mMediaFiles.isEmpty()) {
                    nextPlaylistEntry.mediaFile = mMediaFiles.get(nextPlaylistEntry.mediaFileId);
                }

                //Next playlist entry is a media file; so just return the playlist entry
                return nextPlaylistEntry;

            } else if (nextPlaylistEntry.playlistIdAsNestedPlaylist >= 0) {

                //Next playlist entry is a nested playlist; so get the first entry of the nested one
                Playlist nestedPlaylist = mNestedPlaylists.get(nextPlaylistEntry.playlistIdAsNestedPlaylist);

                // An unknown nested id ends in null, with completion left false.
                if (nestedPlaylist != null) {
                    return getNextPlaylistEntry(nestedPlaylist, nextPlaylistEntry, currentPlaylistState.getId());
                }
            }
        }

        //No valid playlist delivered; so return null...
        return null;
	}

    /**
     * Linear scan. The stack is only as deep as the nesting.
     */
    private boolean containsInStack(String previousPsId) {
        boolean contains = false;

        for (PlaylistState entry : mPlaylistStack) {
            if (entry.getId().equals(previousPsId)) {
                contains = true;
                break;
            }
        }

        return contains;
    }
}
