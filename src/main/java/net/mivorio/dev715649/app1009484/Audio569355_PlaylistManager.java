/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * Each status change is kept in a field and also written to SharedPreferences, so other components
 * can poll it through the static readStatus helpers. Results go out as local broadcasts that carry
 * only a playlist id. Receivers fetch the playlist itself from the static sharedPlaylist, which a
 * successful load or expand sets. EXPAND and SAVE read that same field, so they need an earlier
 * load or a call to setSharedPlaylist. CANCEL is handled on the main thread by flagging the
 * running loader or expander.
 */
package net.mivorio.dev715649.app1009484;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio569355_PlaylistManager extends IntentService
{
	/**
	 * These three fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This field is static and holds the last playlist handed over, by createPlaylistIntent or
	 * setSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set by a CANCEL request. It is checked after a load finishes and before an expand starts.
	 */
	private volatile boolean cancelled;
	
	public Audio569355_PlaylistManager()
	{
		super("Audio569355_PlaylistManager");
	}
	
	/**
	 * This prefix is shared by actions and broadcasts. With its trailing dot removed, it also
	 * names the preferences file.
	 */
	public static String getActionPrefix()
	{
		return "net.mivorio.dev715649.app1009484.Audio569355.PlaylistManager.";
	}

	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save, the loader field holds the writer created by savePlaylist, so it is not
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread, so CANCEL takes effect at once rather than
        // waiting behind queued intents. The intent is still passed to super and reaches
        // onHandleIntent, where it matches no branch.
        if (
                (intent != null)
                && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		// A null intent does nothing.
		if (intent == null) return;
		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.FILENAME");
			// The default maximum age is one day, 86,400,000 ms. createLoadIntent passes 0, which
			// turns the staleness check off.
			long maxAgeMillis = intent.getLongExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
			Playlist newPlaylist = null;
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			newPlaylist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked after the load, so a completed load is dropped and
			// sharedPlaylist is left unchanged.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A null result leaves the reason in status: STALE, NOT_FOUND or ERROR_LOADING. If the
			// loader failed without throwing, status is still LOADING. That name is sent with the
			// broadcast.
			if (newPlaylist != null) {
				Intent displayIntent = createPlaylistIntent(newPlaylist, getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				if (displayIntent != null) {
					displayIntent.putExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(displayIntent);
				}
			} else {
				Intent errorIntent = new Intent();
				errorIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
				errorIntent.putExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.STATUS", status.name());
				errorIntent.putExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(errorIntent);
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist basePlaylist = sharedPlaylist;
			if (basePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String baseId = basePlaylist.id;
			// All four array ids must be supplied. The default of 0 is not a valid resource id,
			// and getStringArray throws for it.
			int filesResId = intent.getIntExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.FILENAME");
			// A null filename passes this test, but savePlaylist then rejects it and reports
			// ERROR_SAVING.
			boolean save = !("".equals(filename)) && intent.getBooleanExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			Resources resources;
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);
				return;
			} else if (basePlaylist != null && (resources = getResources()) != null) {
				// The expander gets the base playlist's id, name and metadata, then expands the
				// four parallel arrays.
				playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
				if (playlistExpander != null) {
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] types = resources.getStringArray(trackTypesResId);
					playlistExpander.description = basePlaylist.description;
					playlistExpander.category = basePlaylist.category;
					playlistExpander.author = basePlaylist.author;
					playlistExpander.imageUrl = basePlaylist.imageUrl;
					expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
				}
			}
			// A cancel during expansion wins over any result that was built.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, baseId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				// createPlaylistIntent replaces sharedPlaylist with the expanded playlist before
				// the broadcast. A later SAVE therefore writes the expanded version.
				Intent displayIntent = createPlaylistIntent(expandedPlaylist, getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				if (displayIntent != null) {
					broadcaster.sendBroadcast(displayIntent);
				}
				// Saving runs after the EXPANDED broadcast, so status then moves on to SAVING and
				// SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, baseId);
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.FILENAME");
			// SAVE writes whatever sharedPlaylist holds at that moment. If it is null, the request
			// fails with ERROR_SAVING.
			savePlaylist(sharedPlaylist, filename);
		}
	}

	/**
	 * The file's age is measured from the start of the read. Example: with the one-day limit and a
	 * timestamp 90,000,000 ms earlier, the status is STALE and null is returned. A timestamp in
	 * the future also counts as stale, and a limit of 0 or less skips the check. A cancelled or
	 * failed read returns null and leaves status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		long startTime;
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		try {
			if (playlistLoader != null) {
				startTime = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ageMillis = startTime - playlistLoader.timestampMillis;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
		} catch (FileNotFoundException exc) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// report NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Besides building the intent, this publishes the playlist in sharedPlaylist; the intent
	 * carries only its id.
	 */
	private Intent createPlaylistIntent(Playlist playlist, String action)
	{
		Intent intent;
		if (playlist != null) {
			intent = new Intent();
			intent.setAction(action);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = playlist;
			intent.putExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		} else {
			intent = null;
		}
		return intent;
	}
	
	/**
	 * This replaces playlistLoader with a writer for the given playlist. Either SAVED or ERROR is
	 * broadcast, including when the playlist or filename is missing.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.write(this, filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously. Every caller runs on the worker thread, so pollers see each
	 * change in order.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus("STATUS", status);
	}
	
	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * With no stored key, this returns UNKNOWN. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		final String statusKey = "STATUS";
		PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
	    SharedPreferences preferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		return (preferences != null && preferences.contains(statusKey))
				? PlaylistStatus.valueOf(preferences.getString(statusKey, defaultValue.name())) : defaultValue;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 makes this load accept the saved file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio569355_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * STATUS always carries the current status name. The filename and playlist id are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
}
