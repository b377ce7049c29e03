/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A cancel request is caught in onStartCommand
 * on the main thread and sets cancel flags on the current loader and expander, which the worker
 * checks after each step. Every status change is kept in a volatile field and also written to
 * shared preferences, so other components can poll it through readStatus and its helpers. The
 * current playlist lives in a static field that expand and save read from, so a load, an expand or
 * setLoadedPlaylist must run before them.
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

public class Audio569356_PlaylistManager extends IntentService {
	private static final String _PREFIX = "net.mivorio.dev715649.app1009484.Audio569356.PlaylistManager.";
	/**
	 * Extra keys use a different prefix from the action and broadcast names, so they cannot be
	 * derived from getActionPrefix.
	 */
	private static final String _EXTRA_PREFIX = "net.mivorio.dev715649.app1009484.PlaylistManager.";
	private static final String _PREFS_NAME = "net.mivorio.dev715649.app1009484.Audio569356.PlaylistManager";

	private static final String _ACTION_LOAD = _PREFIX+"action.LOAD";
	private static final String _ACTION_EXPAND = _PREFIX+"action.EXPAND";
	private static final String _ACTION_SAVE = _PREFIX+"action.SAVE";
	private static final String _ACTION_CANCEL = _PREFIX+"action.CANCEL";

	private static final String _EXTRA_FILENAME = _EXTRA_PREFIX+"extra.FILENAME";
	private static final String _EXTRA_PLAYLIST_ID = _EXTRA_PREFIX+"extra.PLAYLIST_ID";
	private static final String _EXTRA_STATUS = _EXTRA_PREFIX+"extra.STATUS";
	private static final String _EXTRA_MAX_AGE_MILLISECS = _EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	private static final String _EXTRA_FILES_RES_ID = _EXTRA_PREFIX+"extra.FILES_RES_ID";
	private static final String _EXTRA_TITLES_RES_ID = _EXTRA_PREFIX+"extra.TITLES_RES_ID";
	private static final String _EXTRA_DESCRIPTIONS_RES_ID = _EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	private static final String _EXTRA_TRACK_TYPES_RES_ID = _EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	private static final String _EXTRA_SAVE_AFTER_EXPANDING = _EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";

	static final String _BROADCAST_PLAYLIST_LOADED          = _PREFIX+"broadcast.PLAYLIST_LOADED";
	static final String _BROADCAST_PLAYLIST_NOT_LOADED      = _PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	static final String _BROADCAST_PLAYLIST_EXPANDED        = _PREFIX+"broadcast.PLAYLIST_EXPANDED";
	static final String _BROADCAST_PLAYLIST_SAVED           = _PREFIX+"broadcast.PLAYLIST_SAVED";
	static final String _BROADCAST_ERROR                    = _PREFIX+"broadcast.ERROR";

	/**
	 * readStatus parses the stored value with valueOf, so only PlaylistStatus constant names may
	 * be written under this key.
	 */
	private static final String _PREF_STATUS = "STATUS";

	// one day
	private static final long _DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Broadcast actions share this prefix, so receivers can build or match them from it.
	 */
	public static String getActionPrefix() {
		return _PREFIX;
	}

	/**
	 * Static so the playlist outlives the service instance, which stops once its queue is empty;
	 * load and expand replace it only on success.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * The volatile fields are written on the worker thread and read on the main thread in
	 * onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio569356_PlaylistManager() {
		super("Audio569356_PlaylistManager");
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio569356_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

    @Override
    public void onCreate() {
        super.onCreate();
		// Must be set before any request is handled, because every branch of onHandleIntent can
		// broadcast; onCreate runs before the first onStartCommand.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are acted on here, before they are queued behind the running work.
		if (intent != null && _ACTION_CANCEL.equals(intent.getAction())) {
			// The load and expand branches check this flag after their work, so a result that
			// finishes after a cancel is reported as cancelled.
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, but onHandleIntent ignores its action.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (_ACTION_LOAD.equals(action)) {
				// Persisted before reading, so isLoadingOrExpanding returns true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio569356_PlaylistManager._EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(_EXTRA_MAX_AGE_MILLISECS, _DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				// A missing or empty filename ends with ERROR_LOADING and an error broadcast,
				// without touching storage.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Any of the three cancel signals turns the result into CANCELLED_LOADING, even
				// when the read succeeded, and loadedPlaylist keeps its old value.
				if (!cancelled && (playlistStore == null || !playlistStore.isCancelled())
						 && (playlistExpander == null || !playlistExpander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so a receiver calling getLoadedPlaylist
							// sees the new playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(_EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(_EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status extra tells receivers why nothing loaded: NOT_FOUND, STALE or
						// ERROR_LOADING, or LOADING when the loader reported failure.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(_EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(_EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied into a local so the whole expansion uses one playlist, even if the static
				// field changes meanwhile.
				final Playlist source = loadedPlaylist;
				Playlist playlist = null;
				if (source != null) {
					final String id = source.id;
					// The ids default to 0, which Resources.getStringArray rejects with
					// NotFoundException, so callers must supply all four.
					int trackFilesResourceId = intent.getIntExtra(_EXTRA_FILES_RES_ID, 0);
					int trackTitlesResourceId = intent.getIntExtra(_EXTRA_TITLES_RES_ID, 0);
					int trackDescriptionsResourceId = intent.getIntExtra(_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(_EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(_EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it, so the
					// request ends with ERROR_SAVING after the expanded broadcast.
					boolean saveAfterExpanding = !("".equals(filename))
							&& intent.getBooleanExtra(_EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						final Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(source.id, source.name);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(trackFilesResourceId);
								final String[] titles = res.getStringArray(trackTitlesResourceId);
								final String[] descriptions = res.getStringArray(trackDescriptionsResourceId);
								final String[] types = res.getStringArray(trackTypesResourceId);

								// The expanded playlist keeps the source's creation time, hashes
								// and metadata rather than getting new ones.
								playlistExpander.creationMillis = source.creationMillis;
								playlistExpander.filesHash = source.filesHash;
								playlistExpander.replacementHash = source.replacementHash;
								playlistExpander.metadata = source.metadata;

								playlist = playlistExpander.expand(files, titles, descriptions, types).build();
							}
						}
					}

					// Catches a cancel that arrived while expand ran; the result is dropped and
					// loadedPlaylist is not replaced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(_EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Runs right away on the same worker thread, so status moves from EXPANDED
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (_ACTION_SAVE.equals(action)) {
				// Set before savePlaylist so onDestroy leaves this save running.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Audio569356_PlaylistManager._EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (_ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the read succeeded and the file is fresh, setting FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING; a cancelled or failed read leaves LOADING for the caller to
	 * settle.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before the read, so time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				playlistStore.read(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					playlist = null;
				} else {
					long creationMillis = playlistStore.timestampMillis;
					long age = now - creationMillis;
					// With a maximum of 86400000, a file written 3600000 ms ago is FRESH and one
					// written 90000000 ms ago is STALE; a future timestamp gives a negative age
					// and counts as STALE; a maximum of 0 or less accepts any age.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} else {
			playlist = null;
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end with ERROR_SAVING and
	 * an error broadcast; success returns early to skip that.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load-time loader, so a later cancel or destroy acts on this writer.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first because broadcastError reads it for its status extra, so
		// setStatus must precede each error broadcast.
		status = newStatus;
		persistStatus(_PREF_STATUS, status);
	}

	private void persistStatus(String key, PlaylistStatus newStatus) {
		final SharedPreferences prefs = getSharedPreferences(_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key,  newStatus.name());
				// commit writes synchronously, so the new status is stored before the worker moves
				// on.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(_PREF_STATUS)) {
				ret = PlaylistStatus.valueOf(prefs.getString(_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted value, so it reflects the worker's last status even from a component
	 * that never touched the service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Max age 0 disables the staleness check, so a playlist written at any time loads as FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent ret = new Intent(_ACTION_LOAD, null, context, Audio569356_PlaylistManager.class);
		ret.putExtra(_EXTRA_FILENAME, filename);
		ret.putExtra(_EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Always carries the current status name; filename and playlist id are added only when
	 * non-null, so receivers must allow either to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(_EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
